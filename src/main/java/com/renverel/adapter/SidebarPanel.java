/*
 * Lays out a fixed-width column of MIDlet details, links, demo counters and the catalog and buy
 * buttons, with labels from the PowerPlayer resource bundle. The controller fills it through the
 * public setters. Every link, button and description hyperlink goes through open, which tracks the
 * link and hands it to BrowserLauncher; buy chooses between the buy URL, the purchase panel and
 * the more-info link.
 */
package com.renverel.adapter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.JTextComponent;

/**
 * The panel beside the screen: the MIDlet's image, name, vendor, version and description, its
 * more-info link, the more-apps link, the catalog and buy buttons, and the demo's remaining time,
 * plays and tokens. The Controller fills the fields; links open in the browser.
 */
public class SidebarPanel extends JPanel {

    /**
     * getPreferredSize always reports this width whatever the content; only the height follows the
     * layout.
     */
    static final int WIDTH = 180;

    Controller controller;
    /**
     * When not null, buy opens it before any other choice.
     */
    URL buyButtonURL;
    String moreInfoURL;
    String moreAppsURL;
    JLabel imageLabel = new JLabel();
    /**
     * Hidden until setLoading(true).
     */
    JLabel loadingLabel = new JLabel("Loading...");
    JTextField midletNameTextField = createField(Font.BOLD);
    JTextField vendorTextField = createField(Font.PLAIN);
    JLabel versionLabel = new JLabel();
    /**
     * An HTML pane, so links in the description can be clicked; the constructor casts it back to
     * JEditorPane.
     */
    JTextComponent descriptionTextComponent = new JEditorPane("text/html", "");
    JButton moreInfo = createLink();
    JLabel moreAppsLabel = new JLabel();
    JButton moreAppsLink = createLink();
    JButton catalogButton = new JButton();
    JButton buyButton = new JButton();
    JLabel demoTimeRemainingLabel = new JLabel();
    JLabel demoReplaysRemainingLabel = new JLabel();
    JLabel demoUnitsRemainingLabel = new JLabel();
    /**
     * All three demo panels start hidden.
     */
    JPanel demoTimeRemainingPanel = createDemoPanel("Time left:", demoTimeRemainingLabel);
    JPanel demoReplaysRemainingPanel = createDemoPanel("Plays left:", demoReplaysRemainingLabel);
    JPanel demoUnitsRemainingPanel = createDemoPanel("Tokens left:", demoUnitsRemainingLabel);

