/*
 * Turns desktop keyboard input into the key codes and events that emulated MIDP screens expect.
 * listenForKeyEvents moves a KeyGeneratorListener from the key source it last used to a new one,
 * and the listener itself holds that source between calls. applyKeypadMapping rewrites a raw code
 * from the controller's per-code overrides or its selected keypad layout, while fireKeyEvent
 * optionally inverts the number rows, builds a synthetic AWT KeyEvent and hands it straight to the
 * current screen's adapter. createKeyRepeatTimer builds the Swing timer used to repeat a held key.
 */
package com.renverel.adapter;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.swing.Timer;

public class KeyController {
    
    /**
     * A held key first repeats after 500 ms, then every 40 ms, about 25 times a second.
     */
    private static final int KEY_REPEAT_DELAY = 40;
    private static final int INITIAL_KEY_REPEAT_DELAY = 500;
    
    /**
     * Codes fireKeyEvent can send, keyed by boxed key code, with the character to place in the
     * event; the arrows carry CHAR_UNDEFINED since they type nothing.
     */
    private static final Map keyCodeKeyCharMap = new HashMap();
    
    static {
        // Add KeyCodes for which an action event is fired
        // Arrow keys have no character
        keyCodeKeyCharMap.put(new Integer(java.awt.event.KeyEvent.VK_UP),        new Character(java.awt.event.KeyEvent.CHAR_UNDEFINED));
        keyCodeKeyCharMap.put(new Integer(java.awt.event.KeyEvent.VK_DOWN),      new Character(java.awt.event.KeyEvent.CHAR_UNDEFINED));
        keyCodeKeyCharMap.put(new Integer(java.awt.event.KeyEvent.VK_LEFT),      new Character(java.awt.event.KeyEvent.CHAR_UNDEFINED));
        keyCodeKeyCharMap.put(new Integer(java.awt.event.KeyEvent.VK_RIGHT),     new Character(java.awt.event.KeyEvent.CHAR_UNDEFINED));
        
        // KeyCodes for the phone pad
        keyCodeKeyCharMap.put(new Integer(java.awt.event.KeyEvent.VK_NUMPAD0),   new Character('0'));
        keyCodeKeyCharMap.put(new Integer(java.awt.event.KeyEvent.VK_NUMPAD1),   new Character('1'));
        keyCodeKeyCharMap.put(new Integer(java.awt.event.KeyEvent.VK_NUMPAD2),   new Character('2'));
        keyCodeKeyCharMap.put(new Integer(java.awt.event.KeyEvent.VK_NUMPAD3),   new Character('3'));
        keyCodeKeyCharMap.put(new Integer(java.awt.event.KeyEvent.VK_NUMPAD4),   new Character('4'));
        keyCodeKeyCharMap.put(new Integer(java.awt.event.KeyEvent.VK_NUMPAD5),   new Character('5'));
        keyCodeKeyCharMap.put(new Integer(java.awt.event.KeyEvent.VK_NUMPAD6),   new Character('6'));
        keyCodeKeyCharMap.put(new Integer(java.awt.event.KeyEvent.VK_NUMPAD7),   new Character('7'));
        keyCodeKeyCharMap.put(new Integer(java.awt.event.KeyEvent.VK_NUMPAD8),   new Character('8'));
        keyCodeKeyCharMap.put(new Integer(java.awt.event.KeyEvent.VK_NUMPAD9),   new Character('9'));
        keyCodeKeyCharMap.put(new Integer(java.awt.event.KeyEvent.VK_MULTIPLY),  new Character('*'));
        keyCodeKeyCharMap.put(new Integer(java.awt.event.KeyEvent.VK_MINUS),     new Character('-'));
        
        // Enter key
        keyCodeKeyCharMap.put(new Integer(java.awt.event.KeyEvent.VK_ENTER),     new Character('\n'));
    }
    
