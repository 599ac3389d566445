/*
 * Declares what a player window's controller must take from the code that starts it. It receives
 * the Swing actions and toggle selectors for its menus, the screen resolution menu and its
 * selectors, its JFrame, and the MIDlet suite bytes with their properties. It also runs the
 * MIDlet's life through preInit, init, show, start, stop and quit, and offers clearing, record
 * store clearing, error messages and the edit commands.
 */
package com.renverel.adapter;

import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenu;

/**
 * What the start drives the player through: its window, menus and the MIDlet's life.
 */
public interface WindowController {

    void setOpenURLAction(Action action);

    void setResetAppAction(Action action);

    void setReplayAppAction(Action action);

    void setAboutAppAction(Action action);

    void setCancelAction(Action action);

    void setAntialiasingSelector(AbstractButton selector);

    void setPixelDoublingSelector(AbstractButton selector);

    void setSidebarSelector(AbstractButton selector);

    void setKeypadSelector(AbstractButton selector);

    void setInvertKeypadSelector(AbstractButton selector);

    void setScreenResolutionMenu(JMenu menu);

    void setScreenResolutionSelectors(List selectors);

    boolean setPreferredSize(int w, int h);

    void setMidletSuiteInfo(byte[] suite, Properties suiteProperties);

    String getMPPDownloadURL(Properties properties);

    void setWindow(JFrame playerFrame);

    void preInit(Properties preInitProperties);

    void enableSkinLoadingIndicator(Boolean enable);

    void init(Class midletClass, Properties appProperties);

    void show();

    boolean start();

    void stop();

    Thread getStopThread();

    boolean quit();

    void clear();

    void clearRecordStores();

    void error(String message, String title);

    void editCut();

    void editCopy();

    void editPaste();

    void editSelectAll();
}
