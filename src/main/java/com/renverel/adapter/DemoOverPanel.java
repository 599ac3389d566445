package com.renverel.adapter;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * What the user sees when the demo is over.
 */
public class DemoOverPanel extends JPanel {

    // GAP: filled by the Demo issue
    public DemoOverPanel(Controller controller) {
    }

    public boolean isUsingAlternateComponent() {
        return false;
    }

    public JButton getMoreAppsButton() {
        return null;
    }

    public JButton getBuyButton() {
        return new JButton();
    }

    public void startResetTimer() {
    }

    public String getAutoPurchaseURL() {
        return null;
    }

    /**
     * Holds a DemoOverPanel in the player's content.
     */
    public static class HolderPanel extends JPanel {

        DemoOverPanel demoOverPanel;

        public HolderPanel(DemoOverPanel demoOverPanel) {
            this.demoOverPanel = demoOverPanel;
        }

        public DemoOverPanel getDemoOverPanel() {
            return demoOverPanel;
        }
    }
}
