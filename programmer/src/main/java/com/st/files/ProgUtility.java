package com.st.files;

/*
 * File kinds: the order is the file type number the device layer reports for an opened file.
 */
public class ProgUtility {
	public enum fType {
		FTYPE_BIN, FTYPE_HEX, FTYPE_SREC, FTYPE_ELF, FTYPE_TSV
	}
}
