package com.renverel.adapter.skin;

import com.renverel.adapter.BrowserLauncher;
import com.renverel.adapter.CanvasActionEvent;
import com.renverel.adapter.CanvasAdapter;
import com.renverel.adapter.Controller;
import com.renverel.adapter.KeyController;
import com.renverel.adapter.KeyGeneratorListener;
import com.renverel.adapter.NetworkUtility;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.awt.image.VolatileImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;

import javax.microedition.lcdui.Adapter;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.FormView;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.Option;

/**
 * Class to handle skinning. 
 *
 */
public class SkinController implements ActionListener, KeyGeneratorListener {
    // Property keys
    public static final String COBRAND_PARTNER_ID = "Partner";
    /**
     * Keys with this prefix are parsed by getFont. The bare key fills "font" and "fontColor", and
     * any suffix is appended to both, so "MPP-Skin-Font-Title" fills "font-Title" and
     * "fontColor-Title".
     */
    public static final String MPP_SKIN_FONT = "MPP-Skin-Font";
    /**
     * This prefix is followed by the blue value of a hyperlink pixel, so a pixel with red 240 and
     * blue 3 reads "MPP-Skin-Hyperlink-3".
     */
    public static final String MPP_SKIN_HYPERLINK = "MPP-Skin-Hyperlink-";
    /**
     * This key also starts with the hyperlink prefix, so in setMidletProperties the prefix branch
     * stores it first; the stored value is the same either way.
     */
    public static final String MPP_SKIN_HYPERLINK_MOUSEOVER_HIGHLIGHT = "MPP-Skin-Hyperlink-Mouseover-Hightlight";
    /**
     * The number after the last '-' becomes the index of the parsed keys. For example,
     * "MPP-Skin-Dynamic-Image-3" fills dynamicImageSource3, dynamicImageDestination3 and
     * dynamicImageRefreshRate3, and index 3 pairs with blue 3 in the skin image.
     */
    public static final String MPP_SKIN_DYNAMIC_IMAGE = "MPP-Skin-Dynamic-Image-";
	/**
	 * This uses the same indexing as dynamic images: "MPP-Skin-HTML-Page-2" fills htmlPageSource2,
	 * htmlPageRefreshRate2 and htmlPageRefetchOnActivate2.
	 */
	public static final String MPP_SKIN_HTML_PAGE = "MPP-Skin-HTML-Page-";
    public static final String MPP_SKIN_DYNAMIC_TEXT = "MPP-Skin-Dynamic-Text-";
    public static final String MPP_SKIN_CUSTOM_COMPONENT = "MPP-Skin-Custom-Component-";
    public static final String MPP_PURCHASE_URL = "MPP-Purchase-URL";
    public static final String MPP_SKIN_LAYER_ROOT = "MPP-Skin-Layer-Root";
    public static final String MPP_SKIN_LAYER_BACKDROP = "MPP-Skin-Layer-Backdrop";
    public static final String MPP_SKIN_LAYER_CATALOG = "MPP-Skin-Layer-Catalog";
    public static final String MPP_SKIN_LAYER_PLAYER = "MPP-Skin-Layer-Player-";
    public static final String MPP_SKIN_LAYER_CATALOG_ALWAYS_DISPLAYED = "MPP-Skin-Layer-Catalog-Always-Displayed";
    /**
     * This prefix is followed by the blue value of a catalog link pixel (red 185). The value is a
     * filter string passed to launchCatalog.
     */
    public static final String MPP_SKIN_CATALOG_LINK = "MPP-Skin-Catalog-Link-";
    public static final String MPP_SKIN_CATALOG_LEFT_NAV_BUTTON = "MPP-Skin-Catalog-Left-Nav-Button";
    public static final String MPP_SKIN_CATALOG_RIGHT_NAV_BUTTON = "MPP-Skin-Catalog-Right-Nav-Button";
    public static final String MPP_SKIN_ICON = "MPP-Skin-Icon";
    public static final String MPP_SKIN_TITLE = "MPP-Skin-Title";
    /**
     * The three catalog filter keywords are compared ignoring case.
     */
    public static final String MPP_SKIN_CATALOG_CATEGORY = "category";
    public static final String MPP_SKIN_CATALOG_QUERY = "query";
    public static final String MPP_SKIN_CATALOG_SORT = "sort";
    /**
     * This tag is matched against the lower-cased link, so "Internal:" works too. The rest of the
     * link, trimmed, opens in the internal viewer.
     */
    public static final String INTERNAL_LINK_TAG = "internal:";
    
    // Font Properties
    static final String SKIN_FONT ="font";
    static final String SKIN_FONT_COLOR = "fontColor";

    // MIDlet properties keys
    static final String NAME_APPENDER = "_Name";
    static final String DESCRIPTION_APPENDER = "_Description";
    static final String VENDOR_APPENDER = "_Vendor";
    static final String VERSION_APPENDER = "_Version";
    static final String INFO_URL_APPENDER = "_Info_URL";
    static final String DEMO_INFO_APPENDER = "_Demo_Info";
    static final String CATALOG_APPENDER = "_Catalog";
    
    // Dynamic image properties keys
    static final Integer DYNAMIC_IMAGE_DEFAULT_REFRESH_RATE = new Integer(6000000);
    static final String DYNAMIC_IMAGE_SOURCE = "dynamicImageSource";
    static final String DYNAMIC_IMAGE_DESTINATION = "dynamicImageDestination";
    /**
     * The stored value is an Integer in milliseconds, so it must be read with get(); getProperty
     * would return null for it.
     */
    static final String DYNAMIC_IMAGE_REFRESH_RATE = "dynamicImageRefreshRate";    

    // Buy Button Information Properties Keys
    static final String BUY_BUTTON_TEXT = "buyButtonText";
    static final String BUY_BUTTON_DESTINATION = "buyButtonDestination";
    
	// HTML page properties keys
	static final Integer HTML_PAGE_DEFAULT_REFRESH_RATE = new Integer(6000000);
	/**
	 * The source is stored as a URL, so it must be read with get() rather than getProperty.
	 */
	static final String HTML_PAGE_SOURCE = "htmlPageSource";
	static final String HTML_PAGE_REFRESH_RATE = "htmlPageRefreshRate";
	static final String HTML_PAGE_REFETCH_ON_ACTIVATE = "htmlPageRefetchOnActivate";

    /** Catalog colour */
    public static final Color CATALOG_COMPONENT = new Color(15, 15, 15);
    /** Screen colour */
    public static final Color SCREEN = new Color(20, 20, 20);
    /** MIDlet name colour */
    public static final Color MIDLET_NAME = new Color(25, 25, 25);
    /** MIDlet version colour */
    public static final Color MIDLET_VERSION = new Color(30, 30, 30);
    /** MIDlet vendor colour */
    public static final Color MIDLET_VENDOR = new Color(35, 35, 35);
    /** MIDlet description colour*/
    public static final Color MIDLET_DESCRIPTION = new Color(40, 40, 40);
    /** MIDlet info url colour */
    public static final Color MIDLET_INFO_URL = new Color(45, 45, 45);
    /** Left software key button colour */
    public static final Color SOFTKEY_1 = new Color(60, 60, 60);
    /** Right software key button colour */
    public static final Color SOFTKEY_2 = new Color(65, 65, 65);
    /** Zero key button colour */
    public static final Color NUMPAD_0 = new Color(70, 70, 70);
    /** One key button colour */
    public static final Color NUMPAD_1 = new Color(75, 75, 75);
    /** Two key button colour */
    public static final Color NUMPAD_2 = new Color(80, 80, 80);
    /** Three key button colour */
    public static final Color NUMPAD_3 = new Color(85, 85, 85);
    /** 4 key colour */
    public static final Color NUMPAD_4 = new Color(90, 90, 90);
    /** 5 key colour */
    public static final Color NUMPAD_5 = new Color(95, 95, 95);
    /** 6 key colour */
    public static final Color NUMPAD_6 = new Color(100, 100, 100);
    /** 7 key colour */
    public static final Color NUMPAD_7 = new Color(105, 105, 105);
    /** 8 key colour */
    public static final Color NUMPAD_8 = new Color(110, 110, 110);
    /** 9 key colour */
    public static final Color NUMPAD_9 = new Color(115, 115, 115);
    /** Star key colour */
    public static final Color NUMPAD_STAR = new Color(120, 120, 120);
    /** # key colour */
    public static final Color NUMPAD_POUND = new Color(125, 125, 125);
    /** Up arrow key colour */
    public static final Color ARROW_UP = new Color(130, 130, 130);
    /** Down arrow key colour */
    public static final Color ARROW_DOWN = new Color(135, 135, 135);
    /** Left arrow key colour */
    public static final Color ARROW_LEFT = new Color(140, 140, 140);
    /** Right arrow key colour */
    public static final Color ARROW_RIGHT = new Color(145, 145, 145);
    /** Arrow Enter colour */
    public static final Color ARROW_ENTER = new Color(150, 150, 150);
    /** Softkey 3 colour */
    public static final Color SOFTKEY_3 = new Color(160, 160, 160);
    /** Send key colour */
    public static final Color SEND = new Color(165, 165, 165);
    /** End key colour */
    public static final Color END = new Color(170, 170, 170);
    /** Buy link colour */
    public static final Color BUY_LINK = new Color(175, 175, 175);
    /** Demo info colour */
    public static final Color DEMO_INFO = new Color(180, 180, 180);
    /** Catalog link colour */
    public static final Color CATALOG_LINK = new Color(185, 185, 0);    
    /** Midlet MPP link colour */
    public static final Color MPP_LINK = new Color(190, 190, 190);
    /** Simlet java link buttons */
    public static final Color JAVA_LINK = new Color(195, 195, 195);
    /** Dynamic page colour */
    public static final Color DYNAMIC_PAGE = new Color(200, 200, 200);
    /** Dynamic image colour */
    public static final Color DYNAMIC_IMAGE = new Color(205, 205, 0);
    /** Dynamic text field colour */
    public static final Color DYNAMIC_TEXT = new Color(210, 210, 0);
    /** HTML Page colour */
    public static final Color HTML_PAGE = new Color(215, 215, 0);
    /** Miscellaneous button 1 colour */
    public static final Color MISC_BUTTON_1 = new Color(220, 220, 220);
    /** Miscellaneous button 2 colour */
    public static final Color MISC_BUTTON_2 = new Color(225, 225, 225);
    /** Miscellaneous button 3 colour */
    public static final Color MISC_BUTTON_3 = new Color(230, 230, 230);
    /** Miscellaneous button 4 colour */
    public static final Color MISC_BUTTON_4 = new Color(235, 235, 235);
    /** Dynamic Hyperlink colour */
    public static final Color HYPERLINK = new Color(240, 240, 0);
    /** Custom Component colour */
    public static final Color CUSTOM_COMPONENT = new Color(245, 245, 0);
    /** Comprehends alpha values. */
    public static final int TRANSPARENT_COLOR = 0x00FFFFFF;
    /** The alpha value used during hover. */
    public static final int HOVER_COLOR = 0x77FFFFFF;
    /** The alpha value used during press. */
    public static final int CLICK_COLOR = 0x44000000;
    public static final int COMMAND_HEIGHT = 10;
    /** Virtual key map to holds the keys of the phone key pad */
    private static final Map virtualKeyMap = new HashMap();
    /** The default map which translates key pad color to phone functional keys*/
    private static final Map controlFromVirtualKeyMap = new HashMap();

    /**
     * Maps each key colour to the code sent to a canvas: negative codes for the soft, send and end
     * keys, 48 to 57 for the digits, Canvas.KEY_STAR and KEY_POUND, and the AWT arrow and enter
     * codes.
     */
    private static final Map canvasActionMap = new HashMap();
    /**
     * This is the reverse of canvasActionMap, except that the arrows and enter are keyed by
     * Canvas.UP, DOWN, LEFT, RIGHT and FIRE. That lets canvasActionInvoked light them from game
     * actions.
     */
    private static final Map controlFromCanvasActionMap = new HashMap();

    /** The default set contains the skin colors that are predefined */ 
    private static final Set defaultActionColors = new HashSet();
    
    /** The action colors of this skin, starting from the default set */
    private Set actionColors;
    
    /** This set holds the location of various predefined components */
    private static final Set componentPlacementColors = new HashSet();
    
    /** List contains the buttons that sparkles */
    private static final List sparkleButtonList = new ArrayList(12);
    
    /** Keypad keys */
    private static final Set keyPadColors = new HashSet();

    ////////////////////////////////////////////////////////////////////////////////
    // Non-Static Section of Class
    ////////////////////////////////////////////////////////////////////////////////

    private Controller controller;
    private SkinnablePanel skinnablePanel;
    private CommandHandler commandHandler;
    private Component currentKeyGenerator;
    
    // The skin image, and the pixels for it
    private Image controlImage;
    /**
     * Row-major ARGB pixels of the skin image. The pixel at (x, y) sits at y * imageWidth + x; for
     * example, (10, 3) in a 200-wide image is index 610.
     */
    private int[] controlImagePixels;
    private int imageWidth;

    /** All skinnable buttons to their press and hover images. */
    private Map overlayImagesMap;

    /** Other known components and their location on the screen */
    private Map componentPlacementMap;
    
    /** This holds an map of the dynamic image locations. */
    private Map imagePlacementMap;

    /** This holds an map of the html page locations. */
    private Map htmlPagePlacementMap;
    
    /** This holds an map of the dynamic text locations. */
    private Map dynamicTextPlacementMap;
    
    /** This holds an map of the custom components locations. */
    private Map customComponentPlacementMap;

    /** Custom Action Colors */
    private Set customActionColors;

    /** Custom Virtual Key Map */
    private Map customVirtualKeyMap;
    
    /** Custom Canvas Actions */
    private Map customCanvasActionMap;
    /**
     * Stays null unless some custom action colour has a non-zero green value;
     * processAction(Canvas, ...) checks for that null.
     */
    private Map customControlFromVirtualKeyMap;
    
    /** Whether not a button is currently pressed, helps implement press/hold support. */
    private Color buttonCurrentlyPressed = null;
    
    /** During animations, this holds the previous held down button to continue 
     * hold processing after completing the animation. 
     */
    private Color previousButtonStillPressed = null;
    
    /** For handling button state changes. */
    private Timer timer;

    // Determines if custom commands are being displayed on the bottom and therefore the 
    // controller should not fire events for those buttons since the command handler is making
    // those calls instead.
    private boolean usingCommands = false;
    
    /** MPP Link */
    private String mppLink;
    
    /** Java Link */
    private String javaLink;

    /** The skin properties, which can be modified by the midlet properties. This holds the 
     * original skin properties without the midlet property override
     */
    private Properties skinProperties;
    
    /** The override midlet properties, these are the skin properties with the midlet property overrides. */
    private Properties midletSkinProperties;
    
    /** Timer that runs to trigger repaints during the sparkle animation. */
    private Timer sparkleTimer;
    
    /** This pointer points into the sparkleButtonList to identify the next button
     * that should be lit up during the sparkle animation.
     */
    private int sparklePointer;

    /** Timer used to disable sparkles at a later point. */
    private Timer disableSparkleLaterTimer;

    /** Last key code pressed on the emulator keyboard. */
    private int lastKeyCode = -1;
    
    /** Flag used to enable or disable keypad processing */
    private boolean keypadEnabled = true;
    
	/** Cache object to speed up loading of a high latency HTML page */
	private PagePrefetchCache pagePrefetchCache = null;

