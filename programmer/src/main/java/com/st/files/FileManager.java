package com.st.files;

import com.st.api.IProgrammer;
import com.st.api.Programmer;
import com.sun.jna.Pointer;
import com.sun.jna.WString;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/*
 * Opens a file for the GUI: TSV layouts are read here, firmware files (binary, HEX, SREC, ELF)
 * through the device layer, whose file data stays reachable with getData() until freeFileData().
 */
public class FileManager {
	private IProgrammer.fileData_C data = null;
	private FileType fileType = null;
	private boolean bTsv = false;

	public FileType openFile(WString filePath) {
		freeFileData();
		String sPath = filePath.toString();
		bTsv = sPath.toLowerCase().endsWith(".tsv");
		if (bTsv) {
			fileType = readTsv(sPath);
			return fileType;
		}
		Pointer pointer = Programmer.getInstance().FileOpen(filePath);
		if (pointer == null) {
			return null;
		}
		data = new IProgrammer.fileData_C(pointer);
		data.read();
		FileData fileData = new FileData(data.fileType);
		if (data.segmentsNbr > 0) {
			IProgrammer.segmentData_C[] segs = (IProgrammer.segmentData_C[]) data.segments.toArray(data.segmentsNbr);
			for (IProgrammer.segmentData_C seg : segs) {
				byte[] bytes = seg.size > 0 ? seg.data.getByteArray(0, seg.size) : new byte[0];
				fileData.getSegments().add(new SegmentData(seg.address, seg.size, bytes));
			}
		}
		fileType = fileData;
		return fileType;
	}

	/* Partitions of a TSV layout; null when the file can't be read or holds none. */
	static FileTsvData readTsv(String sPath) {
		FileTsvData tsvData = new FileTsvData();
		try {
			for (String line : Files.readAllLines(Paths.get(sPath), StandardCharsets.UTF_8)) {
				if (line.trim().isEmpty() || line.trim().startsWith("#")) {
					continue;
				}
				String[] cols = line.split("\t", -1);
				String[] fields = new String[7];
				for (int i = 0; i < fields.length; i++) {
					fields[i] = i < cols.length ? cols[i].trim() : "";
				}
				int phaseId;
				try {
					phaseId = Integer.decode(fields[1]);
				} catch (NumberFormatException e) {
					System.out.println("TSV line skipped, bad partition id: " + line);
					continue;
				}
				tsvData.partitions.add(new FileTsvData.Partition(fields[0], phaseId, fields[2], fields[3], fields[4],
						fields[5], fields[6]));
			}
		} catch (IOException e) {
			System.out.println("Cannot read TSV file " + sPath);
			return null;
		}
		return tsvData.partitions.isEmpty() ? null : tsvData;
	}

	public boolean isTsv() {
		return bTsv;
	}

	public IProgrammer.fileData_C getData() {
		return data;
	}

	/* Start of the lowest segment of a HEX-like (not binary) file. */
	public int getHexLikeStartAddress() {
		int start = 0;
		if (fileType instanceof FileData) {
			boolean first = true;
			for (SegmentData seg : ((FileData) fileType).getSegments()) {
				if (first || Integer.compareUnsigned(seg.getAddress(), start) < 0) {
					start = seg.getAddress();
					first = false;
				}
			}
		}
		return start;
	}

	/* Bytes from the start of the lowest segment to the end of the highest one. */
	public int getHexLikeWidth() {
		long start = Integer.toUnsignedLong(getHexLikeStartAddress());
		long end = start;
		if (fileType instanceof FileData) {
			for (SegmentData seg : ((FileData) fileType).getSegments()) {
				end = Math.max(end, Integer.toUnsignedLong(seg.getAddress()) + seg.getSize());
			}
		}
		return (int) (end - start);
	}

	public void freeFileData() {
		if (data != null) {
			Programmer.getInstance().freeFileData(data);
		}
		data = null;
		fileType = null;
	}
}
