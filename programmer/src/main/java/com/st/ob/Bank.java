package com.st.ob;

import java.util.ArrayList;

/**
 * One option-bytes bank: its categories of bit fields.
 */
public class Bank {
	private final ArrayList<Category> categories;

	public Bank(ArrayList<Category> categories) {
		this.categories = categories;
	}

	public ArrayList<Category> getCategories() {
		return categories;
	}
}
