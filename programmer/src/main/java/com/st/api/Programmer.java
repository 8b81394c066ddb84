/*
 * Wraps a native device-programming library, loaded through JNA, behind one lazily created
 * instance that the GUI shares. Every native call except the one in cancel goes through a
 * synchronized proxy, so calls from different threads run one at a time. cancel uses the raw
 * binding instead, so it can reach an operation that still holds the lock. Windows fill the public
 * parameter structures and then call a connect method, which passes the matching structure with an
 * interface number. Most other methods map a GUI action to one native entry point plus an
 * operation or query number from the constant groups. A few helpers do the work in Java: parsing
 * address strings, reading C strings, mapping native arrays of structures, and reading zip and
 * text files.
 */
package com.st.api;

import com.st.api.IProgrammer.*;
import com.st.files.ProgUtility;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Facade of the native device library: one instance for the whole GUI, holding the connection
 * parameters the windows fill in and the display callbacks the library reports through.
 * Return conventions are the library's: 0 = success for most calls.
 */
public class Programmer {

	/** Name of the native library, found through the jna.library.path setting. */
	public static final String LIBRARY_NAME = "stprog";

	// Probe / interface kinds given to the native connect and list functions
	static final int IF_STLINK = 0, IF_JLINK = 1, IF_USART = 2, IF_DFU = 3, IF_SPI = 4, IF_I2C = 5, IF_CAN = 6;

	// Queries answered by IProgrammer.targetQuery
	static final int Q_CONNECTED = 0, Q_TRANSPARENT = 1, Q_DFU_IAP = 2, Q_DEFAULT_FLASH_SIZE = 3, Q_SWV = 4,
			Q_PROD_STATE = 5, Q_OEM_LOCK = 6, Q_AUTH_ID = 7, Q_SSP_PHASE = 8, Q_DIFF_STATUS = 9, Q_PRODUCT_ID = 10,
			Q_FREQUENCY = 11, Q_ACCESS_PORT = 12, Q_CANCELED = 13;

	// Core operations of IProgrammer.coreControl
	static final int CORE_RUN = 0, CORE_HALT = 1, CORE_STEP = 2, CORE_SYSTEM_RESET = 3, CORE_HW_RESET = 4,
			CORE_CORE_RESET = 5, CORE_EXECUTE = 6;

	// Read-out protection operations of IProgrammer.rdpCommand
	static final int RDP_LOCK1 = 0, RDP_LOCK2 = 1, RDP_UNLOCK1 = 2, RDP_UNLOCK2 = 3, RDP_DISABLE1 = 4,
			RDP_DISABLE2 = 5, RDP_UNLOCK_CHIP = 6, RDP_READ_UNPROTECT = 7, RDP_TZEN_REGRESSION = 8;

	// Wireless stack operations of IProgrammer.wirelessCommand
	static final int WB_UPGRADE = 0, WB_DELETE = 1, WB_ANTI_ROLLBACK = 2, WB_START_FUS = 3, WB_START_STACK = 4,
			WB_UPDATE_AUTH_KEY = 5, WB_LOCK_AUTH_KEY = 6, WB_WRITE_USER_KEY = 7;

	// SWV operations of IProgrammer.swvControl
	static final int SWV_CLOSE = 0, SWV_CLOSE_LOG = 1, SWV_OPEN_LOG = 2, SWV_RESET_INFO = 3, SWV_RESTART = 4;

	// OTP commands of IProgrammer.otpCommand
	static final int OTP_WRITE = 0, OTP_LOCK = 1, OTP_FILE_DOWNLOAD = 2, OTP_PRINT_HASH = 3;

	// Security operations of IProgrammer.securityCommand
	static final int SEC_SFI_PARSE = 0, SEC_SFI_PROGRAM = 1, SEC_SSP_PROGRAM = 2, SEC_CHIP_CERTIFICATE = 3,
			SEC_MPU_CHIP_CERTIFICATE = 4, SEC_HSM_LICENSE = 5, SEC_HSM_MPU_LICENSE = 6, SEC_HSM_COUNTER = 7,
			SEC_OBK_PROVISION = 8, SEC_OTP_PROVISION_LOCK = 9, SEC_OTP_PROVISION = 10, SEC_KMS_CREDENTIAL = 11,
			SEC_DEBUG_AUTH = 12, SEC_SET_PERMISSION = 13;

	// Strings of IProgrammer.targetString
	static final int S_PROBE_VERSION = 0, S_DEVICE_NAME = 1, S_SERIES = 2, S_EXTERNAL_FLASH_TYPE = 3,
			S_OTP_FIELD_NAME = 4, S_HSM_FIRMWARE_ID = 5, S_HSM_STATE = 6, S_HSM_VERSION = 7, S_HSM_TYPE = 8,
			S_RSS_STATE = 9, S_RSS_STATUS = 10;

	/**
	 * Set once by getInstance and never reset, so the library is loaded at most once for this
	 * class.
	 */
	private static Programmer instance = null;

