package com.renverel.adapter.skin;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import com.renverel.adapter.Controller;
import com.renverel.adapter.KeyController;

/**
 * The skinned player: the skin's display image with the MIDlet screen in the bounding box of
 * the control image's SCREEN colour, and the MIDlet's texts, dynamic images and texts, HTML pages
 * and custom components in theirs. Mouse events on the image go to the SkinController, which
 * turns them into keys, links and soft key commands (the latter through a CommandHandler).
 * Components are placed in skin image coordinates, shifted by {@link #getSkinOrigin()}.
 */
public class SkinnablePanel extends JPanel {

    protected Controller controller;
    private String resourceName;
    private Image displayImage;
    private Dimension controlSize;
    private SkinController skinController;
    private CommandHandler commandHandler;

    /** The SCREEN area in skin image coordinates. */
    private Rectangle screenBox;
    private JPanel screen;
    /** The screen's size in device pixels; null for the SCREEN area's size. */
    private Dimension screenSize;
    /** Whether the screen shows, between showPlayer and showCatalog. */
    private boolean playerShown;

    private OverlayImages overlayImages;
    private int overlayType;

    /** Whether the mouse was pressed on the skin, and on which action colour. */
    private boolean pressed;
    private Color pressedColor;

    private JPanel dynamicPanel;

    /** Components placed in skin areas, to their Rectangle in skin image coordinates. */
    private Map placements = new HashMap();
    private JLabel nameLabel;
    private JLabel vendorLabel;
    private JLabel versionLabel;
    private JTextArea descriptionArea;
    private JTextField infoURLField;
    private JLabel demoInfoLabel = new JLabel();
    /** The text components styled with the skin font. */
    private List textComponents = new ArrayList();
    private Properties midletProperties;

    private HTMLPanel overlayScreen;
    private Image overlayBackImage;

    /** Dynamic images by colour, loaded by the timer. */
    private Map dynamicImages = Collections.synchronizedMap(new HashMap());
    private Timer dynamicImageTimer;
    /** Dynamic texts, HTML pages and custom components by colour. */
    private Map dynamicComponents = new HashMap();
    /** The MIDlet properties the HTML pages were last loaded with. */
    private Properties pageProperties;

    public SkinnablePanel(Controller controller, String skin) {
        // No layout manager. doLayout below places every child from its skin-image rectangle.
        super(null);
        this.controller = controller;
        // Made before loadSkin, which hands it to the new SkinController.
        commandHandler = new CommandHandler(controller, this);
        loadSkin(skin);
        MouseHandler mouseHandler = new MouseHandler();
        addMouseListener(mouseHandler);
        addMouseMotionListener(mouseHandler);
    }

