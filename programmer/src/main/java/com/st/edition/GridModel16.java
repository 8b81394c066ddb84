/*
 * Builds one grid row that shows 16 bytes as eight 16-bit hex words. The inherited constructor
 * sets the address and ASCII text, and loadData, called after construction, fills the eight word
 * fields.
 */
package com.st.edition;

//Custom object that represent each row of a Grid16 object.
public class GridModel16 extends GridModel32 {
	protected String two;
    protected String six;
    protected String a;
    protected String e;
	
    //constructor of objects
    public GridModel16(int startAddress, byte[] data, int index) {
    	super(startAddress, data, index);
    }
    
    //See GridModel32 objects.
    @Override
    public void loadData() {
    	int remaining = data.length - index;
    	short dataShort = 0;
    	String[] columns = new String[8];
    	
    	zero = new String("");
    	two = new String("");
    	four = new String("");
    	six = new String("");
    	eight = new String("");
    	a = new String("");
    	c = new String("");
    	e = new String("");
    	
    	if(remaining >= 16) {
    		for(int i = 0; i < 16; i+=2) {
    			// The 0xFF00 mask drops the sign bits that a negative byte would carry into the
    			// shift.
    			dataShort = (short)((data[index + i + 1] << 8) & 0xFF00);
        		dataShort |= (short)(data[index + i] & 0xFF);
        		
        		// Masking with 0xFFFF undoes the sign extension of a negative short, so 0x8000
        		// prints as "8000" and not "FFFF8000".
        		columns[i/2] = Integer.toHexString(dataShort & 0xFFFF).toUpperCase();
        		// Words are little-endian, so bytes 34 12 give "1234"; shorter values are
        		// left-padded, so "A" becomes "000A".
        		columns[i/2] = (columns[i/2].length() < 4) ? (ZEROES4.substring(columns[i/2].length()) + columns[i/2]) : (columns[i/2]);
    		}
    	}else {
    		// For 5 remaining bytes, columns 0 and 1 get words and the fifth byte becomes a
    		// two-digit cell in column 2.
    		int rest = remaining % 2;
    		int i = 0;
    		int j = 0;
    		
    		for(; i < remaining - rest; i+=2, j++) {
    			dataShort = (short)((data[index + i + 1] << 8) & 0xFF00);
        		dataShort |= (short)(data[index + i] & 0xFF);
        		
        		columns[i/2] = Integer.toHexString(dataShort & 0xFFFF).toUpperCase();
        		columns[i/2] = (columns[i/2].length() < 4) ? (ZEROES4.substring(columns[i/2].length()) + columns[i/2]) : (columns[i/2]);
    		}
    		
    		//The last odd byte is shown on its own
    		if(rest == 1) {
    			dataShort = (short)(data[index + i] & 0xFF);
    			
    			columns[j] = Integer.toHexString(dataShort & 0xFFFF).toUpperCase();
        		columns[j] = (columns[j].length() < 2) ? (ZEROES2.substring(columns[j].length()) + columns[j]) : (columns[j]);
    		}
    	}
    	
    	// Entries of columns that were never filled are null, so on a short row these fields end
    	// up null rather than "".
    	zero = columns[0];
    	two = columns[1];
    	four = columns[2];
    	six = columns[3];
    	eight = columns[4];
    	a = columns[5];
    	c = columns[6];
    	e = columns[7];
    }
    
    public String getTwo() {
        return two;
    }

    public void setTwo(String two) {
        this.two = two;
    }

    public String getSix() {
        return six;
    }

    public void setSix(String six) {
        this.six = six;
    }
    
    public String getA() {
        return a;
    }

    public void setA(String a) {
        this.a = a;
    }

    public String getE() {
        return e;
    }

    public void setE(String e) {
        this.e = e;
    }
}
