package com.elvalio.itelmobiledialer.mobilemoney;

/**
 * The transfer being made: what the input page stores, the confirmation page shows and the
 * transaction request sends. Every field starts empty, never null.
 */
public class MoneyTransferForm {
    /** Id of the chosen country, as the service type request sends it. */
    public String countryId = "";
    public String transactionType = "";
    public String accountType = "";
    /** Account number of the receiver; empty once the transfer's first result is logged. */
    public String transactionNumber = "";
    public String amount = "";
    /** Optional number that the server notifies by SMS. */
    public String notificationNumber = "";
    public String receiverName = "";
    public String senderNumber = "";
    public String countryCode = "";
    public String currency = "";
}