	/**
	 * The wrapper built by Native.synchronizedLibrary synchronizes every call on one lock, so a
	 * long download blocks any other call from another thread until it returns. The field is
	 * public, but calls made through it directly are serialized too.
	 */
	public IProgrammer cubeProgrammer;
	/**
	 * Used only by cancel, because going through the proxy would wait behind the very operation to
	 * be canceled.
	 */
	private final IProgrammer unserialized; // reaches an operation running in another thread
	/**
	 * Handed to the library by setDisplayCallbacks; as a field it stays reachable as long as the
	 * instance does, which JNA needs while native code holds its callback pointers.
	 */
	public displayCallBacks callbacks = new displayCallBacks();
	public boolean isMPU = false;
	public boolean isFlashLess = false;
	public boolean isWB = false;
	/**
	 * Ten bytes of native memory for the USB index that callers give to GetAltSetting.
	 */
	public Pointer usbIndex = new Memory(10);
	/**
	 * Connection parameter structures filled by the windows; each Connect method passes one of
	 * them with its interface number, so its fields must be set before that call.
	 */
	public debugConnectParameters dbgparams = new debugConnectParameters();
	public usartConnectParameters usartparams = new usartConnectParameters();
	public usartConnectParameters otaparams = new usartConnectParameters();
	public spiConnectParameters spiparams = new spiConnectParameters();
	public i2cConnectParameters i2cparams = new i2cConnectParameters();
	public canConnectParameters canparams = new canConnectParameters();
	public dfuConnectParameters dfuParams = new dfuConnectParameters();
	public jlinkConnectParameters jlinkparams = new jlinkConnectParameters();
	/**
	 * USB product and vendor ids that the DFU connect lists devices with; they keep these defaults
	 * until setPID or setVID changes them.
	 */
	private int dfuPid = 0xDF11, dfuVid = 0x0483;

	private Programmer() {
		// The windows call it from several threads: one call at a time
		unserialized = Native.load(LIBRARY_NAME, IProgrammer.class);
		// The proxy wraps the raw binding kept in unserialized, so both reach the same loaded
		// library.
		cubeProgrammer = (IProgrammer) Native.synchronizedLibrary(unserialized);
		// Zeroes all ten bytes, since JNA Memory is not cleared on allocation.
		usbIndex.clear(10);
	}

	/**
	 * Synchronized so that two threads calling for the first time at once don't each load the
	 * library and build two instances.
	 */
	public static synchronized Programmer getInstance() {
		if (instance == null) {
			instance = new Programmer();
		}
		return instance;
	}

	/** C characters up to the first NUL as a String. */
	public static String byteArrayToString(byte[] bytes) {
		// A null array gives "" rather than an exception.
		if (bytes == null) {
			return "";
		}
		int len = 0;
		// Stops at the first zero byte, or at the array end when there is none; e.g. {0x41, 0x42,
		// 0, 0x43} gives len 2 and "AB".
		while (len < bytes.length && bytes[len] != 0) {
			len++;
		}
		// ISO-8859-1 maps each byte to one character, so decoding can't fail or change the length.
		return new String(bytes, 0, len, StandardCharsets.ISO_8859_1);
	}

	// ----------------------------------------------------------------- display, cancel

	public void setDisplayCallbacks() {
		// The callbacks fields must be set before this call, because the library keeps the
		// structure and calls into it.
		cubeProgrammer.setDisplayCallbacks(callbacks);
	}

	public void cancel() {
		// Goes around the serialized proxy, so it runs while another thread is still inside a long
		// native call.
		unserialized.cancelOperation();
	}

	public boolean isCanceled() {
		// Goes through the proxy, so it waits until any running call returns.
		return cubeProgrammer.targetQuery(Q_CANCELED) != 0;
	}

	// ----------------------------------------------------------------- probes and connection

	public debugConnectParameters[] GetStLinkList(int shared) {
		PointerByReference list = new PointerByReference();
		// The last two arguments depend on the interface: the shared mode here, zeros for the
		// serial and second probe lists, and product and vendor ids for DFU.
		int n = cubeProgrammer.getProbeList(IF_STLINK, list, shared, 0);
		// A count of zero or an error gives null, so callers test for null, not for an empty
		// array; toArray(n) maps n structures laid out back to back from the pointer the library
		// returned.
		return n <= 0 ? null : (debugConnectParameters[]) new debugConnectParameters(list.getValue()).toArray(n);
	}

	public jlinkConnectParameters[] getJLinkList() {
		PointerByReference list = new PointerByReference();
		int n = cubeProgrammer.getProbeList(IF_JLINK, list, 0, 0);
		return n <= 0 ? null : (jlinkConnectParameters[]) new jlinkConnectParameters(list.getValue()).toArray(n);
	}

	public usartConnectParameters[] GetUsartList() {
		PointerByReference list = new PointerByReference();
		int n = cubeProgrammer.getProbeList(IF_USART, list, 0, 0);
		return n <= 0 ? null : (usartConnectParameters[]) new usartConnectParameters(list.getValue()).toArray(n);
	}

	public dfuDeviceInfo[] GetDfuDeviceList(int pid, int vid) {
		PointerByReference list = new PointerByReference();
		// Product id first, then vendor id, the order ConnectDfuBootloader passes its stored ids
		// in.
		int n = cubeProgrammer.getProbeList(IF_DFU, list, pid, vid);
		return n <= 0 ? null : (dfuDeviceInfo[]) new dfuDeviceInfo(list.getValue()).toArray(n);
	}

	/* The USB ids of the DFU device to connect to (the device list takes them as arguments). */
	public void setPID(int pid) {
		dfuPid = pid;
	}

	public void setVID(int vid) {
		dfuVid = vid;
	}

	public int ConnectStLink() {
		return cubeProgrammer.connectTarget(IF_STLINK, dbgparams);
	}

	public int ConnectJLink() {
		return cubeProgrammer.connectTarget(IF_JLINK, jlinkparams);
	}

