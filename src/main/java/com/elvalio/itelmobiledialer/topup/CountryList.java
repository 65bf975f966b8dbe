/*
 * Parsed country-list reply: the reply's password and its countries in server order.
 */
package com.elvalio.itelmobiledialer.topup;

import java.util.ArrayList;

class CountryList {
    public String password = "";
    public ArrayList<NamedItem> countries;

    CountryList() {
        countries = new ArrayList<>();
    }
}