    /** Hexadecimal value of RGB for hover color to be overridden skin properties */
    private int altHoverColor = -1;
    
    /** Hexadecimal value of RGB for click color to be overridden skin properties */
    private int altClickColor = -1;
    
    /**
     * Initialize the virtual key map.
     */
    static
    {
        // Numeric keypad keys.
        virtualKeyMap.put(NUMPAD_0, new Integer(KeyEvent.VK_NUMPAD0));
        // Only these colours produce AWT key events when the current displayable is not a canvas.
        // Soft keys and links have no entry here.
        virtualKeyMap.put(NUMPAD_1, new Integer(KeyEvent.VK_NUMPAD1));
        virtualKeyMap.put(NUMPAD_2, new Integer(KeyEvent.VK_NUMPAD2));
        virtualKeyMap.put(NUMPAD_3, new Integer(KeyEvent.VK_NUMPAD3));
        virtualKeyMap.put(NUMPAD_4, new Integer(KeyEvent.VK_NUMPAD4));
        virtualKeyMap.put(NUMPAD_5, new Integer(KeyEvent.VK_NUMPAD5));
        virtualKeyMap.put(NUMPAD_6, new Integer(KeyEvent.VK_NUMPAD6));
        virtualKeyMap.put(NUMPAD_7, new Integer(KeyEvent.VK_NUMPAD7));
        virtualKeyMap.put(NUMPAD_8, new Integer(KeyEvent.VK_NUMPAD8));
        virtualKeyMap.put(NUMPAD_9, new Integer(KeyEvent.VK_NUMPAD9));
        virtualKeyMap.put(NUMPAD_STAR, new Integer(KeyEvent.VK_MULTIPLY));
        virtualKeyMap.put(NUMPAD_POUND, new Integer(KeyEvent.VK_MINUS));
        
        // Navigation keys.
        virtualKeyMap.put(ARROW_UP, new Integer(KeyEvent.VK_UP));
        virtualKeyMap.put(ARROW_DOWN, new Integer(KeyEvent.VK_DOWN));
        virtualKeyMap.put(ARROW_LEFT, new Integer(KeyEvent.VK_LEFT));
        virtualKeyMap.put(ARROW_RIGHT, new Integer(KeyEvent.VK_RIGHT));
        virtualKeyMap.put(ARROW_ENTER, new Integer(KeyEvent.VK_ENTER));

        // Soft keys, send and end keys.
        canvasActionMap.put(SOFTKEY_1, new Integer(-6));
        // The soft key, send and end codes are negative, so they never collide with the character
        // codes below.
        canvasActionMap.put(SOFTKEY_2, new Integer(-7));
        canvasActionMap.put(SOFTKEY_3, new Integer(-5));        
        canvasActionMap.put(SEND, new Integer(-10));
        canvasActionMap.put(END, new Integer(-11));
        
        // VK_0 to VK_9 are 48 to 57, the same numbers as the characters '0' to '9'.
        canvasActionMap.put(NUMPAD_0, new Integer(KeyEvent.VK_0));
        canvasActionMap.put(NUMPAD_1, new Integer(KeyEvent.VK_1));
        canvasActionMap.put(NUMPAD_2, new Integer(KeyEvent.VK_2));
        canvasActionMap.put(NUMPAD_3, new Integer(KeyEvent.VK_3));
        canvasActionMap.put(NUMPAD_4, new Integer(KeyEvent.VK_4));
        canvasActionMap.put(NUMPAD_5, new Integer(KeyEvent.VK_5));
        canvasActionMap.put(NUMPAD_6, new Integer(KeyEvent.VK_6));
        canvasActionMap.put(NUMPAD_7, new Integer(KeyEvent.VK_7));
        canvasActionMap.put(NUMPAD_8, new Integer(KeyEvent.VK_8));
        canvasActionMap.put(NUMPAD_9, new Integer(KeyEvent.VK_9));
        canvasActionMap.put(NUMPAD_STAR, new Integer(Canvas.KEY_STAR));
        canvasActionMap.put(NUMPAD_POUND, new Integer(Canvas.KEY_POUND));
        
        canvasActionMap.put(ARROW_UP, new Integer(KeyEvent.VK_UP));
        canvasActionMap.put(ARROW_DOWN, new Integer(KeyEvent.VK_DOWN));
        canvasActionMap.put(ARROW_LEFT, new Integer(KeyEvent.VK_LEFT));
        canvasActionMap.put(ARROW_RIGHT, new Integer(KeyEvent.VK_RIGHT));
        canvasActionMap.put(ARROW_ENTER, new Integer(KeyEvent.VK_ENTER));
        // Every colour in canvasActionMap, including the soft, send and end keys, counts as a
        // keypad key and gets the alternate hover and click colours.
        keyPadColors.addAll(canvasActionMap.keySet());
        
        // Add the defined action colors.
        defaultActionColors.addAll(canvasActionMap.keySet());
        // These colours have no entry in canvasActionMap. The link colours among them act only on
        // release.
        defaultActionColors.add(MISC_BUTTON_1);
        defaultActionColors.add(MISC_BUTTON_2);
        defaultActionColors.add(MISC_BUTTON_3);
        defaultActionColors.add(MISC_BUTTON_4);        
        defaultActionColors.add(MPP_LINK);        
        defaultActionColors.add(JAVA_LINK);
        defaultActionColors.add(BUY_LINK);

        // Add the defined special placement colors. These colors help the simlet know where
        // to place various items.
        componentPlacementColors.add(CATALOG_COMPONENT);        
        // Placement colours only mark where a component goes; createOverlayImages stores their
        // bounding boxes in componentPlacementMap.
        componentPlacementColors.add(SCREEN);
        componentPlacementColors.add(MIDLET_NAME);
        componentPlacementColors.add(MIDLET_VERSION);
        componentPlacementColors.add(MIDLET_VENDOR);
        componentPlacementColors.add(MIDLET_DESCRIPTION);
        componentPlacementColors.add(MIDLET_INFO_URL);
        componentPlacementColors.add(DEMO_INFO);
        componentPlacementColors.add(DYNAMIC_PAGE);
        
        
        // Build the reverse canvas action map.
        Iterator iter = canvasActionMap.keySet().iterator();
        // The values are unique across keys, so the reverse map loses no entry.
        while(iter.hasNext())
        {
            // Get the keys and value pair.
            Object key = iter.next();
            Object value = canvasActionMap.get(key);
            
            // Set whether not the value should be something different depending on the key
            if(key == ARROW_UP)
            {
                // Arrows and enter are keyed by their game action rather than by the AWT code
                // stored above.
                value = new Integer(Canvas.UP);
            }
            else if(key == ARROW_DOWN)
            {
                value = new Integer(Canvas.DOWN);
            }
            else if(key == ARROW_LEFT)
            {
                value = new Integer(Canvas.LEFT);
            }
            else if(key == ARROW_RIGHT)
            {
                value = new Integer(Canvas.RIGHT);
            }
            else if(key == ARROW_ENTER)
            {
                value = new Integer(Canvas.FIRE);
            }                
                
            // Place the reverse value pair in the reverse map.
            controlFromCanvasActionMap.put(value, key);
        }

        // Build the reverse virtual key map.
        iter = virtualKeyMap.keySet().iterator();
        // Virtual key codes are unique too, so each one maps back to exactly one colour.
        while(iter.hasNext())
        {
            // Get the keys and value pair.
            Object key = iter.next();
            Object value = virtualKeyMap.get(key);
            
            // Place the reverse value pair in the reverse map.
            controlFromVirtualKeyMap.put(value, key);
        }
        
        // Fill up the button list to control sparkling order.
        sparkleButtonList.add(NUMPAD_1);
        // The sparkle runs through the keypad in reading order: 1 to 9, then *, 0 and #.
        sparkleButtonList.add(NUMPAD_2);
        sparkleButtonList.add(NUMPAD_3);
        sparkleButtonList.add(NUMPAD_4);
        sparkleButtonList.add(NUMPAD_5);
        sparkleButtonList.add(NUMPAD_6);
        sparkleButtonList.add(NUMPAD_7);
        sparkleButtonList.add(NUMPAD_8);
        sparkleButtonList.add(NUMPAD_9);
        sparkleButtonList.add(NUMPAD_STAR);
        sparkleButtonList.add(NUMPAD_0);
        sparkleButtonList.add(NUMPAD_POUND);
    }
    
    
    /**
     * The skin controller handles all of the skin mouse and key events.
     * 
     * @param skinnablePanel
     * @param controlImage
     * @param controller
     */
    public SkinController(SkinnablePanel skinnablePanel, Image controlImage, Controller controller)
    {
        // Order matters here: the properties must be read, the alternate colours parsed and the
        // pixels grabbed before createOverlayImages runs, because it uses all three.
        super();
        this.skinnablePanel = skinnablePanel;
        this.controlImage = controlImage;
        this.controller = controller;
        // This is a copy because createOverlayImages adds link colours to it and, in kiosk mode,
        // removes the MPP, Java and buy links; the static default set stays untouched.
        actionColors = new HashSet(defaultActionColors);
        overlayImagesMap = new HashMap();
        componentPlacementMap = new HashMap();
        imagePlacementMap = new HashMap();
        htmlPagePlacementMap = new HashMap();
        dynamicTextPlacementMap = new HashMap();
        customComponentPlacementMap = new HashMap();
        customActionColors = new HashSet();
        customVirtualKeyMap = new HashMap();
        customCanvasActionMap = new HashMap();
        
        // Set up a timer to run when a button is being held down
        timer = KeyController.createKeyRepeatTimer(this);
        
        // Get the web site properties
        ResourceBundle properties = ResourceBundle.getBundle("PowerPlayer",Locale.getDefault());
        // ResourceBundle.getString throws MissingResourceException if either key is absent from
        // the PowerPlayer bundle, and that aborts construction.
        mppLink = properties.getString("appWebSite");
        javaLink = properties.getString("javaWebSite");
        
        // Load the skin properties.
        midletSkinProperties = new Properties();
        skinProperties = new Properties();
        try
        {
            InputStream in = getClass().getResourceAsStream("/"+this.skinnablePanel.getResourceName()+"/skin/skin.properties");
            if(in == null)
            {
                // The file fallback has no "skin" folder: it reads "<resource>/skin.properties"
                // relative to the working directory. If the file is missing, FileInputStream
                // throws FileNotFoundException, an IOException caught below, and the skin runs
                // with no properties.
                String filename = this.skinnablePanel.getResourceName()+"/skin.properties";
                File file = new File(filename);
                in = new FileInputStream(file);
            } 
            if(in != null)
            {
                PropertyResourceBundle resourceBundle = new PropertyResourceBundle(in);
                in.close();
                Enumeration enumeration = resourceBundle.getKeys();
                while(enumeration.hasMoreElements())
                {
                	
                    String name = (String)enumeration.nextElement();
                    String value = resourceBundle.getString(name);
                    // Names and values are trimmed, so "  MPP-Skin-Title = x " stores
                    // "MPP-Skin-Title" with "x".
                    name = name.trim();
                    value = value.trim();

                    // Check for a dynamic image property.
                    if(name.startsWith(MPP_SKIN_DYNAMIC_IMAGE))
                    {
                        // An indexed property expands into several keys; an empty or unparsable
                        // one adds nothing.
                        skinProperties.putAll(parseDynamicImageProperty(name, value));
                    }
                    // Check for a HTML page property.
                    else if (name.startsWith(MPP_SKIN_HTML_PAGE))
					{
						skinProperties.putAll(parseHTMLPageProperty(name, value));
					}
                    else if (name.startsWith(MPP_SKIN_FONT))
                    {
                    	skinProperties.putAll(getFont(name,value));
                    }
                    else if(name.equals(MPP_SKIN_HYPERLINK_MOUSEOVER_HIGHLIGHT))
                    {
                        // This key is kept even when its value is empty, unlike keys in the
                        // generic branch below.
                        skinProperties.put(name,value);
                    }
                    else
                    {
	                    // Check for the empty string.
	                    if(value.equals(""))
	                    {
	                        value = null;
	                    }
	                    
	                    // Place the property name, value; an empty one is left out.
	                    if(value != null) skinProperties.put(name, value);
                    }
                }
            }
            else
            {
                System.err.println("INFO: No skin properties file found for resource: "+this.skinnablePanel.getResourceName());
            }
            
        }
        catch(IOException ioe)
        {
            System.err.println("ERROR: Error reading skin properties file: "+this.skinnablePanel.getResourceName() + "/skin/skin.properties");
        }
        
        // Process any alternate properties, hosted in the skin properties
        String altRGBHoverColor = skinProperties.getProperty("MPP-Skin-Phone-Pad-Hover-Color");
        // The colour is read as hexadecimal RGB without a leading '#' or "0x", so "FF8800" gives
        // 0xFF8800. It stays -1 when absent or invalid.
        if (altRGBHoverColor != null)
        {
        	try
        	{
        		// An eight-digit value such as "FF000000" is beyond int range, so parseInt throws
        		// and the default stays.
        		altHoverColor = Integer.parseInt(altRGBHoverColor,16);
        	}
        	catch(Exception e)
        	{
        		System.err.println("Error: The alternate hover color defined in the skin properties, '" + altRGBHoverColor + "' is invalid: "+e.getMessage());
        	}
        }
        String altRGBClickColor = skinProperties.getProperty("MPP-Skin-Phone-Pad-Click-Color");
        if (altRGBClickColor != null)
        {
        	try
        	{
        		altClickColor = Integer.parseInt(altRGBClickColor,16);
        	}
        	catch(Exception e)
        	{
        		System.err.println("Error: The alternate click color defined in the skin properties, '" + altRGBClickColor + "' is invalid: "+e.getMessage());
        	}
        }        

        // Grab the pixels for the skin image.
        int width = this.controlImage.getWidth(null);
        int height = this.controlImage.getHeight(null);
        // The width is kept because processAction indexes the flat pixel array row by row.
        imageWidth = width;
        controlImagePixels = new int[width * height];
        try
        {
            // grabPixels blocks until the pixels are copied. If it is interrupted, untouched
            // entries stay 0, which reads as fully transparent and so as no button.
            PixelGrabber pixelGrabber = new PixelGrabber(this.controlImage, 0,0, width, height, controlImagePixels, 0, width);
            pixelGrabber.grabPixels();
        }
        catch(InterruptedException ie)
        {
            System.err.println("Error: Attempted to the image data from the skinned control image, but was interrupted: "+ie.getMessage());
        }

        // Create the overlay images to show the click and hover states.
        // Store the overlay image in a manner that links the cliks and overs.
        createOverlayImages(width, height);
    }
    
    
       
    /**
     * Static method to allow anyone to parse skin property partner address
     * @param value Partner property value
     * @return Partner address
     */
     public static String convertCobrandPartnerProperty(String value) {
 		// Values starting with "Partner" are keys into the cobrand partner properties; a key
 		// missing there, or no partner properties at all, gives null. Other values are returned as
 		// given, untrimmed.
 		if (value == null)
 		{
 			return null;
 		}
		String trimmedValue = value.trim();
 		if (trimmedValue.startsWith(COBRAND_PARTNER_ID))
 		{
 			Properties cobrandProperties = Controller.getCobrandPartnerProperties();
 			if (cobrandProperties != null)
 			{
 				// The trimmed value is the lookup key, so surrounding spaces in the skin value do
 				// not matter.
 				return cobrandProperties.getProperty(trimmedValue);
 			}
 			return null;
 		}
 		return value;
 	}


