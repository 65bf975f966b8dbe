package com.elvalio.itelmobiledialer.util;

public class Smiley {
    public String label;
    public int priority;
    public int level;

    public Smiley() {
    }

    /**
     * photoURI is accepted but not stored.
     */
    public Smiley(String photoURI, String label, int priority, int level) {
        this.label = label;

        this.priority = priority;

        this.level = level;
    }
}
