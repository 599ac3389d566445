package com.renverel.adapter;

import javax.swing.JPanel;

/**
 * Shows the price and runs the purchase.
 */
public class PurchasePanel extends JPanel {

    // GAP: filled by the Demo issue
}
