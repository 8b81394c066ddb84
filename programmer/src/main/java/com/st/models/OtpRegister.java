package com.st.models;

import javafx.beans.property.SimpleStringProperty;

/**
 * One row of the OTP tree table: an OTP word (name, word label, value, status, lock, description)
 * or one of its fields. Field rows carry an empty name, their bit name going in the word column.
 */
public class OtpRegister {

	/**
	 * Access rights of a word. The order follows the access codes of the device layer's
	 * option-bytes tree: 0 read/write, 1 write only, 2 read only, 3 read/write/erase.
	 */
	public enum ACCESS_TYPE {
		RW_ACCESS,
		W_ONLY_ACCESS,
		R_ONLY_ACCESS,
		RWE_ACCESS
	}

	private final SimpleStringProperty otpName;
	private final SimpleStringProperty otpWord;
	private final SimpleStringProperty otpValue;
	private final SimpleStringProperty otpStatus;
	private final SimpleStringProperty otpLock;
	private final SimpleStringProperty otpDecode;
	private final ACCESS_TYPE otpAccessType;

	public OtpRegister(String otpName, String otpWord, String otpValue, String otpStatus, String otpLock,
			String otpDecode, int access) {
		this.otpName = new SimpleStringProperty(otpName);
		this.otpWord = new SimpleStringProperty(otpWord);
		this.otpValue = new SimpleStringProperty(otpValue);
		this.otpStatus = new SimpleStringProperty(otpStatus);
		this.otpLock = new SimpleStringProperty(otpLock);
		this.otpDecode = new SimpleStringProperty(otpDecode);
		this.otpAccessType = (access >= 0 && access < ACCESS_TYPE.values().length) ? ACCESS_TYPE.values()[access]
				: ACCESS_TYPE.R_ONLY_ACCESS;
	}

	/** Field rows are built with an empty name. */
	public boolean isField() {
		return getOtpName().isEmpty();
	}

	public ACCESS_TYPE getOtpAccessType() {
		return otpAccessType;
	}

	public String getOtpName() {
		return otpName.get();
	}

	public SimpleStringProperty otpNameProperty() {
		return otpName;
	}

	public String getOtpWord() {
		return otpWord.get();
	}

	public SimpleStringProperty otpWordProperty() {
		return otpWord;
	}

	public String getOtpValue() {
		return otpValue.get();
	}

	public void setOtpValue(String value) {
		otpValue.set(value);
	}

	public SimpleStringProperty otpValueProperty() {
		return otpValue;
	}

	public String getOtpStatus() {
		return otpStatus.get();
	}

	public SimpleStringProperty otpStatusProperty() {
		return otpStatus;
	}

	public String getOtpLock() {
		return otpLock.get();
	}

	public void setOtpLock(String lock) {
		otpLock.set(lock);
	}

	public SimpleStringProperty otpLockProperty() {
		return otpLock;
	}

	public String getOtpDecode() {
		return otpDecode.get();
	}

	public SimpleStringProperty otpDecodeProperty() {
		return otpDecode;
	}
}
