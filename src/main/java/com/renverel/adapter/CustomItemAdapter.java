/*
 * Hosts a MIDP custom item in a Swing component, converting between the two coordinate spaces with
 * the controller's UI item scale. The sizes the item asks for are scaled up to device pixels.
 * Painting scales the AWT graphics so the item draws in its own units, and mouse positions are
 * scaled back down. Keys reach the item as press, repeat and release, with a set of held keys
 * telling a first press from a repeat. The item's show and hide notices follow the component's
 * addition to its parent and removal from it.
 */
package com.renverel.adapter;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Adapter for the {@link javax.microedition.lcdui.CustomItem}: the item paints itself, scaled by
 * the UI item scale, and gets the pointer and the keys in MIDP pixels and AWT key codes.
 */
public class CustomItemAdapter extends ItemAdapter {

    CustomItem target;
    /**
     * Codes of the keys now held. The set is cleared on focus loss, so a key released elsewhere
     * does not turn its next press into a repeat.
     */
    Set pressedKeys = new HashSet();

    public CustomItemAdapter(Controller controller, CustomItem target) {
        super(controller);
        this.target = target;
        setFocusable(true);

        MouseAdapter mouse = new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                // Taking focus on a click lets the item receive the keys that follow.
                requestFocusInWindow();
                target._pointerPressed(midp(e.getX()), midp(e.getY()));
            }

            public void mouseReleased(MouseEvent e) {
                target._pointerReleased(midp(e.getX()), midp(e.getY()));
            }

            public void mouseDragged(MouseEvent e) {
                target._pointerDragged(midp(e.getX()), midp(e.getY()));
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
        addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                pressedKeys.clear();
            }
        });
    }

    /**
     * Rounds down: at scale 1.5, device x 10 gives floor(6.67) = 6.
     */
    int midp(int x) {
        return (int) Math.floor(x / controller.getUIItemScale());
    }

    /**
     * Rounds up, so a scaled size never cuts off content: 7 at 1.5 gives ceil(10.5) = 11.
     */
    int device(int x) {
        return (int) Math.ceil(x * controller.getUIItemScale());
    }

    public Dimension getPreferredSize() {
        // -1 passes no tentative width or height, as MIDP allows when asking for the preferred
        // size.
        return new Dimension(device(target._getPrefContentWidth(-1)), device(target._getPrefContentHeight(-1)));
    }

    public Dimension getMinimumSize() {
        return new Dimension(device(target._getMinContentWidth()), device(target._getMinContentHeight()));
    }

    /**
     * The size or contents may have changed (CustomItem.invalidate).
     */
    public void didChange() {
        revalidate();
        repaint();
    }

    protected void paintComponent(java.awt.Graphics g) {
        double scale = controller.getUIItemScale();
        // Truncated to whole MIDP pixels: a component 15 pixels wide at scale 1.5 gives 10.
        int w = (int) (getWidth() / scale);
        int h = (int) (getHeight() / scale);
        if (w <= 0 || h <= 0) {
            return;
        }
        // A copy, so the scale and clip set on it do not carry over to other painting; it is
        // disposed in finally even if the item throws.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.scale(scale, scale);
            g2.clipRect(0, 0, w, h);
            Graphics graphics = new Graphics(g2);
            // Reset on each paint, so a font the item set last time does not carry over.
            graphics.setFont(Font.getDefaultFont());
            target._paint(graphics, w, h);
        } catch (Throwable t) {
            System.err.println("Error while painting custom item: " + t);
            t.printStackTrace();
        } finally {
            g2.dispose();
        }
    }

    /**
     * The first press of a key is keyPressed, the ones the keyboard repeats while it is held down
     * are keyRepeated.
     */
    public void processKeyEvent(KeyEvent e) {
        if (e.getID() == KeyEvent.KEY_TYPED) {
            return;
        }
        int code = e.getKeyCode();
        if (code >= KeyEvent.VK_NUMPAD0 && code <= KeyEvent.VK_NUMPAD9) {
            // Numeric keypad digits become the character codes '0' to '9', the same codes as the
            // top-row digit keys: VK_NUMPAD5 gives 53.
            code = '0' + code - KeyEvent.VK_NUMPAD0;
        }
        Integer key = Integer.valueOf(code);
        try {
            if (e.getID() == KeyEvent.KEY_RELEASED) {
                pressedKeys.remove(key);
                target._keyReleased(code);
            } else if (pressedKeys.add(key)) {
                target._keyPressed(code);
            } else {
                target._keyRepeated(code);
            }
        } catch (Throwable t) {
            System.err.println("Error while handling key " + code + ": " + t);
            t.printStackTrace();
        }
        e.consume();
    }

    public void addNotify() {
        super.addNotify();
        // Runs after super.addNotify, so the item is told it is shown only once the component is
        // in place; removeNotify tells it before removal.
        target._showNotify();
    }

    public void removeNotify() {
        target._hideNotify();
        super.removeNotify();
    }
}
