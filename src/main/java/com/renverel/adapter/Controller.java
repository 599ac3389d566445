/*
 * Runs MIDP applications inside a desktop Swing window or applet. One Controller acts as the
 * MIDlet Delegate, so the loaded MIDlet class, its Display, its Displayables, its media Players
 * and its record stores are all served by this instance. init reads the application properties and
 * stored preferences into fields such as scale, skinning, keypad mapping and preferred size.
 * setWindow and setApplet then build either the plain panel stack (player panel, sidebar, keypad)
 * or a SkinnablePanel from those fields. start launches the MIDlet on its own thread; stop tears
 * it down on another thread, and notifyDestroyed does so on the event thread, both saving state
 * through DatabaseAdapter. setCurrent swaps each Displayable's Swing adapter into contentPanel,
 * updateUI funnels refreshes onto the event thread, and MIDlet drawing goes to an offscreen image
 * scaled by scale.
 */
package com.renverel.adapter;

import com.renverel.adapter.media.SoundAdapter;
import com.renverel.adapter.skin.LayeredSkinnablePanel;
import com.renverel.adapter.skin.SkinResources;
import com.renverel.adapter.skin.SkinnablePanel;
import com.sixlegs.image.png.PngImage;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.DefaultKeyboardFocusManager;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.VetoableChangeListener;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Adapter;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.TimeBase;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.media.protocol.DataSource;
import javax.microedition.midlet.Delegate;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LookAndFeel;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

/**
 * One instance plays three roles. It is the MIDlet delegate, which init installs into the static
 * MIDlet._delegate field. It is the ActionListener for the selector buttons given to its setters.
 * It is the ComponentListener for contentPanel while a MIDlet runs.
 */