	public int ConnectUsartBootloader() {
		return cubeProgrammer.connectTarget(IF_USART, usartparams);
	}

	public int ConnectDfuBootloader() {
		// Lists devices with the stored ids first and returns -1 without connecting when none is
		// found; only whether the list is empty matters, and the list is then dropped.
		return GetDfuDeviceList(dfuPid, dfuVid) == null ? -1 : cubeProgrammer.connectTarget(IF_DFU, dfuParams);
	}

	/** USB DFU connection of the connection panel's USB interface. */
	public int connectDfuBootloader2() {
		// Takes the same path as ConnectDfuBootloader, including the device check and the -1
		// result.
		return ConnectDfuBootloader();
	}

	public int ConnectSPIBootloader() {
		return cubeProgrammer.connectTarget(IF_SPI, spiparams);
	}

	public int ConnectI2CBootloader() {
		return cubeProgrammer.connectTarget(IF_I2C, i2cparams);
	}

	public int ConnectCANBootloader() {
		return cubeProgrammer.connectTarget(IF_CAN, canparams);
	}

	/** Opens the interface ("STLINK", ...) without connecting to the target. */
	public int CreateTargetInterfaceWithoutConnection(String interfaceName) {
		return cubeProgrammer.createInterface(interfaceName);
	}

	public void DeleteInterface() {
		// Ends the session through the library's disconnect call.
		cubeProgrammer.disconnect();
	}

	public void DeleteLoaders() {
		cubeProgrammer.deleteLoaders();
	}

	public int checkDeviceConnection() {
		return cubeProgrammer.targetQuery(Q_CONNECTED);
	}

	public int isTransparentMode() {
		return cubeProgrammer.targetQuery(Q_TRANSPARENT);
	}

	public int isDfuIap() {
		return cubeProgrammer.targetQuery(Q_DFU_IAP);
	}

	public int isDefaultFlashSize() {
		return cubeProgrammer.targetQuery(Q_DEFAULT_FLASH_SIZE);
	}

	public int getStlinkFrequency() {
		return cubeProgrammer.targetQuery(Q_FREQUENCY);
	}

	public int getStlinkAp() {
		return cubeProgrammer.targetQuery(Q_ACCESS_PORT);
	}

	public String getStLinkVersionId() {
		return cubeProgrammer.targetString(S_PROBE_VERSION, null);
	}

	/**
	 * The parameter usbIndex hides the field of the same name; callers may pass the field itself.
	 */
	public void GetAltSetting(PointerByReference alt, Pointer usbIndex) {
		cubeProgrammer.getAltSetting(alt, usbIndex);
	}

	public int ReadUnprotect() {
		// Read-out protection commands take four values and an access port; commands that need
		// none pass zeros.
		return cubeProgrammer.rdpCommand(RDP_READ_UNPROTECT, 0, 0, 0, 0, 0);
	}

	public int TzenRegression() {
		return cubeProgrammer.rdpCommand(RDP_TZEN_REGRESSION, 0, 0, 0, 0, 0);
	}

	// ----------------------------------------------------------------- device information

	public generalInf GetDeviceStructure() {
		Pointer p = cubeProgrammer.getDeviceGeneralInf();
		// A null pointer gives null instead of a structure built over address zero.
		return p == null ? null : new generalInf(p);
	}

	/** Name of the device with the given id ("0x..."), "" when unknown. */
	public String getDeviceName(String deviceId) {
		return cubeProgrammer.targetString(S_DEVICE_NAME, deviceId);
	}

	public String getSeries() {
		return cubeProgrammer.targetString(S_SERIES, null);
	}

	public int GetStorageStructure(PointerByReference storage) {
		return cubeProgrammer.getStorageStructure(storage);
	}

	public int getProdStateViper() {
		return cubeProgrammer.targetQuery(Q_PROD_STATE);
	}

	// ----------------------------------------------------------------- memory

	public int ReadMemory(int address, PointerByReference data, int size) {
		return cubeProgrammer.readMemory(address, data, size);
	}

	public int SectorEdit(int address, Pointer data, int size) {
		// The same native write as WriteMemory, with the same arguments.
		return cubeProgrammer.writeMemory(address, data, size);
	}

	public int WriteMemory(int address, Pointer data, int size) {
		return cubeProgrammer.writeMemory(address, data, size);
	}

	public int DownloadFile(WString filePath, int address, int skipErase, int verify, WString binPath) {
		return cubeProgrammer.downloadFile(filePath, address, skipErase, verify, binPath);
	}

	public int MassErase(String externalLoader) {
		return cubeProgrammer.massErase(externalLoader);
	}

	/**
	 * sectorsNumber is passed apart from the array, so it must not exceed sectors.length.
	 */
	public int SectorErase(int[] sectors, int sectorsNumber, String externalLoader) {
		return cubeProgrammer.sectorErase(sectors, sectorsNumber, externalLoader);
	}

