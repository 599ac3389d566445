package com.renverel.adapter;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * An on-screen phone keypad.
 */
public class KeypadPanel extends JPanel {

    // GAP: filled by the Chrome issue
    JButton instructionsButton = new JButton();

    public KeypadPanel(Controller controller) {
    }

    public void closeInstructions() {
    }

    public void setSmallMode(boolean smallMode) {
    }

    public void enableKeypad(boolean enable) {
    }

    public void cleanUp() {
    }

    public void listenForKeyEvents(Component component) {
    }

    public JButton getInstructionsButton() {
        return instructionsButton;
    }

    public void resetInstructions() {
    }
}
