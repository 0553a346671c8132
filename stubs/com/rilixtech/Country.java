/* Stand-in for a country of com.rilixtech's picker, which is not served: a region and its calling code. */
package com.rilixtech;

import java.util.Locale;

public class Country {
    final String region;
    private final String phoneCode;

    Country(String region, String phoneCode) {
        this.region = region;
        this.phoneCode = phoneCode;
    }

    /** The calling code without a leading "+". */
    public String getPhoneCode() {
        return phoneCode;
    }

    @Override
    public String toString() {
        return new Locale("", region).getDisplayCountry() + " +" + phoneCode;
    }
}
