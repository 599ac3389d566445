package com.renverel.adapter;

import java.awt.Component;
import java.net.URL;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

/**
 * The panel beside the screen with the MIDlet's information, links and buy button.
 */
public class SidebarPanel extends JPanel {

    // GAP: filled by the Chrome issue
    URL buyButtonURL;
    JLabel demoTimeRemainingLabel = new JLabel();
    JTextField midletNameTextField = new JTextField();
    JTextField vendorTextField = new JTextField();
    JTextComponent descriptionTextComponent = new JTextField();
    JButton catalogButton = new JButton();
    JButton buyButton = new JButton();
    Component moreInfo = new JLabel();
    JPanel demoTimeRemainingPanel = new JPanel();
    JPanel demoReplaysRemainingPanel = new JPanel();
    JPanel demoUnitsRemainingPanel = new JPanel();

    public SidebarPanel(Controller controller) {
    }

    public void setLoading(boolean loading) {
    }

    public void configureFields(Properties properties) {
    }

    public void setMoreInfoURL(String url, String label) {
    }

    public void setMidletInfoImageURL(String url) {
    }

    public void setMoreAppsInfo(String url, String label, String linkText) {
    }

    public void glowBuyButton() {
    }
}
