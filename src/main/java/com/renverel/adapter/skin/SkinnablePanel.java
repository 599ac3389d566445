package com.renverel.adapter.skin;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.util.Properties;

import javax.microedition.lcdui.Displayable;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

import com.renverel.adapter.Controller;

/**
 * The skinned player: the skin's display image with the MIDlet screen in its SCREEN area.
 */
public class SkinnablePanel extends JPanel {

    // GAP: filled by the Skins issue
    public SkinnablePanel(Controller controller, String skin) {
    }

    public int getDefaultScreenWidth() {
        return 0;
    }

    public int getDefaultScreenHeight() {
        return 0;
    }

    public void updateSkin(int width, int height) {
    }

    public void updateBackdrop() {
    }

    public SkinController getSkinController() {
        return null;
    }

    public void setDisplayable(Displayable displayable) {
    }

    public void showPlayer(int width, int height) {
    }

    public Dimension getSkinSize() {
        return null;
    }

    public void setDynamicPanel(JPanel panel) {
    }

    public JPanel getDynamicPanel() {
        return null;
    }

    public void setScreen(JPanel screen, boolean show) {
    }

    public void configureCatalogComponent() {
    }

    public String getResourceName() {
        return null;
    }

    public void listenForKeyEvents(Component component) {
    }

    public void applyMidletName(String name) {
    }

    public JLabel getMidletVendorLabel() {
        return null;
    }

    public JLabel getMidletVersionLabel() {
        return null;
    }

    public void applyMidletDescription(String description) {
    }

    public JTextComponent getMidletInfoURLTextComponent() {
        return null;
    }

    public void setMidletProperties(Properties properties) {
    }

    public JLabel getDemoInfoLabel() {
        return null;
    }

    public void enableButtonSparkle(Boolean enable) {
    }

    public boolean isOverlayDisplayed() {
        return false;
    }

    public void showCatalog() {
    }

    public void updateCommands() {
    }

    public void updateDynamicImages() {
    }

    public void updateHTMLPages() {
    }

    public void updateDynamicTextFields() {
    }

    public void updateCustomComponents() {
    }

    public void setOverlayImage(OverlayImages overlayImages, int type) {
    }

    public Component getOverlayScreen() {
        return null;
    }

    public void overlayScreen(HTMLPanel panel, Image image) {
    }

    public void removeScreenOverlay(boolean animate) {
    }

    public void setCatalogFilter(String a, String b, String c) {
    }
}
