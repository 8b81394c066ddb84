package com.st.files;

import java.util.ArrayList;
import java.util.List;

/*
 * A firmware file (binary, HEX, SREC, ELF) as segments.
 */
public class FileData extends FileType {
	private final List<SegmentData> segments = new ArrayList<SegmentData>();

	public FileData(int fileType) {
		super(fileType);
	}

	public List<SegmentData> getSegments() {
		return segments;
	}
}
