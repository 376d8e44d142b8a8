package com.talnelix.countrypicker;

/**
 * One entry of the country picker: an ISO 3166 alpha-2 code and its display name.
 */
public class Country {
	private final String mCode;
	private final String mName;

	public Country(String code, String name) {
		mCode = code;
		mName = name;
	}

	public String getCode() {
		return mCode;
	}

	public String getName() {
		return mName;
	}
}