    /**
     * Loads the skin's images and makes its SkinController, then places the MIDlet's texts and
     * the dynamic parts.
     */
    private void loadSkin(String skin) {
        Component keyGenerator = null;
        // On a reload, the old controller stops sparkling and is detached from key events. Its key
        // source is handed to the new controller below.
        if (skinController != null) {
            skinController.enableSparkle(false);
            keyGenerator = skinController.getCurrentKeyGenerator();
            KeyController.listenForKeyEvents(skinController, null);
        }
        resourceName = skin;
        displayImage = SkinResources.getImage(controller, skin, SkinResources.DISPLAY_IMAGE, true);
        Image controlImage = SkinResources.getImage(controller, skin, SkinResources.CONTROL_IMAGE, true);
        if (displayImage == null) {
            displayImage = new BufferedImage(Controller.DEFAULT_CONTENT_WIDTH, Controller.DEFAULT_CONTENT_HEIGHT,
                                             BufferedImage.TYPE_INT_ARGB);
        }
        if (controlImage == null) {
            controlImage = new BufferedImage(displayImage.getWidth(null), displayImage.getHeight(null),
                                             BufferedImage.TYPE_INT_ARGB);
        }
        // Mouse coordinates are checked and clamped against the control image, not the display
        // image.
        controlSize = new Dimension(controlImage.getWidth(null), controlImage.getHeight(null));
        skinController = new SkinController(this, controlImage, controller);
        skinController.setCommandHandler(commandHandler);
        skinController.setUsingCommands(true);
        KeyController.listenForKeyEvents(skinController, keyGenerator);

        screenBox = skinController.getComponentPlacement(SkinController.SCREEN);
        // Without a SCREEN colour, the screen sits in a default-sized box at the top left.
        if (screenBox == null) {
            screenBox = new Rectangle(0, 0, Controller.DEFAULT_CONTENT_WIDTH, Controller.DEFAULT_CONTENT_HEIGHT);
        }

        // Place the MIDlet's texts where the skin has room for them.
        for (Iterator i = new ArrayList(placements.keySet()).iterator(); i.hasNext();) {
            unplace((Component)i.next());
        }
        textComponents.clear();
        // Cleared so the update methods build the dynamic parts anew for this skin's areas.
        dynamicComponents.clear();
        // These fields stay null when the skin has no area for them, so the getters can return
        // null.
        nameLabel = (JLabel)placeText(new JLabel(), SkinController.MIDLET_NAME);
        vendorLabel = (JLabel)placeText(new JLabel(), SkinController.MIDLET_VENDOR);
        versionLabel = (JLabel)placeText(new JLabel(), SkinController.MIDLET_VERSION);
        JTextArea description = new JTextArea();
        description.setLineWrap(true);
        description.setWrapStyleWord(true);
        descriptionArea = (JTextArea)placeText(description, SkinController.MIDLET_DESCRIPTION);
        infoURLField = (JTextField)placeText(new JTextField(), SkinController.MIDLET_INFO_URL);
        placeText(demoInfoLabel, SkinController.DEMO_INFO);
        configureCatalogComponent();
        // Hands the properties kept from before the reload (null on the first load) to the new
        // controller and restyles the texts.
        setMidletProperties(midletProperties);
        revalidate();
        repaint();
    }

    /**
     * Places a text component in the area of the colour, if the skin has one, styled with the
     * skin font.
     * 
     * @return the component, or null when the skin has no such area
     */
    private JComponent placeText(JComponent component, Color color) {
        Rectangle area = skinController.getComponentPlacement(color);
        if (area == null) {
            return null;
        }
        if (component instanceof JTextComponent) {
            ((JTextComponent)component).setEditable(false);
            component.setBorder(null);
        }
        component.setOpaque(false);
        textComponents.add(component);
        style(component);
        place(component, area);
        return component;
    }

    private void place(Component component, Rectangle area) {
        placements.put(component, area);
        // Index 0 is painted last, so placed components lie on top of the screen panel.
        add(component, 0);
    }

    private void unplace(Component component) {
        placements.remove(component);
        remove(component);
    }

    /**
     * Gives the component the skin's font and font colour, the MIDlet's when it sets them.
     */
    private void style(JComponent component) {
        // Only values that SkinController parsed into a Font or Color are used. Anything else
        // leaves the component's own font or colour.
        Object font = getSetting(SkinController.SKIN_FONT);
        Object color = getSetting(SkinController.SKIN_FONT_COLOR);
        if (font instanceof Font) {
            component.setFont((Font)font);
        }
        if (color instanceof Color) {
            component.setForeground((Color)color);
        }
    }

    /**
     * Returns a skin setting as SkinController parsed it: the MIDlet's value, else the skin's.
     */
    private Object getSetting(String key) {
        // get, not getProperty, because the values can be parsed objects rather than strings.
        Object value = skinController.getMidletSkinProperties().get(key);
        return value != null ? value : skinController.getSkinProperties().get(key);
    }

    /**
     * Where the skin image's top left corner is in the panel.
     */
    protected Point getSkinOrigin() {
        return new Point(0, 0);
    }

