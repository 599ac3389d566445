/*
 * Shows a phone keypad of buttons whose mouse presses reach the controller's current screen, and
 * mirrors keyboard and canvas-action presses back onto the matching buttons. Each Key watches its
 * own button model and calls press or release; press either clicks the first button of the left or
 * right soft-button pane, or sends PRESSED and starts the repeat timer. release sends RELEASED
 * unless the press was a click. send picks a Canvas key code or a synthetic key event. echo
 * changes a button's model with echoing raised, so stateChanged ignores that change; held, clicked
 * and echoing are shared by all of these.
 */
package com.renverel.adapter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * An on-screen phone keypad: soft keys, navigation keys and the number pad, and a button that
 * shows the MIDlet's instructions. Its keys reach the current screen as the keyboard's do, and
 * keys pressed on the keyboard show as pressed on it.
 */
public class KeypadPanel extends JPanel implements KeyGeneratorListener {

    /**
     * Event types for send; RELEASED becomes KEY_RELEASED and the other two become KEY_PRESSED.
     */
    static final int PRESSED = 0, REPEATED = 1, RELEASED = 2;

    Controller controller;
    /**
     * Only stored and handed back through the getter and setter below.
     */
    Component currentKeyGenerator;
    /**
     * Starts hidden; its text also becomes the instructions dialog's title.
     */
    JButton instructionsButton = new JButton();
    /**
     * Built on the first showInstructions and set back to null by resetInstructions, so the next
     * show reads the property again.
     */
    JDialog instructions;
    /**
     * Fires REPEATED for the held key; restarted by each press that is not a click, and stopped by
     * release and cleanUp.
     */
    Timer repeatTimer;

    /** All key buttons, and by their action: a Canvas game action, or the key code of the others. */
    List keys = new ArrayList();
    /**
     * Keyed by Integer action; game actions, the negative soft-key codes and the star, pound and
     * digit codes are all distinct here, so each button keeps its own entry.
     */
    Map keysByAction = new HashMap();

    /** The key held down with the mouse, and whether its press clicked a soft button instead. */
    Key held;
    /**
     * When true, the press was delivered as a doClick, so the timer sends no repeats and release
     * sends nothing.
     */
    boolean clicked;

    /** Set while a keyboard key is shown on a button, so that the button does not send it again. */
    boolean echoing;