	/**
	 * Fills memory with a pattern; start, size and pattern are numbers (hex with 0x), format the
	 * pattern width in bits ("8", "16", "32").
	 * @return 1 when done
	 */
	public int fillMemory(String startAddress, String size, String pattern, String format) {
		try {
			// Long.decode accepts decimal, 0x or # hex, and leading-zero octal. Decoding as long
			// and then truncating lets values up to 0xFFFFFFFF through: "0xFFFFFFFF" is 4294967295
			// and becomes the int -1 with the same 32 bits, where Integer.decode would throw.
			int address = (int) (long) Long.decode(startAddress.trim());
			int length = (int) (long) Long.decode(size.trim());
			int value = (int) (long) Long.decode(pattern.trim());
			// The width in bits divided by 8 gives bytes per pattern: "16" gives 2 and "32" gives
			// 4.
			return cubeProgrammer.fillMemory(address, length, value, Integer.parseInt(format.trim()) / 8);
		} catch (NumberFormatException e) {
			// Also reached for a non-numeric format, since Integer.parseInt throws the same
			// exception; the arguments must be non-null, because trim on null throws
			// NullPointerException, which is not caught here.
			cubeProgrammer.logMessage(MSGTYPE.Error.ordinal(), new WString("Fill memory: invalid address, size or pattern"));
			return 0;
		}
	}

	/** @return 1 when the flash is blank */
	public int checkBlank() {
		return cubeProgrammer.checkBlank();
	}

	/** Checksum (sum of the bytes) of a memory area. */
	public int getFlashChecksum(int address, int size) {
		// A null buffer makes the library sum the target memory at address; getCheckSum passes
		// address 0 with a buffer instead.
		return cubeProgrammer.checksum(address, size, null);
	}

	/** Checksum (sum of the bytes) of a buffer. */
	public int getCheckSum(Pointer data, int length) {
		return cubeProgrammer.checksum(0, length, data);
	}

	public int saveMemoryToFile(int address, int size, WString filePath) {
		return cubeProgrammer.saveMemoryToFile(address, size, filePath);
	}

	/** Reads a binary, Intel HEX or S-record file; the data stays native until freeFileData. */
	public Pointer FileOpen(WString filePath) {
		return cubeProgrammer.fileOpen(filePath);
	}

	public void freeFileData(fileData_C data) {
		// Uses the Java structure's pointer, so data must have been built over the pointer
		// FileOpen returned; after this call its fields refer to freed memory.
		cubeProgrammer.freeFileData(data.getPointer());
	}

	/** Saves the file data (segments as set by the caller) to a file, its type chosen by the extension. */
	public int saveFileToFile(fileData_C data, WString filePath) {
		// write copies the Java fields into native memory; without it the library would read the
		// values from before the caller's changes.
		data.write();
		if (data.segments != null) {
			// The segments are a separate structure reached through a pointer, so writing data
			// alone does not copy them.
			data.segments.write();
		}
		return cubeProgrammer.saveFileToFile(data.getPointer(), filePath);
	}

	/** @return true when the memory holds the file's data (a binary file at address) */
	public boolean verify(fileData_C data, int address) {
		// Only a native result of 0 gives true; any other code, including an error, gives false.
		return cubeProgrammer.verify(data.getPointer(), address) == 0;
	}

	/** Differences between a file and the memory at its address (0x... string); null when none. */
	public differentDataValues[] GetDifferentDataValues(String filePath, String startAddress, int dataWidth) {
		int address;
		try {
			// For example "0x08000000" gives 134217728; a blank or non-numeric string goes to the
			// catch.
			address = (int) (long) Long.decode(startAddress.trim());
		} catch (NumberFormatException e) {
			// only a binary file is placed at the start address; the other files hold their own addresses
			Pointer file = FileOpen(new WString(filePath));
			if (file != null) {
				int fileType = new fileData_C(file).fileType;
				// Freed as soon as fileType is taken, so nothing else reads this native data.
				cubeProgrammer.freeFileData(file);
				if (fileType == ProgUtility.fType.FTYPE_BIN.ordinal()) {
					cubeProgrammer.logMessage(MSGTYPE.Error.ordinal(), new WString("Compare: invalid start address"));
					return null;
				}
			}
			// Also reached when FileOpen returns null, so the comparison still runs with address
			// 0.
			address = 0;
		}
		PointerByReference list = new PointerByReference();
		// compareData returns the count and fills list; a null second file means the comparison is
		// against target memory.
		return differences(list, cubeProgrammer.compareData(filePath, null, address, dataWidth, list));
	}

	/** Differences between two files; null when none. */
	public differentDataValues[] GetFileDifferentDataValues(String firstFilePath, String secondFilePath, int dataWidth) {
		PointerByReference list = new PointerByReference();
		return differences(list, cubeProgrammer.compareData(firstFilePath, secondFilePath, 0, dataWidth, list));
	}

	/**
	 * Same rule as the probe lists: zero differences and errors both give null.
	 */
	private static differentDataValues[] differences(PointerByReference list, int n) {
		if (n <= 0) {
			return null;
		}
		return (differentDataValues[]) new differentDataValues(list.getValue()).toArray(n);
	}

	/** @return -1 when the last comparison failed */
	public int getDifferenceCheckStatus() {
		return cubeProgrammer.targetQuery(Q_DIFF_STATUS);
	}

	// ----------------------------------------------------------------- option bytes

	public int WriteOptionBytes(String command) {
		return cubeProgrammer.writeOptionBytes(command);
	}

	public peripheral_C InitOptionBytesInterface() {
		// Passes zero where fastRomInitOptionBytesInterface passes a device id.
		Pointer p = cubeProgrammer.initOptionBytesInterface(0);
		return p == null ? null : new peripheral_C(p);
	}

