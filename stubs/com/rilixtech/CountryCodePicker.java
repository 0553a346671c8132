/* Stand-in for com.rilixtech's country code picker, which is not served: a spinner of the countries
 * that libphonenumber knows, with their calling codes, set at first to the device locale's country. */
package com.rilixtech;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class CountryCodePicker extends Spinner {
    private final String defaultCountryCode;

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        List<Country> countries = new ArrayList<>();
        for (String region : util.getSupportedRegions()) {
            countries.add(new Country(region, String.valueOf(util.getCountryCodeForRegion(region))));
        }
        countries.sort(Comparator.comparing(Country::toString));
        setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, countries));
        for (int i = 0; i < countries.size(); i++) {
            if (countries.get(i).region.equals(Locale.getDefault().getCountry())) setSelection(i);
        }
        defaultCountryCode = ((Country) getSelectedItem()).getPhoneCode();
    }

    /** The calling code of the country first shown, without a leading "+". */
    public String getDefaultCountryCode() {
        return defaultCountryCode;
    }

    public void setOnCountryChangeListener(final OnCountryChangeListener listener) {
        setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                listener.onCountrySelected((Country) getItemAtPosition(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    public interface OnCountryChangeListener {
        void onCountrySelected(Country selectedCountry);
    }
}
