package com.st.files;

/*
 * A partition of the connected USB DFU target (its alternate settings).
 */
public class PartitionInfo {
	public int partId;
	public int partSize;
	public String partitionName;
	public String partSizeUnit;
	public String accessRights;
}
