/*
 * Plain data holder pairing a smiley's text with a drawable resource id and a numeric id. Its
 * fields are public, so they can be filled in directly after the no-argument constructor.
 */
package com.elvalio.itelmobiledialer.util;

public class Smiley {
    public String text;
    public int drawableId;
    public int id;

    public Smiley() {
    }

    /**
     * name is accepted but not stored.
     */
    public Smiley(String name, String text, int drawableId, int id) {
        this.text = text;

        this.drawableId = drawableId;

        this.id = id;
    }
}
