/*
 * Copies the country picker library's English country list into three arrays once, when the class
 * is first used. Index i of each array describes the same country, in the library's order.
 */
package com.elvalio.itelmobiledialer.util;

import com.hbb20.CCPCountry;

import java.util.List;

/**
 * Parallel arrays of the country picker library's countries: ISO code, dial code and flag drawable.
 */
public class CountryCodes {
    public static final String[] isoCodes;
    public static final String[] dialCodes;
    public static final int[] flagIds;

    static {
        List<CCPCountry> countries = CCPCountry.getLibraryMasterCountriesEnglish();
        isoCodes = new String[countries.size()];
        dialCodes = new String[countries.size()];
        flagIds = new int[countries.size()];
        for (int i = 0; i < countries.size(); i++) {
            isoCodes[i] = countries.get(i).getNameCode();
            dialCodes[i] = countries.get(i).getPhoneCode();
            flagIds[i] = countries.get(i).getFlagID();
        }
    }
}
