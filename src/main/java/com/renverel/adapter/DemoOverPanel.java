/*
 * Builds the demo-over screen once, in the constructor, from the MIDlet's properties and the demo
 * state at that moment, so the message does not change if the demo expires afterwards. The buy
 * button cancels any pending reset and hands the screen to the controller's purchase panel.
 * startResetTimer arms a single countdown whose reset only happens if the controller still reports
 * the demo-over screen as displayed. HolderPanel centres the panel, with a white surround, inside
 * the player's content.
 */
package com.renverel.adapter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.Timer;

/**
 * What the user sees in place of the MIDlet when its demo is over: a message, the more-apps
 * button (the catalog link) and the buy button, which shows the purchase. After a while without
 * a purchase the player is reset.
 */
public class DemoOverPanel extends JPanel {

    /**
     * The delay is in milliseconds, as javax.swing.Timer takes it: 5 * 60 * 1000 = 300000, five
     * minutes.
     */
    static final int RESET_DELAY = 5 * 60 * 1000;

    Controller controller;
    String autoPurchaseURL;
    JButton moreAppsButton = new JButton();
    JButton buyButton = new JButton();
    Timer resetTimer;

    public DemoOverPanel(final Controller controller) {
        super(new BorderLayout());
        this.controller = controller;
        // Null when the MIDlet declares no purchase URL, and isUsingAlternateComponent answers
        // from that null check alone.
        autoPurchaseURL = controller.getAppProperty("MPP-Purchase-URL");
        setBackground(Color.white);
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        String name = controller.getAppProperty("MIDlet-Name");
        if (name == null) name = "this MIDlet";
        // a skinned player shows the panel when any MIDlet ends: only an expired demo is over
        boolean expired = controller.getDemoHandler() != null && controller.getDemoHandler().isExpired();
        JTextArea message = new JTextArea(expired ? "The demo of " + name + " is over. Buy it to play on, or find more games."
                                          : "Thanks for playing " + name + ".");
        message.setColumns(16);
        message.setLineWrap(true);
        message.setWrapStyleWord(true);
        message.setEditable(false);
        message.setOpaque(false);
        add(message, BorderLayout.CENTER);

        // Final so the button listeners can read it; getString throws MissingResourceException if
        // a key is absent from the bundle.
        final ResourceBundle bundle = ResourceBundle.getBundle("PowerPlayer", Locale.getDefault());
        moreAppsButton.setText(bundle.getString("gotoCatalogLabel"));
        moreAppsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    // Any failure to open the catalog is only logged, so the panel stays as it is.
                    BrowserLauncher.openURL(bundle.getString("appWebSite"));
                } catch (Exception ex) {
                    System.err.println("Error opening the catalog: " + ex);
                }
            }
        });
        buyButton.setText(bundle.getString("buyItem"));
        buyButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // resetTimer is still null until startResetTimer has run; stopping it cancels the
                // reset that would otherwise fire while the purchase is shown.
                if (resetTimer != null) resetTimer.stop();
                controller.displayAlternatePanel(controller.getPurchasePanel());
            }
        });
        JPanel buttons = new JPanel(new FlowLayout());
        buttons.setOpaque(false);
        buttons.add(moreAppsButton);
        buttons.add(buyButton);
        add(buttons, BorderLayout.SOUTH);
    }

    /**
     * The MIDlet's purchase page (MPP-Purchase-URL) takes the message's place.
     */
    public boolean isUsingAlternateComponent() {
        return autoPurchaseURL != null;
    }

    public JButton getMoreAppsButton() {
        return moreAppsButton;
    }

    public JButton getBuyButton() {
        return buyButton;
    }

    public String getAutoPurchaseURL() {
        return autoPurchaseURL;
    }

    public void startResetTimer() {
        resetTimer = new Timer(RESET_DELAY, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The check covers the case where the user has already moved on, so the reset does
                // nothing then.
                if (controller.isDemoOverDisplayed()) controller.resetApp();
            }
        });
        // Fires once, after RESET_DELAY, and never again.
        resetTimer.setRepeats(false);
        resetTimer.start();
    }

    /**
     * Holds a DemoOverPanel in the player's content, in the middle.
     */
    public static class HolderPanel extends JPanel {

        DemoOverPanel demoOverPanel;

        public HolderPanel(DemoOverPanel demoOverPanel) {
            // One component added to GridBagLayout without constraints is centred at its preferred
            // size, whatever the holder's size.
            super(new GridBagLayout());
            this.demoOverPanel = demoOverPanel;
            setBackground(Color.white);
            add(demoOverPanel);
        }

        public DemoOverPanel getDemoOverPanel() {
            return demoOverPanel;
        }
    }
}
