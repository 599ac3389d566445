package com.renverel.adapter;

import java.awt.EventQueue;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Shows a Canvas: paints it on the player's back buffer and draws that buffer, and hands it the
 * keyboard's keys. A key code is the AWT code of the key (digits, * and # as their characters),
 * after the keypad inversion and MPP-Keypad-Mapping. Canvas action listeners see each key first.
 */
public class CanvasAdapter extends ScreenAdapter {

    Canvas target;
    List canvasActionListeners = new LinkedList();
    // the key code each held AWT key gave when pressed, which its release carries
    Map pressedKeys = new HashMap();

    /**
     * Milliseconds a repaint may be held back: MPP-FPS-Lag, or longer to stay under MPP-FPS-Cap
     * frames a second.
     */
    int repaintDelay;

    public CanvasAdapter(Controller controller, Canvas target, int fpsCap, int fpsLag) {
        super(controller);
        this.target = target;
        repaintDelay = fpsLag;
        // A cap of 25 gives 1000 / 25 = 40 ms, so a lag of 10 becomes 40 and a lag of 60 stays 60.
        // A cap of 0 or less leaves just the lag.
        if (fpsCap > 0) repaintDelay = Math.max(repaintDelay, 1000 / fpsCap);
        setFocusTraversalKeysEnabled(false);
        addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                // Releases go to another component once focus is gone, so the next press after
                // focus returns is a press, not a repeat.
                pressedKeys.clear();
            }
        });
    }

    public Canvas _getTarget() {
        return target;
    }

    public void _clearTarget() {
        target = null;
    }

    public void cleanCanvas() {
        canvasActionListeners.clear();
        pressedKeys.clear();
    }

    public void addCanvasActionListener(CanvasActionListener l) {
        if (!canvasActionListeners.contains(l)) canvasActionListeners.add(l);
    }

    public void removeCanvasActionListener(CanvasActionListener l) {
        canvasActionListeners.remove(l);
    }

    public void repaint() {
        // Repaints asked for within the delay become one.
        super.repaint(repaintDelay);
    }

    public Graphics getOffscreenGraphics() {
        return controller.getMIDPGraphics();
    }

    /**
     * showNotify and hideNotify run later on the event thread, not under the tree lock that
     * addNotify and removeNotify hold, so that they may call serviceRepaints.
     */
    public void addNotify() {
        super.addNotify();
        // Copied so that the runnable still has the canvas if _clearTarget runs before it does.
        final Canvas canvas = target;
        if (canvas != null) EventQueue.invokeLater(new Runnable() {
            public void run() {
                canvas._showNotify();
            }
        });
    }

    public void removeNotify() {
        final Canvas canvas = target;
        if (canvas != null) EventQueue.invokeLater(new Runnable() {
            public void run() {
                canvas._hideNotify();
            }
        });
        super.removeNotify();
    }

    protected void paintComponent(java.awt.Graphics g) {
        Canvas canvas = target;
        // Nothing is drawn while the target is cleared or the component has no area.
        if (canvas == null || getWidth() <= 0 || getHeight() <= 0) return;
        try {
            canvas._paint(getOffscreenGraphics());
        } catch (Throwable t) {
            System.err.println("Error while painting canvas: " + t);
            t.printStackTrace();
        }
        // Drawn even after a paint error, so the buffer's last contents stay on screen.
        g.drawImage(controller.getImageBuffer(), 0, 0, null);
    }

    public void processKeyEvent(KeyEvent e) {
        Canvas canvas = target;
        if (canvas == null || e.getID() == KeyEvent.KEY_TYPED) return;
        boolean pressed = e.getID() == KeyEvent.KEY_PRESSED;
        int vk = KeyController.processInversion(e.getKeyCode(), controller);

        // Iterates over a copy, so a listener may add or remove listeners while it is called.
        for (Iterator i = new LinkedList(canvasActionListeners).iterator(); i.hasNext();) {
            if (((CanvasActionListener) i.next()).processAction(canvas, vk, pressed)) return;
        }

        int code = KeyController.applyKeypadMapping(getCanvasKeyCode(vk, e.getKeyChar()), controller);
        Integer awtKey = new Integer(e.getKeyCode());
        // A release carries the code its press gave, so the Canvas gets a matching release even if
        // the key's character or the mapping changed while it was held.
        if (!pressed && pressedKeys.containsKey(awtKey)) code = ((Integer) pressedKeys.get(awtKey)).intValue();
        Integer key = new Integer(code);
        int action = canvas.getGameAction(code);
        // Digits keep their key code even where they have a game action, such as 2 for UP.
        if (action == 0 || (code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9)) action = code;
        CanvasActionEvent event = new CanvasActionEvent(action, pressed ? CanvasActionEvent.PRESSED : CanvasActionEvent.RELEASED);
        for (Iterator i = new LinkedList(canvasActionListeners).iterator(); i.hasNext();) {
            ((CanvasActionListener) i.next()).canvasActionInvoked(event);
        }

        // Only presses are tracked.
        if (controller.getTracker() != null && pressed) controller.getTracker().trackKey(e.getKeyCode(), code);
        try {
            if (!pressed) {
                pressedKeys.remove(awtKey);
                canvas._keyReleased(code);
            } else if (pressedKeys.put(awtKey, key) == null) {
                canvas._keyPressed(code);
            } else {
                canvas._keyRepeated(code);
            }
        } catch (Throwable t) {
            System.err.println("Error while handling key " + code + ": " + t);
            t.printStackTrace();
        }
        // Consumed even when the Canvas threw.
        e.consume();
    }

    /**
     * Digits of either keyboard part are KEY_NUM0 to KEY_NUM9; * and # (the keypad sends
     * VK_MULTIPLY and VK_MINUS for them) are KEY_STAR and KEY_POUND.
     */
    static int getCanvasKeyCode(int vk, char keyChar) {
        // VK_NUMPAD7 gives KEY_NUM0 + 7, which is KEY_NUM7. VK_0 to VK_9 already equal '0' to '9',
        // so the top row digits fall through unchanged.
        if (vk >= KeyEvent.VK_NUMPAD0 && vk <= KeyEvent.VK_NUMPAD9) return Canvas.KEY_NUM0 + vk - KeyEvent.VK_NUMPAD0;
        if (vk == KeyEvent.VK_MULTIPLY || keyChar == '*') return Canvas.KEY_STAR;
        if (vk == KeyEvent.VK_MINUS || keyChar == '#') return Canvas.KEY_POUND;
        return vk;
    }
}
