package com.renverel.adapter;

import java.util.Comparator;

import javax.microedition.lcdui.Displayable;
import javax.swing.JPanel;

/**
 * The soft buttons under the screen, one for each command of the current Displayable.
 */
public class CommandPanel extends JPanel {

    // GAP: filled by the Start issue
    public CommandPanel(Controller controller) {
    }

    public void setUseSoftButtons(boolean useSoftButtons) {
    }

    public void setDisplayable(Displayable displayable) {
    }

    public void clear() {
    }

    public JPanel getLeftPanel() {
        return null;
    }

    public JPanel getRightPanel() {
        return null;
    }

    public void updateCommands() {
    }

    /**
     * Orders commands for display.
     */
    public static class CommandComparator implements Comparator {

        public CommandComparator(boolean ascending) {
        }

        public int compare(Object o1, Object o2) {
            return 0;
        }
    }
}
