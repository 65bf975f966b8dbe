package com.elvalio.itelmobiledialer.topup;

/**
 * The server's answer to an amount request; balanceStatus "0" means the amount is accepted.
 */
class AmountDetails {
    public String balanceStatus = "";
    public String statusMessage = "";
    public String orgCost = "";
    public String topUpAmount = "";
    public String systemCurrency = "";
}