    /**
     * Public interface for turning off the keypad.
     * @param enabled True = enabled, false = disabled
     */
    public void enableKeypad(boolean enabled){
        // Read by buttonPressed, by the release branch of buttonReleased and by each key repeat.
        keypadEnabled = enabled;
    }
    
    /**
     * Returns an map of the images locations.
     * @return an map of the images locations.
     */
    public Map getImagePlacementMap()
    {
        // Returns the live map, which createOverlayImages fills once per skin.
        return imagePlacementMap;
    }

    /**
     * Returns an map of the html locations.
     * @return an map of the html page locations.
     */
    public Map getHTMLPagePlacementMap()
    {
        return htmlPagePlacementMap;
    }
    
    /**
     * Returns a map of the dynamic text locations.
     * @return a map of the dynamic text locations.
     */
    public Map getDynamicTextPlacementMap()
    {
        return dynamicTextPlacementMap;
    }
    
    /**
     * Returns a map of the custom component locations.
     * @return a map of the custom component locations.
     */
    public Map getCustomComponentPlacementMap()
    {
        return customComponentPlacementMap;
    }
    
    /**
     * Returns the skin properties.
     * @return the skin properties.
     */
    public Properties getSkinProperties()
    {
        return skinProperties;
    }
    
    /**
     * Returns the midlet properties.
     * @return the midlet properties.
     */
    public Properties getMidletSkinProperties()
    {
        return midletSkinProperties;
    }
    
    /**
     * Process the buy button information property.
     * @param property
     * @return map of the property values.
     */
    private Map parseBuyButtonInfoProperty(String property, Properties midletProperties)
    {
        // Parses "text,destination"; for example, "Buy now,/buy.html" gives buyButtonText "Buy
        // now" and buyButtonDestination "/buy.html". The split is on every comma, parts are not
        // trimmed, and anything after the second part is dropped. Without a destination, the
        // MIDlet's MPP-Purchase-URL is used if it is set.
        if(property == null)
        {
            return Collections.EMPTY_MAP;
        }
        property = property.trim();
        if(property.equals("")){
            return Collections.EMPTY_MAP;
        }
        
        // Check if the property is of the form Buy Button Text,address
        String[] values = property.split(",");
        Map map = new HashMap();
        map.put(BUY_BUTTON_TEXT, values[0]);
        if(values.length > 1)
        {
            map.put(BUY_BUTTON_DESTINATION, values[1]);
        }
        else
        {
            String defaultDestination = midletProperties.getProperty(MPP_PURCHASE_URL);
            if(defaultDestination != null)
            {
                map.put(BUY_BUTTON_DESTINATION, defaultDestination);
            }
        }
        return map;
    }


    /**
     * Process the dynamic image property.
     * 
     * @param property
     * @return map of the property values.
     */
    private Map parseDynamicImageProperty(String name, String property)
    {
        // Parses "source,destination,seconds"; for example, "/a.png,/page.html,30" with index 2
        // gives dynamicImageSource2, dynamicImageDestination2 and a dynamicImageRefreshRate2 of
        // 30000 ms. Omitted parts default to an empty destination and 6000000 ms, which is 100
        // minutes.
        if(property == null)
        {
            return Collections.EMPTY_MAP;
        }
        property = property.trim();
        if(property.equals("")){
            return Collections.EMPTY_MAP;
        }
        
        // Get the number that follows the last '-', this number is used when building
        // the keys for the map.
        // A '-' followed by nothing: 'dynamic-image-'
        int startOfNumber = name.lastIndexOf("-");
        if(startOfNumber == (name.length() - 1))
        {
            return Collections.EMPTY_MAP;
        }
        int number = 0;
        try
        {
            number = Integer.parseInt(name.substring(startOfNumber + 1, name.length()));
        }
        catch(Exception e)
        {
            return Collections.EMPTY_MAP;
        }
    
        // Create the following map types:
        // Dynamic image source
        // Dynamic image Destination
        // Dynamic image refresh rate
        Map map = new HashMap(5);
        
        // Variables to hold data
        String source = "";
        String destination = "";
        Integer refreshRate = DYNAMIC_IMAGE_DEFAULT_REFRESH_RATE;
        
        // Check if the property is of the form address:port,url address,[refresh rate in seconds]
        int firstCommaIndex = property.indexOf(',');
        if(firstCommaIndex >= 0)
        {
            source = property.substring(0, firstCommaIndex).trim();
            String other = property.substring(firstCommaIndex + 1, property.length()).trim();
            
            // Check for a second comma.
            int secondCommaIndex = other.indexOf(',');
            if(secondCommaIndex >= 0)
            {
                destination = other.substring(0, secondCommaIndex).trim();
                
                // use the default refresh rate if no refresh rate is found.
                refreshRate = DYNAMIC_IMAGE_DEFAULT_REFRESH_RATE;
                String strRefreshRate = other.substring(secondCommaIndex + 1, other.length()).trim();
                
                // Check if there is a string for the refresh rate, if not use the default
                // refresh rate.
                if(!strRefreshRate.equals(""))
                {                    
                    // Parse the refresh rate.
                    try
                    {
                        // The refresh rate is in seconds, multiply by 1000 to make is milliseconds
                        // since this is what the timer uses.
                        refreshRate = new Integer(strRefreshRate);
                        // Seconds become milliseconds, so "30" becomes 30000. A non-number keeps
                        // the default and is reported.
                        refreshRate = new Integer(refreshRate.intValue() * 1000);                            
                    }
                    catch(NumberFormatException nfe)
                    {
                        // Error parsing; means not a number.
                        System.err.println("ERROR: The refresh rate in the dynamic image property, "+ name +", is not a number: "+strRefreshRate);
                    }
                }
            }
            else
            {
                destination = other;
            }
        }
        else
        {
            // With no comma, the whole value is the source and the image has no destination, so it
            // is not clickable.
            source = property;
            destination = "";
            refreshRate = DYNAMIC_IMAGE_DEFAULT_REFRESH_RATE;
        }

        // Convert any cobrand partner address
        source = convertCobrandPartnerProperty(source);      
        
        // Place the values into the map.
        map.put(DYNAMIC_IMAGE_SOURCE+number, source);
        map.put(DYNAMIC_IMAGE_DESTINATION+number, destination);
        map.put(DYNAMIC_IMAGE_REFRESH_RATE+number, refreshRate);
        return map;
    }
    
    /**
     * Process the HTML page property.
     * @param property
     * @return map of the property values.
     */
    private Map parseHTMLPageProperty(String name, String property)
	{
		// Parses "source,seconds,refetch"; for example, "/page.html,60,true" gives a class-path
		// URL, 60000 ms and TRUE. An empty or missing rate keeps 6000000 ms, and refetch is false
		// unless the third part reads "true" in any case.
		if(property == null)
		{
			return Collections.EMPTY_MAP;
		}
		property = property.trim();
		if(property.equals("")){
			return Collections.EMPTY_MAP;
		}
    
		// Get the number that follows the last '-'
		// This number is used when building the keys for the map.
		// A '-' followed by nothing: 'html-page-'
		int startOfNumber = name.lastIndexOf("-");
		if(startOfNumber == (name.length() - 1))
		{
			return Collections.EMPTY_MAP;
		}
		int number = 0;
		try
		{
			number = Integer.parseInt(name.substring(startOfNumber + 1, name.length()));
		}
		catch(Exception e)
		{
			return Collections.EMPTY_MAP;
		}
    
		// Create the following map types:
		// HTML Page source
		// HTML Page refresh rate
		// HTML Page refetch on activate
		Map map = new HashMap(3);
        
		// Variables to hold data
		String source = "";
		Integer refreshRate = HTML_PAGE_DEFAULT_REFRESH_RATE;
		boolean refetchOnActivate = false;        
        
		// Check if the property is of the form address,[refresh rate in seconds],[true/false]
		String[] params = property.split(",");
		// split drops trailing empty strings, so "/page.html,," yields one part and every default
		// applies.
		source = params[0].trim();
        
		if (params.length > 1)
		{
			params[1] = params[1].trim();
			
			if (!params[1].equals(""))
			{
				try
				{
					// The refresh rate is in seconds, multiply by 1000 to make is milliseconds
					// since this is what the timer uses.
					refreshRate = new Integer(params[1]);
					refreshRate = new Integer(refreshRate.intValue() * 1000);                            
				}
				catch(NumberFormatException nfe)
				{
					// Error parsing; means not a number.
					System.err.println("ERROR: The refresh rate in the HTML Page property, "+ name +", is not a number: "+params[1]);
				} 					
			}
			
		}
		
		if ( params.length > 2)
		{
			params[2] = params[2].trim().toLowerCase();
			refetchOnActivate = Boolean.parseBoolean(params[2]);
		}
		
		// Validate that the source is a valid URL.
        
		try
		{
			source = convertCobrandPartnerProperty(source);

			URL sourceURL;
			// A partner source the partner properties lack is null, and no valid URL.
			if (source != null && source.startsWith("/"))
			{
				// A leading '/' marks a resource in the skin jar, found through the class path. If
				// the resource is missing, the whole property is dropped.
				sourceURL = getClass().getResource(source); 
				if (sourceURL == null)
				{
					System.err.println("ERROR: The skin resource '" + source + "' does not exist in the skin jar.");
					return Collections.EMPTY_MAP; 
				}
				System.err.println("got local: " + sourceURL);
			}        

			else 
			{
				// Any other source must be an absolute URL with a protocol; otherwise the catch
				// below drops the property.
				sourceURL = new URL(source);
				System.err.println("got network: " + sourceURL);
			}
        
			// Place the values into the map.
			map.put(HTML_PAGE_SOURCE+number, sourceURL);
			map.put(HTML_PAGE_REFRESH_RATE+number, refreshRate);
			map.put(HTML_PAGE_REFETCH_ON_ACTIVATE + number, new Boolean(refetchOnActivate));

			return map;
		}catch(MalformedURLException e)
		{
			System.err.println("ERROR: The source URL in the HTML Page property, "+ name +
                               ", is not a valid URL: "+source);
			return Collections.EMPTY_MAP;
		}
	}
    
    /**
     * Process the font mapping
     * @param property
     * @return map of font properties
     */
    private Map getFont(String property, String value)
    {
    	// Parses "name,size,style,colour"; for example, "Arial,12,bold,red" gives a 12-point bold
    	// Arial in Color.RED. Any parse failure, including fewer than four parts, is reported and
    	// adds nothing.
    	if(value == null)
    	{
    		return Collections.EMPTY_MAP;
    	}
    	value = value.trim();
    	if(value.equals("")){
    		return Collections.EMPTY_MAP;
    	}
    	
        try
        {
            // Parse out the commas; fewer than four parts make the description invalid.
            String[] items = value.split(",");
            
            String fontName = items[0].trim();
            String pointSize = items[1].trim();
            String modifier = items[2].trim();
            String colorString = items[3].trim();
            
            // A size that is not an integer throws NumberFormatException, which the catch below
            // handles.
            int size = Integer.parseInt(pointSize);
            
        	int style = -1;
            // Style names are compared ignoring case; only plain, bold and italic are recognised.
            if ("plain".equalsIgnoreCase(modifier))
            {
            	style = Font.PLAIN;
            }
            else if ("bold".equalsIgnoreCase(modifier))
            {
            	style = Font.BOLD;
            }
            else if ("italic".equalsIgnoreCase(modifier))
            {
            	style = Font.ITALIC;
            }
            Font newFont = new Font(fontName, style, size);
            
           
        	Color newColor = null;
            // Colour names are compared ignoring case; "darkGray" and "lightGray" are each written
            // as one word.
            if ("black".equalsIgnoreCase(colorString))
            {
            	newColor = Color.BLACK;
            }
            else if ("blue".equalsIgnoreCase(colorString))
            {
            	newColor = Color.BLUE;
            }
            else if ("cyan".equalsIgnoreCase(colorString))
            {
            	newColor = Color.CYAN;
            }
            else if ("darkGray".equalsIgnoreCase(colorString))
            {
            	newColor = Color.DARK_GRAY;
            }
            else if ("gray".equalsIgnoreCase(colorString))
            {
            	newColor = Color.GRAY;
            }
            else if ("green".equalsIgnoreCase(colorString))
            {
            	newColor = Color.GREEN;
            }
            else if ("lightGray".equalsIgnoreCase(colorString))
            {
            	newColor = Color.LIGHT_GRAY;
            }
            else if ("magenta".equalsIgnoreCase(colorString))
            {	
            	newColor = Color.MAGENTA;
            }
            else if ("orange".equalsIgnoreCase(colorString))
            {	
            	newColor = Color.ORANGE;
            }
            else if ("pink".equalsIgnoreCase(colorString))
            {
            	newColor = Color.PINK;
            }
            else if ("red".equalsIgnoreCase(colorString))
            {
            	newColor = Color.RED;
            }
            else if ("white".equalsIgnoreCase(colorString))
            {
            	newColor = Color.WHITE;
            }
            else if ("yellow".equalsIgnoreCase(colorString))
            {
            	newColor = Color.YELLOW;
            }
            else if (colorString != null && colorString.startsWith("#"))
            {
            	// Grab the color from the hex value.
            	int hexVal = Integer.parseInt(colorString.substring(1),16);
            	// "#RRGGBB" is read in hex, as in "#FF8800". Color(int) takes the low 24 bits and
            	// is always opaque. Eight hex digits above 7FFFFFFF exceed int range and are
            	// reported as invalid.
            	newColor = new Color(hexVal);
            }
            
            // Fails for an unknown color, so the description is reported as invalid.
            colorString = newColor.toString();
        
           	String fontSuffix = null;
        	// The suffix is everything after the prefix, including the dash.
        	if(property.length() > MPP_SKIN_FONT.length())
        	{
        		fontSuffix = property.substring(MPP_SKIN_FONT.length());
        	}
            Map map = new HashMap(3);
            
            if(fontSuffix == null)
            {
	            // The Font and Color values are not Strings, so they must be read with get()
	            // rather than getProperty.
	            map.put(SKIN_FONT, newFont);
	            map.put(SKIN_FONT_COLOR, newColor);
            }
            else
            {
	            map.put(SKIN_FONT + fontSuffix, newFont);
	            map.put(SKIN_FONT_COLOR + fontSuffix, newColor);
            }
            
            return map;
        }
        catch(Exception e)
        {
            System.err.println("ERROR: The font description for the property \"" + property
                    + "\" is invalid: " + value + " : "+e);
            return Collections.EMPTY_MAP;
        }        
        
    }
        