	/** Option bytes description, with factory values, of a device id, without connection. */
	public peripheral_C fastRomInitOptionBytesInterface(short deviceId) {
		// The mask turns the signed short into its unsigned value: (short) 0x8000 is -32768 and
		// becomes 32768, not a negative int.
		Pointer p = cubeProgrammer.initOptionBytesInterface(deviceId & 0xffff);
		return p == null ? null : new peripheral_C(p);
	}

	public int unlockchip() {
		return cubeProgrammer.rdpCommand(RDP_UNLOCK_CHIP, 0, 0, 0, 0, 0);
	}

	public int OBkeyProv(WString obkFile) {
		return cubeProgrammer.securityCommand(SEC_OBK_PROVISION, obkFile, null, null, null, 0, 0);
	}

	// ----------------------------------------------------------------- external loaders

	/** @return 1 when the loaders of the folder can't be read */
	public int getExternalLoaders(String path, PointerByReference externalStorage) {
		return cubeProgrammer.getExternalLoaders(path, externalStorage);
	}

	public int setExternalLoaderPath(String loaderPath, PointerByReference externalLoader, int mode) {
		return cubeProgrammer.setExternalLoaderPath(loaderPath, externalLoader, mode);
	}

	public int setExternalLoaderOBL(String loaderPath, PointerByReference externalLoader) {
		// The mode is fixed at 2; other modes go through setExternalLoaderPath.
		return cubeProgrammer.setExternalLoaderPath(loaderPath, externalLoader, 2);
	}

	public void removeExternalLoader(String loaderPath, int mode) {
		cubeProgrammer.removeExternalLoader(loaderPath, mode);
	}

	public void deselectNonExistingLoaders(int internal, int external) {
		cubeProgrammer.removeExternalLoader(null, 2);
	}

	public void setLoadersPath(String path) {
		cubeProgrammer.setLoadersPath(path);
	}

	public String getExternalFlashType() {
		return cubeProgrammer.targetString(S_EXTERNAL_FLASH_TYPE, null);
	}

	// ----------------------------------------------------------------- automatic mode

	public void automaticMode(WString filePath, int address, int skipErase, int verify, int fullChipErase,
			String obCommand, int run) {
		// The trailing zeros and null turn serial numbering off; serialNumberingAutomaticMode
		// passes the caller's values in those same four positions.
		cubeProgrammer.automaticMode(filePath, address, skipErase, verify, fullChipErase, obCommand, run, 0, 0, 0, null);
	}

	public void serialNumberingAutomaticMode(WString filePath, int address, int skipErase, int verify,
			int fullChipErase, String obCommand, int run, int enableSerialNumbering, int serialAddress, int serialSize,
			Pointer serialInitialData) {
		cubeProgrammer.automaticMode(filePath, address, skipErase, verify, fullChipErase, obCommand, run,
				enableSerialNumbering, serialAddress, serialSize, serialInitialData);
	}

	// ----------------------------------------------------------------- core

	public int Run() {
		return cubeProgrammer.coreControl(CORE_RUN, 0);
	}

	public int Halt() {
		return cubeProgrammer.coreControl(CORE_HALT, 0);
	}

	public int Step() {
		return cubeProgrammer.coreControl(CORE_STEP, 0);
	}

	public int SystemReset() {
		return cubeProgrammer.coreControl(CORE_SYSTEM_RESET, 0);
	}

	public int HardWareReset() {
		return cubeProgrammer.coreControl(CORE_HW_RESET, 0);
	}

	public int CoreReset() {
		return cubeProgrammer.coreControl(CORE_CORE_RESET, 0);
	}

	/** Starts the program at the given address. */
	public int Execute(int address) {
		// The address goes in the second argument, which the other core operations leave at 0.
		return cubeProgrammer.coreControl(CORE_EXECUTE, address);
	}

	/** Reads core register reg (0-15 R0-PC, 16 xPSR, 17 MSP, 18 PSP) into data (4 bytes). */
	public int readCortexReg(int reg, Pointer data) {
		// data must point to at least 4 writable bytes.
		return cubeProgrammer.readCoreRegister(reg, data);
	}

	/** @return 0 when written */
	public int writeCortexRegistres(int reg, int value) {
		return cubeProgrammer.writeCoreRegister(reg, value);
	}

	/** Decoded fault status of the halted core; always one element. */
	public faultBits[] HardFaultAnalyzer() {
		faultBits bits = new faultBits();
		cubeProgrammer.hardFaultAnalyzer(bits);
		// The library fills the structure's native memory; read copies it into the Java fields,
		// which would otherwise keep their defaults.
		bits.read();
		return new faultBits[] { bits };
	}

	// ----------------------------------------------------------------- SWV

	/** @return 1 when the target supports SWV */
	public int swvIsSupported() {
		return cubeProgrammer.targetQuery(Q_SWV);
	}

	/** @return 0 on failure; the baudrate used is written to baudrate */
	public int swvConfig(double systemClock, int portNumber, Pointer baudrate) {
		return cubeProgrammer.swvConfig(systemClock, portNumber, baudrate);
	}

	/** @return 1 when printf data was received (data and its size set); waits a little for it */
	public int swvGetPrintfData(PointerByReference data, Pointer size) {
		// A result of 1 means data and size were set.
		int received = cubeProgrammer.swvGetPrintfData(data, size);
		if (received == 0) {
			try {
				// Sleeps 20 ms only when nothing came, so a caller polling in a loop doesn't spin
				// at full speed while the target is quiet.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// Restores the interrupt flag, so the code that owns the polling thread can still
				// see it and stop.
				Thread.currentThread().interrupt();
			}
		}
		return received;
	}

