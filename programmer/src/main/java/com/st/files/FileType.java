package com.st.files;

/*
 * An opened file: its type number (see ProgUtility.fType). FileData holds the segments of a
 * firmware file, FileTsvData the partitions of a TSV file.
 */
public class FileType {
	public int fileType;

	public FileType(int fileType) {
		this.fileType = fileType;
	}
}
