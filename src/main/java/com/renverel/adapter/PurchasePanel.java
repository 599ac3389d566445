/*
 * Shows the purchase offer in place of the screen, with Buy and Close buttons on a white panel.
 * showOffer writes the product and price and enables Buy; Buy asks the handler to purchase and
 * reports the outcome; Close hands control back through controller.stopTransaction.
 */
package com.renverel.adapter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Shows the price and runs the purchase, in place of the screen; Close goes back to it.
 */
public class PurchasePanel extends JPanel {

    PurchaseHandler purchaseHandler;
    /**
     * Read-only, wrapping at word boundaries, 6 rows by 16 columns.
     */
    JTextArea message = new JTextArea(6, 16);
    JButton buyButton = new JButton("Buy");

    public PurchasePanel(final Controller controller, final PurchaseHandler purchaseHandler) {
        super(new BorderLayout());
        this.purchaseHandler = purchaseHandler;
        setBackground(Color.white);
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        message.setLineWrap(true);
        message.setWrapStyleWord(true);
        message.setEditable(false);
        message.setOpaque(false);
        add(message, BorderLayout.CENTER);
        buyButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                boolean bought = purchaseHandler.purchase();
                message.setText(bought ? "Thank you: " + purchaseHandler.getProduct() + " is yours."
                                : "The purchase was not completed: the store answers that " + purchaseHandler.getProduct() + " is not purchased.");
                // Buy stays enabled after a failed purchase so it can be tried again, and is
                // disabled after success until the next showOffer.
                buyButton.setEnabled(!bought);
            }
        });
        JButton closeButton = new JButton("Close");
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                controller.stopTransaction();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout());
        buttons.setOpaque(false);
        buttons.add(buyButton);
        buttons.add(closeButton);
        add(buttons, BorderLayout.SOUTH);
    }

    void showOffer() {
        String price = purchaseHandler.getPurchasePrice();
        // A null price leaves out the " for " part, giving just "Buy NAME?".
        message.setText("Buy " + purchaseHandler.getProduct() + (price == null ? "" : " for " + price) + "?");
        buyButton.setEnabled(true);
    }
}