    /**
     * Sets the MIDlet properties for this skin.
     * Recalculates the midlet skin properties and updates the dynamic images.
     * 
     * @param midletProperties
     */
    public void setMidletProperties(Properties midletProperties)
    {
        // Cleared first so that overrides from a previously loaded MIDlet never linger. A null or
        // empty argument leaves no overrides at all, and the panels are refreshed only after every
        // override is in place.
        midletSkinProperties.clear();
        if(midletProperties != null && !midletProperties.isEmpty())
        {
            Set keySet = midletProperties.keySet();
            Iterator iterator = keySet.iterator();
            while(iterator.hasNext())
            {
                // Get the property key and value
                String name = (String)iterator.next();
                String value = midletProperties.getProperty(name);
                // Values are trimmed before parsing; keys are not.
                value = value.trim();
                
                // Only the prefixes and keys listed below are copied; any other MIDlet property is
                // ignored here.
                if(name.startsWith(MPP_SKIN_HYPERLINK))
                {
                    // Add a predefined link property.
                    midletSkinProperties.put(name, value);
                }
                else if(name.startsWith(MPP_SKIN_DYNAMIC_IMAGE))
                {
                    // Add a dynamic image property
                    midletSkinProperties.putAll(parseDynamicImageProperty(name,value));
                }
                else if (name.startsWith(MPP_SKIN_DYNAMIC_TEXT))
                {
                    // Add a dynamic text property
                    midletSkinProperties.put(name, value);
                }
				else if (name.startsWith(MPP_SKIN_HTML_PAGE))
				{
					// Add a HTML page property
					midletSkinProperties.putAll(parseHTMLPageProperty(name, value));
				}				
                else if (name.startsWith(MPP_SKIN_FONT))
	            {
	                // Add a Font property
	                midletSkinProperties.putAll(getFont(name, value)); 
	            }                
                else if(name.equals(MPP_SKIN_HYPERLINK_MOUSEOVER_HIGHLIGHT))
                {
                    midletSkinProperties.put(name,value);
                }
                else if (name.equals(MPP_PURCHASE_URL))
                {
                    midletSkinProperties.put(name,value);
                }
                else if (name.equals(MPP_SKIN_LAYER_BACKDROP))
                {
                    midletSkinProperties.put(name,value);
                }
                else if(name.equals("MPP-Buy-Button-Info"))
                {
                    // The whole property set is passed so that a buy button without a destination
                    // can fall back to MPP-Purchase-URL.
                    midletSkinProperties.putAll(parseBuyButtonInfoProperty(value,midletProperties));
                }
            }
        }

        // Update the dynamic images, text and html pages in the skinPanel.
        skinnablePanel.updateDynamicImages();
        skinnablePanel.updateHTMLPages();
        skinnablePanel.updateDynamicTextFields();
        skinnablePanel.updateCustomComponents();
    }
    
    /**
     * Returns the command handler.
     * @return
     */
    public CommandHandler getCommandHandler()
    {
        return commandHandler;
    }

    /**
     * Sets the command handler.
     * @param commandHandler
     */
    public void setCommandHandler(CommandHandler commandHandler)
    {
        this.commandHandler = commandHandler;
    }

    /**
     * Returns the controller.
     * @return the controller
     */
    public Controller getController()
    {
        return controller;
    }

    /**
     * Returns the skin panel.
     * @return the skinnablePanel
     */
    public SkinnablePanel getSkinnablePanel()
    {
        return skinnablePanel;
    }

    /**
     * Enables or disables the sparkle animation of the skinned buttons.
     * @param enable
     */
    public void enableSparkle(boolean enable)
    {
        if(enable)
        {
            // Enabling twice keeps the running animation at its current position.
            if(sparkleTimer != null && sparkleTimer.isRunning())
            {
                return;
            }
            
            // The sparkle animation is not started, so start it.
            sparklePointer = 0;
            // One step runs every 100 ms after a 10 ms start. Steps arrive through
            // actionPerformed, which tells the timers apart by their source.
            sparkleTimer = new Timer(100, this);            
            sparkleTimer.setInitialDelay(10);
            sparkleTimer.setRepeats(true);            
            sparkleTimer.start();
        }
        else
        {
            if(sparkleTimer == null)
            {
                return;
            }
            
            // Make sure the timer is running.
            if(sparkleTimer.isRunning())
            {
                // Stop it.
                sparkleTimer.stop();
                // Only a running animation can have left a key lit, so only then is the overlay
                // cleared.
                skinnablePanel.setOverlayImage(null, 0);
            }
            
            // Clear the timer.
            sparkleTimer = null;
        }
    }

    /**
     * Disables the sparkle animation of the skinned buttons after a specified amount
     * of milliseconds.
     * @param delay
     */
    public void disableSparkleLater(int delay)
    {
        // If the delay is less than 10ms, just disable the sparkle.
        if(delay < 10){
            enableSparkle(false);
        }
        
        // actionPerformed recognises this one-shot timer as the current disableSparkleLaterTimer,
        // then stops the sparkle and clears the overlay.
        disableSparkleLaterTimer = new Timer(delay, this);
        disableSparkleLaterTimer.setRepeats(false);
        disableSparkleLaterTimer.start();
    }
    
    /**
     * Set all key events to come from the source component.
     *
     * @param source
     */
    public void listenForKeyEvents(Component source)
    {
        // Add the key listener.
        KeyController.listenForKeyEvents(this, source);
    }

    /**
     * @param color
     * @return
     */
    public Rectangle getComponentPlacement(Color color)
    {
        // Returns null for a colour that no pixel of the skin uses.
        return (Rectangle)componentPlacementMap.get(color);
    }
    
    /**
     * Sets the usingCommands flag for determining whether the controller should handle
     * events for the buttons at the bottom as normal or if the command handler should
     * handle those events (ie, using snappable commands)
     * @param usingCommands true if the command handler is being used
     */
    public void setUsingCommands(boolean usingCommands)
    {
        this.usingCommands = usingCommands;
    }

    /**
     * Button press check.
     *
     * @param x
     * @param y
     * @return
     */
    public Color press(int x, int y)
    {
        Color color = processAction(x, y, CLICK_COLOR, null);
        // While the command menu is open, up, down, enter and both soft keys drive the menu
        // instead of the canvas. Any other press, even one off every button, closes the menu and
        // is then handled normally.
        if(commandHandler != null && commandHandler.isMenuVisible())
        {
            if(ARROW_UP.equals(color) || ARROW_DOWN.equals(color) || ARROW_ENTER.equals(color) ||
               SOFTKEY_1.equals(color) || SOFTKEY_2.equals(color))
            {
                commandHandler.handleAction(color);
                return color;
            }
            commandHandler.dismissMenu();
        }
        if(color != null)
        {
            buttonPressed(color);
        }
        return color;
    }

    /**
     * Button release check.
     *
     * @param x
     * @param y
     */
    public void release(int x, int y)
    {
        // Tested with the hover overlay, so the released button goes back to its hover look.
        Color color = processAction(x, y, HOVER_COLOR, null);
        if(color != null)
        {
            buttonReleased(color);
        }
        else
        {
            // Make sure the overlay button image is cleared when released used to clear hover image
            skinnablePanel.setOverlayImage(null, 0);
        }
    }

    /**
     * Mouse move check.
     * 
     * @param x
     * @param y
     * @return
     */
    public Color move(int x, int y, Color pressedAction)
    {
        // pressedAction is the button held during a drag; processAction then ignores every other
        // button.
        Color color = processAction(x, y, HOVER_COLOR, pressedAction);

        // Clear the overlay image.
        if(color == null){
            skinnablePanel.setOverlayImage(null, 0);
        }
        
        // Handle button press and hold states.
        if(this.buttonCurrentlyPressed != null)
        {
            // While a button is being held down.
            if(color == null || !color.equals(this.buttonCurrentlyPressed)){
                // Deactive and hold the previous item that is being pressed, if the current 
            	// color is either null, transparent, or is not the color of the button pressed.
                Color previousColor = this.buttonCurrentlyPressed;
                // buttonReleased clears previousButtonStillPressed, so the held colour is saved
                // before the call and stored again after it.
                buttonReleased(this.buttonCurrentlyPressed);
                previousButtonStillPressed = previousColor;
            }
        } 
        else 
        {
            // Dragging back onto the button that was left presses it again, so leaving and
            // returning behaves like a key that stayed held.
            if(color != null && (previousButtonStillPressed != null 
            		             && color.equals(previousButtonStillPressed))) 
            {
                // There is no button currently being held down and the previous item that
            	// was being press is the same item that is under the cursor. Therefore,
            	// continue the processing of that item that was being held down.
                buttonPressed(previousButtonStillPressed);
            }
        }
        
        return color;
    }

    /**
     * Allows processing into various actions on the skin. 
     *
     * @param x
     * @param y
     * @param overlayColor
     * @param pressedAction - only used when a mouse drag event occurs. If the mouse is
     * 	dragged away from a button, then there is no deactivation of the button.
     */
    private Color processAction(int x, int y, int overlayColor, Color pressedAction)
    {
        // Get the pixels and see if the color matches a button color.
        int pixel = controlImagePixels[(y * imageWidth) + x];
        // Any alpha below 255 is not a button, so skin artwork may use partial transparency
        // freely. Callers must pass coordinates inside the image.
        if(((pixel >> 24) & 0xFF) < 255)
        {
            // This color is a transparent color.
            return null;
        }

        // Get the red, green, and blue values.
        int red = (pixel >> 16) & 0xFF;
        int green = (pixel >> 8) & 0xFF;
        int blue = pixel & 0xFF;
        Color color = new Color(red, green, blue);
        // Only default, link and custom action colours react; placement colours and plain artwork
        // return null.
        if(!actionColors.contains(color) && !customActionColors.contains(color))
        {
            return null;
        }
        // During a drag, the held button keeps its pressed look rather than a hover look.
        if(pressedAction != null && (overlayColor == HOVER_COLOR))
        {
            if(!color.equals(pressedAction))
            {
                // This will stop the cursor from 'hover' from going to a new
                // button when it is held over an old button.
                return null;
            }
            overlayColor = CLICK_COLOR;
        }
        
        // The red channel gives the kind and the blue channel the index. For example, red 205 with
        // blue 2 is dynamic image 2 and is checked against dynamicImageDestination2. A link with
        // no non-empty target in either property set is neither highlighted nor clickable.
        if(red == DYNAMIC_IMAGE.getRed() && blue != 0)
        {
            // Check that this image has a destination link, if not do
            // not highlight the dynamic image section of the skin.
            String midletProperty = midletSkinProperties.getProperty(DYNAMIC_IMAGE_DESTINATION+blue);
            String skinProperty = skinProperties.getProperty(DYNAMIC_IMAGE_DESTINATION+blue);
            if((midletProperty == null || midletProperty.equals("")) && 
            		(skinProperty == null || skinProperty.equals(""))) {
                // No destination link for this dynamic image..
                return null;
            }
        }else if(red == HYPERLINK.getRed() && blue != 0)
        {
            // Check that this image has a destination link, if not do
            // not highlight the midlet hyperlink section of the skin.
            String midletProperty = midletSkinProperties.getProperty(MPP_SKIN_HYPERLINK+blue);
            String skinProperty = skinProperties.getProperty(MPP_SKIN_HYPERLINK+blue);
            if((midletProperty == null || midletProperty.equals("")) && 
            		(skinProperty == null || skinProperty.equals(""))) {
                // No destination link for this midlet hyperlink.
                return null;
            }
        }
        else if(red == CATALOG_LINK.getRed() && blue != 0)
        {
            // Check that this image has a destination link, if not do
            // not highlight the catalog link section of the skin.
            String midletProperty = midletSkinProperties.getProperty(MPP_SKIN_CATALOG_LINK+blue);
            String skinProperty = skinProperties.getProperty(MPP_SKIN_CATALOG_LINK+blue);
            if((midletProperty == null || midletProperty.equals("")) && 
            		(skinProperty == null || skinProperty.equals(""))) {
                // No destination link for this catalog link.
                return null;
            }
        }
        
        skinnablePanel.setOverlayImage((OverlayImages)overlayImagesMap.get(color), overlayColor);
        
        return color;
    }
    