    /**
     * Codes reported at the standard key location; fireKeyEvent marks every other code as a numpad
     * key. Membership is tested with Integer equality.
     */
    private static final List standardLocationKeyCodes = new LinkedList();
    
    static {
        standardLocationKeyCodes.add(new Integer(java.awt.event.KeyEvent.VK_UP));
        standardLocationKeyCodes.add(new Integer(java.awt.event.KeyEvent.VK_DOWN));
        standardLocationKeyCodes.add(new Integer(java.awt.event.KeyEvent.VK_LEFT));
        standardLocationKeyCodes.add(new Integer(java.awt.event.KeyEvent.VK_RIGHT));
        standardLocationKeyCodes.add(new Integer(java.awt.event.KeyEvent.VK_ENTER));
    }
    
    /**
     * The timer is returned stopped; the caller starts and stops it and receives each repeat
     * through actionListener.
     */
    public static Timer createKeyRepeatTimer(ActionListener actionListener) {
        Timer keyRepeatTimer = new Timer(KEY_REPEAT_DELAY, actionListener);
        keyRepeatTimer.setInitialDelay(INITIAL_KEY_REPEAT_DELAY);
        keyRepeatTimer.setRepeats(true);
        
        return keyRepeatTimer;
    }
    
    /**
     * Canvas and form adapters deliver keys through their canvas action listener lists, so they
     * are detached and attached with those calls rather than as AWT key listeners; any other
     * component uses plain addKeyListener and removeKeyListener.
     */
    public static void listenForKeyEvents(KeyGeneratorListener keyListener, Component keyTarget) {
        // stop listening to old target
        if (keyListener.getCurrentKeyGenerator() != null) {
            if (keyListener.getCurrentKeyGenerator() instanceof CanvasAdapter) {
                ((CanvasAdapter)keyListener.getCurrentKeyGenerator()).removeCanvasActionListener(keyListener);
            } else if (keyListener.getCurrentKeyGenerator() instanceof FormAdapter) {
                ((FormAdapter)keyListener.getCurrentKeyGenerator()).removeCanvasActionListener(keyListener);
            } else {
                keyListener.getCurrentKeyGenerator().removeKeyListener(keyListener);
            }
        }
        
        // start listening for keys on the target
        Component keyGenerator = keyTarget;
        if (keyGenerator instanceof CanvasAdapter) {
            ((CanvasAdapter)keyGenerator).addCanvasActionListener(keyListener);
        } else if (keyGenerator instanceof FormAdapter) {
            ((FormAdapter)keyGenerator).addCanvasActionListener(keyListener);
        } else {
            // For a list adapter the listener goes on its inner component, and that component, not
            // the adapter, is stored, so the next call detaches from it with removeKeyListener.
            if (keyGenerator instanceof ListAdapter) {
                keyGenerator = ((ListAdapter)keyTarget).getComponent();
            }
            
            if (keyGenerator != null) {
                keyGenerator.addKeyListener(keyListener);
            }
        }
        
        // Stored even when null, in which case the next call skips the detach step.
        keyListener.setCurrentKeyGenerator(keyGenerator);
    }
    
