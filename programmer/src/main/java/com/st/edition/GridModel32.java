package com.st.edition;

import com.st.files.FileTsvData;
import com.st.files.PartitionInfo;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;

/*
 * GridModel32: Custom object that represent each row of a Grid32 object
 * and will be used as data model for a grid.
 * This module also contains an overload of other objects to represent
 * a data in different manner, so GridModels are implemented using different
 * constructors, getters and setters.
 */
public class GridModel32 {
	/*
	 * 	 - data: it is a byte array that contains the list of bytes for this grid.
	 * 	 - index: it is the index of the data array where the current row of the grid is
	 * 	 located.
	 * 	 - ZEROES8, ZEROES6, ZEROES4, ZEROES2: zero padding used to give the hexa
	 * 	 values a fixed width.
	 */ 
	protected byte[] data;
    protected int index;
	protected String address;
	protected String ascii;
    protected String zero;
    protected String four;
    protected String eight;
    protected String c;
    /**
     * sel is created only by the TSV-partition constructor, and rights only by the PartitionInfo
     * constructor. On any other row they are null, and their getters and setters throw
     * NullPointerException.
     */
    protected SimpleBooleanProperty sel;
    protected String opt;
    protected String id;
    protected String name;
    protected String type;
    protected String ip;
    protected String offset;
    protected String binary;
    protected String size;
    protected String unit;
    protected SimpleStringProperty rights;
	/**
	 * substring(length) gives exactly the missing zeros, for example ZEROES8.substring(3) + "1A0"
	 * = "000001A0". Callers check the length first, so substring never gets an index past the
	 * constant's length.
	 */
	protected static final String ZEROES8 = "00000000";
	protected static final String ZEROES6 = "000000";
	protected static final String ZEROES4 = "0000";
	protected static final String ZEROES2 = "00";
	
	
	public String getUnit() {
		return unit;
	}
	public void setUnit(String unit) {
		this.unit = unit;
	}
	
	public String getRights() {
		return rights.get();
	}
	public SimpleStringProperty rightsProperty() {
		return rights;
	}
	public void setRights(String rights) {
		this.rights.set(rights);
	}
	
