package com.st.registers;

import com.st.api.Programmer;
import com.st.updaterManager.Utility;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads CMSIS SVD device descriptions (from the "SVD" folder next to the program) and moves
 * register values between them and the device: reads the registers of a peripheral, writes the
 * registers edited in the registers window, saves register values to a text file, searches
 * names.
 */
public class SvdAdapter {

	/** Registers edited in the registers window, written by writeSvdRegisters. */
	public static ArrayList<ModifiedRegisters> modifiedRegisters = new ArrayList<ModifiedRegisters>();

	/** The device last loaded by initSvd. */
	private static Device_SVD device = null;

	/** The files getCompatibleSvdFiles found last. */
	private static String[] compatibleFiles = new String[0];

	public static File getSvdDirectory() {
		return new File(Utility.cubeProgrammerBinPath, "SVD");
	}

	/**
	 * Lists the SVD files of a device series: the files of the SVD folder whose name starts with
	 * the series name, for example STM32G071.svd for the series STM32G0.
	 * @return the file names, sorted; empty when none matches
	 */
	public static String[] getCompatibleSvdFiles(String series) {
		String prefix = cleanString(series).toUpperCase(Locale.ROOT);
		String[] files = getSvdDirectory().list((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".svd")
				&& !prefix.isEmpty() && name.toUpperCase(Locale.ROOT).startsWith(prefix));
		if (files == null) {
			files = new String[0];
		}
		Arrays.sort(files);
		compatibleFiles = files;
		return files;
	}

	/**
	 * Parses an SVD file of the SVD folder. When the series has a single SVD file the window
	 * asks for it under the device name, so that file is used when no file has the asked name.
	 * @return the device, or null when the file cannot be read
	 */
	public static Device_SVD initSvd(String fileName) {
		File file = new File(getSvdDirectory(), cleanString(fileName));
		if (!file.isFile() && compatibleFiles.length == 1) {
			file = new File(getSvdDirectory(), compatibleFiles[0]);
		}
		try {
			device = parseSvd(file);
		} catch (Exception e) {
			System.out.println("Unable to parse SVD file " + file + " : " + e.getMessage());
			device = null;
		}
		return device;
	}

	/**
	 * Reads the registers of a peripheral of the loaded device.
	 */
	public static Peripheral_SVD getSvdPeriphInfo(int index) {
		if (device == null || index < 0 || index >= device.getPeripherals().size()) {
			return null;
		}
		Peripheral_SVD peripheral = device.getPeripherals().get(index);
		readPeripheral(peripheral);
		return peripheral;
	}

	/**
	 * Writes the pending register values to the device.
	 */
	public static void writeSvdRegisters() {
		Programmer programmer = Programmer.getInstance();
		Pointer data = new Memory(4);
		for (ModifiedRegisters reg : modifiedRegisters) {
			data.setInt(0, (int) reg.getNewRegValue());
			if (programmer.WriteMemory((int) reg.getAddress(), data, registerBytes(reg.getAddress())) != 0) {
				System.out.println("Unable to write register at 0x" + Long.toHexString(reg.getAddress()).toUpperCase());
			}
		}
	}

	/**
	 * Reads the registers of one peripheral and writes them to a text file.
	 */
	public static void savePeripheralToFile(int index, String filePath) {
		Peripheral_SVD peripheral = getSvdPeriphInfo(index);
		if (peripheral == null) {
			return;
		}
		try (PrintWriter out = new PrintWriter(new FileWriter(filePath))) {
			writePeripheral(out, peripheral);
		} catch (IOException e) {
			System.out.println("Unable to save registers to " + filePath);
		}
	}

	/**
	 * Reads the registers of every peripheral of the loaded device and writes them to a text file.
	 */
	public static void saveDeviceToFile(String filePath) {
		if (device == null) {
			return;
		}
		try (PrintWriter out = new PrintWriter(new FileWriter(filePath))) {
			out.println("Device : " + device.getName());
			for (Peripheral_SVD peripheral : device.getPeripherals()) {
				readPeripheral(peripheral);
				out.println();
				writePeripheral(out, peripheral);
			}
		} catch (IOException e) {
			System.out.println("Unable to save registers to " + filePath);
		}
	}

