/*
 * Status fields parsed from top-up replies, empty until a matching tag arrives.
 */
package com.elvalio.itelmobiledialer.topup;

class TopUpStatus {
    public String topUpId = "";
    public String statusId = "";
    public String statusMessage = "";
}