	public String getOpt() {
		return opt;
	}
	public void setOpt(String opt) {
		this.opt = opt;
	}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	
	public String getIp() {
		return ip;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	
	public String getOffset() {
		return offset;
	}
	public void setOffset(String offset) {
		this.offset = offset;
	}
	
	public String getBinary() {
		return binary;
	}
	public void setBinary(String binary) {
		this.binary = binary;
	}
	
	public String getSize() {
		return size;
	}
	public void setSize(String size) {
		this.size = size;
	}
	
	/*
	 * Constructor: It create a GridModel instance from one partition
	 * of a TSV file.
	 * Parameters:
	 * 	fileData: A reference to the data associated with the grid.
	 * 	partitionIndex: It is the index of the partition.
	 */
	public GridModel32(FileTsvData fileData, int partitionIndex) {
		
		//Preapre variables and data of the GridModel
		this.sel = new SimpleBooleanProperty(true);
		// The id is neither padded nor upper-cased: phase ID 26 becomes "0x1a". A negative ID
		// shows as eight digits.
		this.id = new String("0x" + Integer.toHexString(fileData.partitions.get(partitionIndex).getPhaseID()));
		this.opt = new String(fileData.partitions.get(partitionIndex).getOpt());
		this.name = new String(fileData.partitions.get(partitionIndex).getPartName());
		this.type = new String(fileData.partitions.get(partitionIndex).getPartType());
		this.ip = new String(fileData.partitions.get(partitionIndex).getPartIp());
		this.binary = new String(fileData.partitions.get(partitionIndex).getBinary().toString());
		this.offset = new String(fileData.partitions.get(partitionIndex).getOffset());
	}
	
	/*
	 * Constructor: It create a GridModel instance from a partition description.
	 * Parameters:
	 * 	pData: A reference to the data associated with the grid, the type of this data is
	 * 	PartitionInfo.
	 */
	public GridModel32(PartitionInfo pData) {
		//Preapre variables and data of the GridModel
		this.name = new String(pData.partitionName);
		// Same id format as the TSV constructor. partSize is kept in decimal.
		this.id = new String("0x" + Integer.toHexString(pData.partId));
		this.size = new String(Integer.toString(pData.partSize));
		this.unit = new String(pData.partSizeUnit);
		this.rights = new SimpleStringProperty(pData.accessRights);
	}
	
	/*
	 * Constructor: It create a GridModel instance with only
	 * 3 parameters.
	 * Parameters:
	 * 	startAddress: the address of the first character that the row
	 * 	represents.
	 * 	data: A reference to the data associated with the grid.
	 * 	index: the index of the data array where the current row of the 
	 * 	grid is located.
	 */
	public GridModel32(int startAddress, byte[] data, int index) {
		String address;
		String ascii;
		
		// The array is kept as given, not copied. ascii is built here once, while the hex columns
		// are read from the array only when loadData runs.
		this.data = data;
		this.index = index;
		
		//Transforms the first address to a zero padded hexa String.
        address = Integer.toHexString(startAddress).toUpperCase();
        // An int never needs more than eight hex digits, so only left padding is needed: 0x1A0
        // becomes "0x000001A0".
        address = (address.length() < 8) ? 
        		(ZEROES8.substring(address.length()) + address) : (address);
        address = "0x" + address;
        //The ascii text of the row (up to 16 bytes) is built
        ascii = "";
        // At most 16 bytes are read. If index is at or past the end, ascii stays empty. The mask
        // keeps a byte such as E9 as 'é' instead of a sign-extended char.
        for(int i = 0; i < ((this.data.length - index >= 16) ? (16) : (this.data.length - index)); i++) {
        	ascii += "" + (char)(this.data[this.index + i] & 0xFF);
        }
       
        //The unprintable characters are replaced by '.'
        ascii = ascii.replaceAll("\\p{C}", ".");
        
        //Set the first column of each model (address)
        this.address = new String(address);
        
        this.ascii = new String(ascii);
	}
	
	/*
	 * 
	 * loadData: This method prepares the data of a column per time
	 * and loads it as part of each Model of the Grid.
	 */
	public void loadData() {
		// This must be called after construction. Until then zero, four, eight and c are null.
		int remaining = data.length - index;
		int dataInt = 0;
		String[] columns = new String[4];
		
		zero = new String("");
		four = new String("");
		eight = new String("");
		c = new String("");
		
		if(remaining >= 16) {
			for(int i = 0; i < 16; i+=4) {
				// The bytes are little-endian: 78 56 34 12 gives "12345678". The top byte needs no
				// mask because shifting by 24 pushes the sign-extension bits out.
				dataInt = data[index + i + 3] << 24;
				dataInt |= (data[index + i + 2] << 16) & 0xFF0000;
				dataInt |= (data[index + i + 1] << 8) & 0xFF00;
				dataInt |= data[index + i] & 0xFF;
				
				// A negative dataInt still prints as eight unsigned digits, for example bytes 00
				// 00 00 80 give "80000000".
				columns[i/4] = Integer.toHexString(dataInt).toUpperCase();
				columns[i/4] = (columns[i/4].length() < 8) ? (ZEROES8.substring(columns[i/4].length()) + columns[i/4]) : (columns[i/4]);
			}
		}else {
			// For example, remaining 7 puts a full word in column 0 and three bytes in column 1 as
			// six digits. Columns 2 and 3 stay null, so those fields end up null rather than
			// empty.
			int rest = remaining % 4;
			int i = 0;
			int j = 0;
			
			for(; i < remaining - rest; i+=4, j++) {
				dataInt = data[index + i + 3] << 24;
				dataInt |= (data[index + i + 2] << 16) & 0xFF0000;
				dataInt |= (data[index + i + 1] << 8) & 0xFF00;
				dataInt |= data[index + i] & 0xFF;
				
				columns[i/4] = Integer.toHexString(dataInt).toUpperCase();
				columns[i/4] = (columns[i/4].length() < 8) ? (ZEROES8.substring(columns[i/4].length()) + columns[i/4]) : (columns[i/4]);
			}
			
			//The last incomplete word is shown with only its remaining bytes
			switch(rest) {
			// A partial word keeps two digits per byte (2, 4 or 6), so its width shows how many
			// bytes are left.
			case 1:
				dataInt = data[index + i] & 0xFF;
				
				columns[j] = Integer.toHexString(dataInt).toUpperCase();
				columns[j] = (columns[j].length() < 2) ? (ZEROES2.substring(columns[j].length()) + columns[j]) : (columns[j]);
				break;
				
			case 2:
				dataInt = (data[index + i + 1] << 8) & 0xFF00;
				dataInt |= data[index + i] & 0xFF;
				
				columns[j] = Integer.toHexString(dataInt).toUpperCase();
				columns[j] = (columns[j].length() < 4) ? (ZEROES4.substring(columns[j].length()) + columns[j]) : (columns[j]);
				break;
			// As the last case, it needs no break. rest is 0 when the remaining bytes fill whole
			// words, and then nothing is added.
			case 3:
				dataInt = (data[index + i + 2] << 16) & 0xFF0000;
				dataInt |= (data[index + i + 1] << 8) & 0xFF00;
				dataInt |= data[index + i] & 0xFF;
				
				columns[j] = Integer.toHexString(dataInt).toUpperCase();
				columns[j] = (columns[j].length() < 6) ? (ZEROES6.substring(columns[j].length()) + columns[j]) : (columns[j]);
			}
		}
		
		zero = columns[0];
		four = columns[1];
		eight = columns[2];
		c = columns[3];
	}
	
	/*
	 * getters y setters del address
	 */
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	
	/*
	 * getters y setters del ascii
	 */
	public String getAscii() {
		return ascii;
	}
	public void setAscii(String ascii) {
		this.ascii = ascii;
	}
	
	/*
	 * getters y setters for the column 0, 4, 8 y c
	 */
	public String getZero() {
		return zero;
	}
	public void setZero(String zero) {
		this.zero = zero;
	}
	
	public String getFour() {
		return four;
	}
	public void setFour(String four) {
		this.four = four;
	}
	
	public String getEight() {
		return eight;
	}
	public void setEight(String eight) {
		this.eight = eight;
	}
	
	public String getC() {
		return c;
	}
	public void setC(String c) {
		this.c = c;
	}
	
	/*
	 * getters and setters for the check button (sel) 
	 * */
	public boolean getSel() {
		return sel.get();
	}

	public void setSel(boolean sel) {
		this.sel.set(sel);
	}
}
