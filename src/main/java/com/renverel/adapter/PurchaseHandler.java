package com.renverel.adapter;

import java.util.Properties;

import com.renverel.stubs.billing.BillingService;

/**
 * Asks the store whether the MIDlet (by its MIDlet-Name) is bought and at what price, sets the
 * player's buy button to match, and runs the purchase. The play time of a demo stands still
 * while the purchase is shown.
 */
public class PurchaseHandler {

    Controller controller;
    PurchasePanel purchasePanel;

    public PurchaseHandler(Controller controller) {
        this.controller = controller;
    }

    /**
     * The MIDlet's name, also once it has stopped at the end of its demo.
     */
    String getProduct() {
        Properties properties = controller.getAppProperties();
        // Once the MIDlet has stopped, the Controller has no properties. The demo handler still
        // holds them.
        if (properties == null && controller.getDemoHandler() != null) properties = controller.getDemoHandler().getAppProperties();
        return properties == null ? null : properties.getProperty("MIDlet-Name");
    }

    public void checkForPurchase() {
        // Without a name the store cannot be asked, so no purchase is offered.
        if (getProduct() == null) {
            controller.disablePurchase();
        } else if (BillingService.isPurchased(getProduct())) {
            controller.enableFreeContent(false);
        } else {
            controller.enablePurchase(true);
        }
    }

    public String getPurchasePrice() {
        return getProduct() == null ? null : BillingService.getPrice(getProduct());
    }

    boolean purchase() {
        return BillingService.purchase(getProduct());
    }

    public PurchasePanel getPurchasePanel() {
        // One panel is made and reused. Each showing resets it to the offer.
        if (purchasePanel == null) purchasePanel = new PurchasePanel(controller, this);
        purchasePanel.showOffer();
        // The demo's play time stops while the offer is shown. transactionComplete starts it
        // again.
        if (controller.getDemoHandler() != null) controller.getDemoHandler().enableDemoTimer(false);
        return purchasePanel;
    }

    public void transactionComplete() {
        controller.displayAlternatePanel(null);
        if (controller.getDemoHandler() != null) controller.getDemoHandler().enableDemoTimer(true);
        // The buy button is brought up to date only when web started and not skinning.
        if (Controller.isWebStarted() && !controller.isSkinning()) checkForPurchase();
    }
}
