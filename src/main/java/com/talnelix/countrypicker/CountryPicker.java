/*
 * getCountriesByCode builds one Country per ISO code with its English name, sorts them by name,
 * and returns a map that iterates in that order. onCreateView copies the map's values into a list,
 * shows their names in a ListView, and maps a tapped row's position back into the same list to
 * report the name and code. newInstance stores the title in the arguments, where onCreateView
 * reads it.
 */
package com.talnelix.countrypicker;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Dialog listing every ISO country by name; a tap reports the country to the listener. Like the
 * rest of the package it finds its layouts and views by name.
 */
public class CountryPicker extends DialogFragment {
	/**
	 * Argument key under which newInstance stores the title.
	 */
	private static final String ARG_TITLE = "dialogTitle";

	private CountryPickerListener mListener = null;

	/**
	 * All ISO 3166 countries, keyed by upper-case code, in order of their English names.
	 */
	public static Map<String, Country> getCountriesByCode() {
		List<Country> countries = new ArrayList<Country>();
		for (String code : Locale.getISOCountries()) {
			// A locale with an empty language and only a country gives the country's English name,
			// for example "DE" gives "Germany".
			countries.add(new Country(code, new Locale("", code).getDisplayCountry(Locale.ENGLISH)));
		}
		Collections.sort(countries, new Comparator<Country>() {
			public int compare(Country a, Country b) {
				// Sorted by name, ignoring case.
				return a.getName().compareToIgnoreCase(b.getName());
			}
		});
		// Keeps the sorted order; each code appears once, so no entry is overwritten.
		Map<String, Country> byCode = new LinkedHashMap<String, Country>();
		for (Country country : countries) {
			byCode.put(country.getCode(), country);
		}
		return byCode;
	}

	public static CountryPicker newInstance(String dialogTitle) {
		CountryPicker picker = new CountryPicker();
		Bundle args = new Bundle();
		args.putString(ARG_TITLE, dialogTitle);
		picker.setArguments(args);
		return picker;
	}

	public void setListener(CountryPickerListener listener) {
		mListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final String packageName = getActivity().getPackageName();
		final Resources res = getResources();

		View view = inflater.inflate(res.getIdentifier("ercountrypicker", "layout", packageName), container, false);
		// getDialog is null when the fragment is shown without a dialog, and the title is then
		// skipped.
		if (getDialog() != null) {
			getDialog().setTitle(getArguments().getString(ARG_TITLE));
		}

		// The country list and the name list are built in the same order, so a row position
		// indexes both.
		final List<Country> countries = new ArrayList<Country>(getCountriesByCode().values());
		List<String> names = new ArrayList<String>();
		for (Country country : countries) {
			names.add(country.getName());
		}

		ListView listView = (ListView) view.findViewById(res.getIdentifier("er_country_picker_listview", "id", packageName));
		// The row layout and the id of the text view inside it are found by name.
		listView.setAdapter(new ArrayAdapter<String>(getActivity(), res.getIdentifier("ercountryrow", "layout", packageName),
				res.getIdentifier("er_country_row_title", "id", packageName), names));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
				Country country = countries.get(position);
				// With no listener the tap is ignored, and the dialog is not dismissed here either
				// way.
				if (mListener != null) {
					mListener.onSelectCountry(country.getName(), country.getCode());
				}
			}
		});
		return view;
	}
}
