package com.talnelix.countrypicker;

public interface CountryPickerListener {
	/**
	 * Called when the user taps a country; code is the ISO 3166 alpha-2 code.
	 */
	public void onSelectCountry(String name, String code);
}