	public void swvClose() {
		cubeProgrammer.swvControl(SWV_CLOSE, null);
	}

	public void swvCloseLogFile() {
		cubeProgrammer.swvControl(SWV_CLOSE_LOG, null);
	}

	public void swvOpenLogFile(WString filePath) {
		cubeProgrammer.swvControl(SWV_OPEN_LOG, filePath);
	}

	public void swvResetInfo() {
		cubeProgrammer.swvControl(SWV_RESET_INFO, null);
	}

	public void swvRestartReception() {
		cubeProgrammer.swvControl(SWV_RESTART, null);
	}

	// ----------------------------------------------------------------- OTP and PMIC

	public peripheral_C InitOtpInterface() {
		Pointer p = cubeProgrammer.initOtpInterface();
		return p == null ? null : new peripheral_C(p);
	}

	/** OTP words: [0] version, [1] state, then value and status of each word. */
	public int ReadOtpPartition(PointerByReference otpData) {
		return cubeProgrammer.readOtpPartition(otpData);
	}

	public int SaveOtpPartition(WString filePath) {
		return cubeProgrammer.saveOtpPartition(filePath);
	}

	public String GetOtpCategoryFieldName(int index) {
		// The field index goes as its decimal string, in the same argument slot that carries a
		// device id for getDeviceName.
		return cubeProgrammer.targetString(S_OTP_FIELD_NAME, Integer.toString(index));
	}

	public int ExecuteOtpWriteCmd(String command) {
		return cubeProgrammer.otpCommand(OTP_WRITE, command);
	}

	public int ExecuteOtpLockCmd(String command) {
		return cubeProgrammer.otpCommand(OTP_LOCK, command);
	}

	public int ExecuteOtpFileDownloadCmd(String command) {
		return cubeProgrammer.otpCommand(OTP_FILE_DOWNLOAD, command);
	}

	public int PrintOtpHashValue() {
		return cubeProgrammer.otpCommand(OTP_PRINT_HASH, null);
	}

	public int ReadPmicPartition(PointerByReference data, int length) {
		return cubeProgrammer.readPmicPartition(data, length);
	}

	/**
	 * offset and length select the part of data that is written.
	 */
	public int WritePmicPartition(byte[] data, int offset, int length) {
		return cubeProgrammer.writePmicPartition(data, offset, length);
	}

	// ----------------------------------------------------------------- wireless stack

	public int firmwareUpgrade(WString filePath, int address, int firstInstall, int startStack, int verify) {
		return cubeProgrammer.wirelessCommand(WB_UPGRADE, filePath, address, firstInstall, startStack, verify);
	}

	public int firmwareDelete() {
		return cubeProgrammer.wirelessCommand(WB_DELETE, null, 0, 0, 0, 0);
	}

	public int antiRollBack() {
		return cubeProgrammer.wirelessCommand(WB_ANTI_ROLLBACK, null, 0, 0, 0, 0);
	}

	public int startFus() {
		return cubeProgrammer.wirelessCommand(WB_START_FUS, null, 0, 0, 0, 0);
	}

	public int startWirelessStack() {
		return cubeProgrammer.wirelessCommand(WB_START_STACK, null, 0, 0, 0, 0);
	}

	public int updateAuthKey(WString filePath) {
		return cubeProgrammer.wirelessCommand(WB_UPDATE_AUTH_KEY, filePath, 0, 0, 0, 0);
	}

	public int authKeyLock() {
		return cubeProgrammer.wirelessCommand(WB_LOCK_AUTH_KEY, null, 0, 0, 0, 0);
	}

	public int writeUserKey(WString filePath, byte keyType) {
		// keyType goes in the slot that firstInstall takes for an upgrade; it is widened from
		// byte, so a negative byte stays negative.
		return cubeProgrammer.wirelessCommand(WB_WRITE_USER_KEY, filePath, 0, keyType, 0, 0);
	}

	/** Firmware upgrade service state and status, into state[0] and status[0]; non-zero = read. */
	public int getRSSstate(String[] state, String[] status) {
		// Both strings are read before the check, so status is fetched even when state turns out
		// to be empty.
		String st = cubeProgrammer.targetString(S_RSS_STATE, null);
		String ss = cubeProgrammer.targetString(S_RSS_STATUS, null);
		// A null or empty state returns 0 and leaves both arrays untouched; each array must have
		// at least one element.
		if (st == null || st.isEmpty()) {
			return 0;
		}
		state[0] = st;
		// status[0] may receive null or "" even when the result is 1.
		status[0] = ss;
		return 1;
	}

	// ----------------------------------------------------------------- read-out protection

	public int LockRDP1(long p1, long p2, long p3, long p4) {
		return cubeProgrammer.rdpCommand(RDP_LOCK1, p1, p2, p3, p4, 0);
	}

	public int LockRDP2(long p1, long p2, long p3, long p4) {
		return cubeProgrammer.rdpCommand(RDP_LOCK2, p1, p2, p3, p4, 0);
	}

	public int UnLockRDP1(long p1, long p2, long p3, long p4) {
		return cubeProgrammer.rdpCommand(RDP_UNLOCK1, p1, p2, p3, p4, 0);
	}

	public int UnLockRDP2(long p1, long p2, long p3, long p4, int accessPort) {
		return cubeProgrammer.rdpCommand(RDP_UNLOCK2, p1, p2, p3, p4, accessPort);
	}

