package com.renverel.adapter;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.Timer;

/**
 * Keeps a MIDlet's demo (trial) limits: seconds of play (MPP-Demo-Duration), starts
 * (MPP-Demo-Uses) and tokens (MPP-Demo-Tokens, or what mppdemo://setTokens gives). The limits and
 * what has been used are kept in the MIDlet's preferences, so a restart goes on where the last
 * run stopped, and a JAD changed later does not lift them. When a limit is reached the
 * Controller shows the demo-over panel.
 */
public class DemoHandler implements ActionListener {

    static final String DURATION = "MPP-Demo-Duration";
    static final String USES = "MPP-Demo-Uses";
    static final String TOKENS = "MPP-Demo-Tokens";
    static final String TIME_PLAYED = "MPP-Demo-Time-Played";
    static final String USES_MADE = "MPP-Demo-Uses-Made";
    static final String TOKENS_LEFT = "MPP-Demo-Tokens-Left";

    Controller controller;
    Properties appProperties;
    boolean initialized;
    boolean expired;
    /**
     * Swing's timer ticks on the event thread every 1000 ms; each tick is one second of play.
     */
    Timer timer = new Timer(1000, this);
    boolean timerEnabled = true;

    DemoHandler(Controller controller) {
        this.controller = controller;
    }

    /**
     * A running handler for a MIDlet with demo limits, else null.
     */
    public static DemoHandler startDemo(Controller controller) {
        DemoHandler handler = new DemoHandler(controller);
        // Read from the preferences, whose defaults are the JAD, so a JAD limit or one kept by an
        // earlier run counts.
        if (handler.getDemoDurationSetting() == null && handler.getDemoUsesSetting() == null && handler.getDemoTokensSetting() == null) {
            return null;
        }
        handler.initialize();
        return handler;
    }

    /**
     * A handler for a MIDlet that sets its tokens itself; the next start initializes it.
     */
    public static DemoHandler createUnititializedHandler(Controller controller) {
        return new DemoHandler(controller);
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Keeps the limits, counts this start as a use and starts counting play time; a limit
     * already reached ends the demo at once.
     */
    public void initialize() {
        initialized = true;
        keep(DURATION);
        keep(USES);
        keep(TOKENS);
        // With Uses 3, starts 1 to 3 play; the 4th makes USES_MADE 4, and checkExpired's > ends
        // it.
        if (getDemoUsesSetting() != null) set(USES_MADE, get(USES_MADE) + 1);
        // Tokens are given once; later starts go on with what is left.
        if (getDemoTokensSetting() != null && preferences().getProperty(TOKENS_LEFT) == null) set(TOKENS_LEFT, get(TOKENS));
        if (!checkExpired() && getDemoDurationSetting() != null) {
            timer.start();
            if (!controller.isSkinning()) controller.getSidebarPanel().demoTimeRemainingPanel.setVisible(true);
        }
        showRemaining();
    }

    Properties preferences() {
        return controller.getPreferences();
    }

    /**
     * Stores a limit that the JAD sets among the MIDlet's own choices, where it stays.
     */
    void keep(String key) {
        String value = preferences().getProperty(key);
        // Put into the table, which writePreferences stores, so it wins over any later JAD value.
        if (value != null) preferences().put(key, value.trim());
    }

    int get(String key) {
        try {
            // A missing or non-numeric value reads as 0.
            return Integer.parseInt(preferences().getProperty(key, "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    void set(String key, int value) {
        preferences().put(key, Integer.toString(value));
        // Each set writes the whole preferences file, once a second while time is counted.
        DatabaseAdapter.writePreferences(preferences(), controller.getAppProperty("MIDlet-Name"), false);
    }

    public void setAppProperties(Properties appProperties) {
        this.appProperties = appProperties;
    }

    public Properties getAppProperties() {
        return appProperties;
    }

    public String getDemoDurationSetting() {
        return preferences().getProperty(DURATION);
    }

    public String getDemoUsesSetting() {
        return preferences().getProperty(USES);
    }

    public String getDemoTokensSetting() {
        return preferences().getProperty(TOKENS);
    }

    /**
     * The commands of mppdemo:// URLs: setTokens/N gives the MIDlet N tokens when it has none
     * yet; useToken spends one.
     */
    public void handleDemoProtocol(String command) {
        String[] parts = command.split("/");
        if (parts[0].equalsIgnoreCase("setTokens") && parts.length > 1) {
            // Tokens are set only once; a second setTokens is ignored.
            if (getDemoTokensSetting() == null) {
                preferences().put(TOKENS, parts[1].trim());
                set(TOKENS_LEFT, get(TOKENS));
            }
        } else if (parts[0].equalsIgnoreCase("useToken") && getDemoTokensSetting() != null) {
            set(TOKENS_LEFT, Math.max(0, get(TOKENS_LEFT) - 1));
            checkExpired();
        } else {
            System.err.println("Unknown demo command: " + command);
        }
        showRemaining();
    }

    public boolean isExpired() {
        return expired;
    }

    /**
     * Ends the demo when a limit is reached.
     */
    boolean checkExpired() {
        // Duration ends at played >= limit, uses only past the limit, tokens at 0 left.
        boolean reached = (getDemoDurationSetting() != null && get(TIME_PLAYED) >= get(DURATION))
                || (getDemoUsesSetting() != null && get(USES_MADE) > get(USES))
                || (getDemoTokensSetting() != null && get(TOKENS_LEFT) <= 0);
        // demoOver is queued only once, however often the limit is seen.
        if (reached && !expired) {
            expired = true;
            timer.stop();
            // demoOver runs on the event thread, after the current call returns.
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    controller.demoOver(true);
                }
            });
        }
        return expired;
    }

    /**
     * A second of play.
     */
    public void actionPerformed(ActionEvent e) {
        // A paused timer keeps ticking but counts nothing.
        if (!timerEnabled || expired) return;
        set(TIME_PLAYED, get(TIME_PLAYED) + 1);
        showRemaining();
        checkExpired();
    }

    void showRemaining() {
        if (getDemoDurationSetting() != null) {
            controller.getDemoTimeRemainingComponent().setText(controller.getDurationDisplayString(get(DURATION) - get(TIME_PLAYED), false));
        }
        // A skinned player has no sidebar.
        if (controller.isSkinning()) return;
        SidebarPanel sidebar = controller.getSidebarPanel();
        // Clamped, since USES_MADE reaches USES + 1 on the start that ends the demo.
        sidebar.demoReplaysRemainingLabel.setText(Integer.toString(Math.max(0, get(USES) - get(USES_MADE))));
        sidebar.demoReplaysRemainingPanel.setVisible(getDemoUsesSetting() != null);
        sidebar.demoUnitsRemainingLabel.setText(Integer.toString(get(TOKENS_LEFT)));
        sidebar.demoUnitsRemainingPanel.setVisible(getDemoTokensSetting() != null);
    }

    /**
     * Pauses the play time, as while the purchase is shown, and goes on.
     */
    public void enableDemoTimer(boolean enable) {
        timerEnabled = enable;
    }

    public void stopDemoTrackerTimer() {
        timer.stop();
    }
}
