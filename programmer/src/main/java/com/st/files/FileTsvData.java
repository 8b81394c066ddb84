/*
 * Holds the partitions of a TSV flash layout as a FileType whose type number is the FTYPE_TSV
 * ordinal. FileManager.readTsv adds one Partition per valid line, and Grid32 builds one row per
 * list index.
 */
package com.st.files;

import java.util.ArrayList;
import java.util.List;

/*
 * A TSV flash layout file: one partition a line, tab separated:
 * Opt, Id, Name, Type, IP, Offset, Binary ('#' starts a comment line).
 */
public class FileTsvData extends FileType {
	public List<Partition> partitions = new ArrayList<Partition>();

	public FileTsvData() {
		// The type number is the enum position, so reordering ProgUtility.fType changes it.
		super(ProgUtility.fType.FTYPE_TSV.ordinal());
	}

	public static class Partition {
		private final String opt;
		/**
		 * Parsed with Integer.decode, so "0x10" gives 16; readTsv skips lines whose id fails to
		 * parse.
		 */
		private final int phaseID;
		private final String partName;
		private final String partType;
		private final String partIp;
		private final String offset;
		private final String binary;

		public Partition(String opt, int phaseID, String partName, String partType, String partIp, String offset,
				String binary) {
			this.opt = opt;
			this.phaseID = phaseID;
			this.partName = partName;
			this.partType = partType;
			this.partIp = partIp;
			this.offset = offset;
			this.binary = binary;
		}

		public String getOpt() {
			return opt;
		}

		public int getPhaseID() {
			return phaseID;
		}

		public String getPartName() {
			return partName;
		}

		public String getPartType() {
			return partType;
		}

		public String getPartIp() {
			return partIp;
		}

		public String getOffset() {
			return offset;
		}

		public String getBinary() {
			return binary;
		}
	}
}
