package com.bumptech.bumpapi;

/**
 * @hide
 * One named value exchanged with the server. bType is 1 int, 2 double, 3 string, 4 binary or
 * 5 image. hasdata marks a value, sendstatus a value still to be sent, getstatus a value that came
 * from the server; setting getstatus to 1 tells the record's listeners.
 */
class BumpDataRecord {
	public static final int TYPE_INT = 1;
	public static final int TYPE_DOUBLE = 2;
	public static final int TYPE_STRING = 3;
	public static final int TYPE_BINARY = 4;
	public static final int TYPE_IMAGE = 5;

	final String recName;
	final int bType;
	int numint;
	double num;
	String string_data = "";
	byte[] bin_data;
	byte[] image_data;
	int hasdata;
	int sendstatus;
	int getstatus;

	BumpDataRecord(String recName, int bType) {
		this.recName = recName;
		this.bType = bType;
	}

	public String getRecName() {
		return recName;
	}

	public int getBType() {
		return bType;
	}

	public void setNumint(int numint) {
		this.numint = numint;
	}

	public void setNum(double num) {
		this.num = num;
	}

	public void setString_data(String string_data) {
		this.string_data = string_data;
	}

	public void setBin_data(byte[] bin_data) {
		this.bin_data = bin_data;
	}

	public void setHasdata(int hasdata) {
		this.hasdata = hasdata;
	}

	public void setGetstatus(int getstatus) {
		this.getstatus = getstatus;
		if (getstatus == 1) {
			BumpDataManager.getInstance().recordReceived(recName);
		}
	}

	void clear() {
		numint = 0;
		num = 0;
		string_data = "";
		bin_data = null;
		image_data = null;
		hasdata = 0;
		sendstatus = 0;
		getstatus = 0;
	}

	/**
	 * The value as sent in a post.
	 */
	byte[] valueBytes() {
		switch (bType) {
			case TYPE_INT:
				return Integer.toString(numint).getBytes();
			case TYPE_DOUBLE:
				return StringUtil.format(num).getBytes();
			case TYPE_BINARY:
				return bin_data != null ? bin_data : new byte[0];
			case TYPE_IMAGE:
				return image_data != null ? image_data : new byte[0];
			default:
				try {
					return string_data.getBytes("UTF-8");
				} catch (java.io.UnsupportedEncodingException e) {
					return string_data.getBytes();
				}
		}
	}
}
