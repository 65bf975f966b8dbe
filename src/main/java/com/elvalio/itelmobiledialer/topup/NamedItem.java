package com.elvalio.itelmobiledialer.topup;

/**
 * An id and a display name, as the server sends countries, operators and products.
 */
class NamedItem {
    private final int id;
    private final String name;

    NamedItem(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