    public SidebarPanel(Controller controller) {
        this.controller = controller;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        // getBundle and getString throw MissingResourceException when the bundle or a key is
        // missing, which would fail the constructor.
        ResourceBundle bundle = ResourceBundle.getBundle("PowerPlayer", Locale.getDefault());
        catalogButton.setText(bundle.getString("gotoCatalogLabel"));
        // The catalog URL is read once, here, and captured by the listener.
        final String catalogURL = bundle.getString("appWebSite");
        catalogButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                open(catalogURL);
            }
        });
        moreInfo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                open(moreInfoURL);
            }
        });
        moreAppsLink.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // A URL starting with this prefix is not opened; the catalog button's action runs
                // in its place.
                if (moreAppsURL.startsWith("http://_get_more_apps_")) catalogButton.doClick();
                else open(moreAppsURL);
            }
        });
        buyButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                buy();
            }
        });
        JEditorPane description = (JEditorPane) descriptionTextComponent;
        description.setEditable(false);
        description.setOpaque(false);
        description.addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent e) {
                // getDescription gives the link's href text as written.
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) open(e.getDescription());
            }
        });
        loadingLabel.setVisible(false);
        moreInfo.setVisible(false);
        // The array's order is the top-to-bottom order in the column.
        Component[] parts = {imageLabel, loadingLabel, midletNameTextField, vendorTextField, versionLabel, description, moreInfo,
                             Box.createVerticalStrut(8), moreAppsLabel, moreAppsLink, Box.createVerticalStrut(8),
                             demoTimeRemainingPanel, demoReplaysRemainingPanel, demoUnitsRemainingPanel,
                             catalogButton, Box.createVerticalStrut(4), buyButton};
        // the description takes the height that is left; none of them takes the focus, which
        // stays with the MIDlet's screen
        for (int i = 0; i < parts.length; i++) {
            parts[i].setFocusable(false);
            ((javax.swing.JComponent) parts[i]).setAlignmentX(LEFT_ALIGNMENT);
            // The cap uses the preferred height measured now, so later text changes do not raise
            // it.
            if (parts[i] != description) parts[i].setMaximumSize(new Dimension(Integer.MAX_VALUE, parts[i].getPreferredSize().height));
            add(parts[i]);
        }
        demoTimeRemainingPanel.setVisible(false);
        demoReplaysRemainingPanel.setVisible(false);
        demoUnitsRemainingPanel.setVisible(false);
    }

    /**
     * A read-only, borderless, transparent text field used as a selectable label.
     */
    static JTextField createField(int style) {
        JTextField field = new JTextField();
        field.setEditable(false);
        field.setBorder(null);
        field.setOpaque(false);
        field.setFont(field.getFont().deriveFont(style));
        return field;
    }

    /**
     * A button drawn as blue text with no border, fill or margin, so it looks like a link.
     */
    static JButton createLink() {
        JButton link = new JButton();
        link.setBorderPainted(false);
        link.setContentAreaFilled(false);
        link.setMargin(new java.awt.Insets(0, 0, 0, 0));
        link.setForeground(Color.blue);
        return link;
    }

    /**
     * Caption on the left and the value label taking the rest of the row.
     */
    static JPanel createDemoPanel(String text, JLabel value) {
        JPanel panel = new JPanel(new BorderLayout(4, 0));
        panel.setOpaque(false);
        panel.add(new JLabel(text), BorderLayout.WEST);
        panel.add(value, BorderLayout.CENTER);
        return panel;
    }

    public Dimension getPreferredSize() {
        return new Dimension(WIDTH, super.getPreferredSize().height);
    }

    void open(String url) {
        // A null URL is ignored and not tracked.
        if (url == null) return;
        try {
            // The tracker is told before the browser opens; an error from either is printed and
            // the link is not retried.
            if (controller.getTracker() != null) controller.getTracker().trackExternalLink(url);
            BrowserLauncher.openURL(url);
        } catch (Exception e) {
            System.err.println("Error opening " + url + ": " + e);
        }
    }

    /**
     * The buy button opens the MPP-Buy-Button-Info URL; as a buy or free button it shows the
     * purchase; else it is the more-info link.
     */
    void buy() {
        // The bundle is looked up again on each click to compare the button's text.
        ResourceBundle bundle = ResourceBundle.getBundle("PowerPlayer", Locale.getDefault());
        String text = buyButton.getText();
        if (buyButtonURL != null) {
            open(buyButtonURL.toString());
        } else if (text.startsWith(bundle.getString("buyItem")) || text.startsWith(bundle.getString("freeItem"))) {
            controller.displayAlternatePanel(controller.getPurchasePanel());
        } else {
            open(moreInfoURL);
        }
    }

    public void setLoading(boolean loading) {
        loadingLabel.setVisible(loading);
    }

    /**
     * Shows the version of the MIDlet whose properties these are; null shows none.
     */
    public void configureFields(Properties properties) {
        String version = properties == null ? null : properties.getProperty("MIDlet-Version");
        // With no version, the label is emptied.
        versionLabel.setText(version == null ? "" : "Version " + version);
    }

    public void setMoreInfoURL(String url, String label) {
        moreInfoURL = url;
        // A null label falls back to the controller's default more-info label.
        moreInfo.setText(label == null ? controller.getMoreInfoLabel() : label);
        // Hidden whenever there is no URL.
        moreInfo.setVisible(url != null);
    }

    public void setMidletInfoImageURL(String url) {
        try {
            // A malformed URL throws here and leaves the image cleared.
            imageLabel.setIcon(url == null ? null : new ImageIcon(new URL(url)));
        } catch (Exception e) {
            System.err.println("Error reading the MIDlet info image " + url + ": " + e);
            imageLabel.setIcon(null);
        }
    }

    public void setMoreAppsInfo(String url, String linkText, String label) {
        moreAppsURL = url;
        moreAppsLabel.setText(label);
        moreAppsLink.setText(linkText);
        // Label and link show only when a URL is set.
        moreAppsLabel.setVisible(url != null);
        moreAppsLink.setVisible(url != null);
    }

    /**
     * Flashes the buy button for a few seconds.
     */
    public void glowBuyButton() {
        // The colour at the start is restored when flashing ends.
        final Color normal = buyButton.getBackground();
        // Ticks every 300 ms.
        final Timer timer = new Timer(300, null);
        timer.addActionListener(new ActionListener() {
            int flashes;

            public void actionPerformed(ActionEvent e) {
                // Odd ticks are orange and even ticks normal: ten ticks give five orange flashes
                // over three seconds and end on the normal colour.
                buyButton.setBackground(++flashes % 2 == 1 ? Color.orange : normal);
                if (flashes >= 10) timer.stop();
            }
        });
        timer.start();
    }
}
