/*
 * Holds the server's reply to an amount request as strings, all starting empty.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

class AmountResponse {
    public String code = "";
    public String message = "";
    public String totalCost = "";
    public String smsCost = "";
}