	/** Same as UnLockRDP2, through the second probe kind. */
	public int UnLockRDP2Jlink(long p1, long p2, long p3, long p4, int accessPort) {
		// Same native command and arguments as UnLockRDP2; nothing here selects the probe.
		return cubeProgrammer.rdpCommand(RDP_UNLOCK2, p1, p2, p3, p4, accessPort);
	}

	public int DisablePswdRDP1() {
		return cubeProgrammer.rdpCommand(RDP_DISABLE1, 0, 0, 0, 0, 0);
	}

	public int DisablePswdRDP2() {
		return cubeProgrammer.rdpCommand(RDP_DISABLE2, 0, 0, 0, 0, 0);
	}

	/** 0 no password, 1 RDP1 password, 2 RDP2 password, 3 both, 4 not available. */
	public int getOEMLockstatus() {
		return cubeProgrammer.targetQuery(Q_OEM_LOCK);
	}

	/** 0 failure, 255 not available. */
	public int getAuthID() {
		return cubeProgrammer.targetQuery(Q_AUTH_ID);
	}

	// ----------------------------------------------------------------- debug authentication

	public int DebugAuth(WString password, WString key, WString certificate, WString permission, int action) {
		// The four strings fill the security command's string slots, and action fills its first
		// integer slot.
		return cubeProgrammer.securityCommand(SEC_DEBUG_AUTH, password, key, certificate, permission, action, 0);
	}

	public Pointer getPwdPointer() {
		// The buffer getters below differ only in the index, 0 to 14, given to debugAuthBuffer;
		// each returns the library's own pointer.
		return cubeProgrammer.debugAuthBuffer(0);
	}

	public Pointer getKeyPointer() {
		return cubeProgrammer.debugAuthBuffer(1);
	}

	public Pointer getCertPointer() {
		return cubeProgrammer.debugAuthBuffer(2);
	}

	public Pointer getPerPointer() {
		return cubeProgrammer.debugAuthBuffer(3);
	}

	public Pointer getCountPointer() {
		return cubeProgrammer.debugAuthBuffer(4);
	}

	public Pointer getDiscoveryPointer() {
		return cubeProgrammer.debugAuthBuffer(5);
	}

	public Pointer getDevicePointer() {
		return cubeProgrammer.debugAuthBuffer(6);
	}

	public Pointer getcyclePointer() {
		return cubeProgrammer.debugAuthBuffer(7);
	}

	public Pointer getCryptoPointer() {
		return cubeProgrammer.debugAuthBuffer(8);
	}

	public Pointer getSoc1() {
		return cubeProgrammer.debugAuthBuffer(9);
	}

	public Pointer getSoc2() {
		return cubeProgrammer.debugAuthBuffer(10);
	}

	public Pointer getSoc3() {
		return cubeProgrammer.debugAuthBuffer(11);
	}

	public Pointer getSoc4() {
		return cubeProgrammer.debugAuthBuffer(12);
	}

	/** NULL-terminated array of the permission names the device grants. */
	public Pointer getPermission() {
		return cubeProgrammer.debugAuthBuffer(13);
	}

	public Pointer getPermissionsNumber() {
		return cubeProgrammer.debugAuthBuffer(14);
	}

	public void setPermission(WString permission, int index) {
		// The permission index travels in the first integer slot; the result is not returned.
		cubeProgrammer.securityCommand(SEC_SET_PERMISSION, permission, null, null, null, index, 0);
	}

	// ----------------------------------------------------------------- SFI, SSP, HSM, provisioning

	public boolean SFIParsedInfo(WString sfiFile) {
		// true only for a native result of 0.
		return cubeProgrammer.securityCommand(SEC_SFI_PARSE, sfiFile, null, null, null, 0, 0) == 0;
	}

	/** Segments of the last parsed SFI file; never null. */
	public sfiSegmentInformation[] getSfiSegmentInfo(WString sfiFile) {
		PointerByReference list = new PointerByReference();
		int n = cubeProgrammer.getSfiSegments(sfiFile, list);
		// No segments or an error give an empty array, unlike the probe lists, which return null.
		if (n <= 0) {
			return new sfiSegmentInformation[0];
		}
		return (sfiSegmentInformation[]) new sfiSegmentInformation(list.getValue()).toArray(n);
	}

	public int programSfi(WString sfiFile, WString licenseFile, WString rsseFile, int hsmSlot, int protocol,
			WString mcsvFile) {
		// mcsvFile takes the fourth string slot even though it is the last parameter; hsmSlot and
		// protocol fill the two integer slots.
		return cubeProgrammer.securityCommand(SEC_SFI_PROGRAM, sfiFile, licenseFile, rsseFile, mcsvFile, hsmSlot,
				protocol);
	}

	public int programSsp(WString sspFile, WString licenseFile, WString tfaFile, int hsmSlot) {
		return cubeProgrammer.securityCommand(SEC_SSP_PROGRAM, sspFile, licenseFile, tfaFile, null, hsmSlot, 0);
	}

	public int getChipCertificate(WString filePath) {
		return cubeProgrammer.securityCommand(SEC_CHIP_CERTIFICATE, filePath, null, null, null, 0, 0);
	}

	public int getMpuChipCertificate(WString filePath, WString tfaFile) {
		return cubeProgrammer.securityCommand(SEC_MPU_CHIP_CERTIFICATE, filePath, tfaFile, null, null, 0, 0);
	}