public class Controller
				implements Delegate,
						   WindowController,
						   ComponentListener,
						   ActionListener {
	/**
	 * Values for keypadMapping, chosen in init from MPP-Keypad-Mapping. clear restores NONE, and a
	 * property value matching none of the five names leaves NONE in place.
	 */
	public static final int KEYPAD_MAPPING_NONE = 0;
	public static final int KEYPAD_MAPPING_NAV_TO_NUM = 1;
	public static final int KEYPAD_MAPPING_NUM_TO_NAV = 2;
	public static final int KEYPAD_MAPPING_NOKIA = 3;
	public static final int KEYPAD_MAPPING_MOTOROLA = 4;
	public static final int KEYPAD_MAPPING_SONY_ERICSSON = 5;

	/**
	 * A single space is used wherever no title is shown: in the constructor, in setTitle for a
	 * null title and in saveAndCleanUp.
	 */
	private static final String BLANK_TITLE = " ";
	/**
	 * Computed once when the class loads. It is true only when the JNLP DownloadService class can
	 * be loaded, and in that case applyPhoneFace installs a BackdropPanel instead of a phone face.
	 */
	static final boolean USING_BACKDROP = Controller.isWebStarted();
	/**
	 * White at alpha 0x96, which is 150 of 255, so whatever is behind it shows through partly.
	 */
	static final Color SIDEBAR_COLOR = new Color(0xff,
			0xff,
			0xff,
			0x96);
	/**
	 * Orange at alpha 0x30, which is 48 of 255, so it is mostly transparent.
	 */
	static final Color SIDEBAR_COLOR_ORANGE = new Color(0xff,
			0x99,
			0x00,
				   0x30);
	/**
	 * These are mutable statics shared by every instance in the JVM. The constructor raises them
	 * to 240x320 under isSprintAltConfig, and resetToDefaultState writes 176x208 back.
	 */
	public static int DEFAULT_CONTENT_WIDTH = 176;
	public static int DEFAULT_CONTENT_HEIGHT = 208;

	public static final String MAC_PROP_SUFFIX = "-Macintosh";
	public static final String WIN_PROP_SUFFIX = "-Windows";
	public static final String DEFAULT_MORE_INFO_LABEL = "More Info";

	/**
	 * Tri-state cache for isCatalogEnabled: null until the first probe, then TRUE or FALSE.
	 * resetToDefaultState returns it to null, so the next call probes the class loader again.
	 */
	private static Boolean catalogPresent = null;

	/**
	 * The MIDlet class set by init and cleared by clear. isMIDletLoaded, the ownership check in
	 * setCurrent, callSerially and getResourceAsStream all depend on it.
	 */
	private Class midletClass;
	private Properties appProperties;
	/**
	 * Set by preInit and returned by getPreInitProperties. clear and saveAndCleanUp drop it.
	 */
	private Properties preInitProperties;
	/**
	 * The stored preferences returned by DatabaseAdapter for this MIDlet. Most MPP- settings are
	 * read from here. actionPerformed, updateScale, enableSidebar and getBooleanProperty write
	 * user choices back into it, and saveAndCleanUp persists it.
	 */
	private Properties preferences;
	private String name;
	private ImageIcon icon;
	private MIDlet midlet;

	/**
	 * The MIDlet screen size in unscaled MIDlet pixels. contentPanel's preferred pixel size is
	 * these values multiplied by scale.
	 */
	private int prefWidth;
	private int prefHeight;

	/**
	 * Set by setWindow. Under isEaAltConfig it is set only once.
	 */
	protected JFrame  playerFrame;
	private JLabel titleLabel;
	protected TickerPanel tickerPanel;
	private JPanel containerPanel;

	private PlayerPanel playerPanel;
	private ContentPanel contentPanel;
	private CommandPanel commandPanel;
	private SidebarPanel sidebarPanel;
	private KeypadPanel keypadPanel;
	private JPanel powerPanel;

	/**
	 * A panel supplied by setDynamicPanel and handed on to the SkinnablePanel. clear drops it.
	 */
	private JPanel dynamicPanel;

	/**
	 * The pixel multiplier applied by configureGraphics, setPreferredSize, getWidth and getHeight.
	 * clear sets 2.0, or 1.0 under isSprintAltConfig. A skin forces 1, and setPreferredSize lowers
	 * it to 1.0 when the requested size exceeds the default size.
	 */
	double scale;
	/**
	 * clear resets these to not resizable, antialiasing on and keypad inversion on. init may then
	 * override each one from preferences.
	 */
	boolean resizable, antialiasing, invertingKeypad;
	int keypadMapping;
	/**
	 * Maps the key codes the MIDlet would see (AWT arrows and Enter, and the soft-key codes -6, -7
	 * and -5) to replacement codes. clear sets it to Collections.EMPTY_MAP, and init replaces it
	 * only when at least one override property is present.
	 */
	Map keycodeOverrides;
	/**
	 * The name of the active skin, or null for the plain phone-face layout. isSkinning tests it,
	 * and setWindow, configureSelectors and _notifyDestroyed branch on it.
	 */
	String skinning;

	AbstractButton antialiasingSelector;
	AbstractButton pixelDoublingSelector;
	AbstractButton sidebarSelector;
	AbstractButton keypadSelector;
	AbstractButton invertKeypadSelector;
	/**
	 * Each element is an AbstractButton whose Action offers getDimension.
	 * enableScreenResolutionSelectors selects the ones matching the current preferred size.
	 */
	List screenResolutionSelectors = null; // user configured
	JMenu screenResolutionMenu = null;
	Action resetAppAction;
	Action replayAppAction;
	Action aboutAppAction;
	Action openURLAction;
	Action cancelAction;

	/**
	 * The MIDP Displayable last accepted by setCurrent. _updateUI reads its title, ticker and
	 * commands.
	 */
	private Displayable currentDisplayable;
	/**
	 * The Swing adapter for currentDisplayable that sits in contentPanel. It receives focus, and
	 * the keypad or skin attaches its key listeners to it.
	 */
	protected ScreenAdapter currentComponent;
	/**
	 * Cache key and value for getImageBuffer. The buffer is reallocated when contentPanel's size
	 * no longer matches lastWidth x lastHeight. setCurrent may null the buffer, or replace it with
	 * a GameCanvas backing image.
	 */
	private int lastWidth, lastHeight;
	private BufferedImage buffer;
	/**
	 * The transform of the last Graphics2D, captured by configureGraphics before it applied the
	 * scale.
	 */
	public AffineTransform initialTransform;

	/**
	 * Created reflectively by switchToCatalog. A new catalog is made on each call, but the
	 * controller is made only once.
	 */
	private Object catalog = null;
	private Object catalogController = null;
	/**
	 * Created on first use by playTone and forgotten by stopAllPlayers, which also closes it
	 * through the players list.
	 */
	private Player tonePlayer;
	/**
	 * Read by the runnable that _notifyDestroyed posts: only while it is true does that runnable
	 * reset, reload or hide the player. _start sets it true, the stop thread sets it false before
	 * destroying the MIDlet, and demoOver clears it around its own stop call.
	 */
	private boolean hideFrame = true;
	/**
	 * Created in _start, or earlier by an mppdemo setTokens request. clear stops its timer and
	 * drops it.
	 */
	private DemoHandler demoHandler = null;

	protected PurchaseHandler purchaseHandler = null;

	/**
	 * Exists only under Web Start with MPP-Tracker-ID set. The stop paths stop it and null it.
	 */
	private Tracker tracker = null;

	/**
	 * Non-null while a stop is in progress. stop refuses to begin a second one, and demoOver waits
	 * up to two seconds for it to finish.
	 */
	protected Thread stopThread = null;
	/**
	 * False while the controller itself constructs or destroys the MIDlet. notifyDestroyed calls
	 * that arrive during those steps are ignored.
	 */
	private boolean listeningToMidlet = true;
	/**
	 * Shared by all instances. It holds entries read here under the keys skin, defaultSkin, kiosk
	 * and reloadAction. The constructor creates it when it is null, and resetToDefaultState nulls
	 * it.
	 */
	private static Map powerPlayerProperties;

	/**
	 * A deferred request from clearRecordStores(). _start honours it once, just before reading the
	 * stores again.
	 */
	private boolean clearRecordStores = false;
	boolean fullScreenEnabled = false;

	/**
	 * Every Player handed out through createPlayer and constructPlayer, kept so that
	 * stopAllPlayers can close them when the MIDlet stops.
	 */
	private Vector players = new Vector();

	private String referenceURL;
	private boolean suppressServiceRepaints = false;
	private boolean suppressRecordStores = false;
	/**
	 * Bytes and properties of a MIDlet suite from setMidletSuiteInfo. When suite is non-null and
	 * not under Web Start, _notifyDestroyed reloads the app instead of hiding the window.
	 */
	private byte[] suite = null;
	private Properties suiteProperties = null;
	/**
	 * -1 means no affiliate size. configureAffiliateBackdrop sets both to half of the affiliate
	 * screen size. setPreferredSizeToDefaults and init prefer them over the default size when the
	 * width is positive.
	 */
	private int affiliateWidth = -1;
	private int affiliateHeight = -1;
	/**
	 * A reusable array of fully transparent pixels for clearCanvas. It is rebuilt only when the
	 * buffer size differs from transparentImageSize.
	 */
	private int[] transparentImageData = null;
	private Dimension transparentImageSize = new Dimension();

	private MppPlayer player;
	private JApplet playerApplet;
	/**
	 * Static, so the last setMppPlayer call decides it for every instance and for the static
	 * alternate-config checks.
	 */
	private static boolean isApplet = false;

	/**
	 * The text shown on the sidebar buy button when nothing is for sale. configureBuyButton may
	 * replace it, and clear, preInit and configureSidebarPanel restore the default.
	 */
	private String moreInfoLabel = DEFAULT_MORE_INFO_LABEL;

	// tracking demo usage
	private long startTime;
	/**
	 * elapsedTimeSoFar accumulates whole seconds across pauses. startTime is a millisecond
	 * timestamp, and 0 means time is not being tracked.
	 */
	private int elapsedTimeSoFar;
	// the most recently constructed controller
	private static Controller latestInstance = null;

	/**
	 * True from the moment updateUI posts a refresh until that refresh starts running.
	 */
	protected boolean coalescingUpdateUI = false;
	/**
	 * Kept so that dispose can remove the listener from the global KeyboardFocusManager.
	 */
	private VetoableChangeListener focusListener;

	/**
	 * Mutable default AWT keys for the MIDP game actions: the arrow keys, Enter for FIRE, and
	 * Control, Alt, Shift and Tab for GAME_A to GAME_D.
	 */
	public static int UP = KeyEvent.VK_UP;
	public static int DOWN = KeyEvent.VK_DOWN;
	public static int LEFT = KeyEvent.VK_LEFT;
	public static int RIGHT = KeyEvent.VK_RIGHT;
	public static int FIRE = KeyEvent.VK_ENTER;
	public static int GAME_A = KeyEvent.VK_CONTROL;
	public static int GAME_B = KeyEvent.VK_ALT;
	public static int GAME_C = KeyEvent.VK_SHIFT;
	public static int GAME_D = KeyEvent.VK_TAB;

	/**
	 * Created on demand by the _get methods. clear resets only monoFont and propFont, so
	 * dialogFont and inputFont carry over to the next MIDlet.
	 */
	private Font dialogFont;
	private Font inputFont;
	private Font monoFont;
	private Font propFont;

	/**
	 * The last size componentResized reacted to, used to drop repeated events carrying the same
	 * size.
	 */
	Dimension lastKnownSize;

	/**
	 * Equivalent to passing a null MppPlayer. isApplet then becomes false, and the skin name comes
	 * from system properties.
	 */
	public Controller() {
		this(null);
	}

	/**
	 * The order of steps matters. latestInstance and the player come first, because
	 * isSprintAltConfig and clear read isApplet and the player. clear runs before any panel
	 * exists, and each of its panel resets is guarded by a null check. setPreferredSize runs only
	 * after contentPanel and containerPanel are built, since it sizes and revalidates them.
	 */
	public Controller(MppPlayer player) {

		latestInstance = this;

		setMppPlayer(player);

		// The defaults are static, so the 240x320 change stays in force for later instances until
		// resetToDefaultState.
		if (isSprintAltConfig()) {
			// the alternate config uses 240x320
			DEFAULT_CONTENT_WIDTH = 240;

			DEFAULT_CONTENT_HEIGHT = 320;
		}

		// init
		clear();

		contentPanel = new ContentPanel();

		commandPanel = new CommandPanel(this);

		titleLabel = new JLabel(BLANK_TITLE);
		tickerPanel = new TickerPanel();
		tickerPanel.setVisible(false);
		// containerPanel stacks the MIDlet content above the ticker. configureSkinnablePanel later
		// rebuilds it with the title label on top.
		containerPanel = new JPanel(new BorderLayout());
		containerPanel.add(contentPanel,
						   BorderLayout.CENTER);
		containerPanel.add(tickerPanel,
						   BorderLayout.SOUTH);

		// PlayerPanel lays out the title, the MIDlet area and the command buttons.
		playerPanel = new PlayerPanel(this,
									  titleLabel,
									  containerPanel,
									  commandPanel);

		setPreferredSize(DEFAULT_CONTENT_WIDTH,
						 DEFAULT_CONTENT_HEIGHT);

		playerPanel.setOpaque(false);
		// powerPanel is a plain wrapper around playerPanel until configureSkinnablePanel replaces
		// the field with a SkinnablePanel. Many methods test which of the two it currently is.
		powerPanel = new JPanel(new BorderLayout());
		powerPanel.setOpaque(false);
		powerPanel.add(playerPanel,
					   BorderLayout.CENTER);

		KeyboardFocusManager keyboardManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		// The listener never vetoes. It only uses permanent focus changes inside the MIDlet area
		// to refresh the UI while an ItemAdapter holds focus. dispose removes it.
		keyboardManager.addVetoableChangeListener(focusListener = new VetoableChangeListener() {
			public void vetoableChange(PropertyChangeEvent event) {
				if ("permanentFocusOwner".equals(event.getPropertyName())) {
					Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
					if (focusOwner != null &&
						SwingUtilities.isDescendingFrom(focusOwner,
														containerPanel)) {
						if (focusOwner instanceof ItemAdapter)
							Controller.this.updateUI();
					}
				}
			}
		});

		// Only the first instance creates the shared map, so later instances keep the skin, kiosk
		// and reload entries already stored.
		if (powerPlayerProperties == null) powerPlayerProperties = new HashMap();

		purchaseHandler = new PurchaseHandler(this);

	}

	/**
	 * Returns the Controller most recently constructed. A newer instance replaces it, and nothing
	 * here clears it.
	 */
	public static Controller getLatestInstance() {
		return latestInstance;
	}

	/**
	 * Also sets the static isApplet flag. A JApplet player makes isSprintAltConfig, isEaAltConfig
	 * and isMPPAltConfig all return false, and stop skips the M3G cleanup.
	 */
	public void setMppPlayer(MppPlayer player) {
		this.player = player;
		isApplet = this.player instanceof JApplet;
	}

	public MppPlayer getMppPlayer() {
		return this.player;
	}

	/**
	 * Resets state with clear and installs this controller as MIDlet._delegate. When appProperties
	 * is non-null, it loads stored preferences and applies each MPP- setting to the fields. With
	 * null properties, only a skin is chosen from powerPlayerProperties. Any Throwable is printed
	 * and swallowed, so an init that fails midway keeps the settings applied so far and the
	 * defaults for the rest.
	 */
	public void init(Class midletClass, Properties appProperties) {

		try {

			clear();
			// appProperties is nulled before the reflective write below, so a failure there leaves
			// it null rather than holding the previous MIDlet's values.
			this.appProperties = null;

			this.midletClass = midletClass;
			if (this.midletClass != null) {
				// _delegate is a static field, so Field.set ignores its first argument. Every
				// MIDlet instance in this JVM then calls into this controller.
				Field f = MIDlet.class.getField("_delegate");
				// installs above reference to controller onto
				// MIDlet._delegate
				f.set(MIDlet.class,
					  this);
				commandPanel.setUseSoftButtons(true);
			}
			this.appProperties = appProperties;

			// to be overwritten by properties and power player get
			// properties.
			this.name = "";
			this.icon = null;

			if (this.appProperties != null) {

				// readPreferencesAsProperties receives the MIDlet name and appProperties. Every
				// MPP- setting below is looked up in the preferences it returns, not in
				// appProperties directly.
				preferences = DatabaseAdapter.readPreferencesAsProperties(this.appProperties.getProperty("MIDlet-Name"),
																		  this.appProperties);
				name = preferences.getProperty("MIDlet-Name");
				{
					// skinning may already hold the player skin set by clear. An MPP-Skin value
					// replaces it only if that skin's display image loads. A remembered
					// defaultSkin fills in only when skinning is still null.
					String skinProp = preferences.getProperty("MPP-Skin");
					if (skinProp != null) {
						skinProp = skinProp.trim();
						if (SkinResources.getDisplaySkinImage(this,
															  skinProp) != null)
							this.skinning = skinProp;
					}
					String defaultSkinning = (String) powerPlayerProperties.get("defaultSkin");
					if (this.skinning == null &&
						defaultSkinning != null) this.skinning = defaultSkinning;
				}

				try {

					// A missing MIDlet-Icon makes getResourceAsStream throw NullPointerException
					// for the null name, which the catch below ignores. A named but missing
					// resource makes readFully return null. Either way icon stays null.
					String iconFile = this.preferences.getProperty("MIDlet-Icon");

					byte[] data = readFully(this.midletClass.getResourceAsStream(iconFile));
					if (data != null) {
						this.icon = new ImageIcon(data);
					}

				}

				// doesn't really matter if no icon
				catch (NullPointerException e) {

				}

				catch (Throwable t) {
					System.err.println("Error reading midlet icon: ");
					t.printStackTrace();
				}

				// A skin pins scale at 1. MPP-Scale applies only without a skin, and an unparsable
				// value keeps the default set by clear.
				if (this.skinning != null) {
					this.scale = 1;
				}

				else {
					String scaleStr = this.preferences.getProperty("MPP-Scale");

					if (scaleStr != null) {
						try {
							this.scale = Double.parseDouble(scaleStr.trim());

						}

						catch (NumberFormatException e) {
							System.err.println("Error parsing property 'MPP-Scale' : " + scaleStr);
						}
					}
				}

				{

					String antialiasingStr = this.preferences.getProperty("MPP-Antialias");

					if (antialiasingStr != null) {
						// Only the text true, in any case and with surrounding spaces trimmed,
						// turns a flag on. Any other value turns it off. The same rule applies to
						// the boolean properties below.
						this.antialiasing = "true".equals(antialiasingStr.trim().toLowerCase());
					}

				}

				{
					String mixer = this.preferences.getProperty("MPP-Sound-Mixer");

					if (mixer != null) {
						SoundAdapter.setPreferredMixer(mixer);
					}
				}

				{
					String suppressStr = this.preferences.getProperty("MPP-Suppress-Record-Stores");

					if (suppressStr != null) {

						this.suppressRecordStores = "true".equals(suppressStr.trim().toLowerCase());

					}

				}

				// inverting keypad arrows: default on
				{
					String invertKeypadStr = this.preferences.getProperty("MPP-Invert-Keypad");
					if (invertKeypadStr != null) {
						this.invertingKeypad = "true".equals(invertKeypadStr.trim().toLowerCase());
					}
				}

				{
					// Names are compared without regard to case. An unrecognised name leaves
					// KEYPAD_MAPPING_NONE from clear.
					String mappingStr = this.preferences.getProperty("MPP-Keypad-Mapping");
					if (mappingStr != null) {
						mappingStr = mappingStr.trim();
						if ("navpad-to-numpad".equalsIgnoreCase(mappingStr))
							keypadMapping = KEYPAD_MAPPING_NAV_TO_NUM;
						else if ("numpad-to-navpad".equalsIgnoreCase(mappingStr))
							keypadMapping = KEYPAD_MAPPING_NUM_TO_NAV;
						else if ("nokia".equalsIgnoreCase(mappingStr))
							keypadMapping = KEYPAD_MAPPING_NOKIA;
						else if ("motorola".equalsIgnoreCase(mappingStr))
							keypadMapping = KEYPAD_MAPPING_MOTOROLA;
						else if ("sony-ericsson".equalsIgnoreCase(mappingStr))
							keypadMapping = KEYPAD_MAPPING_SONY_ERICSSON;
					}
				}

				// test for any property overrides for various
				// keycodes
				{

					// Each entry maps the key the MIDlet would receive to the code named by the
					// property. Example: MPP-Keypad-Fire-Keycode=32 maps VK_ENTER (10) to 32.
					// Integer.valueOf throws NumberFormatException on a non-numeric value. That
					// exception reaches the outer catch and ends init early, leaving every later
					// setting unapplied.
					Map map = new HashMap();

					String upStr = this.preferences.getProperty("MPP-Keypad-Up-Arrow-Keycode");
					if (upStr != null) {
						map.put(new Integer(KeyEvent.VK_UP),
								Integer.valueOf(upStr));
					}
					String downStr = this.preferences.getProperty("MPP-Keypad-Down-Arrow-Keycode");
					if (downStr != null) {
						map.put(new Integer(KeyEvent.VK_DOWN),
								Integer.valueOf(downStr));
					}
					String leftStr = this.preferences.getProperty("MPP-Keypad-Left-Arrow-Keycode");
					if (leftStr != null) {
						map.put(new Integer(KeyEvent.VK_LEFT),
								Integer.valueOf(leftStr));
					}
					String rightStr = this.preferences.getProperty("MPP-Keypad-Right-Arrow-Keycode");
					if (rightStr != null) {
						map.put(new Integer(KeyEvent.VK_RIGHT),
								Integer.valueOf(rightStr));
					}
					String fireStr = this.preferences.getProperty("MPP-Keypad-Fire-Keycode");
					if (fireStr != null) {
						map.put(new Integer(KeyEvent.VK_ENTER),
								Integer.valueOf(fireStr));
					}
					// soft keys: left -6, right -7, middle -5
					String leftSoftKeyStr = this.preferences.getProperty("MPP-Keypad-Left-SoftKey-Keycode");
					if (leftSoftKeyStr != null) {
						map.put(new Integer(-6),
								Integer.valueOf(leftSoftKeyStr));
					}
					String rightSoftKeyStr = this.preferences.getProperty("MPP-Keypad-Right-SoftKey-Keycode");
					if (rightSoftKeyStr != null) {
						map.put(new Integer(-7),
								Integer.valueOf(rightSoftKeyStr));
					}
					String midSoftKeyStr = this.preferences.getProperty("MPP-Keypad-Middle-SoftKey-Keycode");
					if (midSoftKeyStr != null) {
						map.put(new Integer(-5),
								Integer.valueOf(midSoftKeyStr));
					}

					// An empty map is not stored, so keycodeOverrides stays the shared EMPTY_MAP
					// set by clear.
					if (!map.isEmpty()) {
						keycodeOverrides = map;
					}

				}

				// Size precedence, lowest first: the default content size, then the affiliate
				// size, then the skin's default screen size, then MPP-Width and MPP-Height. A bad
				// number in either property is logged and the earlier value kept.
				int w = DEFAULT_CONTENT_WIDTH;

				int h = DEFAULT_CONTENT_HEIGHT;
				// affiliate cobranded size, if configured
				if (this.affiliateWidth > 0) {
					w = this.affiliateWidth;
					h = this.affiliateHeight;
				}

				if (isSkinning() &&
					powerPanel instanceof SkinnablePanel) {
					w = ((SkinnablePanel) powerPanel).getDefaultScreenWidth();
					h = ((SkinnablePanel) powerPanel).getDefaultScreenHeight();
				}

				{
					String wStr = this.preferences.getProperty("MPP-Width");

					if (wStr != null) {
						try {

							w = Integer.parseInt(wStr.trim());

						}

						catch (NumberFormatException e) {
							System.err.println("Error parsing property 'MPP-Width' : " + wStr);
						}
					}
				}

				{
					String hStr = this.preferences.getProperty("MPP-Height");

					if (hStr != null) {
						try {

							h = Integer.parseInt(hStr.trim());

						}

						catch (NumberFormatException e) {
							System.err.println("Error parsing property 'MPP-Height' : " + hStr);
						}
					}
				}

				// allow control (on non-skinning only) of resizing
				if (this.skinning == null) {
					// Without a skin, the size goes through setPreferredSize, which may lower
					// scale. MPP-Resize is read afterwards. A differing resizable state is applied
					// to the window later on the event thread, and the window is re-packed only if
					// the size changed.
					boolean sizeChanged = this.setPreferredSize(w,
								h);
					{
						String resizableStr = this.preferences.getProperty("MPP-Resize");
						if (resizableStr != null) {
							this.resizable = "true".equals(resizableStr.trim().toLowerCase());
						}
					}
					if (this.getWindow() != null) {
						if (this.getWindow().isResizable() != this.resizable) {
							EventQueue.invokeLater(new Runnable() {
								public void run() {
									Controller.this.getWindow().setResizable(Controller.this.resizable);
								}
							});
						}

						// dynamically determine size
						if (sizeChanged) this.getWindow().pack();

					}
				}

				// a skinned player still caches its width and height
				else {
					// A skinned player stores the size directly, without setPreferredSize. If the
					// SkinnablePanel already exists, its skin and backdrop are rebuilt at that
					// size and the purchase page is fetched ahead of time.
					this.prefWidth = w;
					this.prefHeight = h;

					if (this.powerPanel instanceof SkinnablePanel) {
						((SkinnablePanel) this.powerPanel).updateSkin(this.prefWidth,
											   this.prefHeight);
						((SkinnablePanel) this.powerPanel).updateBackdrop();
						((SkinnablePanel) this.powerPanel).getSkinController().prefetchPurchasePage();
					}
				}

				{
					String repaintStr = this.preferences.getProperty("MPP-Suppress-Service-Repaints");
					if (repaintStr != null) {
						this.suppressServiceRepaints = "true".equals(repaintStr.trim().toLowerCase());
					}
				}

				// the tracker is only constructed under web start
				this.tracker = null;
				if (Controller.isWebStarted()) {
					// The client id is fetched by reflection. invokeStatic logs a failure and
					// returns null, and the tracker is then built with a null id.
					String trackerBaseStr = this.preferences.getProperty("MPP-Tracker-ID");
					if (trackerBaseStr != null) {

						Long clientID = (Long) Controller.invokeStatic("com.renverel.player.ClientID",
																	   "getClientID");
						this.tracker = new Tracker(trackerBaseStr,
												   this.name,
												   clientID);

					}
				}

			}

			// initialize the panels to powerplayer properties if no
			// properties
			else {

				// Without application properties, the skin stored under the key skin is adopted
				// only if it loads. A layered skin, one whose system property mpp.skin.type.<name>
				// equals layers, is checked through its MPP-Skin-Layer-Backdrop image. Any other
				// skin is checked through its display image. A skin that loads is also remembered
				// as defaultSkin for later MIDlets.
				String skinning = (String) powerPlayerProperties.get("skin");
				if (skinning != null) {
					String skinningType = System.getProperty("mpp.skin.type." +
															skinning);
					if ("layers".equals(skinningType)) {
						if (SkinResources.getImage(this,
												   skinning,
												   SkinResources.getSkinProperties(skinning).getProperty("MPP-Skin-Layer-Backdrop"),
												   true) != null) {
							this.skinning = skinning;
							powerPlayerProperties.put("defaultSkin",
													  skinning);
						}
					}
					else if (SkinResources.getDisplaySkinImage(this,
															   skinning) != null) {
						this.skinning = skinning;
						powerPlayerProperties.put("defaultSkin",
												  skinning);
					}
				}
			}

		}

		catch (Throwable t) {
			System.err.println("Error initializing controller: ");
			t.printStackTrace();
		}

	}

	/**
	 *  Gets the moreInfoLabel this demo should use (if any).
	 *
	 * @return    The moreInfoLabel to be used for the demo
	 */

	public String getMoreInfoLabel() {
		return moreInfoLabel;
	}

	// initialize to nothing
	public void clear() {
		// Resets per-MIDlet state to defaults. appProperties, preferences and the window are left
		// alone. Each panel reset is guarded by a null check, so the constructor can call this
		// before any panel exists.
		startTime = 0;
		elapsedTimeSoFar = 0;
		resizable = false;
		antialiasing = true;
		invertingKeypad = true;
		if (isSprintAltConfig()) {
			scale = 1.0;
		}
		else {
			scale = 2.0;
		}
		keypadMapping = KEYPAD_MAPPING_NONE;
		keycodeOverrides = Collections.EMPTY_MAP;

		// With an MppPlayer, the skin name comes from its mpp.player.skin property; without one,
		// it comes from the system property of that name. Null means no skin.
		if (this.player != null) {
			skinning = this.player.getPlayerProperty("mpp.player.skin");
		}
		else {
			skinning = System.getProperty("mpp.player.skin");
		}

		this.referenceURL = null;
		this.suppressServiceRepaints = false;
		this.suppressRecordStores = false;
		this.monoFont = null;
		this.propFont = null;
		this.preInitProperties = null;
		this.moreInfoLabel = DEFAULT_MORE_INFO_LABEL;
		if (this.sidebarPanel != null) this.sidebarPanel.buyButtonURL = null;

		name = null;
		midlet = null;
		this.midletClass = null;
		currentDisplayable = null;
		// The shared Display's current Displayable is cleared as well as the controller's own.
		Display.getDisplay(null)._setCurrentDisplayable(null);
		currentComponent = null;
		if (powerPanel instanceof SkinnablePanel) {
			((SkinnablePanel) powerPanel).setDisplayable(null);
		}
		else if (commandPanel != null) {
			commandPanel.setDisplayable(null);
		}

		if (commandPanel != null)
			commandPanel.setUseSoftButtons(false);
		if (tickerPanel != null) tickerPanel.setText(null);

		// The demo timer is stopped and the handler dropped, so the next _start creates a new
		// handler through DemoHandler.startDemo.
		if (this.demoHandler != null) {
			this.demoHandler.stopDemoTrackerTimer();
			this.demoHandler = null;
		}

		dynamicPanel = null;

	}

	public boolean isMIDletLoaded() {
		return this.midletClass != null;
	}

	/**
	 * Order: hide the window, stop the MIDlet, clear state, remove the focus listener, detach the
	 * window. stop returns before the MIDlet is destroyed, so its MidletStop thread may still be
	 * running when dispose returns.
	 */
	public void dispose() {
		hide();
		stop();
		clear();
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removeVetoableChangeListener(focusListener);

		setWindow(null);
	}

	public String getName() {
		return name;
	}

	/**
	 * Matches OS X anywhere in os.name. A missing property reads as the empty string and gives
	 * false.
	 */
	public static final boolean isMac() {
		return System.getProperty("os.name",
								  "").indexOf("OS X") != -1;
	}

	public static final boolean isWin() {
		return System.getProperty("os.name",
								  "").indexOf("Win") != -1;
	}

	/**
	 * On Windows with the native look and feel, the result is false only when os.name contains XP
	 * or 2003, swing.noxp is unset and the desktop reports XP themes as active; otherwise it is
	 * true. On OS X the result is false unless Metal is installed. Every other case returns true.
	 */
	public static final boolean isUsingSimpleButtonLayout() {

		String osName = System.getProperty("os.name");

		// special treatment for metal on windows--pure metal needs to
		// be swapped to simple layout
		if (osName.indexOf("Windows") >= 0) {
			if ("windows".equalsIgnoreCase(UIManager.getLookAndFeel().getID())) {
				if ((osName.indexOf("XP") >= 0 ||
					osName.indexOf("2003") >= 0) &&
					System.getProperty("swing.noxp") == null) {
					// must query the toolkit--if the windows look-and-feel
					// was installed but XP themes are turned off at the
					// OS-level, they will still be interpreted by swing to
					// know that they should be turned off.
					Boolean xpStatus = (Boolean) Toolkit.getDefaultToolkit().getDesktopProperty("win.xpstyle.themeActive");
					if (xpStatus != null && xpStatus.booleanValue())
						return false;
				}
				return true;
			}
		} else if (osName.indexOf("OS X") >= 0) {
			if (!"metal".equalsIgnoreCase(UIManager.getLookAndFeel().getID())) {
				return false;
			}
		}

		return true;
	}

	/**
	 *  Gets the powerPlayerProperties attribute of the Controller class
	 *
	 * @return    The powerPlayerProperties value
	 */

	public static Map getPowerPlayerProperties() {
		return powerPlayerProperties;
	}

	/**
	 * Fetched reflectively. invokeStatic logs a failure and returns null.
	 */
	public static Properties getCobrandPartnerProperties() {
		return (Properties) invokeStatic("com.renverel.player.PowerPlayerApp",
										 "getCobrandPartnerProperties");
	}

	public ImageIcon getImageIcon() {
		return this.icon;
	}

	public MIDlet getMIDlet() {
		return this.midlet;
	}

	public Class getMIDletClass() {
		return this.midletClass;
	}

	public Properties getPreferences() {
		return this.preferences;
	}

	public String getReferenceURL() {
		return this.referenceURL;
	}

	public void setReferenceURL(String referenceURL) {
		this.referenceURL = referenceURL;
	}

	/**
	 * Shows the skinned player at the cached size, then runs _start on a new MidletStart thread
	 * and returns true at once. Whether the MIDlet actually started is not reported to the caller.
	 */
	public boolean start() {

		if (this.powerPanel instanceof SkinnablePanel) {
			((SkinnablePanel) this.powerPanel).showPlayer(this.prefWidth,
								   this.prefHeight);
		}

		(new Thread(new Runnable() {
					public void run() {
						Controller.this._start();
					}
				},
				"MidletStart")).start();

		return true;
	}

	/**
	 * Does nothing and returns false unless a MIDlet class is set and no instance exists yet. A
	 * requested clear of record stores happens first. The stores are then read before the MIDlet
	 * constructor runs, so the new instance starts with the saved data already loaded.
	 */
	private boolean _start() {

		hideFrame = true;

		if (midlet == null &&
			midletClass != null) {

			try {
				// if quit and run again, then reinitialize record
				// stores
				if (clearRecordStores) {
					DatabaseAdapter.clearRecordStores(this.getAppProperty("MIDlet-Name"));
					clearRecordStores = false;
				}

				DatabaseAdapter.readRecordStores(this.getAppProperty("MIDlet-Name"),
												 this);

				Display.getDisplay(null)._setCurrentDisplayable(null);

				// The flag is off during construction, so a notifyDestroyed from inside the MIDlet
				// constructor is ignored.
				listeningToMidlet = false;

				midlet = (MIDlet) midletClass.newInstance();

				listeningToMidlet = true;

				if (tracker != null) tracker.start();

				// Time tracking starts before startApp, so startup time counts as time played.
				startTime = System.currentTimeMillis();

				elapsedTimeSoFar = 0;

				try {

					midlet._startApp();

				}

				catch (Throwable e) {

					// A failing startApp is shown in a dialog unless MPP-Suppress-MIDlet-Errors is
					// true, in which case it is only printed. Either way startup continues and the
					// method returns true.
					boolean suppressError = false;

					String suppressMidletErrorStr = this.getAppProperty("MPP-Suppress-MIDlet-Errors");
					if (suppressMidletErrorStr != null) {
						suppressError = "true".equalsIgnoreCase(suppressMidletErrorStr.trim());
					}
					if (suppressError) {
						System.err.println("Error: Exception during midlet startup: " + e.getMessage());
					}

					else {

						error("There was an error during MIDlet startup:\n" +
							  e.getClass() +
							  ": " +
							  e.getMessage(),
							  "Error Starting MIDlet");
						System.err.println("Error while starting midlet: ");
						e.printStackTrace();
					}

				}

				// From here on, contentPanel resizes reach componentResized. saveAndCleanUp and
				// setWindow(null) remove the listener.
				contentPanel.addComponentListener(this);

				// The demo handler is created on the first start and reused afterwards. A handler
				// made earlier through the mppdemo protocol is only initialized here. When a
				// handler exists, preferences are written at once (with false as the last
				// argument) and the handler receives the app properties.
				if (this.demoHandler == null) {
					this.demoHandler = DemoHandler.startDemo(this);
				}
				else if (!this.demoHandler.isInitialized()) {
					this.demoHandler.initialize();
				}

				if (this.demoHandler != null) {
					DatabaseAdapter.writePreferences(this.getPreferences(),
													 this.getAppProperty("MIDlet-Name"),
													 false);
					this.demoHandler.setAppProperties(this.getAppProperties());
				}
				return true;
			}
			catch (Throwable e) {
				error("There was an error during MIDlet startup processing:\n" +
					  e.getClass() +
					  ": " +
					  e.getMessage(),
					  "Error Starting MIDlet");
				System.err.println("Error in player processing while starting midlet: ");
				e.printStackTrace();
				return false;
			}

		}

		return false;
	}

	public void playerExited() {
		if (tracker != null) tracker.trackEvent("playerExit");
	}

	public void appWillStart() {
		if (tracker != null) tracker.trackEvent("newGameStarted");
	}

	/**
	 * Folds the time since startTime into elapsedTimeSoFar in whole seconds and marks tracking as
	 * stopped. A second call while stopped does nothing. Example: startTime 10,000 ms and a
	 * current time of 25,700 ms add 15 seconds; the 700 ms are dropped by integer division.
	 */
	public void pauseTimeTracking() {
		if (startTime > 0) {
			long endTime = System.currentTimeMillis();
			// time played in seconds
			long timePlayed = (endTime - startTime) / (long) 1000;
			elapsedTimeSoFar += (int) timePlayed;
			startTime = 0; // mark untracked
		}
	}

	/**
	 * Restarts tracking only when it is stopped, so repeated calls keep the first timestamp.
	 */
	public void unpauseTimeTracking() {
		if (startTime == 0) {
			startTime = System.currentTimeMillis();
		}
	}

	/**
	 * Acts only under Web Start. It sends a stop ping named MIDlet-Name/MIDlet-Version with the
	 * total seconds played, then resets both counters. With a demo handler, a slash and, if set,
	 * demoDuration=<setting> are appended. Example: 40 seconds banked by a pause plus 20 seconds
	 * since give timePlayed=60.
	 */
	private void pingStopEvent() {
		if (isWebStarted()) {
			String midletName = getAppProperty("MIDlet-Name");
			String midletVersion = getAppProperty("MIDlet-Version");
			String gameName = midletName + "/" + midletVersion;
			String data = null;
			if (startTime > 0) {
				long endTime = System.currentTimeMillis();
				long timePlayed = (endTime - startTime) / (long) 1000;
				timePlayed += (long) elapsedTimeSoFar;
				startTime = 0; // mark as untracked
				elapsedTimeSoFar = 0;
				data = "timePlayed=" + timePlayed;
			} else if (elapsedTimeSoFar > 0) {
				data = "timePlayed=" + elapsedTimeSoFar;
			}
			if (demoHandler != null) {
				if (data == null) data = "";
				else data += "/";
				if (demoHandler.getDemoDurationSetting() != null) {
					data += "demoDuration=" + demoHandler.getDemoDurationSetting();
				}
			}
			NetworkUtility.ping("stop",
								gameName,
								data);
		}
	}

	/**
	 * Returns at once if no MIDlet runs or a stop is already under way. The MIDlet is destroyed on
	 * a MidletStop thread, so the caller, often the event thread, is not blocked. That thread then
	 * halts the MIDlet's threads, clears the canvas, closes players and saves state before it
	 * clears stopThread.
	 */
	public void stop() {

		if (midlet == null) return;
		if (stopThread != null) return;

		pingStopEvent();

		// The MIDlet is captured first, because saveAndCleanUp on the stop thread nulls the midlet
		// field.
		final MIDlet _midlet = midlet;

		// M3G cleanup
		if (! (isSprintAltConfig() || isApplet()) ) {
			try {
				// Called with rethrow on, so a missing 3D library becomes a RuntimeException that
				// the catch below logs as information. This step is skipped under
				// isSprintAltConfig and for applets.
				Controller.invokeStatic("javax.microedition.m3g.Graphics3D",
										"_dispose",
										true);
			}
			catch (Throwable t) {
				System.err.println("Info: The M3G library is not loaded, cannot dispose of Graphics3D.");
			}
		}

		// destroy the midlet and save state on a new thread, to
		// release the event thread
		stopThread = new Thread(new Runnable() {
				public void run() {
					try {
						// Listening is off while destroyApp runs, so a notifyDestroyed from inside
						// it does not start a second teardown.
						listeningToMidlet = false;
						hideFrame = false;
						_midlet._destroyApp(true);
						listeningToMidlet = true;
					} catch (MIDletStateChangeException e) {
						System.err.println("The request to destroy the MIDlet was refused.");
					} catch (Throwable e) {
						System.err.println("Error while closing midlet: ");
						e.printStackTrace();
					}
					if (tracker != null) {
						tracker.stop();
						tracker = null;
					}

					// The order is: halt the MIDlet's threads, blank the canvas, close players,
					// then save. getCurrent still returns the MIDlet's Displayable here, because
					// saveAndCleanUp clears it afterwards.
					haltLater(_midlet.getClass().getClassLoader());
					clearCanvas(getCurrent());
					stopAllPlayers();

					saveAndCleanUp();
					stopThread = null;
				}
			},
				"MidletStop");

		stopThread.start();

		if (keypadPanel != null) {
			keypadPanel.closeInstructions();
		}

	}

	/**
	 * Resets the statics shared by every Controller: the default sizes, the catalog probe cache,
	 * the shared properties map and the applet flag. Until the next constructor runs,
	 * powerPlayerProperties is null, and isKiosk returns false.
	 */
	public void resetToDefaultState() {
		DEFAULT_CONTENT_WIDTH = 176;
		DEFAULT_CONTENT_HEIGHT = 208;
		catalogPresent = null;
		powerPlayerProperties = null;
		isApplet = false;
	}

	/**
	 * A null Displayable does nothing. If the adapter draws offscreen, the current image buffer is
	 * overwritten with transparent pixels on the event thread. A Canvas also has its target
	 * cleared, a skin's key generator detached, and its adapter cleaned.
	 */
	private void clearCanvas(Displayable d) {
		if (d == null) return;

		if (d._getAdapter().getOffscreenGraphics() != null) {

			// get the other allocated image in the curent display
			final Image img = getImageBuffer();

			if (img instanceof BufferedImage) {

				final BufferedImage currBuffer = (BufferedImage) img;

				// clear the buffer to transparent on the event thread
				SwingUtilities.invokeLater(new Runnable() {
						public void run() {

							int w = currBuffer.getWidth();
							int h = currBuffer.getHeight();

							// resusing buffer
							if (transparentImageData == null ||
								transparentImageSize.width != w ||
								transparentImageSize.height != h) {

								// 0x00ffffff is white with alpha 0. The array is reused while the
								// buffer keeps its size. Example: a 352x416 buffer needs 146,432
								// ints.
								transparentImageData = new int[w * h];
								Arrays.fill(transparentImageData,
											0x00ffffff);
								transparentImageSize.width = w;
								transparentImageSize.height = h;

							}

							currBuffer.setRGB(0,
											  0,
											  w,
											  h,
											  transparentImageData,
											  0,
											  w);

						}
					});
			}
		}

		if (d instanceof Canvas) {
			((CanvasAdapter) d._getAdapter())._clearTarget();
			if (isSkinning() &&
				powerPanel instanceof SkinnablePanel) {
				((SkinnablePanel) powerPanel).getSkinController().setCurrentKeyGenerator(null);
			}
			((CanvasAdapter) d._getAdapter()).cleanCanvas();
		}

	}

	/**
	 * Acts only under Web Start with a security manager installed. On the event thread, it calls
	 * the security manager's getThreadGroupForLoader by reflection for the MIDlet's class loader
	 * and stops that thread group. 300 ms later it stops each thread it enumerated beforehand, and
	 * the group again.
	 */
	private void haltLater(final ClassLoader loader) {
		// this only works under web start
		if (!isWebStarted()) {
			return;
		}

		EventQueue.invokeLater(new Runnable() {
				public void run() {
					try {
						// some frighteningly reflective code coming...
						SecurityManager security = System.getSecurityManager();
						if (security != null) {
							Class clazz = security.getClass();
							Method getThreadGroupForLoader = clazz.getMethod("getThreadGroupForLoader",
									new Class[] {ClassLoader.class});

							ThreadGroup group = (ThreadGroup) getThreadGroupForLoader.invoke(security,
									new Object[] {loader});

							// grab all threads
							final Thread[] threads = new Thread[15];
							final int num = group.enumerate(threads);

							group.stop();

							System.err.println("shutdown of midlet threads successful");

							ActionListener listener = new ActionListener() {
								public void actionPerformed(ActionEvent e) {
									for (int i = 0; i < num; i++) {
										try {
											threads[i].stop();
											group.stop();
											System.err.println("secondary shutdown of midlet threads successful");
										}
										catch (Exception e2) {
											System.err.println("Error while halting midlet: ");
											e2.printStackTrace();
										}
									}
								}
							};

							// A single-shot Swing timer runs the second pass on the event thread
							// 300 ms later.
							int delay = 300;

							Timer watcher = new Timer(delay, listener);
							watcher.setRepeats(false);
							watcher.start();

						}
					}

					catch (Exception e) {
						System.err.println("Error while halting midlet: ");
						e.printStackTrace();
					}
				}
			});
	}

	public Thread getStopThread() {
		return this.stopThread;
	}

	/**
	 * Thin wrappers over DatabaseAdapter's object store, keyed by name and independent of the
	 * loaded MIDlet.
	 */
	public Object getObjectFromDatabase(String name) {
		return DatabaseAdapter.readObject(name);
	}

	public boolean putObjectInDatabase(String name, Object object) {
		return DatabaseAdapter.writeObject(object, name);
	}

	public void removeObjectFromDatabase(String name) {
		DatabaseAdapter.removeObject(name);
	}

	public void clearRecordStores() {
		// defer until app is shut down
		clearRecordStores = true;
	}

	/**
	 * Clears at once, unlike clearRecordStores, for the loaded MIDlet's name. With no app
	 * properties, getAppProperty returns null and that null is passed on.
	 */
	public void clearRecordStoresNow() {
		clearRecordStoresNow(this.getAppProperty("MIDlet-Name"));
	}

	public void clearRecordStoresNow(String midletName) {
		DatabaseAdapter.clearRecordStores(midletName);
	}

	/**
	 * Synchronized; it is reached both from the stop thread and from _notifyDestroyed on the event
	 * thread. It writes preferences (with true as the last argument) and record stores, then
	 * detaches the UI and drops the MIDlet, its properties and the preInit properties. A skin has
	 * its info fields blanked unless the demo-over panel is showing.
	 */
	protected synchronized final void saveAndCleanUp() {

		if (demoHandler != null) {
			demoHandler.stopDemoTrackerTimer();
		}

		if (demoHandler != null) {
			demoHandler.stopDemoTrackerTimer();
		}

		// Saving must come before appProperties is nulled below, because both writes take the
		// MIDlet name from it.
		if (appProperties != null) {

			DatabaseAdapter.writePreferences(getPreferences(),
											 getAppProperty("MIDlet-Name"),
											 true);
			DatabaseAdapter.writeRecordStores(getAppProperty("MIDlet-Name"),
											  this);

		}

		contentPanel.removeComponentListener(this);
		commandPanel.clear();
		titleLabel.setText(BLANK_TITLE);

		// setCurrent(null) empties contentPanel and clears the Display's current Displayable. It
		// runs while midlet is still set, so Display.getDisplay receives this MIDlet.
		setCurrent(null);

		midlet = null;
		appProperties = null;
		this.preInitProperties = null;

		if (isSkinning() &&
			powerPanel instanceof SkinnablePanel &&
			!isDemoOverDisplayed()) {

			applyMidletInfoToSkinnablePanel(null,
							(SkinnablePanel) powerPanel);

			if (this.getDemoTimeRemainingComponent() != null) {
				this.getDemoTimeRemainingComponent().setText("");
			}

		}

	}

	/**
	 * The list is copied and emptied before closing, so it ends empty even when a close throws.
	 * Each failure is logged and the loop continues with the rest.
	 */
	private final void stopAllPlayers() {
		Iterator iter = new LinkedList(players).iterator();
		players.clear();
		tonePlayer = null;
		while (iter.hasNext()) {
			try {
				((Player) iter.next()).close();
			}

			catch (Throwable t) {
				System.err.println("Error while stopping player: " + t);
			}

		}

	}

	/**
	 * Starts the background stop and reports true before the MIDlet is actually destroyed.
	 */
	public boolean quit() {
		stop();
		return true;
	}

	public void show() {

		if (playerFrame == null) return;

		if (!playerFrame.isVisible()) {

			if (!isKiosk()) {
				playerFrame.pack();

				// Example: a 1,024x800 skin on a 1,280x768 screen exceeds only the height, so the
				// skin is wrapped in a scroll pane whose vertical bar is always shown.
				if (isSkinning() && playerFrame.getContentPane().getComponentCount() == 1) {
					Dimension pSize = playerFrame.getPreferredSize();
					Dimension sSize = Toolkit.getDefaultToolkit().getScreenSize();

					// ensure no paint problems on small monitors
					if (pSize.width > sSize.width || pSize.height > sSize.height) {

						Component sPanel = playerFrame.getContentPane().getComponent(0);
						playerFrame.getContentPane().remove(sPanel);

						JScrollPane skinScroll = new JScrollPane(sPanel);

						playerFrame.getContentPane().add(skinScroll);

						if (pSize.height > sSize.height) {
							skinScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
						}

					}

				}

			}

			EventQueue.invokeLater(new Runnable() {
				public void run() {
					if (isKiosk()) {
						GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
						if (gd.isFullScreenSupported()) {
							Component sp = Controller.this.playerFrame.getContentPane().getComponent(0);
							if (sp instanceof SkinnablePanel) {

								// Kiosk full screen is entered only once per controller. The
								// display mode is the smallest one that covers the skin.
								if (!Controller.this.fullScreenEnabled) {
									gd.setFullScreenWindow(Controller.this.playerFrame);
									gd.setDisplayMode(getBestDisplayMode(gd,
																		 (SkinnablePanel) sp));
									Controller.this.fullScreenEnabled = true;
								}

							}
							else {
								Controller.this.playerFrame.setVisible(true);
							}

						}
						else {
							Controller.this.playerFrame.setVisible(true);
						}

					}
					else {
						Controller.this.playerFrame.setVisible(true);
					}
				}
			});

		}

		else {

			if (!isKiosk()) {
				playerFrame.toFront();
			}

		}

		setFocusOnCurrentComponent();
	}

	public void hide() {

		if (playerFrame == null) return;

		playerFrame.setVisible(false);

	}

	/**
	 * Starts from the current mode and takes any mode that covers the skin and is strictly smaller
	 * in both dimensions than the best so far. Among modes of the same size as the best, one with
	 * more bits per pixel wins, or otherwise one with a higher refresh rate. Example: a 900x700
	 * skin, current mode 1280x1024 and modes 1024x768 and 800x600 give 1024x768, since 800x600 is
	 * too small.
	 */
	protected final DisplayMode getBestDisplayMode(GraphicsDevice gd,
			SkinnablePanel skinnablePanel) {
		Dimension skinSize = skinnablePanel.getSkinSize();
		DisplayMode[] allModes = gd.getDisplayModes();
		DisplayMode dm = gd.getDisplayMode();
		for (int i = 0; i < allModes.length; i++) {
			if ((allModes[i].getWidth() >= skinSize.width) &&
				(allModes[i].getHeight() >= skinSize.height)) {
				if (allModes[i].getWidth() < dm.getWidth() &&
					allModes[i].getHeight() < dm.getHeight()) {
					// smallest mode we can find that at least covers skin
					dm = allModes[i];
				} else if (allModes[i].getWidth() == dm.getWidth() &&
						   allModes[i].getHeight() == dm.getHeight()) {
					if (allModes[i].getBitDepth() > dm.getBitDepth()) {
						// deeper bits than other modes of the same
						// dimensions
						dm = allModes[i];
					} else if (allModes[i].getRefreshRate() >
							   dm.getRefreshRate()) {
						// higher refresh rate than other modes of
						// the same dimensions
						dm = allModes[i];
					}
				}
			}
		}
		return dm;
	}

	public JFrame getWindow() {
		return this.playerFrame;
	}

	/**
	 * Records the applet and builds the skinned panel into its content pane at once, using the
	 * current skin name.
	 */
	public void setApplet(JApplet applet) {
		this.playerApplet = applet;
		configureSkinnablePanel(this.skinning);
	}

	/**
	 * Under isEaAltConfig a frame, once set, is never replaced, not even by null. Setting null
	 * only detaches the resize listener. A frame gets either the plain layout (phone face,
	 * optional sidebar on the west, keypad on the east) or the skinned panel. Unless in kiosk
	 * mode, it is then titled, given the MIDlet icon and packed.
	 */
	public void setWindow(JFrame playerFrame) {
		// the window is only set once under the ea alternate config
		if (this.playerFrame != null &&
			Controller.isEaAltConfig()) return;

		this.playerFrame = playerFrame;

		// clearing the window
		if (this.playerFrame == null) {
			contentPanel.removeComponentListener(this);
		}

		else {

			configureSelectors();

			if (skinning == null) {

				playerPanel.setResizable(resizable);

				applyPhoneFace();

				// Parent checks keep repeated setWindow calls from adding the same panel again.
				if (this.powerPanel.getParent() != this.playerFrame.getContentPane()) {
					this.playerFrame.getContentPane().add(powerPanel,
														  BorderLayout.CENTER);
				}

				// add sidebar panel if the app property isn't set
				if (getBooleanProperty("MPP-Show-Sidebar",
									   true)) {
					// configureSidebarPanel(true) fills the sidebar and hides its three demo count
					// panels.
					getSidebarPanel();
					this.configureSidebarPanel(true);
					if (this.sidebarPanel.getParent() != this.playerFrame.getContentPane()) {
						this.playerFrame.getContentPane().add(this.sidebarPanel,
															  BorderLayout.WEST);
					}
				}
				else if (this.sidebarPanel != null &&
						 this.sidebarPanel.getParent() == this.playerFrame.getContentPane()) {
					this.playerFrame.getContentPane().remove(this.sidebarPanel);
				}

				createKeypadPanel();
				configureKeypadPanel();
				// The keypad uses its small mode exactly when scale is 1.0.
				this.keypadPanel.setSmallMode(this.scale == 1.0);
				if (this.keypadPanel.getParent() != this.powerPanel) {
					this.powerPanel.add(this.keypadPanel,
										BorderLayout.EAST);
				}
			}

			else {
				configureSkinnablePanel(this.skinning);
			}

			if (!isKiosk()) {
				// set the name and icon on the window, if they exist
				String name = this.getName();
				if (name != null && name.trim().length() > 0)
					this.playerFrame.setTitle(name);
				if (this.getImageIcon() != null)
					this.playerFrame.setIconImage(this.getImageIcon().getImage());
				this.playerFrame.pack();
			}
		}
	}

	/**
	 * On the first call, the plain panels are emptied and containerPanel is rebuilt with title,
	 * content and ticker. A SkinnablePanel, or its layered variant, is then created for the skin
	 * and installed as powerPanel in the applet or frame. Later calls reuse that panel, rebuilding
	 * the skin only when the name changed and refreshing the dynamic panel and MIDlet info. Either
	 * way, a current component is reattached for key events.
	 */
	private void configureSkinnablePanel(String skinning) {

		SkinnablePanel skinnablePanel = null;

		if (!(this.powerPanel instanceof SkinnablePanel)) {
			// remove the components from the frame
			if (playerApplet != null) playerApplet.getContentPane().removeAll();
			else playerFrame.getContentPane().removeAll();
			powerPanel.removeAll();
			playerPanel.removeAll();
			playerPanel.mainPanel.removeAll();
			playerPanel.componentPanel.removeAll();
			playerPanel.mattePanel.removeAll();
			containerPanel.removeAll();
			// this needs to be non-opaque to allow the skinnabale
			// panel to show through, if any, when no current
			// displayable
			containerPanel.setOpaque(false);

			// also reset the layout manager so that it isn't set
			// to a null layout
			containerPanel.setLayout(new BorderLayout());

			containerPanel.add(titleLabel,
							   BorderLayout.NORTH);
			containerPanel.add(contentPanel,
							   BorderLayout.CENTER);
			containerPanel.add(tickerPanel,
							   BorderLayout.SOUTH);
			// hide labels until the displayables are set
			titleLabel.setVisible(false);
			tickerPanel.setVisible(false);

			String skinType = null;
			if (this.player != null) {
				skinType = this.player.getPlayerProperty("mpp.skin.type." + skinning);
			}
			else {
				skinType = System.getProperty("mpp.skin.type." + skinning);
			}

			// The layered variant is chosen when mpp.skin.type.<skin>, read from the player or
			// from system properties, equals layers.
			if ("layers".equals(skinType)) {
				// replace the skinnable panel with the
				// layered version
				skinnablePanel = new LayeredSkinnablePanel(this,
						skinning);
			}
			else {
				skinnablePanel = new SkinnablePanel(this,
													skinning);
			}

			// need to preset the size.
			setPreferredSize(skinnablePanel.getDefaultScreenWidth(),
							 skinnablePanel.getDefaultScreenHeight());

			if (this.dynamicPanel != null) skinnablePanel.setDynamicPanel(this.dynamicPanel);
			// set the midlet's panel (if any)
			skinnablePanel.setScreen(containerPanel,
									 false);

			skinnablePanel.configureCatalogComponent();

			// apply the text info from the midlet, if any, and its backdrop
			applyMidletInfoToSkinnablePanel(this.getAppProperties(),
											skinnablePanel);
			skinnablePanel.updateBackdrop();

			powerPanel = skinnablePanel;

			// Kiosk mode centres the skin at its own size on a black GridBagLayout pane, with no
			// stretching.
			if (isKiosk()) {
				playerFrame.getContentPane().setLayout(new GridBagLayout());
				playerFrame.getContentPane().setBackground(Color.black);
				playerFrame.getContentPane().add(powerPanel,
												 new GridBagConstraints(0,
														 0,
														 1,
														 1,
														 0.0,
														 0.0,
														 GridBagConstraints.CENTER,
														 GridBagConstraints.NONE,
														 new Insets(0,
																 0,
																 0,
																 0),
														 0,
														 0));
			}

			else {
				if (playerApplet != null) playerApplet.getContentPane().add(powerPanel,
							BorderLayout.CENTER);
				else playerFrame.getContentPane().add(powerPanel,
														  BorderLayout.CENTER);
			}

		}

		else {

			skinnablePanel = (SkinnablePanel) powerPanel;

			if (!skinning.equals(skinnablePanel.getResourceName())) {
				// need to update the overlay or the skin
				skinnablePanel.updateSkin(this.prefWidth,
							   this.prefHeight);
			}

			if (this.dynamicPanel != skinnablePanel.getDynamicPanel()) {
				skinnablePanel.setDynamicPanel(this.dynamicPanel);
			}

			applyMidletInfoToSkinnablePanel(this.getAppProperties(),
											skinnablePanel);

		}

		if (currentComponent != null) {
			skinnablePanel.listenForKeyEvents(this.currentComponent);

			// have to reset this so the displayable gets set the
			// current commands in the event thread
			skinnablePanel.setDisplayable(this.currentDisplayable);

		}

	}

	/**
	 * Each field prefers the MPP- key over the MIDlet- key, and falls back to empty text. When a
	 * MIDlet is loaded, its appProperties are read instead of the argument, so the argument
	 * supplies the text only when no MIDlet is loaded, as in preInit. Null blanks every field, and
	 * setMidletProperties receives the argument as passed.
	 */
	private void applyMidletInfoToSkinnablePanel(Properties properties,
			SkinnablePanel skinnablePanel) {

		String name = "";
		String vendor = "";
		String version = "";
		String description = "";
		String url = "";

		if (properties != null) {

			Properties midletProperties = this.getAppProperties();
			if (midletProperties == null)
				midletProperties = properties;

			String propName = midletProperties.getProperty("MPP-Name");
			if (propName == null)
				propName = midletProperties.getProperty("MIDlet-Name");
			if (propName != null)
				name = propName;

			String vendorName = midletProperties.getProperty("MPP-Vendor");
			if (vendorName == null)
				vendorName = midletProperties.getProperty("MIDlet-Vendor");
			if (vendorName != null)
				vendor = vendorName;

			String versionNumber = midletProperties.getProperty("MPP-Version");
			if (versionNumber == null)
				versionNumber = midletProperties.getProperty("MIDlet-Version");
			if (versionNumber != null)
				version = versionNumber;

			String gameDescription = midletProperties.getProperty("MPP-Description");
			if (gameDescription == null)
				gameDescription = midletProperties.getProperty("MIDlet-Description");
			if (gameDescription != null)
				description = gameDescription;

			String gameURL = midletProperties.getProperty("MPP-Info-URL");
			if (gameURL == null)
				gameURL = midletProperties.getProperty("MIDlet-Info-URL");
			if (gameURL != null)
				url = gameURL;

		}

		skinnablePanel.applyMidletName(name);

		if (skinnablePanel.getMidletVendorLabel() != null) {
			skinnablePanel.getMidletVendorLabel().setText(vendor);
		}

		if (skinnablePanel.getMidletVersionLabel() != null)
			skinnablePanel.getMidletVersionLabel().setText(version);

		skinnablePanel.applyMidletDescription(description);

		if (skinnablePanel.getMidletInfoURLTextComponent() != null)
			skinnablePanel.getMidletInfoURLTextComponent().setText(url);

		skinnablePanel.setMidletProperties(properties);

	}

	/**
	 * Under Web Start, a BackdropPanel becomes the content pane once and sizes the affiliate
	 * layout from its image; the method then returns true. Otherwise the face comes from the
	 * MPP-Phone-Face preference, then the app property, defaulting to artdeco. none means no face,
	 * and a name without a faces/<name> resource falls back to artdeco. The result is whatever
	 * applySkin returns.
	 */
	private boolean applyPhoneFace() {

		if (USING_BACKDROP) {
			if (!(playerFrame.getContentPane() instanceof Controller.BackdropPanel)) {
				BackdropPanel backdropPanel = new BackdropPanel();
				playerFrame.setContentPane(backdropPanel);
				configureAffiliateBackdrop(backdropPanel.getImageIcon().getIconWidth(),
										   backdropPanel.getImageIcon().getIconHeight());
			}
			return true;
		}

		if (appProperties == null) {
			return playerPanel.applySkin("artdeco");
		}

		String face = (String) this.getPreferences().get("MPP-Phone-Face");

		// if nothing set in preferences, use the app properties
		if (face == null) {
			face = this.getAppProperty("MPP-Phone-Face");
		}

		if (face == null || face.equals("")) {
			face = "artdeco";
		}

		else {
			face = face.trim().toLowerCase();
		}

		if ("none".equals(face))
			return playerPanel.applySkin(null);

		if (Controller.this.getClass().getResource("faces/" + face) == null) {
			face = "artdeco";
		}

		return playerPanel.applySkin(face);

	}

	/**
	 * Acts only when mpp.origin is set and images/<origin>/affiliate.properties exists.
	 * MPP-Screen-Width and -Height are given at doubled size, so the MIDlet size, the matte
	 * minimum and the remembered affiliate size are each half of them. Example: 480 and 640 give a
	 * 240x320 MIDlet screen. The screen location then uses the full values and the backdrop size.
	 */
	private void configureAffiliateBackdrop(int backdropWidth,
			int backdropHeight) {
		String affiliateName = System.getProperty("mpp.origin");
		// when an affiliated site loads the player, adjust the size
		// of the demo and the central miniscreen accordingly
		if (affiliateName != null &&
			!affiliateName.trim().equals("")) {
			InputStream in = Controller.this.getClass().getResourceAsStream("images/" +
													   affiliateName.trim() +
													   "/affiliate.properties");
			if (in != null) {
				PropertyResourceBundle affiliateProperties = null;
				try {
					affiliateProperties = new PropertyResourceBundle(in);
					in.close();
				}

				catch (IOException e) {
					return;
				}

				String widthStr = null;
				String heightStr = null;
				// The defaults are doubled, matching the doubled scale the affiliate values use.
				int width = DEFAULT_CONTENT_WIDTH * 2;
				int height = DEFAULT_CONTENT_HEIGHT * 2;

				try {
					widthStr = affiliateProperties.getString("MPP-Screen-Width");
					heightStr = affiliateProperties.getString("MPP-Screen-Height");
					width = Integer.parseInt(widthStr);
					height = Integer.parseInt(heightStr);
					this.setPreferredSize(width / 2,
										  height / 2);
					// this should set the minimum size on the
					// panel, rather than just call
					// setPrefer
					this.playerPanel.setMinimumMatteSize(width / 2,
									height / 2);
					// and these later for returning to the default
					// size, if we switch to the catalog, for
					// example
					this.affiliateWidth = width / 2;
					this.affiliateHeight = height / 2;

				}

				catch (MissingResourceException e) {
					// nothing to do
				}

				catch (NumberFormatException e) {
					System.err.println("ERROR: The affiliate properties file contains invalid values for one or both of these" +
									   "properties: " +
									   "MPP-Screen-Width" +
									   " = " +
									   widthStr +
									   ", " +
									   "MPP-Screen-Height" +
									   " = " +
									   heightStr);
					width = DEFAULT_CONTENT_WIDTH * 2;
					height = DEFAULT_CONTENT_HEIGHT * 2;
				}

				// we can use the size of the miniscreen
				// change, to adjust its location
				String xStr = null;
				String yStr = null;
				try {
					xStr = affiliateProperties.getString("MPP-Screen-Location-X");
					yStr = affiliateProperties.getString("MPP-Screen-Location-Y");
					int centerX = Integer.parseInt(xStr);
					int centerY = Integer.parseInt(yStr);
					this.playerPanel.setMattePanelLocation(centerX,
									centerY,
									width,
									height,
									backdropWidth,
									backdropHeight);

				}

				catch (MissingResourceException e) {
					// nothing to do
				}

				catch (NumberFormatException e) {
					System.err.println("ERROR: The affiliate properties file contains invalid values for one or both of these" +
									   "properties: " +
									   "MPP-Screen-Location-X" +
									   " = " +
									   xStr +
									   ", " +
									   "MPP-Screen-Location-Y" +
									   " = " +
									   yStr);
				}

			}

		}
	}

	/**
	 * Every step goes through reflection. A new catalog is created on each call, the key is looked
	 * up, and a URL that is found is opened through openURLAction. Then the single catalog
	 * controller is given the buttons, and its panel replaces contentPanel's children. Any failure
	 * is printed, leaving whatever the earlier steps already changed.
	 */
	public void switchToCatalog(String midletMiniDownloadURL,
								JButton bottomButton1,
								JButton bottomButton2,
								ActionListener openURLAction) {
		try {
			this.catalog = Controller.constructInstance("com.renverel.catalog.Catalog");

			// search for URL
			if (midletMiniDownloadURL != null) {
				URL url = (URL) Controller.invoke(this.catalog,
											   "getURLForKey",
											   new Object[] {midletMiniDownloadURL});

				if (url != null) {
					openURLAction.actionPerformed(new ActionEvent(this,
										   0,
										   url.toString()));

				}
				else {
					System.err.println("switchToCatalog: not found in catalog: " +
									   midletMiniDownloadURL);
				}

			}

			contentPanel.removeAll();
			// this shouldn't be done again.
			if (this.catalogController == null) {
				this.catalogController = Controller.constructInstance("com.renverel.catalog.CatalogController",
										   new Object[] {this.catalog,
										   openURLAction});
			}
			// this should be done now that we might have newly cobranded
			// buttons as well
			Controller.invoke(this.catalogController,
							  "setButtons",
							  new Object[] {bottomButton1,
							  bottomButton2});

			contentPanel.add((JPanel) Controller.invoke(this.catalogController,
					"getPanel"),
							 BorderLayout.CENTER);

			contentPanel.updateUI();
			this.updateUI();

			// Pings the catalog controller with Boolean.FALSE once its panel is in place.
			Controller.invoke(this.catalogController,
							  "ping",
							  new Object[] {Boolean.FALSE});

		}

		catch (Throwable t) {
			System.err.println("switchToCatalog: error: ");
			t.printStackTrace();
		}

	}

	public Object getCatalogController() {
		return this.catalogController;
	}

	/**
	 * Does nothing when no Displayable has been shown yet.
	 */
	public void switchToPlayer() {

		if (this.currentDisplayable != null) {
			setCurrent(this.currentDisplayable);
		}

	}

	public void showAbout() {

	}

	/**
	 * Uses the permanent focus owner, which stays on the text component while a menu temporarily
	 * holds focus. Owners that are not text components are ignored.
	 */
	public void editCut() {
		Component cmp = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
		if (cmp instanceof JTextComponent) {
			JTextComponent c = (JTextComponent) cmp;
			c.cut();
		}
	}

	public void editCopy() {
		Component cmp = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
		if (cmp instanceof JTextComponent) {
			JTextComponent c = (JTextComponent) cmp;
			c.copy();
		}
	}

	public void editPaste() {
		Component cmp = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
		if (cmp instanceof JTextComponent) {
			JTextComponent c = (JTextComponent) cmp;
			c.paste();
		}
	}

	public void editSelectAll() {
		Component cmp = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
		if (cmp instanceof JTextComponent) {
			JTextComponent c = (JTextComponent) cmp;
			c.selectAll();
		}

	}

	/**
	 * Without app properties, the default is returned. A stored preference wins over the app
	 * property. When only the app property is present and its value differs from the default, the
	 * value is copied into preferences so that it is saved with them. Example: default true and an
	 * app property of false return false and store false. Boolean.valueOf treats anything other
	 * than true, in any case, as false.
	 */
	private boolean getBooleanProperty(String name,
									   boolean defaultValue) {
		boolean ret = defaultValue;

		if (this.appProperties != null) {
			String value = (String) this.getPreferences().get(name);

			// if no property set in preferences (will be blank
			// unless previously set) then try the app
			// properties.
			if (value != null) {
				ret = Boolean.valueOf(value.trim()).booleanValue();
			}

			else {
				value = this.getAppProperty(name);
				if (value != null) {
					ret = Boolean.valueOf(value.trim()).booleanValue();
				}
				// store it now
				if (ret != defaultValue) {
					this.getPreferences().put(name,
										 Boolean.toString(ret));
				}
			}
		}

		return ret;

	}

	/**
	 *  Enables or disables keypad events, on the skin or on the keypad panel.
	 *
	 * @param  enable  Whether to enable the keypad or not.
	 */
	public void enableKeypadEvents(boolean enable) {

		if (this.powerPanel instanceof SkinnablePanel)
			((SkinnablePanel) this.powerPanel).getSkinController().enableKeypad(enable);
		else {
			createKeypadPanel();
			this.keypadPanel.enableKeypad(enable);
		}

	}

	/**
	 * Acts only while a MIDlet's properties are loaded. keypadSelector must have been set.
	 */
	public void toggleKeypad() {
		if (appProperties != null) {
			keypadSelector.setSelected(!keypadSelector.isSelected());
			enableKeypad(keypadSelector.isSelected());
		}
	}

	/**
	 * Enabling with no keypad present adds a newly configured keypad east of the player. Disabling
	 * removes the keypad, lets it clean up and drops it, so a later enable builds a fresh one.
	 * Both paths re-pack the frame.
	 */
	public void enableKeypad(boolean enabled) {
		if (enabled && keypadPanel == null) {
			createKeypadPanel();
			configureKeypadPanel();
			keypadPanel.setSmallMode(scale == 1.0);
			powerPanel.add(keypadPanel,
						   BorderLayout.EAST);
			keypadPanel.invalidate();
			// need to resize the frame to show the keypad
			redrawPlayerFrame();
		} else if (!enabled && keypadPanel != null) {
			powerPanel.remove(keypadPanel);
			keypadPanel.cleanUp();
			keypadPanel = null;
			redrawPlayerFrame();
		}
	}

	private void createKeypadPanel() {
		if (keypadPanel == null) {
			keypadPanel = new KeypadPanel(this);
		}
	}

	/**
	 * Connects the keypad to the current component. The instructions button is shown only when
	 * MPP-Instructions has non-blank text, and is labelled by MPP-Instructions-Label or by the
	 * instructionsItem string from the PowerPlayer bundle.
	 */
	private void configureKeypadPanel() {
		if (keypadPanel != null) {
			// configure control
			if (currentComponent != null) {
				keypadPanel.listenForKeyEvents(currentComponent);
			}
			// now, enable instructions button if instructions exist
			boolean enableInstructionsButton = false;
			if (getAppProperties() != null) {
				String instructions = getAppProperty("MPP-Instructions");
				enableInstructionsButton = !(instructions == null || instructions.trim().equals(""));
				if (enableInstructionsButton) {
					// see if instructions label should be used
					String label = getAppProperty("MPP-Instructions-Label");
					if (label == null || label.trim().equals("")) {
						// use default label
						ResourceBundle bundle = ResourceBundle.getBundle("PowerPlayer",
											Locale.getDefault());
						keypadPanel.getInstructionsButton().setText(bundle.getString("instructionsItem"));
					} else {
						// use given label
						keypadPanel.getInstructionsButton().setText(label.trim());
					}
				}
			}
			keypadPanel.getInstructionsButton().setVisible(enableInstructionsButton);
			keypadPanel.getInstructionsButton().setEnabled(enableInstructionsButton);
			keypadPanel.resetInstructions();
		}
	}

	public void toggleSidebar() {
		sidebarSelector.setSelected(!sidebarSelector.isSelected());
		enableSidebar(sidebarSelector.isSelected());
	}

	/**
	 * Whether the sidebar is showing is judged by its presence in the content pane, not by a flag.
	 * Adding moves the frame left by the sidebar's preferred width, but not past x=2; removing
	 * moves it right by the sidebar's current width. Either way the player stays where it was on
	 * screen, and the choice is stored under MPP-Show-Sidebar.
	 */
	public void enableSidebar(boolean enabled) {
		boolean isEnabled = false;
		Component[] comps = playerFrame.getContentPane().getComponents();
		for (int i = 0; i < comps.length; i++) {
			if (comps[i] == sidebarPanel) {
				isEnabled = true;
				break;
			}
		}
		if (enabled && !isEnabled) {
			// add the sidebar panel

			// get the current location of the frame
			Point origin = playerFrame.getLocation();

			getSidebarPanel();
			configureSidebarPanel(false);   // better not to hide the
			// demo panels is user is showing
			// the panel for the first time
			playerFrame.getContentPane().add(sidebarPanel,
											 BorderLayout.WEST);
			sidebarPanel.invalidate();

			// now adjust location if possible
			int panelWidth = sidebarPanel.getPreferredSize().width;
			// Example: a frame at x=100 and a 180-pixel sidebar put the frame at 2, not at -80.
			int newX = origin.x - panelWidth;
			if (newX < 2)
				newX = 2;

			playerFrame.setLocation(newX,
									origin.y);
			// need to resize the frame to show the sidebar
			redrawPlayerFrame();

			// store the prefereness for later retrieval
			if (this.getPreferences() != null) {
				this.getPreferences().put("MPP-Show-Sidebar",
									 Boolean.TRUE.toString());
			}
		} else if (!enabled && isEnabled) {
			// remove the sidebar panel

			// get the current location of the frame
			Point origin = playerFrame.getLocation();

			int panelWidth = sidebarPanel.getSize().width;

			playerFrame.getContentPane().remove(sidebarPanel);

			// now adjust location if possible
			int newX = origin.x + panelWidth;
			playerFrame.setLocation(newX,
									origin.y);

			// need to resize the frame to hide the sidebar
			redrawPlayerFrame();

			// store the prefereness for later retrieval
			if (this.getPreferences() != null) {
				this.getPreferences().put("MPP-Show-Sidebar",
									 Boolean.FALSE.toString());
			}
		}
	}

	/**
	 * Created on first request and kept for the controller's lifetime.
	 */
	public SidebarPanel getSidebarPanel() {
		if (sidebarPanel == null) {
			sidebarPanel = new SidebarPanel(this);
		}
		return sidebarPanel;
	}

	/**
	 * A skin supplies its own demo info label; otherwise the sidebar's label is used, which
	 * creates the sidebar if needed.
	 */
	public JLabel getDemoTimeRemainingComponent()
	{
	    if (this.powerPanel instanceof SkinnablePanel)
	    {
	        return ((SkinnablePanel) this.powerPanel).getDemoInfoLabel();

	    }

	    return getSidebarPanel().demoTimeRemainingLabel;

	}

	/**
	 * Fills the sidebar from the app properties, or, with no MIDlet, from the PowerPlayer bundle.
	 * Under Web Start, MPP-Suppress-Catalog sets the catalog controls and MPP-Buy-Button-Info sets
	 * the buy button. A buy or free label already placed, for instance by preInit, is kept. The
	 * purchase handler is then asked to check for a purchase.
	 */
	private void configureSidebarPanel(boolean hideDemoPanels) {

		if (sidebarPanel != null) {

			sidebarPanel.setLoading(false);

			moreInfoLabel = DEFAULT_MORE_INFO_LABEL;
			sidebarPanel.buyButtonURL = null;

			ResourceBundle bundle = ResourceBundle.getBundle("PowerPlayer",
								Locale.getDefault());

			if (appProperties != null) {
				String description = getAppProperty("MPP-Description");
				if (description == null) {
					description = getAppProperty("MIDlet-Description");
				}

				sidebarPanel.midletNameTextField.setText(getAppProperty("MIDlet-Name") + ' ');
				sidebarPanel.configureFields(appProperties);
				sidebarPanel.vendorTextField.setText(' ' +
										   getAppProperty("MIDlet-Vendor") + ' ');
				sidebarPanel.descriptionTextComponent.setText(description);
				sidebarPanel.setMoreInfoURL(getAppProperty("MIDlet-Info-URL"),
											getAppProperty("MPP-Info-URL-Label"));
				sidebarPanel.setMidletInfoImageURL(getAppProperty("MPP-MIDlet-Info-Image-URL"));

				if (Controller.isWebStarted()) {

					// resetAppAction is changed on the event thread; it is disabled while the
					// catalog is suppressed.
					final boolean catalogSuppressed =
						"true".equalsIgnoreCase(getAppProperty("MPP-Suppress-Catalog"));

					sidebarPanel.catalogButton.setVisible(!catalogSuppressed);
					// false under suppress catalog, else true
					SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								resetAppAction.setEnabled(!catalogSuppressed);
							}
					});

					sidebarPanel.setMoreAppsInfo("http://_get_more_apps_",
												 bundle.getString("gotoCatalogLinkString"),
												 bundle.getString("gotoCatalogLabel"));
				}

				else {

					sidebarPanel.setMoreAppsInfo(null,
												 null,
												 null);
				}

				if (Controller.isWebStarted()) {

					// The buyItem text is cut at its first space. Labels set by enablePurchase or
					// preInit begin with buyItem, so they match this prefix and are left in place.
					String cleanBuyButtonName = bundle.getString("buyItem");
					int space = cleanBuyButtonName.indexOf(' ');
					if (space >= 0) cleanBuyButtonName = cleanBuyButtonName.substring(0, space);
					String freeButtonName = bundle.getString("freeItem");

					String buyButtonInfo = getAppProperty("MPP-Buy-Button-Info");
					if (buyButtonInfo != null) {
						configureBuyButton(buyButtonInfo);
						sidebarPanel.buyButton.setVisible(true);
					}

					// make sure it's not a purchase button; this can
					// be set by preinit before this call comes in
					else if (!sidebarPanel.buyButton.getText().startsWith(cleanBuyButtonName) &&
							 !sidebarPanel.buyButton.getText().startsWith(freeButtonName)) {
						sidebarPanel.buyButton.setText(this.moreInfoLabel);
						sidebarPanel.buyButton.setEnabled(sidebarPanel.moreInfo.isVisible());
						sidebarPanel.buyButton.setVisible(true);
					}

					// check to see if we're entitled yet
					this.purchaseHandler.checkForPurchase();

				}

			} else {

				String appName = bundle.getString("appName");
				if (isSprintAltConfig()) {
					appName = "Partner Game Showcase";
				}

				String appDescription = bundle.getString("appDescription");
				if (isSprintAltConfig()) {
					appDescription = "<b>Find</b>, <b>Try</b>, and <b>Buy</b> software for your mobile device.<br><br>" +
									 "Now over <b>FIVE million</b> demos served to date.  Thanks for spreading the word!<br><br>" +
									 "<b>Developers</b>:<br>" +
									 "Be a part of it!  Get listed, get noticed, and get to market, " +
									 "<a href=\"http://content.example\">all for free</a>.<br>" +
									 "&nbsp;";
				}

				sidebarPanel.midletNameTextField.setText(appName + ' ');
				sidebarPanel.vendorTextField.setText(' ' +
										   bundle.getString("appVendor") + ' ');
				sidebarPanel.configureFields(null);
				sidebarPanel.descriptionTextComponent.setText(appDescription);
				sidebarPanel.setMoreInfoURL(bundle.getString("appWebSite"),
										null);
				sidebarPanel.setMoreAppsInfo(bundle.getString("legalNoticeURL"),
											 bundle.getString("legalNoticeLinkText"),
											 bundle.getString("legalNoticeLabel"));
				sidebarPanel.setMidletInfoImageURL(null);
				sidebarPanel.catalogButton.setVisible(true);
				sidebarPanel.buyButton.setVisible(false);
			}

			if (hideDemoPanels) {
				sidebarPanel.demoTimeRemainingPanel.setVisible(false);
				sidebarPanel.demoReplaysRemainingPanel.setVisible(false);
				sidebarPanel.demoUnitsRemainingPanel.setVisible(false);
			}

		}

	}

	/**
	 * The sidebar must exist. Its button gets the freeItem label and is enabled, glowing on
	 * request.
	 */
	public void enableFreeContent(boolean toolbarButtonGlow) {
		ResourceBundle bundle = ResourceBundle.getBundle("PowerPlayer",
							Locale.getDefault());
		this.sidebarPanel.buyButton.setText(bundle.getString("freeItem"));
		this.sidebarPanel.buyButton.setEnabled(true);
		if (toolbarButtonGlow) {
			this.sidebarPanel.glowBuyButton();
		}
	}

	/**
	 * The sidebar must exist. With no price known, the button gets a fixed label instead of
	 * buyItem followed by the price.
	 */
	public void enablePurchase(boolean toolbarButtonGlow) {
		ResourceBundle bundle = ResourceBundle.getBundle("PowerPlayer",
							Locale.getDefault());
		String price = this.purchaseHandler.getPurchasePrice();
		if (price != null)
		{
			this.sidebarPanel.buyButton.setText(bundle.getString("buyItem") + " " + price);
		}

		else
		{
			this.sidebarPanel.buyButton.setText("Buy This Game");
		}
		this.sidebarPanel.buyButton.setEnabled(true);
		if (toolbarButtonGlow) {
			this.sidebarPanel.glowBuyButton();
		}
	}

	/**
	 * The button stays visible but is enabled only while the sidebar's more-info part is visible.
	 */
	public void disablePurchase() {
		this.sidebarPanel.buyButton.setText(this.moreInfoLabel);
		this.sidebarPanel.buyButton.setEnabled(this.sidebarPanel.moreInfo.isVisible());
		this.sidebarPanel.buyButton.setVisible(true);
	}

	/**
	 *  Set preInit properties
	 *
	 * @param  preInitProperties  The preInitProperties
	 */
	public void preInit(Properties preInitProperties) {

		// With a skin, the player is shown at MPP-Width x MPP-Height. If either is missing, the
		// skin default is used; if either is invalid, the content default is used. MIDlet info is
		// applied and MPP-Demo-Duration is displayed. Without a skin, the sidebar is filled from
		// these properties, or reset to the bundle defaults when they are null.
		this.preInitProperties = preInitProperties;

		if (this.isSkinning() &&
			this.powerPanel instanceof SkinnablePanel) {

			// With a skin, null properties only clear the stored value; nothing else changes.
			if (preInitProperties == null) {
				return;
			}

			SkinnablePanel skinnablePanel = (SkinnablePanel) this.powerPanel;

			int w = skinnablePanel.getDefaultScreenWidth();

			int h = skinnablePanel.getDefaultScreenHeight();

			String sizeWidthStr = preInitProperties.getProperty("MPP-Width");
			String sizeHeightStr = preInitProperties.getProperty("MPP-Height");

			// if either is not set, keep the skin's default size
			boolean keepDefaultSize = (sizeWidthStr == null || sizeHeightStr == null);

			if (!keepDefaultSize) {
				try {
					w = Integer.parseInt(sizeWidthStr);
					h = Integer.parseInt(sizeHeightStr);
				}

				catch (NumberFormatException nfe) {
					System.err.println("ERROR: The midlet screen size has invalid dimensions from the properties: " +
									   "MPP_WITH = " + sizeWidthStr +
									   ", " + "MPP_HEIGHT = " + sizeHeightStr);
					w = DEFAULT_CONTENT_WIDTH;
					h = DEFAULT_CONTENT_HEIGHT;
				}
			}

			skinnablePanel.showPlayer(w, h);

			applyMidletInfoToSkinnablePanel(preInitProperties,
											skinnablePanel);

			skinnablePanel.updateBackdrop();

			if (this.preInitProperties != null) {

				String demoDuration = this.preInitProperties.getProperty("MPP-Demo-Duration");
				if (demoDuration != null) {

					// parseInt throws on a non-numeric duration, and the exception leaves preInit.
					// Example: 90 is shown as 1m 30s.
					int duration = Integer.parseInt(demoDuration);

					if (duration > 0) {

						this.getDemoTimeRemainingComponent().setText(getDurationDisplayString(duration,
																							  false));

					}

				}

			}

			// this shouldn't be null, but in case it is, report it
			else {
				System.err.println("ERROR: The preInitProperties were nulled out before finishing!");
			}

			return;
		}

		// Without a skin, nothing is shown until the sidebar exists.
		if (sidebarPanel == null) {
			return;
		}

		ResourceBundle bundle = ResourceBundle.getBundle("PowerPlayer",
							Locale.getDefault());

		sidebarPanel.demoTimeRemainingPanel.setVisible(false);
		sidebarPanel.demoReplaysRemainingPanel.setVisible(false);
		sidebarPanel.demoUnitsRemainingPanel.setVisible(false);

		moreInfoLabel = DEFAULT_MORE_INFO_LABEL;
		sidebarPanel.buyButtonURL = null;

		if (preInitProperties != null) {

			sidebarPanel.setLoading(true);

			String name = preInitProperties.getProperty("MIDlet-Name");
			String description = preInitProperties.getProperty("MPP-Description");
			if (description == null) {
				description = preInitProperties.getProperty("MIDlet-Description");
			}

			sidebarPanel.midletNameTextField.setText(name + ' ');

			sidebarPanel.configureFields(preInitProperties);

			sidebarPanel.vendorTextField.setText(' ' + preInitProperties.getProperty("MIDlet-Vendor") + ' ');
			sidebarPanel.descriptionTextComponent.setText(description);

			sidebarPanel.setMoreInfoURL(preInitProperties.getProperty("MIDlet-Info-URL"),
										preInitProperties.getProperty("MPP-Info-URL-Label"));
			sidebarPanel.setMidletInfoImageURL(preInitProperties.getProperty("MPP-MIDlet-Info-Image-URL"));

			// The catalog controls are configured only without a skin.
			if (Controller.isWebStarted() && !this.isSkinning()) {

				final boolean catalogSuppressed =
					"true".equalsIgnoreCase(preInitProperties.getProperty("MPP-Suppress-Catalog"));

				sidebarPanel.catalogButton.setVisible(!catalogSuppressed);

				// false under suppress catalog, else true
				SwingUtilities.invokeLater(new Runnable() {
						public void run() {

							resetAppAction.setEnabled(!catalogSuppressed);

						}
				});

				sidebarPanel.setMoreAppsInfo("http://_get_more_apps_",
											 bundle.getString("gotoCatalogLinkString"),
											 bundle.getString("gotoCatalogLabel"));

			}

			else {

				sidebarPanel.setMoreAppsInfo(null,
											 null,
											 null);

			}

			if (Controller.isWebStarted()) {

				// Under Web Start with the catalog present, an MPP download (which needs a user
				// id) shows a disabled free label. Otherwise, a catalog price shows a disabled buy
				// label, and the Unknown Price marker becomes a fixed text. With no price,
				// MPP-Buy-Button-Info or the more-info label is used. Without the catalog, the
				// more-info label is always used.
				if (Controller.isCatalogEnabled()) {

					// if it's an mpp download
					if (getMPPDownloadURL(preInitProperties) != null) {

						sidebarPanel.buyButton.setText(bundle.getString("freeItem"));
						sidebarPanel.buyButton.setEnabled(false);

					}

					else {

						String price = getCatalogPrice(preInitProperties);

						if (price != null) {

							if ("Unknown Price".equals(price)) {

								sidebarPanel.buyButton.setText("Buy This Game");

							}

							else {
								sidebarPanel.buyButton.setText(bundle.getString("buyItem") +  " " + price);
							}

							sidebarPanel.buyButton.setEnabled(false);

						}

						else {

							String buyButtonInfo = preInitProperties.getProperty("MPP-Buy-Button-Info");
							if (buyButtonInfo != null) {
								configureBuyButton(buyButtonInfo);
							}

							else {
								sidebarPanel.buyButton.setText(this.moreInfoLabel);
								sidebarPanel.buyButton.setEnabled(sidebarPanel.moreInfo.isVisible());

							}

						}

					}

				}

				else {
					sidebarPanel.buyButton.setText(this.moreInfoLabel);
					sidebarPanel.buyButton.setEnabled(sidebarPanel.moreInfo.isVisible());
				}

				sidebarPanel.buyButton.setVisible(true);

			}

			playerFrame.setTitle(name);

		}

		// reset the panel with defaults and disable buy button
		else {

			String appName = bundle.getString("appName");
			if (isSprintAltConfig()) {
				appName = "Partner Game Showcase";
			}
			String appDescription = bundle.getString("appDescription");
			if (isSprintAltConfig()) {
				appDescription = "<b>Find</b>, <b>Try</b>, and <b>Buy</b> software for your mobile device.<br><br>" +
								 "Now over <b>FIVE million</b> demos served to date.  Thanks for spreading the word!<br><br>" +
								 "<b>Developers</b>:<br>" +
								 "Be a part of it!  Get listed, get noticed, and get to market, " +
								 "<a href=\"http://content.example\">all for free</a>.<br>" +
								 "&nbsp;";
			}
			sidebarPanel.midletNameTextField.setText(appName + ' ');
			sidebarPanel.vendorTextField.setText(' ' +  bundle.getString("appVendor") + ' ');
			sidebarPanel.configureFields(null);
			sidebarPanel.descriptionTextComponent.setText(appDescription);
			sidebarPanel.setMoreInfoURL(bundle.getString("appWebSite"),
										null);
			sidebarPanel.setMoreAppsInfo(bundle.getString("legalNoticeURL"),
										 bundle.getString("legalNoticeLinkText"),
										 bundle.getString("legalNoticeLabel"));
			sidebarPanel.setMidletInfoImageURL(null);

			sidebarPanel.catalogButton.setVisible(true);
			sidebarPanel.buyButton.setVisible(false);

			playerFrame.setTitle(appName);

		}

	}

	/**
	 * The value is a label, optionally followed by a comma and a URL; parts after the second are
	 * ignored. Example: Get It,<url> sets the label Get It and stores the URL. An invalid URL is
	 * logged and leaves buyButtonURL unchanged.
	 */
	private void configureBuyButton(String info) {
		String[] tokens = info.split(",");
		this.moreInfoLabel = tokens[0];
		sidebarPanel.buyButton.setText(this.moreInfoLabel);
		sidebarPanel.buyButton.setEnabled(sidebarPanel.moreInfo.isVisible());
		if (tokens.length > 1) {
			try {
				URL url = new URL(tokens[1]);
				sidebarPanel.buyButtonURL = url;
			}

			catch (MalformedURLException e) {
				System.err.println("Error: The URL in the MPP-Buy-Button-Info MIDlet property is not a valid URL: " +
								   tokens[1]);
			}

		}
	}

	/**
	 * Returns null when no user id can be made, whatever the properties say.
	 */
	public String getMPPDownloadURL(Properties prop) {
		if (getUserUniqueID() == null)
			return null;
		return prop.getProperty("MPP-Download-URL");
	}

	// null by default; subclasses may supply a price
	public String getCatalogPrice(Properties prop) {
		return null;
	}

	/**
	 * True only when the shared map holds Boolean.TRUE under kiosk. A missing map or any other
	 * value gives false.
	 */
	public static final boolean isKiosk() {
		if (Controller.powerPlayerProperties != null) {
			Object kiosk = Controller.powerPlayerProperties.get("kiosk");
			if (kiosk instanceof Boolean) {
				if (((Boolean) kiosk).booleanValue()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Probes for the JNLP DownloadService class on every call. Any failure to load it means false.
	 */
	public static final boolean isWebStarted() {
		try {
			return Class.forName("javax.jnlp.DownloadService") != null;
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * The alternate config is named by the system property mpp.skin.alternate.config, compared
	 * without regard to case. Applets never use one.
	 */
	public static boolean isSprintAltConfig() {
		if (Controller.isApplet()) return false;
		if ("sprint".equalsIgnoreCase(System.getProperty("mpp.skin.alternate.config"))) {
			return true;
		}
		return false;
	}

	public static boolean isEaAltConfig() {
		if (Controller.isApplet()) return false;
		if ("ea".equalsIgnoreCase(System.getProperty("mpp.skin.alternate.config"))) {
			return true;
		}
		return false;
	}

	public static boolean isMPPAltConfig() {
		if (Controller.isApplet()) return false;
		if ("mpp".equalsIgnoreCase(System.getProperty("mpp.skin.alternate.config"))) {
			return true;
		}
		return false;
	}

	/**
	 * Probes the catalog class once and caches the answer until resetToDefaultState. loadClass
	 * throws rather than returning null, so a missing class lands in the catch.
	 */
	public static final boolean isCatalogEnabled() {
		if (Controller.catalogPresent == null) {
			try {
				Class c = Controller.class.getClassLoader().loadClass("com.renverel.catalog.Catalog");
				if (c != null) {
					Controller.catalogPresent = Boolean.TRUE;
				}
				else {
					Controller.catalogPresent = Boolean.FALSE;
				}
			} catch (Throwable t) {
				Controller.catalogPresent = Boolean.FALSE;
			}
		}
		return catalogPresent.booleanValue();
	}

	public Tracker getTracker() {
		return this.tracker;
	}

	public DemoHandler getDemoHandler() {
		return this.demoHandler;
	}

	public PurchaseHandler getPurchaseHandler() {
		return this.purchaseHandler;
	}

	public PurchasePanel getPurchasePanel() {
		if (this.purchaseHandler != null)
			return this.purchaseHandler.getPurchasePanel();
		return null;
	}

	public void stopTransaction() {
		if (this.purchaseHandler != null)
			this.purchaseHandler.transactionComplete();
	}

	/**
	 * Suspends the MIDlet's threads unless the demo-over panel is showing.
	 */
	public void pauseApp() {
		// if demo expired, midlet is already paused.
		if (this.isDemoOverDisplayed()) return;
		changeThreadGroupState(false);
	}

	public void resumeApp() {
		// if demo expired, midlet should still be paused.
		if (this.isDemoOverDisplayed()) return;
		changeThreadGroupState(true);
	}

	/**
	 * Acts only under Web Start, with a MIDlet loaded and a security manager present. It finds the
	 * MIDlet's thread group through the security manager's getThreadGroupForLoader, located by
	 * reflection, and suspends or resumes that whole group. Failures are logged.
	 */
	public void changeThreadGroupState(boolean resume) {

		if (!isWebStarted()) {
			return;
		}

		if (this.midlet == null) {
			return;
		}

		try {

			SecurityManager sman = System.getSecurityManager();
			if (sman != null) {

				Class smanClass =  sman.getClass();
				Method getThreadGroupForLoader = smanClass.getMethod("getThreadGroupForLoader", new Class[] {ClassLoader.class});

				ThreadGroup midletThreadGroup = (ThreadGroup) getThreadGroupForLoader.invoke(sman, new Object[]{this.midlet.getClass().getClassLoader()});

				if (resume)
					midletThreadGroup.resume();
				else
					midletThreadGroup.suspend();

			}

		} catch (Exception e) {
			System.err.println("Error: Could not " + (resume ? "resume" : "suspend")  + "the midlet.");
			e.printStackTrace();
		}

	}

	/**
	 * Brings the menu selectors in line with current state; in kiosk mode there are none. Every
	 * selector must have been set, since each is used without a null check except the resolution
	 * menu. Without a MIDlet, or with a skin, the controls that do not apply are unchecked and
	 * disabled.
	 */
	private void configureSelectors() {

		if (isKiosk()) return;

		if (appProperties != null) {

			antialiasingSelector.setSelected(antialiasing);
			antialiasingSelector.setEnabled(true);

			invertKeypadSelector.setSelected(invertingKeypad);
			invertKeypadSelector.setEnabled(true);

			// if user hasn't configured any screen res selectors, then ignore this
			if (this.screenResolutionMenu != null) {
				this.screenResolutionMenu.setEnabled(true);
			}

			// no skinning
			if (skinning == null) {

				pixelDoublingSelector.setSelected(scale == 2.0);
				pixelDoublingSelector.setEnabled(true);

				sidebarSelector.setSelected(getBooleanProperty("MPP-Show-Sidebar",
															   true));
				sidebarSelector.setEnabled(true);

				keypadSelector.setSelected(true);
				keypadSelector.setEnabled(true);

			} else {

				pixelDoublingSelector.setSelected(false);
				pixelDoublingSelector.setEnabled(false);

				sidebarSelector.setSelected(false);
				sidebarSelector.setEnabled(false);

				keypadSelector.setSelected(false);
				keypadSelector.setEnabled(false);

			}

		}

		else {

			antialiasingSelector.setSelected(false);
			antialiasingSelector.setEnabled(false);
			pixelDoublingSelector.setSelected(false);
			pixelDoublingSelector.setEnabled(false);

			invertKeypadSelector.setSelected(false);
			invertKeypadSelector.setEnabled(false);

			// if user hasn't configured any screen res selectors, then ignore this
			if (this.screenResolutionMenu != null) {
				this.screenResolutionMenu.setEnabled(false);
			}

			// no skinning
			if (skinning == null) {
				sidebarSelector.setSelected(true);
				sidebarSelector.setEnabled(true);
				keypadSelector.setSelected(true);
				keypadSelector.setEnabled(true);
			} else {
				sidebarSelector.setSelected(false);
				sidebarSelector.setEnabled(false);
				keypadSelector.setSelected(false);
				keypadSelector.setEnabled(false);
			}

		}

	}

	private void redrawPlayerFrame() {
		// workaround to get frame to resize correctly on next pack()
		if (resizable) {
			// When resizable, the current size is pinned as the preferred size during pack, so the
			// player keeps a size the user chose. The real preference is restored afterwards.
			Dimension pref = playerPanel.getPreferredSize();
			playerPanel.setPreferredSize(playerPanel.getSize());
			playerFrame.pack();
			playerPanel.setPreferredSize(pref);
		} else {
			playerFrame.pack();
		}

		playerFrame.getContentPane().validate();
		playerFrame.getContentPane().doLayout();
	}

	public void showPrefs() {

	}

	public void enableSkinLoadingIndicator(Boolean enable) {

		if (this.powerPanel instanceof SkinnablePanel) {
			((SkinnablePanel) this.powerPanel).enableButtonSparkle(enable);
		}

	}

	public JPanel getDynamicPanel() {
		return this.dynamicPanel;
	}

	public void setDynamicPanel(JPanel dynamicPanel) {
		this.dynamicPanel = dynamicPanel;
	}

	public JPanel getPowerPanel() {
		return this.powerPanel;
	}

	public PlayerPanel getPlayerPanel() {
		return this.playerPanel;
	}

	public ContentPanel getContentPanel() {
		return this.contentPanel;
	}

	public JPanel getContentPane() {
		return this.contentPanel;
	}

	public JPanel getLeftButtonPane() {
		return this.commandPanel.getLeftPanel();
	}

	public JPanel getRightButtonPane() {
		return this.commandPanel.getRightPanel();
	}

	public CommandPanel getCommandPanel() {
		return this.commandPanel;
	}

	public void setOpenURLAction(Action action) {
		this.openURLAction = action;
	}

	public void setResetAppAction(Action action) {
		this.resetAppAction = action;
	}

	public void setReplayAppAction(Action action) {
		this.replayAppAction = action;
	}

	public void setAboutAppAction(Action action) {
		this.aboutAppAction = action;
	}

	public void setCancelAction(Action action) {
		this.cancelAction = action;
	}

	/**
	 * Each selector setter unhooks this controller from the old button before hooking the new one,
	 * so a replaced button no longer drives actionPerformed.
	 */
	public void setAntialiasingSelector(AbstractButton selector) {
		clearSelector(this.antialiasingSelector);
		this.antialiasingSelector = selector;
		if (this.antialiasingSelector != null)
			this.antialiasingSelector.addActionListener(this);
	}

	public void setPixelDoublingSelector(AbstractButton selector) {
		clearSelector(this.pixelDoublingSelector);
		this.pixelDoublingSelector = selector;
		if (this.pixelDoublingSelector != null)
			this.pixelDoublingSelector.addActionListener(this);
	}

	public void setSidebarSelector(AbstractButton selector) {
		clearSelector(this.sidebarSelector);
		this.sidebarSelector = selector;
		if (this.sidebarSelector != null)
			this.sidebarSelector.addActionListener(this);
	}

	public void setKeypadSelector(AbstractButton selector) {
		clearSelector(this.keypadSelector);
		this.keypadSelector = selector;
		if (this.keypadSelector != null)
			this.keypadSelector.addActionListener(this);
	}

	public void setInvertKeypadSelector(AbstractButton selector) {
		clearSelector(this.invertKeypadSelector);
		this.invertKeypadSelector = selector;
		if (this.invertKeypadSelector != null)
			this.invertKeypadSelector.addActionListener(this);
	}

	public void setScreenResolutionMenu(JMenu menu) {
		this.screenResolutionMenu = menu;
	}

	public void setScreenResolutionSelectors(List selectors) {
		this.screenResolutionSelectors = selectors;
		// now set its state correctly
		enableScreenResolutionSelectors(getPreferredWidth(), getPreferredHeight());
	}

	/**
	 * Selects every selector whose Action dimension equals width x height and deselects the rest.
	 * setSelected is called only when the state actually changes.
	 */
	private void enableScreenResolutionSelectors(int width, int height) {
		// if user hasn't configured any screen res selectors, then ignore this
		if (this.screenResolutionSelectors == null)
			return;

		Iterator i = this.screenResolutionSelectors.iterator();
		while (i.hasNext()) {
			AbstractButton selector = (AbstractButton) i.next();
			Dimension dim = getScreenResolutionSelectorDimension(selector);
			// note that only 1 may be active at a time
			if (dim.width == width && dim.height == height) {
				if (!selector.isSelected())
					selector.setSelected(true);
			} else {
				if (selector.isSelected())
					selector.setSelected(false);
			}
		}

	}

	/**
	 * getDimension is looked up by name on ScreenResolutionAction and invoked on the button's
	 * Action. A failure prints and returns null.
	 */
	private Dimension getScreenResolutionSelectorDimension(AbstractButton selector) {
		try {
			Class clazz = Class.forName("com.renverel.player.ScreenResolutionAction");
			Method m = clazz.getMethod("getDimension", (Class []) null);
			return (Dimension) m.invoke(selector.getAction(), (Object []) null);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public void clearAllSelectors() {
		clearSelector(this.keypadSelector);
		clearSelector(this.sidebarSelector);
		clearSelector(this.pixelDoublingSelector);
		clearSelector(this.antialiasingSelector);
		clearSelector(this.invertKeypadSelector);
		this.keypadSelector = null;
		this.sidebarSelector = null;
		this.pixelDoublingSelector = null;
		this.antialiasingSelector = null;
		this.invertKeypadSelector = null;
		this.screenResolutionSelectors = null;
		this.screenResolutionMenu = null;
	}

	// removes this as the action listener
	private void clearSelector(AbstractButton selector) {
		if (selector != null) {
			selector.removeActionListener(this);
		}
	}

	public boolean isSuppressRecordStores() {
		return this.suppressRecordStores;
	}

	public int getKeypadMapping() {
		return this.keypadMapping;
	}

	public Map getKeycodeOverrides() {
		return this.keycodeOverrides;
	}

	public boolean isAntialiasing() {
		return this.antialiasing;
	}

	public double getScale() {
		if (isSprintAltConfig())
			return 1.0;
		return this.scale;
	}

	public boolean isSkinning() {
		return this.skinning != null;
	}

	public static boolean isApplet() {
		return Controller.isApplet;
	}

	public double getUIItemScale() {
		// above normal scale, UI items are scaled down by 1.5
		if (scale <= 1)
			return scale;
		// Example: scale 2.0 gives about 1.333. Scales of 1 or less pass through unchanged.
		return scale / 1.5;
	}

	/**
	 * Re-applies the stored size at the new scale. setPreferredSize may lower scale back to 1.0 if
	 * the request exceeds the default size.
	 */
	public void setScale(double scale) {
		this.scale = scale;
		if (isSprintAltConfig()) this.scale = 1.0;
		// only needed to set field width right
		this.setPreferredSize(this.prefWidth,
				  this.prefHeight);
	}

	/**
	 * The resulting scale is stored under MPP-Scale, so preferences must already be loaded. A
	 * keypad present is resized to match.
	 */
	public void updateScale(boolean scale2x) {

		if (scale2x) {
			if (isSprintAltConfig()) setScale(1.0);
			else setScale(2.0);
		}

		else {
			setScale(1.0);
		}

		preferences.setProperty("MPP-Scale",
								Double.toString(scale));

		if (this.keypadPanel != null) {
			this.keypadPanel.setSmallMode(this.scale == 1.0);
			this.keypadPanel.invalidate();
			redrawPlayerFrame();
		}

		updateUI();
	}

	public int getPreferredWidth() {
		return this.prefWidth;
	}

	public int getPreferredHeight() {
		return this.prefHeight;
	}

	/**
	 * Sets the MIDlet screen size in unscaled pixels and sizes contentPanel to that size times
	 * scale. When the request exceeds the default size, scale falls to 1.0 and the doubling
	 * selector is disabled. Example: at scale 2 with defaults 176x208, a request of 240x320
	 * becomes 480x640. That is above 352x416, so scale becomes 1 and the panel 240x320. A loaded
	 * Canvas is told its new size.
	 */
	public boolean setPreferredSize(int w, int h) {

		// The focus owner is read before any relayout, so focus can be given back if the current
		// component held it.
		Component cmp = DefaultKeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();

		enableScreenResolutionSelectors(w, h);

		int _w = (int) (scale * w);
		int _h = (int) (scale * h);

		// re-enable 2x while a midlet is loaded
		if (this.pixelDoublingSelector != null && this.midlet != null) {
			this.pixelDoublingSelector.setEnabled(true);
		}

		// drop to 1x when the scaled size exceeds the default
		if (_w > scale * DEFAULT_CONTENT_WIDTH ||
			_h > scale * DEFAULT_CONTENT_HEIGHT) {
			this.scale = 1.0;
			_w = (int) (scale * w);
			_h = (int) (scale * h);
			if (this.pixelDoublingSelector != null) {
				this.pixelDoublingSelector.setSelected(false);
				this.pixelDoublingSelector.setEnabled(false);
			}
		}

		int width = contentPanel.getPreferredSize().width;
		int height = contentPanel.getPreferredSize().height;

		// panel still has been set, but with the machine scaled size
		if (_w == width &&
			_h == height) {
			// Only an unchanged stored size returns false. A matching panel size with a new w or h
			// still updates prefWidth and prefHeight and notifies the Canvas.
			if (w == this.prefWidth &&
				h == this.prefHeight) return false;

			this.prefWidth = w;
			this.prefHeight = h;
			this.contentPanel.setPreferredSize(_w,
					   _h);
			this.contentPanel.invalidate();
			this.containerPanel.revalidate();
			if (playerFrame != null) playerFrame.pack();
			if (this.midlet != null) {
				if (this.currentComponent instanceof CanvasAdapter)
					((CanvasAdapter) this.currentComponent)._getTarget()._sizeChanged(this.prefWidth,
							 this.prefHeight);
			}
			if (this.currentComponent != null) {
				if (this.currentComponent == cmp) setFocusOnCurrentComponent();
			}
			return true;
		}

		prefWidth = w;
		prefHeight = h;
		contentPanel.setPreferredSize(_w,
					  _h);
		contentPanel.invalidate();
		containerPanel.revalidate();
		if (playerFrame != null) playerFrame.pack();
		if (midlet != null) {
			if (this.currentComponent instanceof CanvasAdapter)
				((CanvasAdapter) this.currentComponent)._getTarget()._sizeChanged(this.prefWidth,
						 this.prefHeight);
		}
		if (this.currentComponent != null) {
			if (this.currentComponent == cmp) setFocusOnCurrentComponent();
		}

		return true;
	}

	/**
	 * The affiliate size is preferred when one is set, otherwise the default content size.
	 */
	public void setPreferredSizeToDefaults() {
		if (this.affiliateWidth > 0) {
			setPreferredSize(this.affiliateWidth,
							 this.affiliateHeight);
		}

		else {
			setPreferredSize(DEFAULT_CONTENT_WIDTH,
							 DEFAULT_CONTENT_HEIGHT);
		}

	}

	public void setTitle(String title) {
		if (title == null)
			titleLabel.setText(BLANK_TITLE);
		else
			titleLabel.setText(title);
	}

	/**
	 * The ticker panel is shown only while there is text. Visibility changes only when it switches
	 * between text and none.
	 */
	public void setTicker(String tickerText) {
		containerPanel.getPreferredSize();

		tickerPanel.setText(tickerText);

		if (tickerText == null) {
			if (tickerPanel.isVisible()) {
				tickerPanel.setVisible(false);
			}
		} else {
			if (!tickerPanel.isVisible()) {
				tickerPanel.setVisible(true);
			}
		}

	}

	/**
	 * Fires the reloadAction stored in powerPlayerProperties, with a null event.
	 */
	public void reloadApp() {
		((Action) powerPlayerProperties.get("reloadAction")).actionPerformed(null);
	}

	/**
	 * A skin overlay that is showing is closed with transactionComplete(true). On a skin, the demo
	 * time is then blanked and the catalog shown. Next resetAppAction runs, or, when none is set,
	 * cancelLoading is called on the PowerPlayerApp instance found by reflection.
	 */
	public void resetApp() {
		if (isSkinning()
			&& powerPanel instanceof SkinnablePanel
			&& ((SkinnablePanel) powerPanel).isOverlayDisplayed() ) {
			((SkinnablePanel) powerPanel).getSkinController().transactionComplete(true);
		}
		if (powerPanel instanceof SkinnablePanel) {
			if (this.getDemoTimeRemainingComponent() != null) this.getDemoTimeRemainingComponent().setText("");
			((SkinnablePanel) powerPanel).showCatalog();
		}
		if (resetAppAction != null) {
			resetAppAction.actionPerformed(null);
		} else {
			Object app = Controller.invokeStatic("com.renverel.player.PowerPlayerApp",
					"instance");
			Controller.invoke(app, "cancelLoading");
		}
	}

	public void replayApp() {
		replayAppAction.actionPerformed(null);
	}

	public void aboutApp() {
		aboutAppAction.actionPerformed(null);
	}

	/**
	 * An enabled cancel action is preferred; otherwise the player is reset.
	 */
	public void cancelApp() {
		if (cancelAction != null && cancelAction.isEnabled()) {
			cancelAction.actionPerformed(null);
		} else {
			resetApp();
		}
	}

	/**
	 * With a skin overlay showing, the overlay is closed first and the URL opened on a later
	 * event. The URL travels as the event source, with no command string.
	 */
	public void openAppURL(final String url) {
		if (isSkinning()
			&& powerPanel instanceof SkinnablePanel
			&& ((SkinnablePanel) powerPanel).isOverlayDisplayed() ) {
			((SkinnablePanel) powerPanel).getSkinController().transactionComplete();
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					ActionEvent event = new ActionEvent(url,
										  0,
										  null);
					openURLAction.actionPerformed(event);
				}
			});
		} else {
			ActionEvent event = new ActionEvent(url,
								  0,
								  null);
			openURLAction.actionPerformed(event);
		}
	}

	/**
	 * Logs a warning and returns null when no properties are loaded, and returns null for a null
	 * name.
	 */
	public String getAppProperty(String name) {
		if (appProperties == null) {
			System.err.println("WARNING: application properties is null");
			return null;
		}

		if (name == null) return null;

		return appProperties.getProperty(name);
	}

	public Properties getAppProperties() {
		return appProperties;
	}

	public Properties getPreInitProperties() {
		return preInitProperties;
	}

	/**
	 * Ignored while the controller itself is constructing or destroying the MIDlet. Otherwise the
	 * teardown runs on the event thread.
	 */
	public void notifyDestroyed() {

		if (!listeningToMidlet) return;

		if (EventQueue.isDispatchThread()) {
			_notifyDestroyed();
		} else {
			EventQueue.invokeLater(new Runnable() {
					public void run() {
						Controller.this._notifyDestroyed();
					}
				});
		}

	}

	/**
	 * Pings the stop event and ends tracking. Under isSprintAltConfig it shows the demo-over panel
	 * and carries on. With a skin it shows that panel, saves and returns at once. Otherwise
	 * players are closed and state saved, and a later event resets the app (Web Start), reloads a
	 * suite or hides the window, provided hideFrame is still true. The MIDlet's threads are then
	 * halted.
	 */
	private void _notifyDestroyed() {

		if (this.midlet == null) return;

		// The class loader is read before saveAndCleanUp nulls midlet.
		final ClassLoader loader = midlet.getClass().getClassLoader();

		pingStopEvent();

		if (tracker != null) {
			if (tracker != null) tracker.trackEvent("gameExit");
			tracker.stop();
			tracker = null;
		}

		// notifyDestroyed() just ends the demo instead of quitting the app
		if (Controller.isSprintAltConfig()) {
			demoOver(false);
		} else if (this.skinning != null) {
			// handles PowerPlayer skinned
			demoOver(false);
			saveAndCleanUp();
			return;
		}

		// this is enough of a quit that sounds have to be stopped
		stopAllPlayers();

		saveAndCleanUp();

		EventQueue.invokeLater(new Runnable() {
				public void run() {
					if (hideFrame) {
						if (Controller.isWebStarted()) {
							if (!Controller.isSprintAltConfig()) resetApp();
						} else {
							if (suite != null) {
								reloadApp();
							} else {
								hide();
							}
						}
					}
				}
			});

		haltLater(loader);
	}

	public void notifyPaused() {

	}

	public void resumeRequest() {

	}

	public boolean platformRequest(String url)
	throws Exception {

		if (url == null || url.equals("")) {
			return false;
		}

		url = url.trim();
		String urlLowerCase = url.toLowerCase();

		String telPrefix = "tel:";

		if (urlLowerCase.startsWith(telPrefix)) {
			String msg = "This application does not have the capability " +
						 "to dial the following number: " +
						 url.substring(telPrefix.length());
			String title = "No Telephone Service Available";
			warning(msg,
					title);
			return false;
		}

		String prefix = "mpp://";

		if (urlLowerCase.startsWith(prefix)) {

			if (urlLowerCase.length() > prefix.length()) {

				String cmd = urlLowerCase.substring(prefix.length());
				String trackerPrefix = "tracker/";

				if (cmd.startsWith(trackerPrefix) && cmd.length() > trackerPrefix.length()) {
					String tag = cmd.substring(trackerPrefix.length());
					if (this.tracker != null) {
						this.tracker.trackEvent(tag);
					}
				}
			}

			return false;

		}

		String demoPrefix = "mppdemo://";

		if (urlLowerCase.startsWith(demoPrefix)) {

			// handle demo API command
			if (this.demoHandler != null) {
				// The demo command is taken from the original URL, so its case is kept.
				this.demoHandler.handleDemoProtocol(url.substring(demoPrefix.length()));
			}
			else if (urlLowerCase.indexOf("setTokens".toLowerCase()) > -1) {
				this.demoHandler = DemoHandler.createUnititializedHandler(this);
				this.demoHandler.handleDemoProtocol(url.substring(demoPrefix.length()));
			}

			return false;

		}

		BrowserLauncher.openURL(url);

		return false;
	}



	/**
	 * Resources resolve against the MIDlet class; the result is null when there is no class or no
	 * such resource. Any Throwable is rethrown unchanged through rethrow.
	 */
	public InputStream getResourceAsStream(String name) {
		try {

			if (midletClass == null) return null;

			InputStream in = this.midletClass.getResourceAsStream(name);

			if (in == null) return null;

			// skip() reads byte by byte, so it always reports the
			// full count as skipped
			in = new BufferedInputStream(in) {

					@Override
					public long skip(long count) throws IOException {
						long i = 0;
						for (i = 0; i < count; ++i) {
							read();
						}
						return i;
					}

				};

			return in;

		} catch (Throwable t) { throw rethrow(t);
			}
	}

	/**
	 * Allocates an opaque screen-compatible image whenever contentPanel's size has changed. The
	 * buffer is sized in device pixels, so at scale 2 a 176x208 MIDlet screen uses a 352x416
	 * image.
	 */
	public Image getImageBuffer() {

		if (lastWidth != contentPanel.getWidth() ||
			lastHeight != contentPanel.getHeight() ||
			buffer == null) {
			lastWidth = contentPanel.getWidth();
			lastHeight = contentPanel.getHeight();
			buffer = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().createCompatibleImage(lastWidth,
					 lastHeight,
					 BufferedImage.TYPE_INT_RGB);
		}

		return buffer;

	}

	/**
	 * Wraps a scaled Graphics2D on the buffer in a MIDP Graphics. When a buffer exists, it becomes
	 * the back buffer and, except under isEaAltConfig, the current component is attached for
	 * repaints.
	 */
	public Graphics getMIDPGraphics() {
		// returned ScreenGraphics is the MIDP Graphics, not the
		// j2se Graphics
		Graphics graphics = new Graphics(getGraphics());
		if (buffer instanceof BufferedImage) {
			graphics._setBackBuffer(buffer);
			// not under the ea alternate config
			if (!Controller.isEaAltConfig()) {
				graphics._setComponent(currentComponent); // for repainting the offsceen buffer
			}
		}
		return graphics;
	}

	// all graphics must be scaled to current dimensions
	public Graphics2D getGraphics() {
		return configureGraphics(((BufferedImage) getImageBuffer()).createGraphics());
	}

	// returns whatever Graphics2D is passed in, whether a derived
	// graphics whose source is a Canvas, or another derived graphics
	// whose source is another derived graphics or the offscreen
	// buffer
	public Graphics2D configureGraphics(Graphics2D g) {
		if (antialiasing) {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
							   RenderingHints.VALUE_ANTIALIAS_ON);
		} else {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
							   RenderingHints.VALUE_ANTIALIAS_OFF);
		}
		g.setRenderingHint(RenderingHints.KEY_RENDERING,
						   RenderingHints.VALUE_RENDER_SPEED);

		// Captured before scaling, so it holds this Graphics2D's unscaled transform.
		initialTransform = g.getTransform();

		if (scale != 1) {
			g.scale(scale,
					scale);
		}
		// The clip is set after scaling, so it is in MIDlet pixels. Example: a 352x416 panel at
		// scale 2 clips to 176x208, which covers the whole panel.
		g.setClip(0,
				  0,
				  getWidth(),
				  getHeight());
		g.setStroke(new BasicStroke(1));

		return g;
	}

	public int getWidth() {
		return (int) (contentPanel.getWidth() / scale);
	}

	public int getHeight() {
		return (int) (contentPanel.getHeight() / scale);
	}

	// images built up manually by the j2me app; alpha only if requested
	public BufferedImage createImage(int[] rgbData,
									 int offset,
									 int scanlength,
									 int width,
									 int height,
									 boolean processAlpha) {
		// The Transparency constant decides whether alpha is kept. scanlength is the row stride
		// within rgbData, as for BufferedImage.setRGB.
		int imageType = Transparency.OPAQUE;
		if (processAlpha) {
			imageType = Transparency.TRANSLUCENT;
		}
		BufferedImage img = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().
							getDefaultConfiguration().createCompatibleImage(width,
							height,
							imageType);

		img.setRGB(0,
				   0,
				   width,
				   height,
				   rgbData,
				   offset,
				   scanlength);
		return img;
	}

	public Image createImage(int width,
							 int height) {
		return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().createCompatibleImage(width,
				 height,
				 Transparency.TRANSLUCENT);
	}

	/**
	 * The slice is copied first, then the PngImage decoder is tried, then ImageIO. Example: offset
	 * 10 and length 100 copy bytes 10 to 109. When neither decodes the data, null is returned and
	 * the last error message logged.
	 */
	public Image createImage(byte[] imageData,
							 int imageOffset,
							 int imageLength) {

		byte[] dataClone = new byte[imageLength];

		System.arraycopy(imageData,
						 imageOffset,
						 dataClone,
						 0,
						 imageLength);

		Image ret = null;

		String errorMsg = null;

		// attempt to use the PNG decoder library
		try {

			PngImage png = new PngImage(new ByteArrayInputStream(dataClone));
			png.getWidth(); // necessary test

			if (!png.hasErrors()) ret = Toolkit.getDefaultToolkit().createImage(png);

		} catch (Throwable t) {
			errorMsg = t.getMessage();
			ret = null;
		}

		// it's not a png that we can read: try a gif, jpeg, or bmp
		if (ret == null) {
			try {
				ret = ImageIO.read(new ByteArrayInputStream(dataClone));
			} catch (Throwable t) {
				errorMsg = t.getMessage();
				ret = null;
			}
		}

		if (ret == null) {
			// can't create it
			System.err.println("Error in createImage(): could not create image from bytes: " +
							   errorMsg);
		}

		return ret;

	}

	/**
	 * Returns 2 to the power of the bit depth; an unknown multi-depth mode counts as 8 bits,
	 * giving 256. Example: 24 bits give 16,777,216. At 32 bits the double 4,294,967,296 narrows to
	 * Integer.MAX_VALUE.
	 */
	public int numColors() {
		int bitDepth = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDisplayMode().getBitDepth();
		if (bitDepth == DisplayMode.BIT_DEPTH_MULTI) {
			bitDepth = 8;             // don't know actual number:
		}
		// base this on best guess, 8 bit color
		return (int) Math.pow(2,
							  bitDepth);
	}

	/**
	 * Ignored when no MIDlet class is set. Otherwise a one-shot 10 ms Swing timer queues the
	 * runnable, so it runs no sooner than that and after every event already queued when the timer
	 * fires.
	 */
	public void callSerially(final Runnable r) {

		if (midletClass == null) return;

		// post to the event thread after a short delay
		Timer temp = new Timer(10,
							   new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				EventQueue.invokeLater(r);
			}
		});

		temp.setRepeats(false);
		temp.start();

	}

	public Displayable getCurrent() {
		return currentDisplayable;
	}

	// displayables here refer to the MIDP object, Displayables have
	// adapters
	public void setCurrent(Displayable displayable) {

		// A Displayable with no MIDlet class, or from another MIDlet class, is ignored, so only
		// the loaded MIDlet can change the screen.
		if (displayable != null) {
			if (displayable._getMidletClass() == null ||
				midletClass != displayable._getMidletClass()) {
				return;
			}
		}

		// A dialog in front, such as an open alert, is closed first.
		KeyboardFocusManager keyboardManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		Window activeWindow = keyboardManager.getActiveWindow();
		if (activeWindow instanceof Dialog) {
			activeWindow.hide();
			activeWindow.dispose();
		}

		// Under isSprintAltConfig the current reference is forgotten first, so even the same
		// Displayable is swapped in again.
		if (isSprintAltConfig()) {
			this.currentDisplayable = null;
		}

		if (displayable instanceof Alert) {
			// currentDisplayable marked to avoid recursion
			currentDisplayable = displayable;
			setCurrent(((Alert) displayable),
					   null);
			return;
		}

		// if demo is over and this isn't an Alert, dispatch final
		// setCurrent() call
		if (displayable != null &&
				demoHandler != null &&
				demoHandler.isExpired()) {
			return;
		}

		if (currentDisplayable != displayable) {

			contentPanel.removeAll();
			// canvases don't paint to the backbuffer anymore, so
			// dereference it so that it can be garbage collected;
			// a GameCanvas's own image is no back buffer for the next
			if (this.currentDisplayable instanceof GameCanvas ||
				this.currentDisplayable instanceof Canvas &&
				!(displayable instanceof Canvas)) {
				buffer = null;
			}

			// A GameCanvas brings its own backing image, which becomes the buffer that
			// getImageBuffer returns while its size matches.
			if (displayable instanceof GameCanvas) {
				BufferedImage gcBuffer = ((GameCanvasAdapter) displayable._getAdapter())._getBackingBuffer();
				if (gcBuffer != null) buffer = gcBuffer;
			}

			currentDisplayable = displayable;

			if (currentDisplayable == null) {
				Display.getDisplay(this.midlet)._setCurrentDisplayable(null);
				return;
			}

			// remove the component that was shown (if any; none
			// the first time)
			if (currentComponent != null) {
				contentPanel.remove(currentComponent);
			}

			// just clears the focus for now; some database
			// updates require valid swing components to do final
			// updating

			KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner();
			// The cast requires every Displayable's adapter to be a ScreenAdapter component.
			currentComponent = (ScreenAdapter) displayable._getAdapter();

			contentPanel.add(currentComponent,
							 BorderLayout.CENTER);
			contentPanel.setUseTransparencyForBackground(Boolean.TRUE);

			// panel caches the displayable, but doesn't
			// actually set the new displayable's commands in
			// event thread
			if (powerPanel instanceof SkinnablePanel) {
				((SkinnablePanel) powerPanel).setDisplayable(currentDisplayable);
			} else {
				commandPanel.setDisplayable(currentDisplayable);
			}

			// The refresh runs directly on the event thread; from any other thread it is posted
			// there.
			if (EventQueue.isDispatchThread()) {

				this.updateUI();
				currentComponent.invalidate();
				currentComponent.repaint();
				contentPanel.revalidate();

			}

			else {
				EventQueue.invokeLater(new Runnable() {

						public void run() {

							Controller.this.updateUI();
							currentComponent.invalidate();
							currentComponent.repaint();
							contentPanel.revalidate();
						}
					});
			}

			if (powerPanel instanceof SkinnablePanel) ((SkinnablePanel) powerPanel).listenForKeyEvents(currentComponent);
			else if (keypadPanel != null) keypadPanel.listenForKeyEvents(currentComponent);

			setFocusOnCurrentComponent();
		}

	}

	public void setFocusOnCurrentComponent() {
		// typically in the general MIDP technical area we're not
		// allowed to focus or transfer focus; however, swing focus
		// issues with key events getting delivered to random
		// components make focusing permissible here.
		if (currentComponent != null) {
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					// Checked again inside the event, since currentComponent may have been
					// replaced or cleared by the time it runs.
					if (currentComponent != null) {
						currentComponent.requestFocusInWindow();
						currentComponent.transferFocus();
					}
				}
			});
		}
	}

	// should possibly post this to event queue as well, so that data on
	// current component, such as canvas size, will be valid
	public void setCurrent(final Alert alert,
						   final Displayable nextDisplayable) {

		// showAlertModal blocks on the event thread until the alert closes. Only then is
		// nextDisplayable shown through the MIDlet's Display, or the UI refreshed.
		SwingUtilities.invokeLater(new Runnable() {
				public final void run() {
					showAlertModal(alert);
					if (nextDisplayable != null) {
						Display.getDisplay(midlet).setCurrent(nextDisplayable);
					} else {
						Controller.this.updateUI();
					}
				}

			});

	}

	/**
	 * Formats seconds as hours and minutes, as minutes with seconds added only below ten minutes,
	 * or as seconds. The short form uses h, m and s; the full form spells out the units and adds
	 * plurals. Examples: 3725 gives 1h 2m; 125 gives 2m 5s, or 2 minutes, 5 seconds; 600 gives
	 * 10m; zero or less gives 0s.
	 */
	protected final String getDurationDisplayString(int duration, boolean showFullDescription)
	{

		String secondsUnits = "s";
		String minutesUnits = "m";
		String hoursUnits = "h";

		if (showFullDescription)
		{
			secondsUnits = " second";
			minutesUnits = " minute";
			hoursUnits = " hour";
		}

		String result = null;

		// great than a minute?
		if (duration >= 60)
		{
			int minutes = duration / 60;

			// greater than an hour?
			if (minutes >= 60)
			{
				int hours = minutes / 60;
				minutes = minutes % 60;

				result = hours + hoursUnits + (hours > 1 && showFullDescription ? "s" : "");

				if (minutes > 0)
				{
					result += (showFullDescription ? ", " : " ") + minutes + minutesUnits + ((minutes > 1 && showFullDescription) ? "s" : "");
				}

			}

			// display minutes and seconds
			else
			{
				int seconds = duration % 60;

				result = minutes + minutesUnits + ((minutes > 1 && showFullDescription) ? "s" : "");

				// only display seconds if minutes under 10
				if (seconds > 0 && minutes < 10)
				{
					result += (showFullDescription ? ", " : " ") + seconds + secondsUnits +  ((seconds > 1) && showFullDescription ? "s" : "");
				}

			}

		}

		else if (duration >= 1)
		{
			result = duration + secondsUnits + ((duration > 1) && showFullDescription ? "s" : "");
		}

		else
		{
			result = "0" + secondsUnits;
		}

		return result;

	}

	/**
	 * Returns at once; the modal error dialog opens over playerFrame on a later event.
	 */
	public void error(final String message,
					  final String title) {
		SwingUtilities.invokeLater(new Runnable() {

				public void run() {
					JOptionPane.showMessageDialog(playerFrame,
							message,
							title,
							JOptionPane.ERROR_MESSAGE);
				}
			});

	}

	public void warning(final String message,
						final String title) {
		SwingUtilities.invokeLater(new Runnable() {

				public void run() {
					JOptionPane.showMessageDialog(playerFrame,
							message,
							title,
							JOptionPane.WARNING_MESSAGE);
				}
			});

	}

	/**
	 * The message is the alert text, or the text with the gauge adapter when there is an
	 * indicator. The AlertType sets the JOptionPane icon, and the alert's commands, sorted, become
	 * option labels. The modal dialog blocks until closed, or until a timeout other than FOREVER
	 * closes it through a one-shot timer. The chosen command goes to the alert's listener; closing
	 * without a choice sends nothing.
	 */
	private void showAlertModal(Alert alert) {

		// UI object for Alert
		Object ui = null;
		if (alert.getIndicator() == null) {
			String alertString = alert.getString();

			if (alertString != null) {
				// Alert text that mentions ThreadDeath is not shown at all.
				if (alertString.indexOf("java.lang.ThreadDeath") >= 0) return;
			}

			if (alertString == null) alertString = "";
			else alertString = alertString.trim();

			final JTextArea alertTextArea = new JTextArea(alertString);
			alertTextArea.setLineWrap(true);
			alertTextArea.setWrapStyleWord(true);
			alertTextArea.setEditable(false);
			alertTextArea.setBorder(null);
			LookAndFeel.installColorsAndFont(alertTextArea,
											 "Label.background",
											 "Label.foreground",
											 "Label.font");
			alertTextArea.setFocusable( false );

			FontMetrics metrics =  alertTextArea.getFontMetrics(alertTextArea.getFont());
			int labelWidth = metrics.stringWidth(alertString);
			int maxWidth = (int) (Toolkit.getDefaultToolkit().getScreenSize().width / 3f);
			int maxHeight = (int) (Toolkit.getDefaultToolkit().getScreenSize().height / 2f);

			// don't know whether the alert will really overflow its width...
			if (labelWidth > maxWidth - (maxWidth * .25)) {

				int lineHeight = metrics.getHeight() + 4;

				// at least calculated lines from constrained width and a line for the first line
				int wrapLines = (int) Math.ceil(labelWidth / maxWidth) + 1;

				int paragraphs = 1;

				// count endl characters
				char[] chars = alertString.toCharArray();
				for (int i = 0; i < chars.length; i++) {
					if (chars[i] == '\n') paragraphs++;
				}

				// Example: a 1200x900 screen gives maxWidth 400 and maxHeight 450. A
				// 900-pixel string exceeds 300. wrapLines is 900 / 400 + 1 = 3 with integer
				// division, and the height is three line heights, or the paragraph count if that
				// is larger, capped at 450.
				int heightTotal = Math.min(Math.max(wrapLines, paragraphs) * lineHeight, maxHeight);

				JScrollPane alertScroll = new JScrollPane( alertTextArea );
				alertScroll.setBorder(null);
				alertScroll.setPreferredSize(new Dimension(maxWidth, heightTotal));
				alertScroll.getVerticalScrollBar().setFocusable(false);
				ui = alertScroll;

			}

			// no scrolling
			else
			{
				ui = alertTextArea;
			}

		}

		// for animation, this should be a gauge wrapped in an adapter
		else {
			ui = new Object[] {alert.getString(),
							   alert.getIndicator()._getAdapter()};
		}

		int msgType = JOptionPane.PLAIN_MESSAGE;

		if (alert.getType() == AlertType.ALARM) {
			msgType = JOptionPane.INFORMATION_MESSAGE;
		} else if (alert.getType() == AlertType.CONFIRMATION) {
			msgType = JOptionPane.WARNING_MESSAGE;
		} else if (alert.getType() == AlertType.ERROR) {
			msgType = JOptionPane.ERROR_MESSAGE;
		} else if (alert.getType() == AlertType.INFO) {
			msgType = JOptionPane.INFORMATION_MESSAGE;
		} else if (alert.getType() == AlertType.WARNING) {
			msgType = JOptionPane.WARNING_MESSAGE;
		}

		// The vector is sorted in place, so option positions line up with command positions when
		// the choice is mapped back.
		Vector commands = alert._getCommands();
		Collections.sort(commands,
						 new CommandPanel.CommandComparator(false));
		Object[] options = new Object[commands.size()];
		for (int i = 0; i < options.length; i++) {
			Command cmd = (Command) commands.elementAt(i);
			options[i] = cmd.getLongLabel();
			if (options[i] == null) options[i] = cmd.getLabel();
		}

		// Custom options replace the standard buttons. With only the dismiss command, the one
		// button reads OK, and its index 0 still maps back to that command.
		int optionType = JOptionPane.DEFAULT_OPTION;
		// display OK button if that's the only option
		if (commands.size() == 1 &&
			commands.elementAt(0) == Alert.DISMISS_COMMAND) options = new Object[] {"OK"};

		ImageIcon icon = null;
		if (alert.getImage() != null) {
			icon = new ImageIcon(alert.getImage().awtImage);
		}
		String title = alert.getTitle();
		final JOptionPane pane = new JOptionPane(ui,
				msgType,
				optionType,
				icon,
				options);
		// Won't block until user dismisses it; need to create
		// dialog explicitly, and block on a call to it.
		final JDialog dialog = pane.createDialog(currentComponent,
							   title);

		// The timeout is in milliseconds, the unit the Swing Timer takes.
		int timeout = alert.getTimeout();
		// close after the timeout unless it is forever
		if (timeout != Alert.FOREVER) {
			Timer t = new Timer(timeout,
								new ActionListener() {

									// stay open for (timeout) milliseconds
									public void actionPerformed(ActionEvent e) {
										dialog.hide();
									}
								});
			t.setRepeats(false);
			t.start();
		}

		// mildly dangerous, since we're blocking on the event queue.  modal.
		serviceRepaints();
		dialog.show();


		// getValue holds the clicked option, or a value outside options when the dialog closes
		// another way. Only a match against options selects a command.
		Object choice = pane.getValue();
		int choiceIndex = -1;
		if (options != null &&
			choice != null) {
			for (int i = 0; i < options.length; i++) {
				if (options[i].equals(choice)) {
					choiceIndex = i;
					break;
				}
			}
		}

		if (choiceIndex > -1) {
			Command command = (Command) commands.elementAt(choiceIndex);
			CommandListener listener = alert._getCommandListener();
			if (listener != null) {
				try {
					if (getTracker() != null)
						getTracker().trackCommand(command.getLabel());
					listener.commandAction(command,
										   alert);
				} catch (Throwable t) {
					System.err.println("Error while performing action: " +
									   command +
									   " : " +
									   alert);
					t.printStackTrace();
				}
			}
		}

	}

	/**
	 * Chooses the Swing adapter by MIDP type, testing GameCanvas before its superclass Canvas.
	 * Canvases read MPP-FPS-Cap (default 0) and MPP-FPS-Lag (default 30) from preferences, so
	 * preferences must be loaded. An unparsable value keeps the default. Alerts and unrecognised
	 * types get a text item showing the simple class name.
	 */
	public Adapter createAdapter(Object thing) {
		if (thing instanceof Canvas) {

			int fpsCap = 0;

			String fpsCapStr = preferences.getProperty("MPP-FPS-Cap");
			if (fpsCapStr != null) {

				try {
					fpsCap = Integer.parseInt(fpsCapStr);
				} catch (Throwable t) {
					System.err.println("could not parse: " +
									   "MPP-FPS-Cap" +
									   " : " +
									   fpsCapStr);
				}
			}

			int fpsLag = 30;

			String fpsLagStr = preferences.getProperty("MPP-FPS-Lag");
			if (fpsLagStr != null) {

				try {
					fpsLag = Integer.parseInt(fpsLagStr);
				} catch (Throwable t) {
					System.err.println("could not parse: " +
									   "MPP-FPS-Lag" +
									   " : " +
									   fpsLagStr);
				}
			}

			if (thing instanceof GameCanvas) {
				return new GameCanvasAdapter(this,
											 (GameCanvas) thing,
											 fpsCap,
											 fpsLag);
			} else {
				return new CanvasAdapter(this,
										 (Canvas) thing,
										 fpsCap,
										 fpsLag);
			}
		} else if (thing instanceof javax.microedition.lcdui.List) {
			return new ListAdapter(this,
								   (javax.microedition.lcdui.List) thing);
		} else if (thing instanceof TextBox) {
			return new TextBoxAdapter(this, (TextBox) thing);
		} else if (thing instanceof Form) {
			return new FormAdapter(this, (Form) thing);
		} else if (thing instanceof StringItem) {
			return new StringItemAdapter(this, (StringItem) thing);
		} else if (thing instanceof TextField) {
			return new TextItemAdapter(this, (TextField) thing);
		} else if (thing instanceof ImageItem) {
			return new ImageItemAdapter(this, (ImageItem) thing);
		} else if (thing instanceof ChoiceGroup) {
			return new ChoiceGroupAdapter(this, (ChoiceGroup) thing);
		} else if (thing instanceof Gauge) {
			return new GaugeAdapter(this, (Gauge) thing);
		} else if (thing instanceof DateField) {
			return new DateItemAdapter(this, (DateField) thing);
		} else if (thing instanceof CustomItem) {
			return new CustomItemAdapter(this, (CustomItem) thing);
		} else if (thing instanceof Spacer) {
			return new SpacerAdapter(this, (Spacer) thing);
		} else if (thing instanceof Alert) {
			String className = thing.getClass().getName();
			// Example: javax.microedition.lcdui.Alert becomes Alert.
			className = className.substring(className.lastIndexOf(".") + 1);
			return new StringItemAdapter(this, className);
		} else {
			System.err.println("Unrecognized item: " +
							   thing);
			// show the simple class name instead
			String className = thing.getClass().getName();
			className = className.substring(className.lastIndexOf(".") + 1);
			return new StringItemAdapter(this, className);
		}
	}

	public void updateUI() {

		// coalesce this, so that the omnipresent call to it from the
		// ItemAdapter can be made safe
		if (coalescingUpdateUI) return;
		// The flag is set before posting and cleared just before _updateUI runs. Any number of
		// calls in between therefore produce a single refresh on the event thread, which reads the
		// state as it is at that moment; a call while it runs posts another.
		coalescingUpdateUI = true;

		EventQueue.invokeLater(new Runnable() {
				public void run() {
					coalescingUpdateUI = false;
					Controller.this._updateUI();
				}

			});
	}

	/**
	 * Runs on the event thread through updateUI and does nothing without a current Displayable.
	 * With a frame, title and ticker come from the Displayable, so one without a ticker hides the
	 * previous one. Toolkit.sync flushes pending drawing to the display.
	 */
	final protected void _updateUI() {

		if (currentDisplayable == null) return;

		updateCommands();

		contentPanel.invalidate();

		if (this.playerFrame != null) {

			setTitle(this.currentDisplayable.getTitle());
			Ticker t = this.currentDisplayable.getTicker();
			if (t != null) {
				setTicker(t.getString());
			}
			// don't want to see an existing tickertape
			// over a midlet that shouldn't have one
			else {
				setTicker(null);
			}

			playerFrame.validate();
		}

		if (currentComponent != null) {
			currentComponent.repaint();
			// update state of item, if this is for an item
			currentComponent.didChange();
		}

		Toolkit.getDefaultToolkit().sync();

	}

	/**
	 * A skin updates its fixed buttons; otherwise the command panel rebuilds its buttons.
	 */
	public void updateCommands() {

		if (powerPanel instanceof SkinnablePanel) {
			// SkinnablePanel fixed buttons
			((SkinnablePanel) powerPanel).updateCommands();
		}

		else {
			commandPanel.updateCommands();
			commandPanel.invalidate();
		}

	}

	/**
	 * Paints contentPanel at once: directly on the event thread, or through invokeAndWait from
	 * other threads, so the caller resumes only after painting. Marking the panel clean afterwards
	 * drops repaint requests already queued for it. Skipped entirely when
	 * MPP-Suppress-Service-Repaints is true.
	 */
	public void serviceRepaints() {
		if (suppressServiceRepaints) {
			return;
		}

		if (EventQueue.isDispatchThread()) {
			Dimension currSize = contentPanel.getSize();
			contentPanel.paintImmediately(0,
										  0,
										  currSize.width,
										  currSize.height);
			// prevents lightweight components from repainting
			RepaintManager.currentManager(contentPanel).markCompletelyClean(contentPanel);
		} else {
			try {
				EventQueue.invokeAndWait(new Runnable() {
											 public void run() {
												 Dimension currSize = contentPanel.getSize();
												 contentPanel.paintImmediately(0,
																			   0,
																			   currSize.width,
																			   currSize.height);
												 // prevents lightweight components from repainting
												 RepaintManager.currentManager(contentPanel).markCompletelyClean(contentPanel);
											 }
										 });
			} catch (Exception e) {
				System.err.println("error while dispatching event from non-event thread: ");
				e.printStackTrace();
			}
		}
	}

	public String getKeyName(int keyCode) {
		return KeyEvent.getKeyText(keyCode);
	}

	/**
	 * MPP-Font-Proportional is tried first, then the look and feel's Label font. The result is
	 * cached until the controller is discarded.
	 */
	private Font _getDialogFont() {
		if (dialogFont == null) {
			// attempt to use property font
			dialogFont = getFontFromProperty("MPP-Font-Proportional");
			// if no property, use java runtime font
			if (dialogFont == null) {
				dialogFont = UIManager.getFont("Label.font");
			}
		}
		return dialogFont;
	}

	private Font _getInputFont() {
		if (inputFont == null) {
			inputFont = UIManager.getFont("TextField.font");
		}
		return inputFont;
	}

	/**
	 * MPP-Font-Monospace is tried first, then a Monospaced font at the input font's size.
	 */
	private Font _getMonoFont() {
		if (monoFont == null) {
			// attempt to use property font
			monoFont = getFontFromProperty("MPP-Font-Monospace");
			// if no property, use java runtime font
			if (monoFont == null) {
				monoFont = new Font("Monospaced",
									Font.PLAIN,
									getInputFont().getSize());
			}
		}

		return monoFont;
	}

	private Font _getPropFont() {

		if (propFont == null) {
			// attempt to use property font
			propFont = getFontFromProperty("MPP-Font-Proportional");
			// if no property, use java runtime font
			if (propFont == null) {
				propFont = UIManager.getFont("TextField.font");
				// Example: a 13-point TextField font becomes 10 points on a Mac.
				if (isMac()) {
					// on the mac, decrement the font size by three
					propFont = propFont.deriveFont(propFont.getSize() -
												   3f);
				}
			}

		}

		return propFont;
	}

	/**
	 * The value is a font name with an optional size after the last hyphen; the input font size is
	 * the default. Example: Arial-14 gives Arial at 14 points. Sans-Serif logs a parse error for
	 * Serif and keeps the whole text as the name, at the default size.
	 */
	private Font getFontFromProperty(String property) {
		Font font = null;
		String value = preferences.getProperty(property);
		if (value != null) {
			// use the input font size as default
			int size = getInputFont().getSize();
			int splitIndex = value.lastIndexOf('-');
			if (splitIndex != -1) {
				// if split present, try to parse size
				try {
					size = Integer.parseInt(value.substring(splitIndex + 1));
					value = value.substring(0,
											splitIndex);
				} catch (Throwable t) {
					System.err.println("Could not parse font size: " +
									   property +
									   " : " +
									   value +
									   " : " +
									   t);
				}
			}

			font = new Font(value,
							Font.PLAIN,
							size);
		}

		return font;
	}

	/**
	 * Default and input fonts share the TextField font; system and dialog fonts share the dialog
	 * font.
	 */
	public Font getDefaultFont() {
		return _getInputFont();
	}

	public Font getSystemFont() {
		return _getDialogFont();
	}

	public Font getMonospacedFont() {
		return _getMonoFont();
	}

	public Font getProportionalFont() {
		return _getPropFont();
	}

	public Font getDialogFont() {
		return _getDialogFont();
	}

	public Font getInputFont() {
		return _getInputFont();
	}

	/**
	 * Sizes are rounded to whole points. Example: 12 becomes 18 here, and getSmallerFont turns 12
	 * into 9.
	 */
	public Font getLargerFont(Font font) {
		// derived
		return font.deriveFont((float) Math.round(font.getSize() * 3f / 2f));
	}

	public Font getSmallerFont(Font font) {
		return font.deriveFont((float) Math.round(font.getSize() * 3f / 4f));
	}

	public Font getBoldFont(Font font) {
		return font.deriveFont(Font.BOLD);
	}

	public Font getItalicFont(Font font) {
		return font.deriveFont(Font.ITALIC);
	}

	public Font getBoldItalicFont(Font font) {
		return font.deriveFont(Font.BOLD | Font.ITALIC);
	}

	/**
	 * Always returns false, and vibrate does the same.
	 */
	public boolean flashBacklight(int duration) {
		return false;
	}

	public boolean vibrate(int duration) {
		return false;
	}

	// image types: 1 list element, 2 choice group element, 3 alert
	public int getBestImageWidth(int imageType) {
		// Any other image type throws IllegalArgumentException.
		switch (imageType) {

			case Display.LIST_ELEMENT:
				return 16;
			case Display.CHOICE_GROUP_ELEMENT:
				return 16;
			case Display.ALERT:
				return 32;
			default:
				throw new IllegalArgumentException("getBestImageWidth: image type is illegal: " +
												   imageType);
		}
	}

	public int getBestImageHeight(int imageType) {
		switch (imageType) {

			case Display.LIST_ELEMENT:
				return 16;
			case Display.CHOICE_GROUP_ELEMENT:
				return 16;
			case Display.ALERT:
				return 32;
			default:
				throw new IllegalArgumentException("getBestImageHeight: image type is illegal: " +
												   imageType);
		}
	}

	// not blocking for now (as opposed to blocking on a
	// wait-for-read event)
	private static byte[] readFully(InputStream in) {
		// Reads one byte at a time until end of stream, then closes it. null input or any read
		// error returns null.
		if (in == null) return null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int r = 0;
			while ((r = in.read()) != -1) {
				out.write(r);
			}
			in.close();

			return out.toByteArray();
		} catch (Throwable t) {
			// return null on error
			System.err.println("Error reading fully: " +
							   t);
			return null;
		}
	}

	/**
	 * Returns the same four types for any protocol, including null.
	 */
	public String[] getSupportedContentTypes(String protocol) {
		return new String[] {"audio/basic",
							 "audio/midi",
							 "audio/x-tone-seq",
							 "audio/x-wav"};
	}

	public String[] getSupportedProtocols(String contentType) {
		return new String[] {"device",
							 "http"};
	}

	/**
	 * Builds a one-note tone sequence and plays it on the shared tone player, which is created on
	 * first use. The note length in ticks is duration times 32 times 30 over 60,000. Example: 1000
	 * ms give 16 ticks, and 7,938 ms or more cap at 127. Failures are printed, not thrown.
	 */
	public void playTone(int note,
						 int duration,
						 int volume)
	throws MediaException {
		try {

			// tone sequence: version 1, resolution 32, then the note
			// and its length in ticks at a tempo of 30
			byte[] seq = new byte[] {
								ToneControl.VERSION,
								1,
								ToneControl.RESOLUTION,
								32,
								(byte) note,
								(byte) Math.min(127.0,
												duration * 32d * 30d / 60000d)
							};

			if (this.tonePlayer == null) {
				initTonePlayer();
			}

			ToneControl control = (ToneControl) this.tonePlayer.getControl("ToneControl");
			control.setSequence(seq);

			VolumeControl volumeControl = (VolumeControl) this.tonePlayer.getControl("VolumeControl");
			volumeControl.setLevel(volume);

			this.tonePlayer.start();

		}

		catch (Throwable t) {
			System.err.println("Error while playing tone: ");
			t.printStackTrace();
		}

	}

	/**
	 * Creates the tone player through createPlayer, which also tracks it in players, then realizes
	 * and starts it.
	 */
	private void initTonePlayer() {
		try {

			this.tonePlayer = createPlayer("device://tone");

			this.tonePlayer.realize();
			this.tonePlayer.start();

		}
		catch (Throwable t) {
			System.err.println("Error initializing audio layer: ");
			t.printStackTrace();
		}

	}

	public Player createPlayer(String locator) throws IOException, MediaException {

		try {

			// special case if it's the device
			if ("device://tone".equals(locator)) {

				// version 1, tempo 30, then a silence of 8
				byte[] sequence = new byte[] {
									ToneControl.VERSION,
									0x01,
									ToneControl.TEMPO,
									(byte) 0x1e,
									ToneControl.SILENCE,
									0x08
								};

				// return a tone player for the "device" protocol
				SoundAdapter sound = new SoundAdapter(sequence);
				players.add(sound);
				return sound;

			}

			// constructPlayer records each player it builds in players. When every class fails, it
			// returns null, and that null is returned as is.
			if (locator.indexOf("//") == -1) {

				// a resource inside the midlet jar
				return constructPlayer(new String[] {
																   "com.renverel.adapter.media.SoundAdapter"
															   },
												   new Object[] {
																midletClass.getResource(locator)
															}
												   );

			}

			// midi files under the file protocol are read from the jar
			if (locator.startsWith("file://") && locator.endsWith("mid")) {

				locator = locator.substring("file://".length());

				// resolve as an absolute jar resource path
				if (locator.charAt(0) != '/') {
					locator = "/" + locator;
				}

				// use a SoundAdapter
				InputStream in = this.getResourceAsStream(locator);

				return constructPlayer(new String[] {
																	  "com.renverel.adapter.media.SoundAdapter"
																  },
															   new Object[] {in,
																			 "audio/midi"}
															   );

			}

			Player player = null;

			if (locator.endsWith("3gp") || locator.endsWith("avi")) {

				player = constructPlayer(new String[] {
																   "com.renverel.adapter.media.Mpeg4Player"},
												  new Object[] {locator, this});

			}

			else {

				player = constructPlayer(new String[] {
																   "com.renverel.adapter.media.SoundAdapter"
															   },
												  new Object[] {new URL(locator)}
												 );

			}

			players.add(player);
			return player;

		} catch (IOException e) {
			throw e;
		} catch (Throwable t) {
			throw new MediaException(t.getMessage());
		}
	}

	// type may be null
	public Player createPlayer(InputStream in,
							   String type)
	throws IOException, MediaException {

		// SVG types go to SVGPlayer. Tone sequences are read fully and given to PlayerAdapter,
		// with a SoundAdapter as fallback. Other types go to a SoundAdapter on the stream. Any
		// exception, including the MediaException from the SVG branch, ends in the outer catch,
		// which wraps the stream in a SoundAdapter and returns it.
		try {
			if ("text/svg+xml".equals(type) ||
				"image/svg+xml".equals(type)) {

				try {

					return constructPlayer("com.renverel.adapter.media.SVGPlayer",
										   new Object[] {in,
										   type});

				} catch (Throwable t) {
					System.err.println("Error creating player: ");
					t.printStackTrace();
					throw new MediaException(t.getMessage());

				}

			}

			else if ("audio/x-tone-seq".equals(type)) {
				// create a player that can play this type of sequence
				byte[] data = Controller.readFully(in);

				Player player = null;

				try {

					return constructPlayer("com.renverel.adapter.media.PlayerAdapter",
										   new Object[] {data});

				} catch (Throwable t) {
					player = new SoundAdapter(data);
				}

				players.add(player);
				return player;

			}

			return constructPlayer(new String[] {
													   "com.renverel.adapter.media.SoundAdapter"
												   },
									   new Object[] {in,
											   type}
									  );
		}

		catch (Throwable t) {
			// fall back to a sound adapter on the raw stream
			SoundAdapter sound = new SoundAdapter(in,
												  type);
			players.add(sound);
			return sound;
		}

	}

	/**
	 * Only PlayerAdapter is tried. Any Exception is printed and rethrown as a MediaException.
	 */
	public Player createPlayer(DataSource dataSource)
	throws IOException, MediaException {
		try {
			return constructPlayer("com.renverel.adapter.media.PlayerAdapter",
								   new Object[] {dataSource});
		} catch (Exception e) {
			System.err.println("Error creating player: ");
			e.printStackTrace();
			throw new MediaException(e.getMessage());
		}
	}

	/**
	 * Asks PlayerAdapter for the time base by reflection. When that fails, a TimeBase that always
	 * reports 0 is returned.
	 */
	public TimeBase getSystemTimeBase() {
		try {
			// ensures that the jmf layer is supported
			ClassLoader loader = this.getClass().getClassLoader();
			Class clazz = loader.loadClass("com.renverel.adapter.media.PlayerAdapter");
			Method m = clazz.getMethod("getSystemTimeBase",
									   (Class[]) null);
			return (TimeBase) m.invoke(clazz,
									   (Object[]) null);
		} catch (Throwable t) {

			System.err.println("getSystemTimebase: JMF layer unavailable: " +
							   t.getMessage());

			return new TimeBase() {
						  public long getTime() {
							  return 0;
						  }

					  };
		}

	}

	/**
	 * Tells a Canvas its new size in MIDlet pixels and ignores events whose size equals the last
	 * one. Example: 352x416 at scale 2 reports 176x208.
	 */
	public void componentResized(ComponentEvent e) {
		Dimension size = e.getComponent().getSize();

		// ignore repeated resize events with an unchanged size
		if (lastKnownSize != null &&
			size.width == lastKnownSize.width &&
			size.height == lastKnownSize.height) return;

		lastKnownSize = size;

		if (currentDisplayable instanceof Canvas) {
			((Canvas) currentDisplayable)._sizeChanged((int) (size.width / scale),
					(int) (size.height / scale));
		}

	}

	public void componentMoved(ComponentEvent e) {

	}

	public void componentShown(ComponentEvent e) {

	}

	public void componentHidden(ComponentEvent e) {

	}

	/**
	 * Dispatches by event source among the five selectors. Antialiasing and inversion changes are
	 * written to preferences here; scale and sidebar changes are stored by their own methods.
	 * Keypad changes are not stored.
	 */
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source == antialiasingSelector) {
			antialiasing = antialiasingSelector.isSelected();
			preferences.setProperty("MPP-Antialias",
									Boolean.toString(antialiasing));
			updateUI();
		} else if (source == pixelDoublingSelector) {
			updateScale(pixelDoublingSelector.isSelected());
		} else if (source == sidebarSelector) {
			enableSidebar(sidebarSelector.isSelected());
		} else if (source == keypadSelector) {
			enableKeypad(keypadSelector.isSelected());
		} else if (source == invertKeypadSelector) {
			invertingKeypad = invertKeypadSelector.isSelected();
			getPreferences().setProperty("MPP-Invert-Keypad",
					Boolean.toString(invertingKeypad));
		}
	}

	/**
	 * The demo-over state is detected by a HolderPanel among contentPanel's children, which
	 * demoOver adds.
	 */
	public final boolean isDemoOverDisplayed() {
		for (int i = 0; i < this.contentPanel.getComponentCount(); i++) {
			if (this.contentPanel.getComponent(i) instanceof DemoOverPanel.HolderPanel) return true;
		}
		return false;
	}

	public final DemoOverPanel getDemoOverPanel() {
		for (int i = 0; i < this.contentPanel.getComponentCount(); i++) {
			if (this.contentPanel.getComponent(i) instanceof DemoOverPanel.HolderPanel) return ((DemoOverPanel.HolderPanel) this.contentPanel.getComponent(i)).getDemoOverPanel();
		}
		return null;
	}

	/**
	 * Shows the demo-over panel once. It optionally stops the MIDlet, detaches key listeners,
	 * clears the current Displayable and puts the panel in contentPanel. Under Web Start it pings
	 * a demoOver event naming the MIDlet and the demo mode. A skin with an auto-purchase URL, or
	 * isEaAltConfig, then opens the purchase panel.
	 */
	public final void demoOver(boolean stopMidlet) {

		// don't display twice
		if (this.isDemoOverDisplayed()) return;

		if (this.tracker != null) this.tracker.trackEvent("demoOver");

		// get a reference
		final DemoOverPanel demoOverPanel = new DemoOverPanel(this);

		// disable instructions button
		if (keypadPanel != null && keypadPanel.getInstructionsButton().isVisible()) {
			keypadPanel.getInstructionsButton().setEnabled(false);
		}

		// clone these if no demo information
		Properties properties = null;

		// Without a demo handler, a Properties object with appProperties as its defaults is kept.
		// It still holds the values after stop's thread nulls the field.
		if (this.demoHandler != null) this.demoHandler.setAppProperties(this.appProperties);
		else properties = new Properties(this.appProperties);

		if (stopMidlet) {

			hideFrame = false;
			// stop the midlet, innocuous if the midlet is already stopped
			stop();

			EventQueue.invokeLater(new Runnable() {

					public void run() {

						// if stop is running, then wait for it to close prior to processing demoOver prelims
						if (stopThread != null && stopThread.isAlive()) {
							// This join runs on the event thread and waits at most two seconds
							// before hideFrame is restored.
							try {
								stopThread.join(2000);
							} catch (InterruptedException ex) {
								// do nothing
							}

						}

						hideFrame = true;

					}

				});

		}

		// detach the key listeners from the current component
		contentPanel.removeAll();
		KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner();
		if (this.powerPanel instanceof SkinnablePanel) ((SkinnablePanel) this.powerPanel).listenForKeyEvents(null);
		else if (keypadPanel != null) keypadPanel.listenForKeyEvents(null);

		setCurrent(null);
		this.currentComponent = null;

		if (demoOverPanel.isUsingAlternateComponent()) {

			if (this.isSkinning() &&
				this.powerPanel instanceof SkinnablePanel) {
				SkinnablePanel skinnablePanel = (SkinnablePanel) this.powerPanel;
				// sich a call might not be necessary for the skin,
				// because it rescales to ratio anyway.
				setPreferredSize(skinnablePanel.getDefaultScreenWidth(),
								 skinnablePanel.getDefaultScreenHeight());
				skinnablePanel.updateSkin(skinnablePanel.getDefaultScreenWidth(),
								skinnablePanel.getDefaultScreenHeight());
			}
			else {
				// Without a skin, scale returns to 2.0 before the default size is applied, and
				// setPreferredSize may lower it again.
				this.scale = 2.0;
				this.setPreferredSizeToDefaults();

			}

		}

		// the demo over panel is shown inside a holder panel
		DemoOverPanel.HolderPanel holderPanel = new DemoOverPanel.HolderPanel(demoOverPanel);
		contentPanel.add(holderPanel,
						 BorderLayout.CENTER);

		// does the same thing for a command button addition
		if (this.powerPanel instanceof SkinnablePanel) {
			((SkinnablePanel) this.powerPanel).setDisplayable(null);
		} else {
			commandPanel.setDisplayable(null);
			commandPanel.updateCommands();
		}

		Properties demoProperties = this.demoHandler != null ? this.demoHandler.getAppProperties() : properties;

		// unless catalog is disabled, and unless a skinned
		// implementation is used, enable catalog button
		if (!"true".equalsIgnoreCase(demoProperties.getProperty("MPP-Suppress-Catalog"))
		&&
		!(this.powerPanel instanceof SkinnablePanel)
		) {

			EventQueue.invokeLater(new Runnable() {
				public void run() {
					if (demoOverPanel.getMoreAppsButton() != null) {
						// can have a single command panel when no displayable is set
						getLeftButtonPane().add(demoOverPanel.getMoreAppsButton());
						if (purchaseHandler.getPurchasePrice() != null) {
							ResourceBundle bundle = ResourceBundle.getBundle("PowerPlayer",
									Locale.getDefault());
							demoOverPanel.getBuyButton().setText(bundle.getString("buyItem") +
									" " + purchaseHandler.getPurchasePrice());
							getRightButtonPane().add(demoOverPanel.getBuyButton());
						}
					}
				}
			});

		}

		updateUI();
		demoOverPanel.invalidate();
		demoOverPanel.repaint();
		contentPanel.revalidate();
		demoOverPanel.startResetTimer();

		if (Controller.isWebStarted()) {
			String gameName = null;
			String demoMode = null;
			String midletName = null;
			String midletVersion = null;
			if (this.demoHandler != null) {
				midletName = demoHandler.getAppProperties().getProperty("MIDlet-Name");
				midletVersion = demoHandler.getAppProperties().getProperty("MIDlet-Version");
			} else {
				midletName = properties.getProperty("MIDlet-Name");
				midletVersion = properties.getProperty("MIDlet-Version");
			}
			// Example: MIDlet-Name Game and version 1.0 give Game/1.0. A demo with a duration
			// setting of 300 gives Game/1.0/duration=300, and no handler gives Game/1.0/exit.
			try {
				if (midletVersion != null)
					gameName = midletName + "/" + URLEncoder.encode(midletVersion, "UTF-8");
				else gameName = midletName + "/unknown";
			} catch (UnsupportedEncodingException ex) {
				gameName = midletName;
			}

			if (this.demoHandler != null) {
				if (this.demoHandler.getDemoDurationSetting() != null) demoMode = gameName + "/" + "duration=" + this.demoHandler.getDemoDurationSetting();
				else if (this.demoHandler.getDemoUsesSetting() != null) demoMode = gameName + "/" + "uses=" + this.demoHandler.getDemoUsesSetting();
				else if (this.demoHandler.getDemoTokensSetting() != null) demoMode = gameName + "/" + "tokens=" + this.demoHandler.getDemoTokensSetting();
				else demoMode = gameName + "/unknown";
			}

			// demo exited
			else demoMode = gameName + "/" + "exit";

			NetworkUtility.ping("demoOver", demoMode, null);
		}

		// special treatment for this
		if ((this.isSkinning() && demoOverPanel.getAutoPurchaseURL() != null)
				|| Controller.isEaAltConfig()) {
			// Both runnables run later on the event thread in posting order, so the content
			// refresh comes before the purchase panel. The cast requires powerPanel to be a
			// SkinnablePanel by then.
			EventQueue.invokeLater(new Runnable() {
					public void run() {
						contentPanel.updateUI();
					}
			});
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					((SkinnablePanel) Controller.this.powerPanel).getSkinController().displayPurchasePanel(demoOverPanel.getAutoPurchaseURL(), true);
				}
			});
		}

	}

	/**
	 * Puts the given panel in place of the MIDlet screen, either on the skin or inside
	 * playerPanel. Null restores containerPanel or the normal player view. The refresh is posted
	 * to the event thread.
	 */
	public void displayAlternatePanel(JPanel panel) {

		JPanel currentPanel;

		if (panel != null) {

			if (this.powerPanel instanceof SkinnablePanel) {
				((SkinnablePanel) this.powerPanel).setScreen(panel,
						false);
				currentPanel = panel;
			} else {
				this.playerPanel.displayAlternatePanel(panel);
				currentPanel = this.playerPanel;
			}

		}

		else {

			if (this.powerPanel instanceof SkinnablePanel) {
				((SkinnablePanel) this.powerPanel).setScreen(this.containerPanel,
						false);
				currentPanel = this.containerPanel;
			} else {
				// back to the powerplayer
				this.playerPanel.displayAlternatePanel(null);
				currentPanel = this.playerPanel;
			}

		}

		SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						Controller.this.updateUI();
						currentPanel.invalidate();
						currentPanel.repaint();
					}
				});
	}

	// doesn't touch swing
	public void setMidletSuiteInfo(byte[] suite,
								   Properties suiteProperties) {
		this.suite = suite;
		this.suiteProperties = suiteProperties;
	}

	/**
	 * Returns a one-entry map from the suite bytes to their properties, or null when no suite is
	 * set.
	 */
	public Map getMidletSuiteInfo() {
		if (this.suite != null) {
			return Collections.singletonMap(this.suite,
											this.suiteProperties);
		}
		return null;
	}

	/**
	 * Tries each class name in turn and returns the first player that constructs. Failures are
	 * logged, and null is returned when none succeeds.
	 */
	public Player constructPlayer(String[] playerNames,
								  Object[] args) {
		for (int i = 0; i < playerNames.length; i++) {
			try {
				return constructPlayer(playerNames[i],
									   args);
			} catch (Throwable t) {
				System.err.println("constructPlayer: " +
								   playerNames[i] +
								   " : " +
								   t);
			}
		}

		return null;

	}

	/**
	 * The reflection exceptions from constructInstance propagate unchanged, and a player is
	 * recorded only once it is built.
	 */
	public Player constructPlayer(String playerClass,
								  Object[] args)
	throws ClassNotFoundException,
		   NoSuchMethodException,
		   InstantiationException,
		   IllegalAccessException,
		   InvocationTargetException {
		Player player = (Player) Controller.constructInstance(playerClass,
									   args);
		// track all players so they can be closed on stop
		players.add(player);
		return player;
	}

	public static String getUserUniqueID()
	{

		try {

		Long clientID = (Long) Controller.invokeStatic("com.renverel.player.ClientID",
							   "getClientID");
		if (clientID == null) return null;

		// first five hex digits of the client id
		String id = Long.toHexString(clientID);

		// Example: client id 0x1a2b3c4d5e gives 1a2b3. An id of fewer than five hex digits makes
		// substring throw; that is caught, and null is returned.
		return id.substring(0, 5);

		} catch (Exception e) {

			System.err.println("Error: Failed to generate a user unique id: "  + e.getMessage());
			return null;

		}

	}

	public static Object constructInstance(String classname)
	throws ClassNotFoundException,
		   NoSuchMethodException,
		   InstantiationException,
		   IllegalAccessException,
		   InvocationTargetException {
		return constructInstance(classname,
								 null);
	}

	/**
	 * Picks the first public constructor, in getConstructors order, whose parameter count matches
	 * and whose parameter types accept each argument's runtime class. Every argument must be
	 * non-null, since its class is read. Primitive parameters never match, because
	 * isAssignableFrom does not unbox. Throws NoSuchMethodException when no constructor fits.
	 */
	public static Object constructInstance(String classname,
										   Object[] args)
	throws ClassNotFoundException,
		   NoSuchMethodException,
		   InstantiationException,
		   IllegalAccessException,
		   InvocationTargetException {

		if (args == null) args = new Object[0];

		Class[] argTypes = new Class[args.length];

		for (int i = 0; i < args.length; i++) {
			argTypes[i] = args[i].getClass();
		}

		ClassLoader loader = Controller.class.getClassLoader();
		Class clazz = loader.loadClass(classname);
		Constructor[] constructors = clazz.getConstructors();

		for (int i = 0; i < constructors.length; ++i) {
			Class[] params = constructors[i].getParameterTypes();

			if (params.length == argTypes.length) {
				boolean success = true;
				for (int j = 0; j < params.length; ++j) {
					if (!params[j].isAssignableFrom(argTypes[j])) {
						success = false;
						break;
					}
				}

				if (success) return constructors[i].newInstance(args);
			}

		}

		throw new NoSuchMethodException("No matching constructor for " +
										classname);

	}

	// does not rethrow
	protected static final Object invokeStatic(String className,
			String methodName) {
		return invokeStatic(className,
							methodName,
							false);
	}

	/**
	 * Calls a public no-argument static method by class name and method name. With
	 * rethrowException, any failure, including a missing class, comes back as a RuntimeException
	 * wrapping the cause. Otherwise the failure is printed and null returned.
	 */
	protected static final Object invokeStatic(String className,
			String methodName,
			boolean rethrowException) {
		try {

			Class clazz = Class.forName(className);
			if (clazz == null) return null;
			Method m = clazz.getMethod(methodName,
									   (Class[]) null);
			if (m == null) return null;

			return m.invoke(null,
							(Object[]) null);

		} catch (Throwable t) {

			// occasionally this needs to bubble up.
			if (rethrowException) {
				throw new RuntimeException(t.getMessage(),
										   t);
			}

			System.err.println("Error while invoking static: " +
							   methodName +
							   ": ");
			t.printStackTrace();
			return null;
		}

	}

	public static final Object invoke(Object obj,
									  String methodName) {
		return invoke(obj,
					  methodName,
					  null);
	}

	/**
	 * With null args, calls the public no-argument method of that name. Otherwise it searches
	 * public methods for the first with that name and count whose parameter types accept each
	 * argument's runtime class. Any failure, including no match or a non-empty args array, is
	 * printed and yields null.
	 */
	public static final Object invoke(Object obj,
									  String methodName,
									  Object[] args) {
		try {

			if (args != null) {

				Method target = null;

				Method[] methods = obj.getClass().getMethods();
				method_search:
				for (int i = 0; i < methods.length; ++i) {
					if (methodName.equals(methods[i].getName())) {
						Class[] params = methods[i].getParameterTypes();

						if (params.length == args.length) {
							for (int j = 0; j < args.length; ++j) {
								if (!params[j].isAssignableFrom(args[j].getClass())) {
									continue method_search;
								} else if (j == args.length - 1) {
									target = methods[i];
									break;
								}
							}
						}

						if (target != null) {
							break method_search;
						}
					}
				}

				return target.invoke(obj,
									 args);
			}

			else {
				Method m = obj.getClass().getMethod(methodName,
													(Class[]) null);
				return m.invoke(obj,
								(Object[]) null);
			}

		} catch (Throwable t) {
			System.err.println("Error while invoking: " +
							   methodName +
							   ": ");
			t.printStackTrace();
			return null;
		}

	}

	/**
	 * Throws any Throwable without declaring it; the cast to T is erased, so checked exceptions
	 * pass through unchecked. Callers write throw rethrow(t) so the compiler sees the method end
	 * there; the return value is never produced.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}

	/**
	 * Content pane used when USING_BACKDROP is set. It paints an affiliate backdrop found as
	 * backdrop.png, .jpg, .jpeg or .gif under images/<mpp.origin>/, or otherwise the default
	 * backdrop.png. The image is centred and never scaled.
	 */
	private class BackdropPanel extends JPanel {

		private ImageIcon backdropIcon;

		public BackdropPanel() {

			setLayout(new BorderLayout());

			try {
				this.backdropIcon = createAffiliateBackdrop();
				if (this.backdropIcon == null) {
					// Resolved relative to this class's own package. A missing resource makes the
					// ImageIcon constructor fail, and that failure is printed, leaving the icon
					// null.
					this.backdropIcon = new ImageIcon(getClass().getResource("backdrop.png"));
				}
			}

			catch (Throwable t) {
				t.printStackTrace();
			}

		}

		public ImageIcon getImageIcon() {
			return this.backdropIcon;
		}

		private ImageIcon createAffiliateBackdrop() {

			ImageIcon imageIcon = null;

			String affiliateName = System.getProperty("mpp.origin");

			// must be web started to create cobranded panel
			if (affiliateName != null &&
				Controller.isWebStarted()) {

				String photoName = "images/" + affiliateName + "/";
				URL photoURL = getClass().getResource(photoName + "backdrop.png");

				if (photoURL == null) {
					photoURL = getClass().getResource(photoName + "backdrop.jpg");
				}

				if (photoURL == null) {
					photoURL = getClass().getResource(photoName + "backdrop.jpeg");
				}

				if (photoURL == null) {
					photoURL = getClass().getResource(photoName + "backdrop.gif");
				}

				if (photoURL != null) {
					imageIcon = new ImageIcon(photoURL);
				}

			}

			return imageIcon;

		}

		@Override
		public void paintComponent(java.awt.Graphics g) {

			super.paintComponent(g);

			if (this.backdropIcon == null || this.backdropIcon.getImage() == null) {
				return;
			}

			Image backdrop = this.backdropIcon.getImage();

			int imageWidth = this.backdropIcon.getIconWidth();
			int imageHeight = this.backdropIcon.getIconHeight();

			if (imageWidth <= 0 || imageHeight <= 0) return;

			int panelWidth = this.getWidth();
			int panelHeight = this.getHeight();

			// An image larger than the panel starts at the top-left corner and is cropped.
			// Example: an 800-pixel-wide image in a 1,000-pixel panel starts at x=100.
			int x = 0;
			int y = 0;

			// center the backdrop in the panel
			if (imageWidth < panelWidth) {
				x = (panelWidth - imageWidth) / 2;
			}

			if (imageHeight < panelHeight) {
				y = (panelHeight - imageHeight) / 2;
			}

			Graphics2D g2 = (Graphics2D) g;
			g2.drawImage(backdrop, x, y, this);

		}

	}

	private static class CustomEventQueue extends EventQueue {
		public CustomEventQueue() {
			super();
		}

		@Override
		public void dispatchEvent(AWTEvent evt) {
			super.dispatchEvent(evt);
		}

	}


}