    /**
     * Returns the SCREEN area in panel coordinates.
     */
    Rectangle getScreenArea() {
        Point origin = getSkinOrigin();
        // Example: a SCREEN box at (10,40) with the origin at (80,0) gives (90,40).
        return new Rectangle(screenBox.x + origin.x, screenBox.y + origin.y, screenBox.width, screenBox.height);
    }

    /**
     * The screen's bounds: its size, at most the SCREEN area's, centred in that area.
     */
    private Rectangle getScreenBounds() {
        Rectangle area = getScreenArea();
        // The screen is cut to the area, not scaled. Example: an area of 240x320 at (10,40) and a
        // 176x208 screen give (42,96,176,208).
        Dimension size = screenSize == null ? area.getSize() : screenSize;
        int width = Math.min(size.width, area.width);
        int height = Math.min(size.height, area.height);
        return new Rectangle(area.x + (area.width - width) / 2, area.y + (area.height - height) / 2, width, height);
    }

    public void doLayout() {
        // The origin is added at layout time, so a moving origin, such as a centred layer, follows
        // panel resizes.
        Point origin = getSkinOrigin();
        for (Iterator i = placements.keySet().iterator(); i.hasNext();) {
            Component component = (Component)i.next();
            Rectangle area = (Rectangle)placements.get(component);
            component.setBounds(area.x + origin.x, area.y + origin.y, area.width, area.height);
        }
        if (screen != null) {
            screen.setBounds(getScreenBounds());
        }
        if (overlayScreen != null) {
            // The overlay takes the whole SCREEN area, not the centred screen bounds.
            overlayScreen.setBounds(getScreenArea());
        }
    }

    public Dimension getPreferredSize() {
        return getSkinSize();
    }

    /**
     * Returns the size of the display image.
     */
    public Dimension getSkinSize() {
        return new Dimension(displayImage.getWidth(null), displayImage.getHeight(null));
    }

    public int getDefaultScreenWidth() {
        return screenBox.width;
    }

    public int getDefaultScreenHeight() {
        return screenBox.height;
    }

    /**
     * Reloads the skin when the Controller now plays another one, and sizes the screen to
     * width x height MIDP pixels.
     */
    public void updateSkin(int width, int height) {
        String skin = getChosenSkin();
        // Compared by name. Asking for the same skin again does not reload its files.
        if (!skin.equals(resourceName)) {
            loadSkin(skin);
        }
        setScreenSize(width, height);
    }

    /**
     * The skin the Controller plays now. The Controller keeps its choice to itself, so this
     * repeats it: the MIDlet's MPP-Skin when that skin exists, else the player's mpp.player.skin.
     */
    private String getChosenSkin() {
        Properties preferences = controller.getPreferences();
        String skin = preferences == null ? null : preferences.getProperty("MPP-Skin");
        // A MIDlet's MPP-Skin counts only when the skin has a display image.
        if (skin != null && SkinResources.getDisplaySkinImage(controller, skin.trim()) != null) {
            return skin.trim();
        }
        if (controller.getMppPlayer() != null) {
            skin = controller.getMppPlayer().getPlayerProperty("mpp.player.skin");
        } else {
            skin = System.getProperty("mpp.player.skin");
        }
        return skin != null ? skin : resourceName;
    }

    private void setScreenSize(int width, int height) {
        double scale = controller.getScale();
        // Example: 176x208 at scale 1.5 gives 264x312, which getScreenBounds then caps to the
        // SCREEN area.
        screenSize = new Dimension((int)(width * scale), (int)(height * scale));
        revalidate();
        repaint();
    }

    /**
     * Only a layered skin has a backdrop.
     */
    public void updateBackdrop() {
    }