    public KeypadPanel(Controller controller) {
        super(new BorderLayout());
        this.controller = controller;
        setBorder(new EmptyBorder(4, 4, 4, 4));
        // Ticks that arrive after release, or during a soft-button click, send nothing.
        repeatTimer = KeyController.createKeyRepeatTimer(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (held != null && !clicked) send(held, REPEATED);
            }
        });

        // Zero rows with three columns lets rows grow as keys are added; the blank labels fill
        // cells so the arrows form a cross.
        JPanel pad = new JPanel(new GridLayout(0, 3, 2, 2));
        // The soft keys use -6 and -7 as both code and action; their vk of 0 means screens other
        // than a Canvas get nothing from them.
        pad.add(new Key("L", -6, 0, -6));
        pad.add(new JLabel());
        pad.add(new Key("R", -7, 0, -7));
        pad.add(new JLabel());
        pad.add(new Key("\u2191", KeyEvent.VK_UP, KeyEvent.VK_UP, Canvas.UP));
        pad.add(new JLabel());
        pad.add(new Key("\u2190", KeyEvent.VK_LEFT, KeyEvent.VK_LEFT, Canvas.LEFT));
        pad.add(new Key("\u25cf", KeyEvent.VK_ENTER, KeyEvent.VK_ENTER, Canvas.FIRE));
        pad.add(new Key("\u2192", KeyEvent.VK_RIGHT, KeyEvent.VK_RIGHT, Canvas.RIGHT));
        pad.add(new JLabel());
        pad.add(new Key("\u2193", KeyEvent.VK_DOWN, KeyEvent.VK_DOWN, Canvas.DOWN));
        pad.add(new JLabel());
        // i runs 1 to 10, so digits come out 1..9 and then 0; when i is 10 the star is added
        // first, giving a last row of *, 0 and #.
        for (int i = 1; i <= 10; i++) {
            int digit = i % 10;
            if (digit == 0) pad.add(new Key("*", Canvas.KEY_STAR, KeyEvent.VK_MULTIPLY, Canvas.KEY_STAR));
            pad.add(new Key(String.valueOf(digit), Canvas.KEY_NUM0 + digit, KeyEvent.VK_NUMPAD0 + digit, Canvas.KEY_NUM0 + digit));
        }
        // The # button uses VK_MINUS as its vk, which is why canvasActionInvoked maps '-' back to
        // KEY_POUND.
        pad.add(new Key("#", Canvas.KEY_POUND, KeyEvent.VK_MINUS, Canvas.KEY_POUND));
        JPanel column = new JPanel(new BorderLayout(0, 8));
        column.add(pad, BorderLayout.CENTER);
        column.add(instructionsButton, BorderLayout.SOUTH);
        add(column, BorderLayout.NORTH);

        instructionsButton.setFocusable(false);
        instructionsButton.setVisible(false);
        instructionsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showInstructions();
            }
        });
        // Must run after every Key exists, since it styles the buttons already in keys.
        setSmallMode(false);
    }

    /**
     * A key button. code is its MIDP key code on a Canvas, vk the key code sent to other screens
     * (0 for none).
     */
    class Key extends JButton implements ChangeListener {

        int code, vk;

        Key(String text, int code, int vk, int action) {
            super(text);
            this.code = code;
            this.vk = vk;
            setFocusable(false);
            // Listens on the model, not for action events, to see press and release as separate
            // changes.
            getModel().addChangeListener(this);
            keys.add(this);
            keysByAction.put(new Integer(action), this);
        }

        public void stateChanged(ChangeEvent e) {
            // Model changes made by echo must not send the key to the screen a second time.
            if (echoing) return;
            // Swing disarms the button when the mouse is dragged off it, so leaving the button
            // counts as a release.
            boolean down = getModel().isPressed() && getModel().isArmed();
            // Only one key can be held at a time: a second press is ignored until the held key
            // itself is released.
            if (down && held == null) press(this);
            else if (!down && held == this) release();
        }
    }

    void press(Key key) {
        held = key;
        JPanel pane = key.code == -6 ? controller.getLeftButtonPane() : key.code == -7 ? controller.getRightButtonPane() : null;
        // A click happens only when that pane's first component is a JButton; otherwise the soft
        // key goes to the screen like any other key.
        clicked = pane != null && pane.getComponentCount() > 0 && pane.getComponent(0) instanceof JButton;
        if (clicked) {
            ((JButton) pane.getComponent(0)).doClick();
        } else {
            send(key, PRESSED);
            repeatTimer.restart();
        }
    }

    void release() {
        repeatTimer.stop();
        // held is cleared only after send has used it.
        if (!clicked) send(held, RELEASED);
        held = null;
    }

    /**
     * Hands the key to the current screen: to a Canvas as its key code, to other screens as a key
     * event, which repeats only for the navigation keys.
     */
    void send(Key key, int type) {
        // The screen is looked up on each event, so a release goes to whichever screen is current
        // at that moment.
        Displayable current = controller.getCurrent();
        Object adapter = current == null ? null : current._getAdapter();
        try {
            if (adapter instanceof CanvasAdapter) {
                Canvas canvas = ((CanvasAdapter) adapter)._getTarget();
                if (canvas == null) return;
                // The keypad mapping is applied to every event type, so press, repeat and release
                // carry the same code.
                int code = KeyController.applyKeypadMapping(key.code, controller);
                if (type == PRESSED) {
                    // Only presses are tracked.
                    if (controller.getTracker() != null) controller.getTracker().trackButton(code);
                    canvas._keyPressed(code);
                } else if (type == REPEATED) {
                    canvas._keyRepeated(code);
                } else {
                    canvas._keyReleased(code);
                }
            } else if (key.vk != 0 && (type != REPEATED || key.vk >= KeyEvent.VK_LEFT && key.vk <= KeyEvent.VK_DOWN)) {
                // fireKeyEvent inverts the code again, which gives back the phone's key
                KeyController.fireKeyEvent(type == RELEASED ? KeyEvent.KEY_RELEASED : KeyEvent.KEY_PRESSED,
                        KeyController.processInversion(key.vk, controller), controller);
            }
        } catch (Throwable t) {
            // Any error, including one thrown by the MIDlet's own key handlers, is printed instead
            // of rethrown, so the button and timer keep working.
            System.err.println("Error while handling keypad key " + key.code + ": " + t);
            t.printStackTrace();
        }
    }

    /**
     * Shows a key as pressed or released, unless the mouse holds it.
     */
    void echo(Object key, boolean down) {
        // A null key means no button matches; a key held with the mouse is left as it is.
        if (key == null || key == held) return;
        ButtonModel model = ((JButton) key).getModel();
        // Swing's default model notifies listeners as each setter runs, so the flag must be set
        // before them; arming changes first, so on release the model is already disarmed when
        // pressed turns false and no click fires.
        echoing = true;
        model.setArmed(down);
        model.setPressed(down);
        echoing = false;
    }

    public void canvasActionInvoked(CanvasActionEvent event) {
        // An action of '-' is looked up as KEY_POUND, the action the # button is registered under.
        int action = event.getAction() == '-' ? Canvas.KEY_POUND : event.getAction();
        // Any event type other than PRESSED shows the button released.
        echo(keysByAction.get(new Integer(action)), event.getType() == CanvasActionEvent.PRESSED);
    }

    /**
     * Always answers false and acts on nothing.
     */
    public boolean processAction(Canvas canvas, int vk, boolean keyPressed) {
        return false;
    }

    public void keyPressed(KeyEvent e) {
        echo(keyOf(e), true);
    }

    public void keyReleased(KeyEvent e) {
        echo(keyOf(e), false);
    }

    public void keyTyped(KeyEvent e) {
    }

    /**
     * The first button in keys order wins. VK_0..VK_9 have the same values as the MIDP digit
     * codes, so VK_5 matches the 5 button by its code as well as VK_NUMPAD5 does by its vk. A vk
     * of 0 never matches.
     */
    Object keyOf(KeyEvent e) {
        int vk = e.getKeyCode();
        for (Iterator i = keys.iterator(); i.hasNext();) {
            Key key = (Key) i.next();
            if (key.vk != 0 && key.vk == vk || vk >= KeyEvent.VK_0 && vk <= KeyEvent.VK_9 && key.code == vk) return key;
        }
        return null;
    }

    public Component getCurrentKeyGenerator() {
        return currentKeyGenerator;
    }

    public void setCurrentKeyGenerator(Component currentKeyGenerator) {
        this.currentKeyGenerator = currentKeyGenerator;
    }

    public void listenForKeyEvents(Component component) {
        // cleanUp passes null here to stop listening.
        KeyController.listenForKeyEvents(this, component);
    }

    void showInstructions() {
        if (instructions == null) {
            String text = controller.getAppProperty("MPP-Instructions");
            // A null property becomes an empty text; the area is 12 rows by 30 columns.
            JTextArea area = new JTextArea(text == null ? "" : text.trim(), 12, 30);
            area.setLineWrap(true);
            area.setWrapStyleWord(true);
            area.setEditable(false);
            area.setBorder(new EmptyBorder(6, 6, 6, 6));
            // Owned by the panel's window and centred on it.
            instructions = new JDialog(SwingUtilities.getWindowAncestor(this), instructionsButton.getText());
            instructions.getContentPane().add(new JScrollPane(area));
            instructions.pack();
            instructions.setLocationRelativeTo(SwingUtilities.getWindowAncestor(this));
        }
        instructions.setVisible(true);
        // toFront brings back a dialog that is already open behind other windows.
        instructions.toFront();
    }

    public void closeInstructions() {
        // Hides the dialog but keeps it for the next show.
        close(instructions, false);
    }

    public void resetInstructions() {
        close(instructions, true);
        // Cleared at once even if disposal is still queued, so the next show builds a new dialog.
        instructions = null;
    }

    /**
     * Hides or disposes the dialog on the event thread; the Controller may call from others, as
     * when the MIDlet stops.
     */
    void close(final JDialog dialog, final boolean dispose) {
        if (dialog == null) return;
        Runnable close = new Runnable() {
            public void run() {
                if (dispose) dialog.dispose();
                else dialog.setVisible(false);
            }
        };
        // Off the event thread the close is queued rather than run.
        if (EventQueue.isDispatchThread()) close.run();
        else EventQueue.invokeLater(close);
    }

    public void setSmallMode(boolean smallMode) {
        // The look and feel may have no button font; then null is passed on to every button.
        Font font = UIManager.getFont("Button.font");
        // Small mode takes two points off, for example 12 to 10.
        if (font != null && smallMode) font = font.deriveFont(font.getSize2D() - 2);
        Insets margin = smallMode ? new Insets(1, 2, 1, 2) : new Insets(5, 8, 5, 8);
        for (Iterator i = keys.iterator(); i.hasNext();) {
            JButton key = (JButton) i.next();
            key.setFont(font);
            key.setMargin(margin);
        }
        instructionsButton.setFont(font);
        instructionsButton.setMargin(margin);
        // Re-lays out the panel after the size changes.
        revalidate();
    }

    /**
     * The instructions button is not changed.
     */
    public void enableKeypad(boolean enable) {
        for (Iterator i = keys.iterator(); i.hasNext();) {
            ((JButton) i.next()).setEnabled(enable);
        }
    }

    public void cleanUp() {
        resetInstructions();
        repeatTimer.stop();
        // The held key is dropped without sending RELEASED to the screen.
        held = null;
        KeyController.listenForKeyEvents(this, null);
    }

    public JButton getInstructionsButton() {
        return instructionsButton;
    }
}