	/**
	 * Finds the first peripheral whose name (or, unless peripheralOnly, one of whose register or
	 * field names) matches the text, ignoring case.
	 * @param periphIndex receives the index of the peripheral found
	 * @param matchWord the whole name must equal the text, not just contain it
	 * @return true when a peripheral was found
	 */
	public static boolean searchForString(String text, Pointer periphIndex, boolean matchWord, boolean peripheralOnly) {
		if (device == null || text == null || text.isEmpty()) {
			return false;
		}
		Pattern pattern = Pattern.compile(matchWord ? "^" + Pattern.quote(text) + "$" : Pattern.quote(text),
				Pattern.CASE_INSENSITIVE);
		for (int i = 0; i < device.getPeripherals().size(); i++) {
			Peripheral_SVD peripheral = device.getPeripherals().get(i);
			boolean found = pattern.matcher(peripheral.getName()).find();
			if (!found && !peripheralOnly) {
				for (Register_SVD reg : peripheral.getRegisters()) {
					found = pattern.matcher(reg.getInfo().getName()).find();
					for (int j = 0; !found && j < reg.getFields().size(); j++) {
						found = pattern.matcher(reg.getFields().get(j).getInfo().getName()).find();
					}
					if (found) {
						break;
					}
				}
			}
			if (found) {
				periphIndex.setInt(0, i);
				return true;
			}
		}
		return false;
	}

	/** Width in bytes (at most 4) of the register of the loaded device at the address; 4 when unknown. */
	private static int registerBytes(long address) {
		if (device != null) {
			for (Peripheral_SVD peripheral : device.getPeripherals()) {
				for (Register_SVD reg : peripheral.getRegisters()) {
					if (peripheral.getBaseAddress() + reg.getAddressOffset() == address) {
						return Math.min(4, Math.max(1, reg.getSize() / 8));
					}
				}
			}
		}
		return 4;
	}

	private static void readPeripheral(Peripheral_SVD peripheral) {
		Programmer programmer = Programmer.getInstance();
		for (Register_SVD reg : peripheral.getRegisters()) {
			if (reg.getAccess().equals("write-only")) {
				continue;
			}
			int size = Math.max(1, reg.getSize() / 8);
			PointerByReference data = new PointerByReference();
			int status = programmer.ReadMemory((int) (peripheral.getBaseAddress() + reg.getAddressOffset()), data, size);
			reg.setInaccessible(status != 0 || data.getValue() == null);
			if (!reg.isInaccessible()) {
				long value = 0;
				for (int i = 0; i < size && i < 8; i++) {
					value |= (data.getValue().getByte(i) & 0xFFL) << (8 * i);
				}
				reg.setRegisterValue(value);
			}
		}
	}

	private static void writePeripheral(PrintWriter out, Peripheral_SVD peripheral) {
		out.println(String.format("%s @ 0x%08X", peripheral.getName(), peripheral.getBaseAddress()));
		for (Register_SVD reg : peripheral.getRegisters()) {
			String value;
			if (reg.isInaccessible()) {
				value = "--";
			} else if (reg.getAccess().equals("write-only")) {
				value = "WriteOnly";
			} else {
				value = String.format("0x%08X", reg.getRegisterValue());
			}
			out.println(String.format("\t%-24s @ 0x%08X : %s", reg.getInfo().getName(),
					peripheral.getBaseAddress() + reg.getAddressOffset(), value));
			if (!reg.isInaccessible() && !reg.getAccess().equals("write-only")) {
				for (Field_SVD field : reg.getFields()) {
					out.println(String.format("\t\t%-20s [%d:%d] : 0x%X", field.getInfo().getName(),
							field.getBitOffset() + field.getBitWidth() - 1, field.getBitOffset(), field.getFieldValue()));
				}
			}
		}
	}

	// --------------------------------------------------------------- SVD parsing

	static Device_SVD parseSvd(File file) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		Element root = doc.getDocumentElement();
		String deviceAccess = text(root, "access", "read-write");
		int deviceSize = (int) number(text(root, "size", "32"));

