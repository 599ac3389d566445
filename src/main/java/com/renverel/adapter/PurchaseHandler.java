package com.renverel.adapter;

/**
 * Asks the store whether the MIDlet is bought, and runs the purchase.
 */
public class PurchaseHandler {

    // GAP: filled by the Demo issue
    public PurchaseHandler(Controller controller) {
    }

    public void checkForPurchase() {
    }

    public String getPurchasePrice() {
        return null;
    }

    public PurchasePanel getPurchasePanel() {
        return null;
    }

    public void transactionComplete() {
    }
}
