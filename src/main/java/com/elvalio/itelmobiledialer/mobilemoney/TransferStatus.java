package com.elvalio.itelmobiledialer.mobilemoney;

/**
 * Result of a transfer; transactionId and status are parsed as integers by the activity.
 */
class TransferStatus {
    public String transactionId = "";
    public String status = "";
    public String statusMessage = "";
}
