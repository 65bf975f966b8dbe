/*
 * Pairs a numeric country id with its name; the no-argument constructor gives an empty name and id
 * 0.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

class Country {
    private String name;
    private int id;

    public Country() {
        name = "";
        id = 0;
    }

    public Country(int id, String name) {
        this.name = name;
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