    /**
     * Inversion is applied before the character and location are chosen, so with an inverted
     * keypad a NUMPAD1 press arrives as NUMPAD7 carrying '7'.
     */
    public static void fireKeyEvent(int eventId, int keyCode, Controller controller) {
        int adjKeyCode = KeyController.processInversion(keyCode, controller);
        
        Displayable current = controller.getCurrent();
        // Only screen adapters receive synthetic events; with no current displayable nothing is
        // sent.
        if ((current == null) || (! (current._getAdapter() instanceof ScreenAdapter))) {
            return;
        }
        
        ScreenAdapter adapter = (ScreenAdapter)current._getAdapter();
        // The code must be a key of keyCodeKeyCharMap, since the lookup result is unboxed without
        // a check.
        char keyChar = ((Character)keyCodeKeyCharMap.get(new Integer(adjKeyCode))).charValue();
        
        // fire KeyEvents
        // Intercept the standard KeyCode Locations: UP, DOWN, LEFT, RIGHT, and ENTER
        //   Everything else is Key Location "NUMPAD"
        int keyLocation = java.awt.event.KeyEvent.KEY_LOCATION_STANDARD;
        // Arrows and Enter stay at the standard location; digits, '*' and '-' are sent as numpad
        // keys.
        if (! standardLocationKeyCodes.contains(new Integer(adjKeyCode))) {
            keyLocation = java.awt.event.KeyEvent.KEY_LOCATION_NUMPAD;
        }
        // create new key Event
        java.awt.event.KeyEvent keyEvent = new java.awt.event.KeyEvent(
                adapter, // source
                eventId, // id
                System.currentTimeMillis(), // timestamp
                0,                          // modifier (none)
                adjKeyCode,                 // key code
                keyChar,                    // keychar
                keyLocation);
        
        // The event skips the AWT event queue and is processed at once on the calling thread; for
        // a list it goes to the inner component, the same one listenForKeyEvents listens on.
        if (adapter instanceof ListAdapter) {
            ((ListAdapter)adapter).getComponent().processKeyEvent(keyEvent);
        } else {
            // send new event to the current adapter
            adapter.processKeyEvent(keyEvent);
        }
    }
    
    /**
     * Swaps the top and bottom numpad rows when the controller's invertingKeypad flag is set: 1,
     * 2, 3 become 7, 8, 9 and the reverse, while 4, 5, 6, 0 and every other code pass through
     * unchanged.
     */
    public static int processInversion(int keyCode, Controller controller) {
        int result = keyCode;
        if (controller.invertingKeypad) {
            // Each test compares the original keyCode, not result, so a code swapped by an earlier
            // test is not swapped back by a later one.
            if (keyCode == KeyEvent.VK_NUMPAD1) {
                result = KeyEvent.VK_NUMPAD7;
            }
            if (keyCode == KeyEvent.VK_NUMPAD2) {
                result = KeyEvent.VK_NUMPAD8;
            }
            if (keyCode == KeyEvent.VK_NUMPAD3) {
                result = KeyEvent.VK_NUMPAD9;
            }
            if (keyCode == KeyEvent.VK_NUMPAD7) {
                result = KeyEvent.VK_NUMPAD1;
            }
            if (keyCode == KeyEvent.VK_NUMPAD8) {
                result = KeyEvent.VK_NUMPAD2;
            }
            if (keyCode == KeyEvent.VK_NUMPAD9) {
                result = KeyEvent.VK_NUMPAD3;
            }
        }
        
        return result;
    }
    