    public SkinController getSkinController() {
        return skinController;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setDisplayable(Displayable displayable) {
        commandHandler.setDisplayable(displayable);
    }

    public void updateCommands() {
        commandHandler.updateCommands();
    }

    /**
     * Shows the screen at width x height MIDP pixels times the Controller's scale.
     */
    public void showPlayer(int width, int height) {
        playerShown = true;
        if (screen != null) {
            // While an overlay shows, the screen stays hidden.
            screen.setVisible(overlayScreen == null);
        }
        setScreenSize(width, height);
    }

    /**
     * Puts the panel in the SCREEN area, closing the command menu of the one before; it shows
     * when show is set or the player is shown.
     */
    public void setScreen(JPanel screen, boolean show) {
        // Setting the same panel again keeps it in place and leaves its menu open.
        if (this.screen != null && this.screen != screen) {
            remove(this.screen);
            commandHandler.dismissMenu();
        }
        this.screen = screen;
        if (screen != null) {
            // A panel that is already a child is not added again, which keeps its z-order.
            if (screen.getParent() != this) {
                add(screen);
            }
            // Visible when asked, or when the player shows and no overlay covers it.
            screen.setVisible(show || (playerShown && overlayScreen == null));
        }
        revalidate();
        repaint();
    }

    /**
     * Without a catalog there is nothing to show in its place: the screen is hidden.
     */
    public void showCatalog() {
        playerShown = false;
        if (screen != null) {
            screen.setVisible(false);
        }
        repaint();
    }

    /**
     * Without a catalog nothing reads the filter.
     */
    public void setCatalogFilter(String category, String query, String sort) {
    }

    public void setDynamicPanel(JPanel panel) {
        if (dynamicPanel != null) {
            unplace(dynamicPanel);
        }
        dynamicPanel = panel;
        configureCatalogComponent();
    }

    public JPanel getDynamicPanel() {
        return dynamicPanel;
    }

    /**
     * Places the dynamic panel in the CATALOG_COMPONENT area, if the skin has one.
     */
    public void configureCatalogComponent() {
        Rectangle area = skinController.getComponentPlacement(SkinController.CATALOG_COMPONENT);
        // Placed only once, and only when the skin has a CATALOG_COMPONENT area. Otherwise the
        // panel is not shown.
        if (dynamicPanel != null && area != null && !placements.containsKey(dynamicPanel)) {
            place(dynamicPanel, area);
            revalidate();
        }
    }

    /**
     * The keys typed on the component light the painted keys.
     */
    public void listenForKeyEvents(Component component) {
        KeyController.listenForKeyEvents(skinController, component);
    }

    public void applyMidletName(String name) {
        if (nameLabel != null) {
            nameLabel.setText(name);
        }
    }

    public JLabel getMidletVendorLabel() {
        return vendorLabel;
    }

    public JLabel getMidletVersionLabel() {
        return versionLabel;
    }

    public void applyMidletDescription(String description) {
        if (descriptionArea != null) {
            descriptionArea.setText(description);
        }
    }

    public JTextComponent getMidletInfoURLTextComponent() {
        return infoURLField;
    }

    /**
     * Hands the MIDlet's properties to the SkinController, which updates the dynamic parts.
     */
    public void setMidletProperties(Properties properties) {
        midletProperties = properties;
        skinController.setMidletProperties(properties);
        for (Iterator i = textComponents.iterator(); i.hasNext();) {
            style((JComponent)i.next());
        }
    }

    public JLabel getDemoInfoLabel() {
        return demoInfoLabel;
    }

    public void enableButtonSparkle(Boolean enable) {
        skinController.enableSparkle(Boolean.TRUE.equals(enable));
    }

    /**
     * Sets what is painted over a control, null for nothing.
     * 
     * @param type SkinController.HOVER_COLOR or CLICK_COLOR
     */
    public void setOverlayImage(OverlayImages overlayImages, int type) {
        // Mouse moves call this constantly. Nothing is repainted when the overlay is unchanged.
        if (overlayImages == this.overlayImages && type == overlayType) {
            return;
        }
        // Repaints the old overlay's area before switching and the new one after, so the old image
        // is erased.
        repaintOverlay();
        this.overlayImages = overlayImages;
        overlayType = type;
        repaintOverlay();
    }

    private void repaintOverlay() {
        Rectangle bounds = overlayImages == null ? null : overlayImages.getBounds();
        if (bounds != null) {
            Point origin = getSkinOrigin();
            repaint(bounds.x + origin.x, bounds.y + origin.y, bounds.width, bounds.height);
        }
    }

    /**
     * Shows the panel over the screen, with the image (a picture of the screen) behind it.
     */
    public void overlayScreen(HTMLPanel panel, Image backImage) {
        if (overlayScreen != null) {
            remove(overlayScreen);
        }
        overlayScreen = panel;
        overlayBackImage = backImage;
        // Index 0 puts the overlay on top of the screen and the placed texts.
        add(panel, 0);
        if (screen != null) {
            screen.setVisible(false);
        }
        revalidate();
        repaint();
    }

    public Component getOverlayScreen() {
        return overlayScreen;
    }

    public boolean isOverlayDisplayed() {
        return overlayScreen != null;
    }

    /**
     * Removes the overlay and shows the screen again, at once.
     */
    public void removeScreenOverlay(boolean animate) {
        if (overlayScreen == null) {
            return;
        }
        remove(overlayScreen);
        overlayScreen = null;
        overlayBackImage = null;
        if (screen != null) {
            // The screen comes back only when the player is shown.
            screen.setVisible(playerShown);
        }
        revalidate();
        repaint();
    }

    /**
     * Loads each dynamic image from the URL or skin file of its dynamicImageSource setting, and
     * again after each dynamicImageRefreshRate milliseconds.
     */
    public void updateDynamicImages() {
        // A cancelled java.util.Timer cannot be scheduled again, so a new one is made. The images
        // are cleared so an area whose source was removed shows nothing.
        if (dynamicImageTimer != null) {
            dynamicImageTimer.cancel();
            dynamicImageTimer = null;
        }
        dynamicImages.clear();
        for (Iterator i = skinController.getImagePlacementMap().keySet().iterator(); i.hasNext();) {
            final Color color = (Color)i.next();
            // The setting's suffix is the blue component of the area colour, so two areas with the
            // same blue share a setting.
            final Object source = getSetting(SkinController.DYNAMIC_IMAGE_SOURCE + color.getBlue());
            Object rate = getSetting(SkinController.DYNAMIC_IMAGE_REFRESH_RATE + color.getBlue());
            if (source == null || source.equals("")) {
                continue;
            }
            if (dynamicImageTimer == null) {
                // A daemon thread, so images are fetched off the event thread. repaint may be
                // called from any thread.
                dynamicImageTimer = new Timer("DynamicImages", true);
            }
            // A rate that is not an Integer falls back to the default. Periods under 1000 ms are
            // raised to 1000.
            long period = rate instanceof Integer ? ((Integer)rate).intValue() : SkinController.DYNAMIC_IMAGE_DEFAULT_REFRESH_RATE.intValue();
            dynamicImageTimer.schedule(new TimerTask() {
                public void run() {
                    Image image = loadImage(source.toString());
                    if (image != null) {
                        // The map is synchronized. paintComponent holds its lock while it
                        // iterates.
                        dynamicImages.put(color, image);
                        repaint();
                    }
                }
            }, 0, Math.max(period, 1000));
        }
        repaint();
    }

    private Image loadImage(String source) {
        try {
            // A source with no protocol throws MalformedURLException and is read as a file of the
            // skin. ImageIO may return null, which leaves the last image in place.
            return ImageIO.read(new URL(source));
        } catch (MalformedURLException e) {
            return SkinResources.getImage(controller, resourceName, source, true);
        } catch (Exception e) {
            System.err.println("ERROR: Error reading the dynamic image " + source + ": " + e);
            return null;
        }
    }

    /**
     * Shows the MPP-Skin-Dynamic-Text settings in their areas.
     */
    public void updateDynamicTextFields() {
        for (Iterator i = skinController.getDynamicTextPlacementMap().keySet().iterator(); i.hasNext();) {
            Color color = (Color)i.next();
            Object text = getSetting(SkinController.MPP_SKIN_DYNAMIC_TEXT + color.getBlue());
            JLabel label = (JLabel)dynamicComponents.get(color);
            // One label per colour, made once and reused on later updates.
            if (label == null) {
                label = new JLabel();
                style(label);
                textComponents.add(label);
                place(label, (Rectangle)skinController.getDynamicTextPlacementMap().get(color));
                dynamicComponents.put(color, label);
            }
            label.setText(text == null ? "" : text.toString());
        }
        revalidate();
    }

    /**
     * Shows the pages of the htmlPageSource settings in their areas. A page loads when it is
     * made, when its URL changes and when the MIDlet properties that fill its placeholders do.
     */
    public void updateHTMLPages() {
        // Reference comparison. Any new properties object reloads every page, even with the same
        // contents.
        boolean reload = pageProperties != controller.getAppProperties();
        pageProperties = controller.getAppProperties();
        for (Iterator i = skinController.getHTMLPagePlacementMap().keySet().iterator(); i.hasNext();) {
            Color color = (Color)i.next();
            Object url = getSetting(SkinController.HTML_PAGE_SOURCE + color.getBlue());
            HTMLPanel panel = (HTMLPanel)dynamicComponents.get(color);
            // The setting must be a URL as SkinController parsed it. Anything else removes the
            // page.
            if (!(url instanceof URL)) {
                if (panel != null) {
                    unplace(panel);
                    dynamicComponents.remove(color);
                }
            } else if (panel == null) {
                // The constructor does not load anything. setURL below starts the first load.
                panel = new HTMLPanel((URL)url, controller, skinController, false);
                place(panel, (Rectangle)skinController.getHTMLPagePlacementMap().get(color));
                dynamicComponents.put(color, panel);
                panel.setURL((URL)url);
            } else if (reload || panel.getURL() == null || !url.toString().equals(panel.getURL().toString())) {
                panel.setURL((URL)url);
            }
        }
        revalidate();
        repaint();
    }

    /**
     * Places the component of each MPP-Skin-Custom-Component setting, a class name, in its area.
     * The class is made with the Controller as argument, or else without arguments.
     */
    public void updateCustomComponents() {
        for (Iterator i = skinController.getCustomComponentPlacementMap().keySet().iterator(); i.hasNext();) {
            Color color = (Color)i.next();
            Object name = getSetting(SkinController.MPP_SKIN_CUSTOM_COMPONENT + color.getBlue());
            Component component = (Component)dynamicComponents.get(color);
            // A component whose class name matches is kept. When the setting is absent, an
            // existing component stays in place.
            if (name == null || (component != null && component.getClass().getName().equals(name))) {
                continue;
            }
            if (component != null) {
                unplace(component);
                dynamicComponents.remove(color);
            }
            Object instance = null;
            try {
                // The Controller constructor is tried first, then the no-argument one. Only the
                // second failure is reported.
                instance = Controller.constructInstance(name.toString(), new Object[] {controller});
            } catch (Exception e) {
                try {
                    instance = Controller.constructInstance(name.toString());
                } catch (Exception e2) {
                    System.err.println("ERROR: The custom component " + name + " could not be made: " + e2);
                }
            }
            // A class that is not a Component is made but never placed.
            if (instance instanceof Component) {
                place((Component)instance, (Rectangle)skinController.getCustomComponentPlacementMap().get(color));
                dynamicComponents.put(color, instance);
            }
        }
        revalidate();
        repaint();
    }

    /**
     * Paints the display image, the dynamic images, the picture behind an overlay and the
     * overlay image of the hovered or clicked control.
     */
    protected void paintComponent(Graphics g) {
        // The background is filled only when opaque. LayeredSkinnablePanel turns that off to keep
        // its backdrop.
        super.paintComponent(g);
        Point origin = getSkinOrigin();
        g.drawImage(displayImage, origin.x, origin.y, this);
        // Held while iterating because the timer thread writes the map.
        synchronized (dynamicImages) {
            for (Iterator i = dynamicImages.keySet().iterator(); i.hasNext();) {
                Color color = (Color)i.next();
                Rectangle area = (Rectangle)skinController.getImagePlacementMap().get(color);
                if (area != null) {
                    g.drawImage((Image)dynamicImages.get(color), area.x + origin.x, area.y + origin.y,
                                area.width, area.height, this);
                }
            }
        }
        if (overlayScreen != null && overlayBackImage != null) {
            // The picture behind the overlay fills the centred screen bounds, while the overlay
            // panel covers the whole area.
            Rectangle bounds = getScreenBounds();
            g.drawImage(overlayBackImage, bounds.x, bounds.y, bounds.width, bounds.height, this);
        }
        Image overlay = overlayImages == null ? null : overlayImages.getImage(overlayType);
        if (overlay != null) {
            Rectangle bounds = overlayImages.getBounds();
            // The image is the size of the bounds and is drawn at their corner.
            g.drawImage(overlay, bounds.x + origin.x, bounds.y + origin.y, this);
        }
    }

    /**
     * Hands the mouse to the SkinController in skin image coordinates. A press outside the image
     * is ignored; a drag or release after a press inside is kept at its edge.
     */
    private class MouseHandler extends MouseAdapter {

        private Point toSkin(MouseEvent e, boolean clamp) {
            Point origin = getSkinOrigin();
            int x = e.getX() - origin.x;
            int y = e.getY() - origin.y;
            // Example: with a 240x320 control image, (239,319) is inside and (240,0) is not.
            if (x >= 0 && y >= 0 && x < controlSize.width && y < controlSize.height) {
                return new Point(x, y);
            }
            // Example: x = -5 becomes 0 and x = 300 becomes 239 for a 240-wide image.
            return clamp ? new Point(Math.max(0, Math.min(x, controlSize.width - 1)),
                                     Math.max(0, Math.min(y, controlSize.height - 1))) : null;
        }

        public void mouseMoved(MouseEvent e) {
            Point point = toSkin(e, false);
            // Hovering passes a null colour. The hand cursor shows wherever the controller reports
            // a colour.
            Color color = point == null ? null : skinController.move(point.x, point.y, null);
            if (point == null) {
                setOverlayImage(null, 0);
            }
            setCursor(Cursor.getPredefinedCursor(color == null ? Cursor.DEFAULT_CURSOR : Cursor.HAND_CURSOR));
        }

        public void mousePressed(MouseEvent e) {
            Point point = toSkin(e, false);
            // A second button pressed while one is held is ignored until release.
            if (point != null && !pressed) {
                pressed = true;
                pressedColor = skinController.press(point.x, point.y);
            }
        }

        public void mouseDragged(MouseEvent e) {
            if (pressed) {
                Point point = toSkin(e, true);
                // Passes the pressed colour so the controller can tell whether the drag is still
                // on the pressed control.
                skinController.move(point.x, point.y, pressedColor);
            }
        }

        public void mouseReleased(MouseEvent e) {
            if (pressed) {
                Point point = toSkin(e, true);
                pressed = false;
                pressedColor = null;
                skinController.release(point.x, point.y);
            }
        }

        public void mouseExited(MouseEvent e) {
            // During a press the overlay and cursor stay until the release.
            if (!pressed) {
                setOverlayImage(null, 0);
                setCursor(Cursor.getDefaultCursor());
            }
        }
    }
}