    /**
     * True for the default left soft key colour, or for a custom action colour with one of the two
     * red values below. When usingCommands is set, either goes to the command handler.
     */
    private boolean isLeftSoftKey(Color color)
    {
        if(actionColors.contains(color) && SOFTKEY_1.equals(color))
        {
            return true;
        }
        
        if(customActionColors.contains(color))
        {
            // Verify that the red value stands for -6 (249, see createOverlayImages) or 21
            if(color.getRed() - 255 == -6 || color.getRed() == 21)
            {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * The same as for the left soft key, with red 248 or 22 for custom colours.
     */
    private boolean isRightSoftKey(Color color)
    {
        if(actionColors.contains(color) && SOFTKEY_2.equals(color))
        {
            return true;
        }
        
        if(customActionColors.contains(color))
        {
            // Verify that the red value stands for -7 (248, see createOverlayImages) or 22
            if(color.getRed() - 255 == -7 || color.getRed() == 22)
            {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Button press event. Handles calls for different key states.
     *
     * @param color
     */
    private void buttonPressed(Color color)
    {
        // Return if the keypad is disabled
        if ( !keypadEnabled) {
        	return;
        }
        
        // Check if the custom commands are active and if either of the left or right
        if(usingCommands)
        {
            // The command handler will be making controller calls to invoke the action for
            // the font buttons if there are commands being used, so ignore the key events here
            if(isLeftSoftKey(color)){
                // With commands in use, soft key presses go to the command handler and never reach
                // the canvas.
                commandHandler.fireLeftCommand(false);
                return;
            } else if(isRightSoftKey(color)){
                commandHandler.fireRightCommand(false);
                return;
            }
        }
        
        // Links, including hyperlink and catalog colours with a non-zero blue index, act only on
        // release. No key press is sent and no repeat timer starts for them.
        if(color.equals(JAVA_LINK) || color.equals(MPP_LINK) || color.equals(BUY_LINK) || 
        	(color.getRed() == CATALOG_LINK.getRed() && color.getBlue() != 0) || 
        	(color.getRed() == HYPERLINK.getRed() && color.getBlue() != 0))
        {
            // Do not handled links like a button press, wait for a release later.
            return;
        }
        if(color.getRed() == DYNAMIC_IMAGE.getRed() && color.getBlue() != 0){
            // Do not handled links like a button press, wait for a release later.
            return;
        }
                
        Adapter adapter = null;
        // The current displayable decides the path: a canvas gets canvas key codes, and anything
        // else gets AWT key events.
        Displayable displayable = controller.getCurrent();
        if(displayable != null)
        {
            adapter = displayable._getAdapter();
        }
        
        if(adapter instanceof CanvasAdapter)
        {
            // Get the canvas action value for this button color. 
            Integer action = (Integer)canvasActionMap.get(color);
            
            // The action could be null if no match was found in the
            // legacy action set. In this case, check for a custom
            // action.
            if(action == null)
            {
                // Determine if a custom action exists.
                action = (Integer)customCanvasActionMap.get(color);
            }
            
            // Start the timer that reports that particular button is pressed.
            buttonCurrentlyPressed = color;
            // buttonCurrentlyPressed is set before the repeat timer starts, so the first tick
            // already finds the button.
            timer.start();
            
            // Track the key event
            if(controller.getTracker() != null){
                controller.getTracker().trackButton(action);
            }            
            
            // Fire a canvas event.
            int intAction = KeyController.applyKeypadMapping(action, controller);
            ((CanvasAdapter)adapter)._getTarget()._keyPressed(intAction);
        }
        else
        {
            // Determine the virtual key value that this color should send.
            Integer vk = (Integer)virtualKeyMap.get(color);
            // Custom action colours and the soft keys have no virtual key, so outside a canvas
            // they do nothing.
            if(vk == null)
            {
                // Match not found.
                return;
            }

            // Start the timer that reports that particular button is pressed.
            buttonCurrentlyPressed = color;
            timer.start();

            // Fire a key event with the particular control key value.
            KeyController.fireKeyEvent(KeyEvent.KEY_PRESSED, vk, controller);
        }
    }

    /**
     * Button release event. Handles calls for different key states.
     *
     * @param color
     */
    private void buttonReleased(Color color)
    {

        // Mirrors buttonPressed: soft keys under command handling send no release.
        if(usingCommands && (isLeftSoftKey(color)|| isRightSoftKey(color)))
        {
            // The command handler will be making controller calls to invoke the action for
            // the font buttons if there are commands being used, so ignore the key events here
            return;
        }
        
        // Handle buttons that cause a hit; this must be handled different because
        // the key release for other buttons so not happen for clicking on the buy button
        if(color.equals(JAVA_LINK))
        {
            // The link actions run before the keypad check below, so links keep working while the
            // keypad is disabled.
            launchBrowser(javaLink);
            return;
        }
        else if(color.equals(MPP_LINK))
        {
            launchBrowser(mppLink);
            return;
        }                
        else if(color.equals(BUY_LINK))
        {
            // The buy link falls through to the release handling below. Since buttonPressed never
            // marks links as held, buttonCurrentlyPressed is normally null there.
            displayPurchasePanel(null);
        }
        else if(color.getRed() == CATALOG_LINK.getRed() && color.getBlue() != 0)
        {
            // The blue value determines offset into the properties                
            String property = MPP_SKIN_CATALOG_LINK + color.getBlue();
            
            // Check the midlet properties and the skin properties for a value for this 
            // catalog link property. Midlet properties will overwrite skin properties
            String address = midletSkinProperties.getProperty(property);
            // Only a null MIDlet value falls back to the skin value; an empty one is used as it
            // is. With no value in either, launchCatalog gets null and applies no filter.
            if(address == null)
            {
                // This property was not set by the midlet properties, so check the skin properties.
                address = skinProperties.getProperty(property);
            }            
            
            launchCatalog(address);
        }
        else if((color.getRed() == HYPERLINK.getRed() || color.getRed() == DYNAMIC_IMAGE.getRed()) && color.getBlue() != 0)
        {
            // Try to get the address from the skin's properties instead.
            String property = null;
            if(color.getRed() == HYPERLINK.getRed())
            {
                // The blue value determines offset into the properties                
                property = MPP_SKIN_HYPERLINK + color.getBlue();
            }
            else if(color.getRed() == DYNAMIC_IMAGE.getRed())
            {
                // The blue value determines offset into the properties                
                property = DYNAMIC_IMAGE_DESTINATION+color.getBlue();
            }
            else if(color.getRed() == CATALOG_LINK.getRed())
            {
                // The blue value determines offset into the properties                
                property = MPP_SKIN_CATALOG_LINK+color.getBlue();                
            }
            
            // Check the midlet properties and the skin properties for a value for this 
            // hyperlink. Midlet properties will overwrite skin properties and 
            // dynamic image destinations are handled more like hyperlinks
            String address = midletSkinProperties.getProperty(property);
            if(address == null)
            {
                // This property was not set by the midlet properties, so check the skin properties.
                address = skinProperties.getProperty(property);
            }
            
            // This property exists; replace any $$property$$ placeholders with
            // the matching MIDlet property values.
            if(address != null && address.indexOf("$$") >= 0)
            {
                address = HTMLPanel.applyProperties(address, controller, this, null);
            }
            
            // Open the link, if one is defined.
            if(address != null && !address.equals("")) {
            	// The same precedence as for catalog links applies: a non-null MIDlet value wins
            	// over the skin value.
            	launchBrowser(address);
            }
        }

        // A release event goes only to a key that is marked as held.
        if(buttonCurrentlyPressed != null)
        {
            // Make sure the keypad is enabled before processing a press and release.
            if ( !keypadEnabled) {
            	return;
            }
            
            // For all keys, send a key release event
            Adapter adapter = null;
            Displayable displayable = controller.getCurrent();
            if(displayable != null)
            {
                adapter = displayable._getAdapter();
            }
            // The release follows the same path as the press, chosen again from the current
            // displayable.
            if(adapter instanceof CanvasAdapter)
            {
                // Get the canvas action value for this button color.
                Integer action = (Integer)canvasActionMap.get(color);
                
                // The action could be null if no match was found in the
                // legacy action set. In this case, check for a custom
                // action.
                if(action == null){
                    // Determine if a custom action exists.
                    action = (Integer)customCanvasActionMap.get(color);
                }
                
                // This pressed color is now reset to null to show its done
                buttonCurrentlyPressed = null;
                // Both held markers are cleared and the repeat timer is stopped before the release
                // is sent, so no repeat can follow the release.
                previousButtonStillPressed = null;
                
                // If the key repeated was running, make sure to turn it off.
                if(timer.isRunning()){
                    timer.stop();
                }
                
                // Fire a canvas event.
                int intAction = KeyController.applyKeypadMapping(action, controller);
                ((CanvasAdapter)adapter)._getTarget()._keyReleased(intAction);
            }
            else
            {
                // Determine the virtual key value that this color should send.
                Integer vk = (Integer)virtualKeyMap.get(color);
                if(vk == null)
                {
                    // Match not found.
                    return;
                }

                // This pressed color is now reset to null to show its done
                buttonCurrentlyPressed = null;
                previousButtonStillPressed = null;
                                
                // If the key repeated was running, make sure to turn it off.
                if(timer.isRunning()){
                    timer.stop();
                }
                
                KeyController.fireKeyEvent(KeyEvent.KEY_RELEASED, vk, controller);
            }
        }
    }
    
    /**
     * Grabs the purchase url for this simlet either from the midlet properties or
     * a generic location internal to the simlet resource.
     * @param defaultURL - this is the address from the skin which can be used as
     * a default address if the midlet purchase url is not defined.
     * @return the url of the simlet as a URL instance
     */
    public URL getPurchaseURL(String defaultURL)
    {
        // Precedence is MPP-Purchase-URL from the application properties, then from the demo
        // properties while the demo-over screen shows, then defaultURL. A leading '/' means a
        // class-path resource, which may resolve to null; a malformed address also gives null.
        String address = null;
        URL purchaseURL = null;
        try
        {
            Properties properties = controller.getAppProperties();
            if(properties != null)
            {
                address = properties.getProperty(MPP_PURCHASE_URL);
            }
            if(address == null && controller.isDemoOverDisplayed()) 
            {
                // First, check if there is a demo property for this button in the demo properties
                address = controller.getDemoHandler().getAppProperties().getProperty(MPP_PURCHASE_URL);
            }
            if(address == null)
            {
                // Fall back to the passed in default address.
                address = defaultURL; 
            }          
            
            if(address == null)
            {
                return null;
            }
            
            if(address.startsWith("/")){
                purchaseURL = getClass().getResource(address);
                System.err.println("got local: "+purchaseURL);
            }
            else{
                purchaseURL = new URL(address);
                System.err.println("got network: "+purchaseURL);
            }
        }
        catch(MalformedURLException mue)
        {
            System.err.println("Error: The defined purchase url is not valid: "+address);
        }
        
        return purchaseURL;
    }
    
    /**
     * Prefetching the purchase page helps speed up the perception that an internal link
     * is being clicked.
     */
    public void prefetchPurchasePage()
    {
    	// Starts loading the purchase page in the background, so an OverlayHTMLPanel opened on the
    	// same URL can show it without waiting. With no purchase URL, any earlier cache is
    	// dropped.
    	URL purchaseURL = getPurchaseURL(null);
    	if(purchaseURL != null)
    		pagePrefetchCache = new PagePrefetchCache(purchaseURL);
    	else
    		pagePrefetchCache = null;
    }

    /**
     * Checks if there is a defined URL to launch, either through the midlet's
     * properties or the default URL. If this isn't defined, then nothing happens,
     * otherwise the web site is launch.
     */
    public void displayPurchasePanel(String defaultURL, boolean auto)
    {
    	// No back image is passed, so showInternalViewer takes a screen shot instead.
    	displayPurchasePanel(defaultURL, null, auto);
    }
    
    /**
     * Checks if there is a defined URL to launch, either through the midlet's
     * properties or the default URL. If this isn't defined, then nothing happens,
     * otherwise the web site is launch.  This defaults auto launch to false.
     */
    public void displayPurchasePanel(String defaultURL)
    {
        // The visit is tracked as "buy" rather than "buy/auto".
        displayPurchasePanel(defaultURL, null, false);
    }

    /**
     * Checks if there is a defined URL to launch, either through the midlet's
     * properties or the default URL. If this isn't defined, then nothing happens,
     * otherwise the web site is launch.
     * @param defaultURL - this is the address from the skin which can be used as
     * a default address if the midlet purchase url is not defined.
     */
    public void displayPurchasePanel(String defaultURL, Image backImage, boolean auto)
    {
    	// Do not display a new panel if an overlay is already active
    	if (skinnablePanel.isOverlayDisplayed())
    	{
    		// A second overlay is never opened on top of one already shown.
    		return;
    	}
        
    	// If they pass a null defaultURL, check for the MPP_PURCHASE_URL in the properties
        if (defaultURL == null)
        {
	        // Without a default, the getPurchaseURL chain is tried; if that also gives nothing,
	        // the method does nothing at all.
	        URL purchaseURL = getPurchaseURL(null);
	        if(purchaseURL != null) {
	            defaultURL = purchaseURL.toString(); 
	        }
        }
        
        // Default tracking to buy
        if(defaultURL != null) {
            // Tracked as "buy", or as "buy/auto" when opened automatically.
            String trackType = "buy";
            if ( auto ) {
            	trackType = trackType + "/auto";
            }
            
            // Append the parent MIDlet's name to the tracking URL
            String midletName = controller.getAppProperty("MIDlet-Name");
            // Falls back to the demo handler's MIDlet-Name when the application has none.
            if (midletName == null && controller.getDemoHandler() != null)
            {
            	midletName = controller.getDemoHandler().getAppProperties().getProperty("MIDlet-Name");
            }
        	
            NetworkUtility.ping(trackType, midletName, defaultURL);

            showInternalViewer(defaultURL,backImage); 
        }        
        
    }

    /**
     * Shows the purchase panel with the passed in url.
     * @param urlString - url string to load into the purchase panel.
     */
    public void showInternalViewer(String urlString)
    {
        showInternalViewer(urlString,null);
    }    
    
    /**
     * Displays the internal HTML viewer.
     * @param urlString
     */
    public void showInternalViewer(String urlString, Image backImage)
    {
        try
        {
            // Get the resource as a URL
            URL purchaseURL = null;
            // A leading '/' means a class-path resource; anything else must be an absolute URL, or
            // the exception is printed and nothing opens.
            if(urlString.startsWith("/"))
            {
                purchaseURL = getClass().getResource(urlString);
                if(purchaseURL == null)
                {
                    System.err.println("Error: The internal resource could not be found: "+urlString);
                    return;
                }
            }
            else
            {
                purchaseURL = new URL(urlString);
            }
            
            // There are two cases: the first is a valid purchase page has been launched and it's
            // displayed on top of an old purchase panel. The second case is a new purchase panel.
            if( skinnablePanel.isOverlayDisplayed() )
            {
                // A valid purchase URL exists, so just refresh the page and update it.
                OverlayHTMLPanel purchasePanel = (OverlayHTMLPanel)skinnablePanel.getOverlayScreen();
                
                // Check if the url is different from the current overlay screen. If it is
                if(!purchasePanel.getURL().equals(purchaseURL))
                {
                    // Update the panel with the new url.
                    purchasePanel.setURL(purchaseURL);
                }
            }
            else
            {
                // Disable demo mode while in the purchase panel.
                if ( controller.getDemoHandler() != null ) {
                    // The demo timer, time tracking and the application are paused together, and
                    // transactionComplete resumes all three.
                    controller.getDemoHandler().enableDemoTimer(false);
                }
            
                // A purchase panel is not active, so activate the purchase panel.
                controller.pauseTimeTracking();
            
                // Pause the application.
                controller.pauseApp();
                
                // Take a screen shot to use as the back image, if none was passed in.
                if(backImage == null)
                {
                    // With no current displayable, the content panel is painted into an ARGB image
                    // to serve as the backdrop, unless Controller.isEaAltConfig() is true, which
                    // leaves no backdrop.
                    if(controller.getCurrent() == null)
                    {
                    	if (!Controller.isEaAltConfig())
                    	{
	                        JPanel contentPanel = controller.getContentPanel();
	                        BufferedImage ss = new BufferedImage(contentPanel.getWidth(),contentPanel.getHeight(),BufferedImage.TYPE_INT_ARGB);
	                        contentPanel.paint(ss.getGraphics());
	                        backImage = ss;
                    	}
                    }
                    else if(controller.getCurrent()._getAdapter().getOffscreenGraphics() != null)
                    {
                    	// The controller's image buffer is copied below, so later drawing into it
                    	// does not change the backdrop.
                    	backImage = controller.getImageBuffer();
                        if(backImage instanceof VolatileImage)
                        {
                            // getSnapshot returns a BufferedImage copy of the volatile contents,
                            // which can otherwise be lost.
                            backImage = ((VolatileImage)backImage).getSnapshot();
                        }
                        else if(backImage instanceof BufferedImage)
                        {
                            Image img = backImage;
                            BufferedImage newImage = new BufferedImage(((BufferedImage)backImage).getWidth(),
                                                                       ((BufferedImage)backImage).getHeight(),
                                                                       BufferedImage.TYPE_INT_ARGB);
                            newImage.getGraphics().drawImage(img, 0, 0, null);
                            backImage = newImage;
                        }
                    }
                }
                
                // The back image can still be null here, for example when the displayable has no
                // offscreen graphics.
                HTMLPanel purchasePanel = new OverlayHTMLPanel(purchaseURL, controller, this, false);
                purchasePanel.setBorder(new EmptyBorder(5, 10, 5, 10));
                skinnablePanel.overlayScreen(purchasePanel, backImage);
            }
        }
        catch(Exception e)
        {
            // Print the error 
            e.printStackTrace();
        }
    }   
    
    /**
     * Call to indicate that the purchase sequence is complete.
     */
    public void transactionComplete()
    {
        transactionComplete(false);
    }

	/**
	 * Call to indicate that the purchase sequence is complete.
	 * @param forceRemove - Force removal of the transaction viewer.
	 * Make sure the overlay screen is removed, if forceRemove is
	 * true.  This option is provided for the case where
	 * you can't trust that the overlay HTML page has fully
	 * loaded (and hence added a listener for close events).
	 */
	public void transactionComplete(boolean forceRemove)
	{
		// Undoes showInternalViewer in reverse order: the application, the demo timer and time
		// tracking, and then the overlay.
		controller.resumeApp();
		
		// Reenable the demo timer.
		if ( controller.getDemoHandler() != null ) {
			controller.getDemoHandler().enableDemoTimer(true);
		}
		
    	controller.unpauseTimeTracking();
	
		skinnablePanel.removeScreenOverlay(forceRemove);
		
	}
    
    /**
     * Creates the overlay images of the skin's keys, links and custom actions, and records where
     * its dynamic images, HTML pages, texts and components go.
     * @param width
     * @param height
     */
    private void createOverlayImages(int width, int height)
    {
        // Map of each color to the list of its pixel locations
        Map map = new HashMap();
        // Every opaque pixel other than pure white or pure black is gathered by its exact colour.
        // Default action colours and placement colours keep their fixed meaning. For any other
        // colour, blue 0 marks a custom action, and a non-zero blue marks a link or placement
        // whose kind is the red value and whose index is the blue value.
        for(int y = 0; y < height; y++)
        {
            for(int x = 0; x < width; x++)
            {
                // Get the current color.
                Color color = new Color(controlImagePixels[(y * width) + x], true);
                
                // Colours are compared including alpha, so only fully opaque pixels can match the
                // opaque default colours.
                if (actionColors.contains(color) || componentPlacementColors.contains(color)) {
                    List list = (List)map.get(color);
                    if(list == null)
                    {
                        list = new LinkedList();
                        map.put(color, list);
                    }
                    list.add(new Point(x, y));
                } 
                else if(color.getBlue() == 0 && color.getAlpha() == 255)
                {
                    // This is a custom color action.
                    if(!color.equals(Color.white) && !color.equals(Color.black))
                    {
                        // Determine if the color has already been added to the color
                        // locations list.
                        List list = (List)map.get(color);
                        if(list == null)
                        {
                            list = new LinkedList();
                            map.put(color, list);
                        }
                        
                        // Add the point, this may cause duplicate points but this
                        // shouldn't be an issue.
                        list.add(new Point(x, y));
                    } 
                   
                }
                else if(color.getBlue() > 0 && color.getAlpha() == 255)
                {
                    // This is a placement or link color.
                    if(!color.equals(Color.white) && !color.equals(Color.black))
                    {
                        // Determine if the color has already been added to the color
                        // locations list.
                        List list = (List)map.get(color);
                        if(list == null)
                        {
                            list = new LinkedList();
                            map.put(color, list);
                        }
                        
                        // Add the point, this may cause duplicate points but this
                        // shouldn't be an issue.
                        list.add(new Point(x, y));
                    } 
                   
                }
            }
        }
        
        // Creates the various payloads for different colors.
        Iterator iterator = map.keySet().iterator();
        while(iterator.hasNext())
        {
            Color color = (Color)iterator.next();
            List list = (List)map.get(color);
            
            if(actionColors.contains(color))
            {
                // Links can be turned off for the kiosk
                if( MPP_LINK.equals(color) || JAVA_LINK.equals(color) || BUY_LINK.equals(color) ) {
	                // In kiosk mode, the MPP, Java and buy links are removed from this skin's
	                // action colours, so they neither highlight nor react.
	                if ( Controller.isKiosk() ) {
	                    // Remove the hyperlink action from the set of action colors, so no overlays will be shown
	                	actionColors.remove(color);
	                	continue;
	                }
	                OverlayImages overlayImages = new OverlayImages(color,list);
	        		overlayImagesMap.put(color, overlayImages);
                	overlayImages.setHyperlink(true);
	        		continue;
                }
                
                // For a regular button, create an overlay image
                OverlayImages overlayImages; 
                
                // Keypad colours use the alternate hover and click colours from the skin
                // properties; -1 means none was given.
                if ( keyPadColors.contains( color ) ) { // Give keypad buttons a slightly different look
                	overlayImages = new OverlayImages(color,list,altHoverColor,altClickColor);
                }
                else {
                	overlayImages = new OverlayImages(color,list);
                }                

        		overlayImagesMap.put(color, overlayImages);
            }
            else
            {
                if(color.getBlue() != 0)
                {
                    // Hyperlinks, catalog links and dynamic images with a non-zero blue become
                    // action colours only at this point, so processAction ignores them until this
                    // method has run.
                    if(color.getRed() == HYPERLINK.getRed())
                    {
                        // A hyperlink.
                        if ( Controller.isKiosk() ) {
                            // Disabled hyperlinks in the kiosk
                            continue;
                        }
                        OverlayImages overlayImages = new OverlayImages(color,list);
                		overlayImagesMap.put(color, overlayImages);
                		actionColors.add(color);
                    	overlayImages.setHyperlink(true);
                    }
                    else if(color.getRed() == CATALOG_LINK.getRed())
                    {
                        // A catalog link.
                        OverlayImages overlayImages = new OverlayImages(color,list);
                		overlayImagesMap.put(color, overlayImages);
                		actionColors.add(color);
                    	overlayImages.setHyperlink(true);
                    }
                    else if(color.getRed() == DYNAMIC_IMAGE.getRed())
                    {
                        // A dynamic image with a hyperlink.
                        imagePlacementMap.put(color, getBoundingBox(list));
                        // Dynamic images may have hyperlinks also.
                        if ( !Controller.isKiosk() ) {
                            // Disabled hyperlinks in the kiosk
                        	actionColors.add(color);
	                        // In kiosk mode the image is still placed but gets no action colour,
	                        // so it cannot be clicked.
	                        OverlayImages overlayImages = new OverlayImages();
	                    	overlayImages.setHyperlink(true);
	                		overlayImagesMap.put(color, overlayImages);
                        }
                    }
                    else if(color.getRed() == HTML_PAGE.getRed())
					{
						// A HTML page
						htmlPagePlacementMap.put(color,getBoundingBox(list));
					}
                    else if(color.getRed() == DYNAMIC_TEXT.getRed())
                    {
                        // A dynamic text field
                        dynamicTextPlacementMap.put(color,getBoundingBox(list));
                    }
                    else if(color.getRed() == CUSTOM_COMPONENT.getRed())
                    {
                        // A custom component
                        customComponentPlacementMap.put(color,getBoundingBox(list));
                    }                   
                    else
                    {
                        // Every other opaque colour with a non-zero blue, placement colours
                        // included, is stored by its bounding box; getComponentPlacement looks
                        // these up by exact colour.
                        componentPlacementMap.put(color, getBoundingBox(list));                    
                    }
                }
                else
                {   
                    // A custom color action.
                    OverlayImages overlayImages = new OverlayImages(color,list);
            		// Custom actions stay out of actionColors; processAction accepts colours from
            		// either set.
            		overlayImagesMap.put(color, overlayImages);
                    
                    // Add the color to the custom actions color set.
                    customActionColors.add(color);
                    
                    // Turn the value into a java.awt.KeyEvent (or Canvas) keycode value.
                    int colorValue = color.getRed();
                    
                    // Account for non-standard java.awt.KeyEvent keycode values
                    // that are put into a color.
                    if(colorValue > 200)
                    {
                        // Red values above 200 stand for negative key codes: red 249 becomes -6
                        // and red 248 becomes -7, the same codes as the default soft keys. Red
                        // values of 200 and below are used as they are.
                        colorValue -= 255;
                    }
                    
                    // Set up the action map with this value.
                    customCanvasActionMap.put(color, new Integer(colorValue));
                    
                    // Green holds the virtual key code
                    if( color.getGreen() > 0 ) {
                    	// A non-zero green value is the keyboard key code that triggers this
                    	// action; for example, green 65 is KeyEvent.VK_A. If two colours share a
                    	// green value, only one of them survives in the reverse map below.
                    	customVirtualKeyMap.put(color, new Integer(color.getGreen()));
                    }
                }
            }
        }
        
        // The reverse map is built only when needed; otherwise it stays null.
        if(!customVirtualKeyMap.isEmpty())
        {
            // Build the reverse virtual key map.
            customControlFromVirtualKeyMap = new HashMap();
            Iterator iter = customVirtualKeyMap.keySet().iterator();
            while(iter.hasNext())
            {
                // Get the keys and value pair.
                Object key = iter.next();
                Object value = customVirtualKeyMap.get(key);
                
                // Place the reverse value pair in the reverse map.
                customControlFromVirtualKeyMap.put(value, key);
            }            
        }
    }
    
    private Rectangle getBoundingBox(List locations)
    {
        // Returns the smallest rectangle that holds every point, with inclusive edges: points (3,
        // 5) and (10, 8) give x 3, y 5, width 8 and height 4. The lists here are never empty,
        // because each is created together with its first point.
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        
        // Iterate through the location points of this color.
        Iterator iter = locations.iterator();
        while(iter.hasNext())
        {
            Point point = (Point)iter.next();
            
            minX = Math.min(minX, point.x);
            maxX = Math.max(maxX, point.x);
            minY = Math.min(minY, point.y);
            maxY = Math.max(maxY, point.y);
        }
        
        return new Rectangle(minX, minY, maxX-minX+1, maxY-minY+1);
    }
    
    /**
     * Calls the static method that is specified in the string
     * className.methodName. A version taking the application
     * properties is tried first, then one without parameters.
     * @param classMethodName
     */
    private void dynamicCall(String classMethodName)
    {
        // Split the method name into class name and method name
        String className = null;
        String methodName = null;
        
        try 
        {
            // A name without a dot fails here and is reported below.
            int dotIndex = classMethodName.lastIndexOf('.');
            // "com.example.Tools.run" splits at the last dot into the class "com.example.Tools"
            // and the method "run".
            className = classMethodName.substring(0, dotIndex);
            methodName = classMethodName.substring(dotIndex+1);
            
            Class clazz = Class.forName(className);
            
            // Check if the method with key/value parameters exists and 
            // invoke it
            try
            {
                // A public static method taking Properties is tried first and receives the
                // application properties. If it is missing, or throws, the no-argument version is
                // tried next.
                Method m = clazz.getMethod(methodName,new Class[]{Properties.class});
                m.invoke(null, new Object[]{controller.getAppProperties()});
                return;
            }
            catch(NoSuchMethodException nme)
            {
                // The method does not exist with this signature; carry on.
            }
            catch(Exception e)
            {
                System.err.println("Error: Dynamic method invocation function with Properties parameter: " +
                                   "Class = "+className+", Method = "+methodName+" Error = "+e.getMessage());                
            }
            
            // Invoke the method through reflection
            Method m = clazz.getMethod(methodName,(Class[])null);
            // The method must be public and static: getMethod finds only public methods, and
            // invoke with a null target fails for instance methods, which the catch below reports.
            m.invoke(null, (Object[])null);
        } 
        catch (ClassNotFoundException cfe)
        {
            System.err.println("Error: Dynamic method invocation function: class not found: " +
                               "Class = "+className+", Method = "+methodName);
        }
        catch (NoSuchMethodException nme)
        {
            System.err.println("Error: Dynamic method invocation function: method not found: " +
							   "Class = "+className+", Method = "+methodName);
        }
        catch (Exception e)
        {
            System.err.println("Error: Dynamic method invocation function: " +
                               "Class = "+className+", Method = "+methodName+" Error = "+e.getMessage());
        }
    }    
    
    /**
     * Opens the given link: a catalog link, a method call, an application to launch,
     * an internal page or an external web page.
     */
    protected final void launchBrowser(String url)
    {
        // Grab the address for this hyperlink.           
        String address = url.trim();
        
        // Check if this hyperlink is a catalog link, then send the call to the Simlet
        if(address.indexOf("_CATALOG_") >= 0)
        {
            // A catalog link must still parse as a URL; launchCatalogURL takes the filter that
            // follows the tag.
            try
            {
                launchCatalogURL(new URL(address));
            }
            catch(MalformedURLException mue)
            {
                System.err.println("Error: The url for the catalog, "+ address +", is invalid: "+mue.getMessage());
            }
            return;
        }

        // Check for a Java method call.
        int index = address.indexOf("_METHOD_");
        // This check comes after catalog links, so a link holding both tags counts as a catalog
        // link. Both tags are case-sensitive.
        if(index >= 0)
        {
            // Everything after the tag, trimmed and with one leading '/' or '\' removed, names the
            // method, so "/_METHOD_/a.B.go" calls a.B.go.
            String methodName = address.substring("_METHOD_".length() + index).trim();
            if(methodName.startsWith("/") || methodName.startsWith("\\")){
                methodName = methodName.substring(1).trim();
            }
            
            // Call the method.
            dynamicCall(methodName);
            return;
        }
        
        // Check if this is a midlet, if so launch using the controller's 'openAppURL()'
        String testURL = address.toLowerCase();
        // The test uses the lower-cased address, so an ending of jad, jar or mpz counts in any
        // case. Such links open as applications through openAppURL.
        if(testURL.endsWith("jad") || testURL.endsWith("jar") || testURL.endsWith("mpz"))
        {
            // If the address starts with a slash, then this is a local request
            // Get the local coordinates for this.
            if(address.startsWith("/"))
            {
                // Get the URL for the resource file.
                URL resourceURL = getClass().getResource(address);
                if(resourceURL == null)
                {
                    System.err.println("Error: The local resource does not exist: "+address);
                    controller.error("The local resource file does not exist: " +address, "File Not Found");
                    return;
                }
                // A class-path resource is turned into its full URL string before it is passed on.
                address = resourceURL.toString();
            }
            
            // Launch the midlet's ODA loader.
            getController().openAppURL(address);
            return;
        }
        
    	// Internal viewer handling
    	else if(testURL.startsWith(INTERNAL_LINK_TAG)) {
    		// Log internal link
            NetworkUtility.ping("internalLink", "skin", address);
        	// Everything after "internal:" opens in the overlay viewer, which treats a leading '/'
        	// as a class-path resource.
        	showInternalViewer(address.substring(INTERNAL_LINK_TAG.length()).trim());
    		return;
    	}

        // Launch the OS web browser.
        else {
            try
            {
                // Log external link
                if(controller.getTracker() != null) 
                    controller.getTracker().trackExternalLink(address);
                NetworkUtility.ping("externalLink", "skin", address);
                // Any Throwable from the launcher, including errors, is reported in a dialog
                // instead of escaping the event handler.
                BrowserLauncher.openURL(address);
            }
            catch(Throwable t)
            {
                t.printStackTrace();
                JOptionPane.showMessageDialog(skinnablePanel.getTopLevelAncestor(), "Could not open web browser", "Error",
                                              JOptionPane.ERROR_MESSAGE);
            }
        }        
    }
    
    /** 
     * This is called when the action is invoked on the Catalog link.
     */
    public final void launchCatalogURL(URL url)
    {
        // Grab the address for this hyperlink.
        String address = url.toString().trim();
        
        // Check if this hyperlink is a catalog link, then send the call to the Simlet
        int index = address.indexOf("_CATALOG_");
        if(index >= 0)
        {
            // The filter is the text after the first "_CATALOG_", trimmed, with one leading slash
            // removed. A URL without the tag does nothing.
            String filter = address.substring("_CATALOG_".length() + index).trim();
            if(filter.startsWith("/") || filter.startsWith("\\")){
                filter = filter.substring(1).trim();
            }           
            
            launchCatalog(filter);
            return;
        }     
    }
    
    /**
     * This is called when launching a catalog after a filter has been 
     * extracted from the catalog link.
     * @param filter
     */
    protected final void launchCatalog(String filter)
    {
        String category = null;
        String query = null;
        String sort = null;
        
        // Process the filter in the event one has been passed in as a String
        if(filter != null)
        {   
            // Format is [category keyword] [value];[query keyword] [value];[sort keyword] [value]
            String[] filters = filter.trim().split(";");
            // "category Games;query space race;sort rating" gives category "Games", query "space
            // race" and sort "rating". A later pair of the same kind replaces an earlier one.
            for(int i = 0; i < filters.length; i++)
            {
                // Get the name value pairs.
                String[] nameValuePair = filters[i].trim().split("\\s");
                // A keyword with no value is skipped, and sort keeps only its first word. The lone
                // word "alpha" sets sort to "title".
                if(nameValuePair.length > 1)
                {
                    if(MPP_SKIN_CATALOG_CATEGORY.equalsIgnoreCase(nameValuePair[0]))
                    {
                        // This is a category filter, so get the value and 
                        // place it in the category string
                        String value = "";
                        for(int j = 1; j < nameValuePair.length; j++)
                        {
                            value += nameValuePair[j] + " ";
                        }
                        category = value.trim();
                    }
                    else if(MPP_SKIN_CATALOG_QUERY.equalsIgnoreCase(nameValuePair[0]))
                    {
                        // This is a query filter, so get the value and
                        // place it in the query string
                        String value = "";
                        for(int j = 1; j < nameValuePair.length; j++)
                        {
                            value += nameValuePair[j] + " ";
                        }
                        query = value.trim();
                    }
                    else if(MPP_SKIN_CATALOG_SORT.equalsIgnoreCase(nameValuePair[0]))
                    {
                        // This is a sort filter, so process it and place it in the skin panel
                        sort = nameValuePair[1];
                    }
                }
                else if("alpha".equalsIgnoreCase(nameValuePair[0]))
                {
                    // Special non name value pair filter
                    sort = "title";
                }
            }
        }        
        
        // A null filter clears category, query and sort alike.
        skinnablePanel.setCatalogFilter(category, query, sort);
  
        // Track the catalog event
        if(controller.getTracker() != null){
            controller.getTracker().trackEvent("catalog");
        }

        // Reset and resume the application.
        controller.resetApp();
        
        // For the layered panel only, a repaint is queued on the event thread after resetApp.
        if(skinnablePanel instanceof LayeredSkinnablePanel)
        {
            // Force a repaint of the skin
            EventQueue.invokeLater(new Runnable()
            {
                public void run()
                {
                    skinnablePanel.repaint();    
                }
            });
        }
    }
    
    /**
     * Updates the sparkle animation of the skinned buttons.
     */
    private void sparkle()
    {
        // Stagger the flashing of each skinned button.
        if(sparklePointer < sparkleButtonList.size())
        {
            // With 100 ms ticks, steps 0 to 11 light one key each (1.2 s), step 12 clears the
            // overlay, steps 13 to 17 stay dark, and the pointer wraps at 18. A full pass
            // therefore takes 1.8 s.
            Color color = (Color)sparkleButtonList.get(sparklePointer);
            skinnablePanel.setOverlayImage((OverlayImages)overlayImagesMap.get(color), HOVER_COLOR);
        }
        else if(sparklePointer == sparkleButtonList.size())
        {
            skinnablePanel.setOverlayImage(null, 0);
        }        
        
        // Timer incrementor
        sparklePointer++;
        
        // Pause after each complete sparkle pass.
        if(sparklePointer >= (sparkleButtonList.size() + 6))
        {
            sparklePointer = 0;
        }
    }
    
    /**
     * Action event used for key timer tracking.
     */
    public void actionPerformed(ActionEvent event)
    {
        // Disable the sparkle animation when needed.
        if(event.getSource() == disableSparkleLaterTimer)
        {
            // Turn off the sparkle animation.
            if(sparkleTimer != null){
                sparkleTimer.stop();
                sparkleTimer = null;
            }
            disableSparkleLaterTimer.stop();
            disableSparkleLaterTimer = null;
            
            // Clear out any residual 'overlay' images.
            skinnablePanel.setOverlayImage(null, 0);
        }
        // Sparkle animation event.
        if(event.getSource() == sparkleTimer)
        {
            // Sparkle ticks return here, so they never reach the key repeat code below.
            sparkle();
            return;
        }
        
        // Key timer events.
        if(buttonCurrentlyPressed == null)
        {
            // There are no buttons being held down by the mouse, turn off the timer
            if(timer.isRunning()){
                // A repeat tick with no held button stops the repeat timer.
                timer.stop();
            }
            
            // Return, so nothing happens.
            return;
        }
        
        // While the keypad is disabled, repeats are not sent, though the timer keeps running.
        if ( !keypadEnabled) {
        	return;
        }

        Displayable displayable = controller.getCurrent();
        if(displayable != null)
        {           
            Adapter adapter = displayable._getAdapter();
            if(adapter instanceof CanvasAdapter)
            {
                // Get the canvas action value for this button color.
                Integer action = (Integer)canvasActionMap.get(buttonCurrentlyPressed);
                
                // The action could be null if no match was found in the
                // legacy action set. In this case, check for a custom
                // action.
                if(action == null){
                    // Determine if a custom action exists.
                    action = (Integer)customCanvasActionMap.get(buttonCurrentlyPressed);
                }                
                
                // Unlike buttonPressed, this sends no repeat for a colour that has no canvas code.
                if(action != null)
                {
                    // Track the key event
                    if(controller.getTracker() != null){
                        controller.getTracker().trackButton(action);
                    }           
                    
                    // Fire a canvas event.
                    int intAction = KeyController.applyKeypadMapping(action, controller);
                    ((CanvasAdapter)adapter)._getTarget()._keyRepeated(intAction);
                }
            }
            else
            {
                // Outside a canvas, repeats are sent as further KEY_PRESSED events for the same
                // key.
                Integer vk = (Integer)virtualKeyMap.get(buttonCurrentlyPressed);
                if(vk != null)
                {
                    // Fire a key event
                    KeyController.fireKeyEvent(KeyEvent.KEY_PRESSED, vk, controller);
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see com.renverel.adapter.KeyGeneratorListener#getCurrentKeyGenerator()
     */
    public Component getCurrentKeyGenerator()
    {
        return currentKeyGenerator;
    }

    /* (non-Javadoc)
     * @see com.renverel.adapter.KeyGeneratorListener#setCurrentKeyGenerator(java.awt.Component)
     */
    public void setCurrentKeyGenerator(Component currentKeyGenerator)
    {
        this.currentKeyGenerator = currentKeyGenerator;

    }

    /* (non-Javadoc)
     * @see com.renverel.adapter.KeyGeneratorListener#canvasActionInvoked(com.renverel.adapter.CanvasActionEvent)
     */
    public void canvasActionInvoked(CanvasActionEvent event)
    {
        // Lights the matching key when a canvas action comes from elsewhere; arrows are found by
        // their game action. Any event other than a press clears the overlay.
        Color color = (Color)controlFromCanvasActionMap.get(new Integer(event.getAction()));
        if(color != null)
        {
            if(event.getType() == CanvasActionEvent.PRESSED)
            {
                OverlayImages overlayImages = (OverlayImages)overlayImagesMap.get(color);
                if(overlayImages != null)
                {
                    skinnablePanel.setOverlayImage(overlayImages, CLICK_COLOR);
                }
                
            }
            else
            {
                skinnablePanel.setOverlayImage(null, 0);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.renverel.adapter.KeyGeneratorListener#processAction(javax.microedition.lcdui.Canvas, int, boolean)
     */
    public boolean processAction(Canvas canvas, int vk, boolean keyPressed)
    {
        Color color = null;
        if(customControlFromVirtualKeyMap != null)
        {
            // Only custom action colours with a non-zero green value can match.
            color = (Color)customControlFromVirtualKeyMap.get(new Integer(vk)); 
        }
        
        // This is not a valid key; return and let this keypad event propagate down
        // to the canvas.
        if(color == null)
        {
            return false;
        }
                
        // Get the value of this color.
        if(keyPressed)
        {
            OverlayImages overlayImages = (OverlayImages)overlayImagesMap.get(color);
            if(overlayImages != null)
            {
                skinnablePanel.setOverlayImage(overlayImages, CLICK_COLOR);
            }
        }
        else
        {
            skinnablePanel.setOverlayImage(null, 0);
        }
            
        // This color is a custom hot spot. Get the value of this color.
        Integer value = (Integer)customCanvasActionMap.get(color);
        if(value != null)
        {
            // Fire a canvas event.
            if(keyPressed)
            {
                // Track the key event
                if(controller.getTracker() != null){
                    controller.getTracker().trackButton(value);
                }
                
                // The same key code arriving again before a release counts as a repeat. Holding a
                // key therefore sends one press, then repeats, then one release.
                if(lastKeyCode == vk) {
                    canvas._keyRepeated(value.intValue());
                } 
                else {
                    lastKeyCode = vk;
                    canvas._keyPressed(value.intValue());
                }
            }
            else
            {
                // -1 is never a key code, so the next press after a release always counts as new.
                lastKeyCode = -1;
                canvas._keyReleased(value.intValue());
            }
            // true tells the caller the key was consumed; false lets the event continue on to the
            // canvas.
            return true;
        }
        
        return false;
    }

    public void keyPressed(KeyEvent e)
    {
        // Process the key event into a Canvas event
        int keycode = KeyController.processInversion(e.getKeyCode(), controller);
        
        // This only lights the key that was pressed on the keyboard; the event is not forwarded
        // from here. The code first passes through KeyController.processInversion.
        Color color = (Color)controlFromVirtualKeyMap.get(new Integer(keycode));
        if(color != null)
        {
            OverlayImages overlayImages = (OverlayImages)overlayImagesMap.get(color);
            if(overlayImages != null)
            {
                skinnablePanel.setOverlayImage(overlayImages, CLICK_COLOR);
            }
        }
        
    }

    public void keyReleased(KeyEvent e)
    {
        // Process the key event into a Canvas event
        int keycode = KeyController.processInversion(e.getKeyCode(), controller);
        
        Color color = (Color)controlFromVirtualKeyMap.get(new Integer(keycode));
        if(color != null)
        {
            OverlayImages overlayImages = (OverlayImages)overlayImagesMap.get(color);
            if(overlayImages != null)
            {
                // The overlay is cleared only for keys that have overlay images.
                skinnablePanel.setOverlayImage(null, 0);
            }
        }
        
    }

    public void keyTyped(KeyEvent e) {}
	
	////////////////////////////////////////////////////////////////////////////////
	// Views
	////////////////////////////////////////////////////////////////////////////////
	
	public final class LocalFormView extends FormView
	{
	    /** Combo box. */
	    private JComboBox comboBox;
	    
	    /** Combo box selection. */
	    private String selectPreviousSelection;
	    
		/** Custom HTML editor kit. */
		private CustomHTMLEditorKit kit;

		/**
		 * Constructor to set up the form view.
		 * 
		 * @param elem
		 */
	    public LocalFormView(Element elem, CustomHTMLEditorKit kit)
	    {
			// Form view for INPUT and SELECT elements on overlay pages. A select with onchange
			// loads the chosen option's value as a page, and a form submission is turned into a
			// query URL loaded in the overlay.
			super(elem);
			
			// Initialize
			comboBox = null;
			selectPreviousSelection = null;
			this.kit = kit;
	    }
	    
	    public void actionPerformed(ActionEvent event)
	    {
	        if(event.getSource() == comboBox)
	        {
	            // Get the current selection; this method can fire when the selection is changed
	            // It can also fire for other events, such as when the mouse hovers over it or is clicked.
	            // In these cases, nothing needs to be done
	            final String selection = (comboBox.getSelectedItem() != null) ? comboBox.getSelectedItem().toString() : null;
	            if(selection != null)
	            {
		            // Action events also fire without a change, so a page loads only when the
		            // selection text differs from the last one seen.
		            if(!selection.equals(selectPreviousSelection) )
		            {
		                Object o = getElement().getAttributes().getAttribute(StyleConstants.ModelAttribute);
		                if(o instanceof ComboBoxModel)
		                {
		                    o = ((ComboBoxModel)o).getSelectedItem();
		                    if(o instanceof Option)
		                    {
		                        // The value of the selected Option, not its label, names the page
		                        // to load; an option without a value loads nothing.
		                        final String val = ((Option)o).getValue();
		                        if (val != null)
		                        {
			                        // Load the page that the user has selected later on the event thread.
									SwingUtilities.invokeLater(new Runnable()
		                            {
		                                public void run(){
		                                    loadPage(val);
		                                }
		                            });
		                        }
		                    }
		                }
		            }
		            // Remembered even when no page loaded, so the same choice is not acted on
		            // twice.
		            selectPreviousSelection = selection;           
	            }
	            else
	            {
	                selectPreviousSelection = null;
	            }
	        }
	        else
	        {
	            super.actionPerformed(event);
	        }
	    }
	    
	    
	    /**
	     * Logic for custom form submissions. The form values are appended to the action URL as a query.
	     */
		protected void submitData(String data)
		{
			Element currentElement = this.getElement();
			Element formElement = null;
			String action = null;
			
			// Check if there is an onclick that closes the window.
			// In this case, process this as if the transaction is completed.
			if("submit".equals(currentElement.getAttributes().getAttribute(HTML.Attribute.TYPE)))
            {
 		       String onclick = (String) currentElement.getAttributes().getAttribute("onclick");
               if(onclick != null)
               {
                   // A submit button whose onclick mentions both "window" and "close" ends the
                   // purchase instead of submitting.
                   if(onclick.indexOf("window")>=0 && onclick.indexOf("close")>=0)
                   {
                      transactionComplete();
                      return;
                   }
               }
            }   
			
			// Walk the elements as far back to the FORM element as possible.
			while(currentElement != null)
			{
				// Walks up from the submitted element to the nearest FORM. A form without an
				// action submits nothing.
				if(currentElement.getAttributes().getAttribute(StyleConstants.NameAttribute) == HTML.Tag.FORM)
				{
					formElement = currentElement;
					if(currentElement.getAttributes().getAttribute(HTML.Attribute.ACTION) != null){
						action = currentElement.getAttributes().getAttribute(HTML.Attribute.ACTION).toString();
					}
					break;
				}
				currentElement = currentElement.getParentElement();
			}

			// Verify that this form has an action and a parent form element.
			if(action == null)
			{
				System.err.println("ERROR: No action URL defined for the form when submitted.");
				return;
			}
			
			// Walk the html form's element tree for INPUT and SELECT types to get the data.
			Map map = new HashMap();
			findInput(formElement, map);

			// Check if the form values contain a success page. If it does, then this becomes
			// the page that should be loaded after the form is submitted.
			String successPage = (String)map.get("successPage");
			// A "successPage" field replaces the form action as the target and is not sent itself.
			map.remove("successPage");
			
			String uriSuffix = "";
			String uriPrefix = (successPage != null) ? successPage : action;

			// Drop anything from the first ';' on.
			int semicolonIndex = uriPrefix.indexOf(';');
			if(semicolonIndex >= 0){
				// Text from the first ';' onward is dropped, so "buy.html;id=4" becomes
				// "buy.html".
				uriPrefix = uriPrefix.substring(0, semicolonIndex);
			}
			
			// Make sure the query data is preceded by a '?', unless the action has a query already.
			uriPrefix = uriPrefix.trim();
			if(uriPrefix.indexOf('?') < 0)
			{	
				// Each field is appended as "&key=value". Action "buy.html" with field a=1 gives
				// "buy.html?&a=1", and "buy.html?x=2" gives "buy.html?x=2&a=1". The field order
				// follows the HashMap, so it is not fixed.
				uriSuffix = "?";
			}
			
			// Tag the query data onto the uri prefix.
			Iterator iterator = map.keySet().iterator();
			while(iterator.hasNext())
			{
				String key = (String)iterator.next();
				String value = (String)map.get(key);
				
				// Encode the value into utf-8
				try
				{
				    // Only values are URL-encoded; keys are appended as they are. If encoding
				    // fails, the raw value is used.
				    value = URLEncoder.encode(value, "UTF-8");
				}
				catch(Exception e)
				{
				    e.printStackTrace();
				}
				
				uriSuffix = uriSuffix + "&" + key + "=" + value;
			}

			// Combine the prefix and suffixes.
			final String finalURI = uriPrefix + uriSuffix;
            
            // Load the resulting page later on the event thread.
			SwingUtilities.invokeLater(new Runnable()
            {
                public void run(){
                    loadPage(finalURI);
                }
            });
		}
        
        /**
         * Loads the page or resource pointed to by the method parameter.
         * @param request - either the name of a page that is being loaded or a file in the resources directory.
         */
		private void loadPage(String request)
		{
			try
			{
			    // Resolve the request against the base URL of the kit
			    request = request.replaceAll(" ", "%20");
			    // Spaces become %20 first, and then the request is resolved against the kit's base
			    // URL, so relative names load next to the current page.
			    URL page = new URL(kit.getBaseURL(),request);
			    OverlayHTMLPanel panel = (OverlayHTMLPanel)skinnablePanel.getOverlayScreen();
	            
	            NetworkUtility.ping("internalLink", "internalPageLink", page.toString());
	            
	            // Update the panel with the new url.
				panel.setProgressBarVisible(true);
			    // The overlay shown must be an OverlayHTMLPanel; the progress bar stays visible
			    // until finishedLoadingPage hides it.
			    panel.setURL(page);
			}
			catch(MalformedURLException e)
			{
				e.printStackTrace();
			}
		}
        	
		/**
		 * Look for the INPUT elements to be submitted.
		 * 
		 * @param elem
		 * @param map
		 */
		private void findInput(Element elem, Map map)
		{
			// Collects hidden and text inputs and selects under elem, keyed by name; other input
			// types are not submitted. A later field with the same name replaces an earlier one.
			final Object tag = elem.getAttributes().getAttribute(StyleConstants.NameAttribute);
			if(HTML.Tag.INPUT == tag)
			{
				try
				{
					// Capture the output for the hidden field.
					if("hidden".equals(elem.getAttributes().getAttribute(HTML.Attribute.TYPE)))
					{
						map.put(
							(String)elem.getAttributes().getAttribute(HTML.Attribute.NAME),
							(String)elem.getAttributes().getAttribute(HTML.Attribute.VALUE));
					}
					// Capture the output of the text fields.
					else if("text".equals(elem.getAttributes().getAttribute(HTML.Attribute.TYPE)))
					{
						String key = (String)elem.getAttributes().getAttribute(HTML.Attribute.NAME);
						Document doc = (Document)elem.getAttributes().getAttribute(StyleConstants.ModelAttribute);
						// A text field's current content is read from its document model, not from
						// the HTML value attribute.
						map.put(key, doc.getText(0, doc.getLength()));
					}
				}
				catch(Exception exception)
				{
					exception.printStackTrace();
				}
			}
			else if(HTML.Tag.SELECT == tag)
			{
			    String key = (String)elem.getAttributes().getAttribute(HTML.Attribute.NAME);
			    String selection = null;
			    // The selection comes from the combo box model among the element's attributes: an
			    // Option yields its value, and any other item yields its text.
			    Enumeration enumeration = elem.getAttributes().getAttributeNames();
			    while (enumeration.hasMoreElements())
			    {
			        Object attribute = elem.getAttributes().getAttribute( enumeration.nextElement() );
			        if (attribute instanceof ComboBoxModel)
			        {
			            Object item = ((ComboBoxModel)attribute).getSelectedItem();
			            selection = item instanceof Option ? ((Option)item).getValue() : item.toString();
			        }
			    }
			    map.put(key,selection);
			}
			else if( !elem.isLeaf() )
			{
				// Only elements other than INPUT and SELECT are searched further.
				for(int index = 0; index < elem.getElementCount(); index++)
				{
					Element child = elem.getElement(index);
					findInput(child, map);
				}
			}
		}
		
		/**
		 * Form submit.
		 */
		protected void imageSubmit(String data)
		{
			submitData(data);
		}
		
		/**
		 * Needed to avoid the autosizing of button images. For buttons with
		 * images, assume that the button is to contain an image without a
		 * background.
		 */
		protected Component createComponent()
		{
			Component component = super.createComponent();
			if(component instanceof JButton)
			{
				if(((JButton)component).getIcon() != null)
				{
					JButton button = (JButton)component;
					// Image buttons are drawn without a background or border, so only the image
					// shows.
					button.setOpaque(false);
					button.setBorder(null);
				}
			}
			if(component instanceof JComboBox)
			{
			    // Handle Javascript onChange calls
			    HTML.Tag tag = (HTML.Tag)getElement().getAttributes().getAttribute(StyleConstants.NameAttribute);
			    if(HTML.Tag.SELECT == tag)
			    {
    				String value = (String)getElement().getAttributes().getAttribute("onchange");
    				if(value != null)
    				{
    				    // Only selects with an onchange attribute get this listener. The initial
    				    // selection is recorded, so a first event without a change loads nothing.
    				    comboBox = (JComboBox)component;
    				    if(comboBox.getSelectedItem() != null)
    				    {
    				        selectPreviousSelection = comboBox.getSelectedItem().toString();
    				    }
    				    comboBox.addActionListener(this);
    				}
			    }
			}
			return component;
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////
	// Custom HTML Kits
	////////////////////////////////////////////////////////////////////////////////
	
	// Instead of aggregating the processing of form elements to JComponents, create
	// a EditorKit(s) that takes in a reference to the form elements before creation.
	
	public class OverlayCustomHTMLEditorKit extends CustomHTMLEditorKit
	{
		/**
		 * OverlayHTMLPanel creates this kit through createCustomHTMLEditorKit.
		 */
		public OverlayCustomHTMLEditorKit(HTMLPanel panel, Controller controller, URL base)
        {
            super(panel, controller, base);            
            
            // Shorten the fade-in interval
            fadeInTimeInterval = 1.0f;
        }

        public ViewFactory getViewFactory() {
			// Returns the overlay factory, so form elements on overlay pages use LocalFormView.
			return new OverlayCustomViewFactory(this);
		}
	}
	
	/**
	 * Creates a LocalFormView for INPUT and SELECT elements and defers to CustomViewFactory for
	 * everything else.
	 */
	public class OverlayCustomViewFactory extends CustomViewFactory
	{
		public OverlayCustomViewFactory(CustomHTMLEditorKit kit)
        {
            super(kit);
        }

        public View create(Element elem) {
			final HTML.Tag tag = (HTML.Tag)elem.getAttributes().getAttribute(StyleConstants.NameAttribute);
			View view = null;

			// Form elements share the same view
			if(tag == HTML.Tag.INPUT){
				view = new LocalFormView(elem, kit);
			}else if(tag == HTML.Tag.SELECT){
			    view = new LocalFormView(elem, kit);
			}else{
                            // default to super's behavior
                            view = super.create(elem);
			}
			
			return view;
		}
	}
    
    ////////////////////////////////////////////////////////////////////////////////
    // Panels
    ////////////////////////////////////////////////////////////////////////////////
    
    public class OverlayHTMLPanel extends HTMLPanel implements ActionListener
    {
        /** Close button. */
        private JButton closeButton;
        
        /** Panel wrapping a progress bar. */
        private JPanel progressBarPanel;
        
        /** Progress bar. */
        private JProgressBar progressBar;
        
        /**
         * The overlay version will display the progress bar and a close button.
         * @param url
         * @param controller
         * @param skinController This will be used to parse any local HTML hot spots
         * and set up different actions.
		 * @param opaque tells whether the panel is painted as an opaque white panel
         */
        public OverlayHTMLPanel(URL url, Controller controller, SkinController skinController, boolean opaque)
        {
            // An overlay page with a scrolling text pane, a progress bar and a Close button; Close
            // ends the transaction through transactionComplete.
            super(url, controller, skinController, false);
            
            // Replace the text pane and add a JScrollPane around it
            textPane.setFocusable(true);
            textPane.setBorder(new EmptyBorder(10, 10, 10, 10));
            // The text pane is taken out of the inherited layout and placed inside a transparent
            // scroll pane, so the rounded background shows through.
            remove(textPane);
            setLayout(new BorderLayout(0, 15));
            JScrollPane jscrollPane = new JScrollPane(textPane);
            jscrollPane.setBorder(null);
            jscrollPane.getViewport().setOpaque(false);
            jscrollPane.setOpaque(false);
            
			// Horizontal scrolling is off, so page content has to fit the width.
			jscrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        	jscrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
			            
            add(jscrollPane, BorderLayout.CENTER);
            
            closeButton = new JButton("Close");
            closeButton.addActionListener(this);
            closeButton.setOpaque(false);
            JPanel southPanel = new JPanel(new GridBagLayout());
            progressBar = new JProgressBar();
            progressBar.setIndeterminate(true);
            progressBarPanel = new JPanel(new BorderLayout());
            progressBarPanel.add(progressBar, BorderLayout.CENTER);
            southPanel.setBorder(new EmptyBorder(0, 10, 0, 10));
            southPanel.setOpaque(false);
            // The progress bar takes all spare width, while the Close button keeps its own size on
            // the right.
            southPanel.add(progressBarPanel, new GridBagConstraints(0, 0, 1, 1, 1.0d, 0.0d,
                                                                    GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
                                                                    new Insets(0, 10, 0, 10), 0, 0));
            southPanel.add(closeButton, new GridBagConstraints(1, 0, 1, 1, 0.0d, 0.0d,
                                                               GridBagConstraints.EAST, GridBagConstraints.NONE,
                                                               new Insets(0, 0, 4, 0), 0, 0));
            add(southPanel, BorderLayout.SOUTH);
            
            // A non-opaque panel paints its own rounded background
            if(!opaque)
            {
            	setOpaque(false);
            }
            else
            {
            	setOpaque(true);
            	setBackground(Color.WHITE);
            }
            
            // Refresh the UI
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run(){
                    updateUI();
                }
            });
            
            // Associate the page prefetch cache with this page load if it exists
            if(pagePrefetchCache != null && url != null && pagePrefetchCache.getURL().toString().equals(url.toString()))
            {
                ((HTMLDocument)textPane.getDocument()).setBase(url);
                // The prefetched page is used only when its URL matches this one as a string. The
                // base is set first so that relative links resolve against it.
                if(pagePrefetchCache.isLoaded())
                {
                    textPane.setText(applyProperties(pagePrefetchCache.getPage(), controller, SkinController.this, null));
                    setProgressBarVisible(false);
                }
                else
                {
                    // If loading is still running, the cache calls actionPerformed with itself as
                    // the source once it finishes.
                    pagePrefetchCache.setListener(this);
                }
            }
            else
            {
                textPane.setText("");
                // Do not call setURL here!
                // The JEditorPane must be fully instantiated first or else a deadlock can occur.
                // It should be fully instantiated after leaving this constructor, so load the
                // content later on the event thread.
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run(){
                        loadContent(OverlayHTMLPanel.this.url);
                    }
                });
            }
        }
        
        /**
         * Customized progress bar visibility manager since this panel uses an idenpendent version
         * than the main HTMLPanel used in the catalog. Call to turn off the progress bar.
         */
        protected void finishedLoadingPage()
        {
            setProgressBarVisible(false);
        }
        
        /**
         * Call to turn progress bar on / off.
         * @param visible - true if the progress bar should be shown, false for hidden
         */
        public void setProgressBarVisible(boolean visible)
        {
            progressBar.setVisible(visible);
        }
        
        /**
         * Handles the close button being selected.
         */
        public void actionPerformed(ActionEvent event)
        {
            // Close button selected.
            if(event.getSource() == closeButton)
            {
                SkinController.this.transactionComplete();
            }
            // Page loaded from cache
            else if(event.getSource() == pagePrefetchCache)
            {
                textPane.setText(applyProperties(pagePrefetchCache.getPage(), controller, SkinController.this, null));
                finishedLoadingPage();
            }
        }
        
        /**
         * Internal method used by {@link #setURL(URL)} that loads the background and updates the text area with the
         * new panel content.
         */
        protected final synchronized boolean loadURL(URL newURL)
        {
            currentLoadedOriginalHTML = null;
            return super.loadURL(newURL);
        }
        
        /**
         * Create the editor kit.
         * @return
         */
        protected CustomHTMLEditorKit createCustomHTMLEditorKit(HTMLPanel panel, Controller controller, URL base)
        {
            return new OverlayCustomHTMLEditorKit(panel, controller, base);
        }
        
        /**
         * Fonts are reduced by one point size.
         * @return
         */
        protected int getFontSizeAdjustment()
        {
            // Overlay text is one point smaller than in the regular HTML panel.
            return -1;
        }
        
        /**
         * Used to make the look of the HTML panel more consistent with other panels in the Simlet.
         * @param g
         */
        public void paintComponent(Graphics g)
        {
            // A non-opaque panel paints a 92 % opaque white rounded rectangle inset by 2 pixels,
            // then a two-pixel black outline. The super call is skipped, so no rectangular
            // background covers the rounded corners.
            if(!isOpaque())
            {
                // We need to rounded rectangle around the panel
                Graphics2D g2 = (Graphics2D)g;
                Composite oldComposite = g2.getComposite();
                Color oldColor = g2.getColor();
                
                // Draw a transparent white panel.
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .92f));
                g2.setColor(new Color(255, 255, 255));
                int arcSize = 16;
                g.fillRoundRect(2, 2, getWidth()-4, getHeight()-4, arcSize, arcSize);
                g2.setComposite(oldComposite);
                g2.setColor(Color.BLACK);
                g.drawRoundRect(0, 0, getWidth()-1, getHeight()-1, arcSize, arcSize);
                g.drawRoundRect(1, 1, getWidth()-3, getHeight()-3, arcSize, arcSize);
                g2.setColor(oldColor);
            }
            else
            {
                super.paintComponent(g);
            }
        }
    }
    
    /**
     * Loads one page on a background thread as soon as it is created. The loaded flag is set even
     * when loading fails, in which case getPage returns null.
     */
    public class PagePrefetchCache
    {
        private URL url;
        private String page;
        private boolean loaded;
        private ActionListener listener;
        
        public PagePrefetchCache(URL url)
        {
            this.url = url;
            page = null;
            loaded = false;
            
            Thread thread = new Thread()
            {
                public void run() 
                {
                    loadData();
                }
            };
            thread.start();
        }
        
        public URL getURL()
        {
            return url;
        }
        
        /**
         * A page that loaded since the caller asked isLoaded is announced at once.
         */
        public synchronized void setListener(ActionListener listener)
        {
            this.listener = listener;
            setLoaded(loaded);
        }
        
        public String getPage()
        {
            return page;
        }
        
        public synchronized boolean isLoaded()
        {
            return loaded;
        }
        
        public synchronized void setLoaded(boolean loaded)
        {
            this.loaded = loaded;
            if(this.loaded && listener != null)
            {
                // The listener always runs on the event thread, never on the loading thread.
                EventQueue.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        listener.actionPerformed(new ActionEvent(PagePrefetchCache.this, 0, "PageLoaded"));
                    }
                });
            }
        }
        
        private void loadData()
        {
            if(url == null)
            {
                // With no URL there is nothing to load, and the page stays null.
                setLoaded(true);
                return;
            }
            
            try
            {
                // Load the content
                InputStream is = url.openConnection().getInputStream();
                // The reader decodes with the platform's default charset.
                InputStreamReader reader = new InputStreamReader(is);
                StringBuffer buffer = new StringBuffer();
                int b;
                while ((b = reader.read()) != -1)
                {
                    buffer.append((char)b);
                }
                reader.close();
                is.close();
                page = buffer.toString();
                // Self-closing tags lose their slash, so "<br/>" becomes "<br>". Every "/>" in the
                // text is changed, not only those inside tags.
                page = page.replaceAll("/>", ">");
            }
            catch(FileNotFoundException fnf)
            {
                // Catch exceptions here, because otherwise they would show up quietly
                System.err.println("Could not find the requested file ["+url+"]: "+fnf.getMessage());
            }
            catch(IOException ioe)
            {
                // Catch exceptions here, because otherwise they would show up quietly
                System.err.println("Could not connect to the network ["+url+"]: "+ioe.getMessage());
            }
            catch(Exception e)
            {
                // Catch exceptions here, because otherwise they would show up quietly
                System.err.println("There was an unexpected error during URL processing ["+url+"]: "+e.getMessage());
                e.printStackTrace();
                
            }
            finally
            {
                // Done
                setLoaded(true);
            }
        }
    }
    
}