	public int getHSMLicense(Integer hsmSlot, WString filePath) {
		// hsmSlot is unboxed for the call, so a null slot throws NullPointerException.
		return cubeProgrammer.securityCommand(SEC_HSM_LICENSE, filePath, null, null, null, hsmSlot, 0);
	}

	public int getHsmMpuLicense(Integer hsmSlot, WString filePath, WString tfaFile) {
		return cubeProgrammer.securityCommand(SEC_HSM_MPU_LICENSE, filePath, tfaFile, null, null, hsmSlot, 0);
	}

	/** @return null on failure */
	public String getHsmFirmwareID(Integer hsmSlot) {
		String id = cubeProgrammer.targetString(S_HSM_FIRMWARE_ID, Integer.toString(hsmSlot));
		// Null or empty becomes null here, while the state, version and type getters turn the same
		// cases into "".
		return id == null || id.isEmpty() ? null : id;
	}

	/** @return 0 on failure */
	public int getHsmCounter(Integer hsmSlot) {
		return cubeProgrammer.securityCommand(SEC_HSM_COUNTER, null, null, null, null, hsmSlot, 0);
	}

	public String getHsmState(Integer hsmSlot) {
		return hsmString(S_HSM_STATE, hsmSlot);
	}

	public String getHsmVersion(Integer hsmSlot) {
		return hsmString(S_HSM_VERSION, hsmSlot);
	}

	public String getHsmType(Integer hsmSlot) {
		return hsmString(S_HSM_TYPE, hsmSlot);
	}

	/* The callers test failure with != "" : failure is the literal "". */
	private String hsmString(int which, Integer hsmSlot) {
		String s = cubeProgrammer.targetString(which, Integer.toString(hsmSlot));
		// Returning the literal means an identity comparison with "" matches; an empty string
		// returned by the library could be a different object.
		return s == null || s.isEmpty() ? "" : s;
	}

	/** @return -1 or -5 on failure */
	public long getProductID() {
		// The int query widens to long and keeps its sign, so -1 and -5 stay negative.
		return cubeProgrammer.targetQuery(Q_PRODUCT_ID);
	}

	public int getMpuProductID(PointerByReference productId, WString tfaFile) {
		return cubeProgrammer.getMpuProductID(productId, tfaFile);
	}

	public int getSspActualPhaseID() {
		return cubeProgrammer.targetQuery(Q_SSP_PHASE);
	}

	public int OtpProvisionnigLock(WString folder, long otpStartAddress, boolean lock) {
		// The cast keeps the low 32 bits of the address: 0x1FFF7000L stays 0x1FFF7000, while any
		// bits above 0xFFFFFFFF are lost. lock becomes 1 or 0 in the second integer slot.
		return cubeProgrammer.securityCommand(SEC_OTP_PROVISION_LOCK, folder, null, null, null, (int) otpStartAddress,
				lock ? 1 : 0);
	}

	public boolean ProvisioningOTP(WString password, WString folder) {
		return cubeProgrammer.securityCommand(SEC_OTP_PROVISION, password, folder, null, null, 0, 0) == 0;
	}

	public int createKmsCredential(String filePath) {
		// Takes a plain String and wraps it here, unlike the other security methods.
		return cubeProgrammer.securityCommand(SEC_KMS_CREDENTIAL, new WString(filePath), null, null, null, 0, 0);
	}

	/** Version named in a security package's release notes, "" when none is found. */
	public String readPersoDataRsseVersion(WString releaseNotes) {
		try {
			// Reads the whole file into memory and decodes it as UTF-8; invalid bytes are
			// replaced, not rejected.
			String text = new String(Files.readAllBytes(Paths.get(releaseNotes.toString())), StandardCharsets.UTF_8);
			// Finds the first V or v followed by three dot-separated numbers: "Release v1.4.0
			// notes" gives "1.4.0", while "V2.1" has only two parts and doesn't match.
			Matcher m = Pattern.compile("[Vv](\\d+\\.\\d+\\.\\d+)").matcher(text);
			return m.find() ? m.group(1) : "";
		} catch (IOException e) {
			return "";
		}
	}

	/** Extracts a zip archive into a folder. */
	public boolean unzipFile(WString zipFile, WString destination) {
		// Made absolute and normalized so the prefix test below compares like with like; for
		// example "a/../b" becomes "b".
		Path dest = Paths.get(destination.toString()).toAbsolutePath().normalize();
		try (InputStream in = Files.newInputStream(Paths.get(zipFile.toString()));
				ZipInputStream zip = new ZipInputStream(in)) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
				// normalize folds ".." parts, so an entry named "../x" resolves beside the folder,
				// not inside it.
				Path target = dest.resolve(e.getName()).normalize();
				// Any entry outside the folder stops extraction with false; entries already
				// written stay on disk.
				if (!target.startsWith(dest)) {
					return false;
				}
				if (e.isDirectory()) {
					Files.createDirectories(target);
				} else {
					// Parent folders are created for each file, because an archive need not list a
					// directory entry before its files.
					Files.createDirectories(target.getParent());
					// Copies only the current entry, since ZipInputStream reads stop at the
					// entry's end; REPLACE_EXISTING overwrites files that are already there.
					Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
			// true only if the folder exists at the end, so an empty archive extracted into a
			// missing folder gives false.
			return new File(dest.toString()).isDirectory();
		} catch (IOException e) {
			// Any read or write error gives false and leaves partial output in place.
			return false;
		}
	}
}
