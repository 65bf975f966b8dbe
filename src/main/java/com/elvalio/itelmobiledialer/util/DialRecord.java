package com.elvalio.itelmobiledialer.util;

public class DialRecord {
    public String label;
    public int priority;
    public int level;

    public DialRecord() {
    }

    /**
     * photoURI is accepted but not stored.
     */
    public DialRecord(String photoURI, String label, int priority, int level) {
        this.label = label;

        this.priority = priority;

        this.level = level;
    }
}
