package com.elvalio.itelmobiledialer.util;

import com.hbb20.CCPCountry;

import java.util.Map;
import java.util.TreeMap;

/**
 * Countries of the country picker library, looked up by ISO code (any case) or English name.
 */
public class CountryRegistry {
    public static final Map<String, Country> countriesByIso = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    public static final Map<String, Country> countriesByName = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    static {
        for (CCPCountry c : CCPCountry.getLibraryMasterCountriesEnglish()) {
            Country country = new Country(c.getNameCode(), c.getPhoneCode(), c.getName());
            countriesByIso.put(country.nameCode, country);
            countriesByName.put(country.name, country);
        }
    }
}