    /**
     * Rewrites a raw key code for the selected device layout; codes not named in the active
     * mapping's switch, and every code when none of the listed mappings is selected, come back
     * unchanged.
     */
    public static int applyKeypadMapping(int code, Controller controller) {
        
        // check for manual adjustments first
        Integer adjustedCode = (Integer)controller.getKeycodeOverrides().get(new Integer(code));
        // An override for the code wins outright and skips the keypad mapping.
        if (adjustedCode != null) {
            return adjustedCode.intValue();
        }
        
        // Lays arrows, Enter, Shift, Control, Alt and Tab onto the number keys as on a phone pad,
        // for example up to 2, Enter to 5 and Control to 1.
        if (controller.getKeypadMapping() == Controller.KEYPAD_MAPPING_NAV_TO_NUM) {
            // keyboard keys to phone number keys
            switch (code) {
                case KeyEvent.VK_UP: {
                    code = Canvas.KEY_NUM2;
                    break;
                }
                case KeyEvent.VK_DOWN: {
                    code = Canvas.KEY_NUM8;
                    break;
                }
                case KeyEvent.VK_LEFT: {
                    code = Canvas.KEY_NUM4;
                    break;
                }
                case KeyEvent.VK_RIGHT: {
                    code = Canvas.KEY_NUM6;
                    break;
                }
                case KeyEvent.VK_SHIFT: {
                    code = Canvas.KEY_NUM7;
                    break;
                }
                case KeyEvent.VK_CONTROL: {
                    code = Canvas.KEY_NUM1;
                    break;
                }
                case KeyEvent.VK_ALT: {
                    code = Canvas.KEY_NUM3;
                    break;
                }
                case KeyEvent.VK_TAB: {
                    code = Canvas.KEY_NUM9;
                    break;
                }
                case KeyEvent.VK_ENTER: {
                    code = Canvas.KEY_NUM5;
                    break;
                }
            }
        } else if (controller.getKeypadMapping() == Controller.KEYPAD_MAPPING_NUM_TO_NAV) {
            // phone number keys to keyboard keys
            switch (code) {
                // The exact inverse of the nav-to-num table, for example KEY_NUM2 back to VK_UP.
                case Canvas.KEY_NUM1: {
                    code = KeyEvent.VK_CONTROL;
                    break;
                }
                case Canvas.KEY_NUM2: {
                    code = KeyEvent.VK_UP;
                    break;
                }
                case Canvas.KEY_NUM3: {
                    code = KeyEvent.VK_ALT;
                    break;
                }
                case Canvas.KEY_NUM4: {
                    code = KeyEvent.VK_LEFT;
                    break;
                }
                case Canvas.KEY_NUM5: {
                    code = KeyEvent.VK_ENTER;
                    break;
                }
                case Canvas.KEY_NUM6: {
                    code = KeyEvent.VK_RIGHT;
                    break;
                }
                case Canvas.KEY_NUM7: {
                    code = KeyEvent.VK_SHIFT;
                    break;
                }
                case Canvas.KEY_NUM8: {
                    code = KeyEvent.VK_DOWN;
                    break;
                }
                case Canvas.KEY_NUM9: {
                    code = KeyEvent.VK_TAB;
                    break;
                }
            }
        } else if (controller.getKeypadMapping() == Controller.KEYPAD_MAPPING_NOKIA) {
            
            // Only the four arrows are rewritten, each to a fixed negative code; all other keys
            // are left as they are.
            switch (code) {
                case KeyEvent.VK_LEFT:
                    code = -3;
                    break;
                case KeyEvent.VK_RIGHT:
                    code = -4;
                    break;
                case KeyEvent.VK_UP:
                    code = -1;
                    break;
                case KeyEvent.VK_DOWN:
                    code = -2;
                    break;
            }
        } else if ((controller.getKeypadMapping() == Controller.KEYPAD_MAPPING_MOTOROLA) || 
                controller.getKeypadMapping() == Controller.KEYPAD_MAPPING_SONY_ERICSSON) {
            // map vanilla keys
            switch (code) {
                // These three codes are rewritten only under the Motorola mapping; under Sony
                // Ericsson they are returned unchanged.
                case -7:
                    if (controller.getKeypadMapping() == Controller.KEYPAD_MAPPING_MOTOROLA) {
                        code = 22;
                    }
                    break;
                case -6:
                    if (controller.getKeypadMapping() == Controller.KEYPAD_MAPPING_MOTOROLA) {
                        code = 21;
                    }
                    break;
                case -5:
                    if (controller.getKeypadMapping() == Controller.KEYPAD_MAPPING_MOTOROLA) {
                        code = 23;
                    }
                    break;
                // Both layouts turn the arrows into the Canvas UP, DOWN, LEFT and RIGHT
                // game-action constants, and Enter into 20.
                case KeyEvent.VK_UP:
                    code = Canvas.UP;
                    break;
                case KeyEvent.VK_DOWN:
                    code = Canvas.DOWN;
                    break;
                case KeyEvent.VK_LEFT:
                    code = Canvas.LEFT;
                    break;
                case KeyEvent.VK_RIGHT:
                    code = Canvas.RIGHT;
                    break;
                case KeyEvent.VK_ENTER:
                    code = 20;
                    break; 
            }
        }
        return code;
    }
}
