/*
 * Holds one recipient and its delivery status string as a package-visible pair.
 */
package com.caltelix.msg.ui;

public class DeliveryReportItem{
    String recipient;
    String status;

    public DeliveryReportItem(String recipient,String status) {
        this.recipient = recipient;
        this.status = status;
    }
}
