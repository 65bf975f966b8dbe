/*
 * Holds a summary, header names and rows of string cells, all starting empty; the activity logs
 * summary as the bank type.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import java.util.ArrayList;

class ReportData {

    public String summary;
    public ArrayList<String> headers;
    public ArrayList<ArrayList<String>> rows;

    ReportData() {
        this.summary = "";
        this.headers = new ArrayList<>();
        this.rows = new ArrayList<>();
    }
}
