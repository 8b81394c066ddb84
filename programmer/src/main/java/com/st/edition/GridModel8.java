package com.st.edition;

//Custom object that represent each row of a Grid8 object.
public class GridModel8 extends GridModel16 {
	protected String one;
	protected String three;
	protected String five;
	protected String seven;
	protected String nine;
	protected String b;
	protected String d;
	protected String f;

	//constructor of objects
	public GridModel8(int startAddress, byte[] data, int index) {
		super(startAddress, data, index);
	}

	//See GridModel32 objects.
	@Override
	public void loadData() {
		// On the last row, remaining can be below 16. Columns past the end of data stay null.
		int remaining = data.length - index;
		String[] columns = new String[16];

		for (int i = 0; i < 16 && i < remaining; i++) {
			// One byte per column, two hexadecimal digits: 0A stays "0A".
			columns[i] = Integer.toHexString(data[index + i] & 0xFF).toUpperCase();
			columns[i] = (columns[i].length() < 2) ? (ZEROES2.substring(columns[i].length()) + columns[i]) : (columns[i]);
		}

		zero = columns[0];
		one = columns[1];
		two = columns[2];
		three = columns[3];
		four = columns[4];
		five = columns[5];
		six = columns[6];
		seven = columns[7];
		eight = columns[8];
		nine = columns[9];
		a = columns[10];
		b = columns[11];
		c = columns[12];
		d = columns[13];
		e = columns[14];
		f = columns[15];
	}

	public String getOne() {
		return one;
	}

	public String getThree() {
		return three;
	}

	public String getFive() {
		return five;
	}

	public String getSeven() {
		return seven;
	}

	public String getNine() {
		return nine;
	}

	public String getB() {
		return b;
	}

	public String getD() {
		return d;
	}

	public String getF() {
		return f;
	}
}
