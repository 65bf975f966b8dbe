package com.elvalio.itelmobiledialer.mobilemoney;

/**
 * Result of a transfer; status and code are parsed as integers by the activity.
 */
class TransferStatus {
    public String status = "";
    public String code = "";
    public String statusMessage = "";
}