		ArrayList<Peripheral_SVD> peripherals = new ArrayList<Peripheral_SVD>();
		Map<String, Element> byName = new HashMap<String, Element>();
		Element periphsElement = child(root, "peripherals");
		if (periphsElement != null) {
			for (Element periph : children(periphsElement, "peripheral")) {
				String name = text(periph, "name", "");
				byName.put(name, periph);
				// A derived peripheral takes the registers of the one it names
				Element registersOwner = periph;
				if (child(periph, "registers") == null && byName.containsKey(periph.getAttribute("derivedFrom"))) {
					registersOwner = byName.get(periph.getAttribute("derivedFrom"));
				}
				String access = text(periph, "access", text(registersOwner, "access", deviceAccess));
				int size = (int) number(text(periph, "size", text(registersOwner, "size", String.valueOf(deviceSize))));
				ArrayList<Register_SVD> registers = new ArrayList<Register_SVD>();
				Element regsElement = child(registersOwner, "registers");
				if (regsElement != null) {
					parseRegisters(regsElement, 0, size, access, registers);
				}
				peripherals.add(new Peripheral_SVD(name, number(text(periph, "baseAddress", "0")), registers));
			}
		}
		return new Device_SVD(text(root, "name", file.getName().replace(".svd", "")), peripherals);
	}

	private static void parseRegisters(Element parent, long baseOffset, int defaultSize, String defaultAccess,
			ArrayList<Register_SVD> registers) {
		for (Element element : children(parent, null)) {
			if (element.getTagName().equals("cluster")) {
				parseRegisters(element, baseOffset + number(text(element, "addressOffset", "0")), defaultSize,
						defaultAccess, registers);
			} else if (element.getTagName().equals("register")) {
				String access = text(element, "access", defaultAccess);
				ArrayList<Field_SVD> fields = new ArrayList<Field_SVD>();
				Element fieldsElement = child(element, "fields");
				if (fieldsElement != null) {
					for (Element field : children(fieldsElement, "field")) {
						fields.add(parseField(field, access));
					}
				}
				registers.add(new Register_SVD(
						new SvdFieldInfo(text(element, "name", ""), cleanDescription(text(element, "description", ""))),
						baseOffset + number(text(element, "addressOffset", "0")),
						(int) number(text(element, "size", String.valueOf(defaultSize))), access, fields));
			}
		}
	}

	/** A field position is given as bitOffset/bitWidth, lsb/msb or bitRange "[msb:lsb]". */
	private static Field_SVD parseField(Element field, String registerAccess) {
		int offset;
		int width;
		if (child(field, "bitOffset") != null) {
			offset = (int) number(text(field, "bitOffset", "0"));
			width = (int) number(text(field, "bitWidth", "1"));
		} else if (child(field, "lsb") != null) {
			offset = (int) number(text(field, "lsb", "0"));
			width = (int) number(text(field, "msb", "0")) - offset + 1;
		} else {
			String[] range = text(field, "bitRange", "[0:0]").replaceAll("[\\[\\]]", "").split(":");
			offset = (int) number(range[1]);
			width = (int) number(range[0]) - offset + 1;
		}
		return new Field_SVD(new SvdFieldInfo(text(field, "name", ""), cleanDescription(text(field, "description", ""))),
				offset, width, text(field, "access", registerAccess));
	}

	private static Element child(Element parent, String tag) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && ((Element) n).getTagName().equals(tag)) {
				return (Element) n;
			}
		}
		return null;
	}

	private static ArrayList<Element> children(Element parent, String tag) {
		ArrayList<Element> list = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i) instanceof Element && (tag == null || ((Element) nodes.item(i)).getTagName().equals(tag))) {
				list.add((Element) nodes.item(i));
			}
		}
		return list;
	}

	private static String text(Element parent, String tag, String defaultValue) {
		Element e = child(parent, tag);
		return e == null ? defaultValue : e.getTextContent().trim();
	}

	/** SVD numbers are decimal, 0x-prefixed hexadecimal or #-prefixed binary. */
	static long number(String value) {
		String v = value.trim().toLowerCase(Locale.ROOT);
		if (v.startsWith("#")) {
			return Long.parseLong(v.substring(1).replace('x', '0'), 2);
		}
		return Long.decode(v);
	}

	private static String cleanDescription(String description) {
		return description.replaceAll("\\s+", " ").trim();
	}

	/** Strings built from the device layer's fixed-size byte arrays end with NUL characters. */
	private static String cleanString(String value) {
		return value == null ? "" : value.replace("\0", "").trim();
	}
}
