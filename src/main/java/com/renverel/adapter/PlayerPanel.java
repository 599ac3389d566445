package com.renverel.adapter;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The unskinned player: the title above the screen and the soft buttons below it, in mainPanel,
 * which the matte panel frames with the phone face.
 */
public class PlayerPanel extends JPanel {

    public JPanel mainPanel = new JPanel(new BorderLayout());
    public JPanel componentPanel = new JPanel(new BorderLayout());
    public JPanel mattePanel = new JPanel(new BorderLayout());

    Controller controller;

    public PlayerPanel(Controller controller, JLabel titleLabel, JPanel screenPanel, CommandPanel commandPanel) {
        super(new BorderLayout());
        this.controller = controller;
        titleLabel.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
        componentPanel.add(screenPanel, BorderLayout.CENTER);
        mainPanel.add(titleLabel, BorderLayout.NORTH);
        mainPanel.add(componentPanel, BorderLayout.CENTER);
        mainPanel.add(commandPanel, BorderLayout.SOUTH);
        mattePanel.add(mainPanel, BorderLayout.CENTER);
        mattePanel.setOpaque(false);
        add(mattePanel, BorderLayout.CENTER);
    }

    public void setResizable(boolean resizable) {
        // GAP: the face and matte come with the Chrome issue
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
