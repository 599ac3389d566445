package com.renverel.adapter;

import java.util.Properties;

/**
 * Keeps a MIDlet's demo (trial) limits: play time, uses and tokens.
 */
public class DemoHandler {

    // GAP: filled by the Demo issue
    public static DemoHandler startDemo(Controller controller) {
        return null;
    }

    public static DemoHandler createUnititializedHandler(Controller controller) {
        return new DemoHandler();
    }

    public boolean isInitialized() {
        return false;
    }

    public void initialize() {
    }

    public void setAppProperties(Properties appProperties) {
    }

    public Properties getAppProperties() {
        return null;
    }

    public String getDemoDurationSetting() {
        return null;
    }

    public String getDemoUsesSetting() {
        return null;
    }

    public String getDemoTokensSetting() {
        return null;
    }

    public void handleDemoProtocol(String command) {
    }

    public boolean isExpired() {
        return false;
    }

    public void enableDemoTimer(boolean enable) {
    }

    public void stopDemoTrackerTimer() {
    }
}
