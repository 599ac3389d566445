package com.renverel.adapter;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The unskinned player: title, screen and commands, framed by the phone face.
 */
public class PlayerPanel extends JPanel {

    // GAP: filled by the Start and Chrome issues
    public JPanel mainPanel = new JPanel();
    public JPanel componentPanel = new JPanel();
    public JPanel mattePanel = new JPanel();

    public PlayerPanel(Controller controller, JLabel titleLabel, JPanel screenPanel, CommandPanel commandPanel) {
    }

    public void setResizable(boolean resizable) {
    }

    public boolean applySkin(String face) {
        return false;
    }

    public void setMinimumMatteSize(int width, int height) {
    }

    public void setMattePanelLocation(int x, int y, int width, int height, int screenWidth, int screenHeight) {
    }

    public void displayAlternatePanel(JPanel panel) {
    }
}
