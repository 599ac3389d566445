/*
 * Adapts a canvas to Nokia's full-screen conventions: commands and command listeners are refused,
 * and Nokia's negative key codes are tied to the Canvas game actions in both directions. Incoming
 * desktop key codes for the arrows and Enter are first rewritten into these Nokia codes by the
 * underscore-prefixed entry points, which then call the ordinary keyPressed, keyRepeated and
 * keyReleased handlers.
 */
package com.nokia.mid.ui;

import java.awt.event.KeyEvent;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

public abstract class FullCanvas extends Canvas
{
  public static final int KEY_SOFTKEY1 = -6;
  public static final int KEY_SOFTKEY2 = -7;
  public static final int KEY_SEND     = -10;
  public static final int KEY_END      = -11;
  public static final int KEY_SOFTKEY3 = -5;
	    
  public static final int KEY_UP_ARROW = -1; 
  public static final int KEY_DOWN_ARROW = -2;
  public static final int KEY_LEFT_ARROW = -3;
  public static final int KEY_RIGHT_ARROW = -4;
  
  protected FullCanvas() {}
  
  /**
   * Always throws, so no command can be attached to this canvas.
   */
  public void addCommand(Command command) {
    throw new IllegalStateException("addCommand not allowed on FullCanvas");
  }

  public void setCommandListener(CommandListener l) {
    throw new IllegalStateException("setCommandListener not allowed on FullCanvas");
  }

  /**
   * Only the four arrow codes and KEY_SOFTKEY3 are resolved here, for example -5 gives FIRE; every
   * other code, softkeys 1 and 2 included, goes to Canvas.
   */
  public int getGameAction(int keyCode) {
    if (keyCode == KEY_UP_ARROW) {
      return Canvas.UP;
    }
    else if (keyCode == KEY_DOWN_ARROW) {
      return Canvas.DOWN;
    }
    else if (keyCode == KEY_RIGHT_ARROW) {
      return Canvas.RIGHT;
    }
    else if (keyCode == KEY_LEFT_ARROW) {
      return Canvas.LEFT;
    }
    else if (keyCode == KEY_SOFTKEY3) {
      return Canvas.FIRE;
    }
    else {
      return super.getGameAction(keyCode);
    }
  }

  /**
   * Inverse of getGameAction for the same five actions, so getGameAction(getKeyCode(Canvas.FIRE))
   * is FIRE again.
   */
  public int getKeyCode(int gameAction) {
    switch (gameAction) {
      case Canvas.LEFT: return KEY_LEFT_ARROW;
      case Canvas.RIGHT: return KEY_RIGHT_ARROW;
      case Canvas.DOWN: return KEY_DOWN_ARROW;
      case Canvas.UP: return KEY_UP_ARROW;
      case Canvas.FIRE: return KEY_SOFTKEY3;
      default:
        return super.getKeyCode(gameAction);
    }
  }

  
  public void
    _keyPressed(int keyCode) {
    keyPressed(_processNokiaKeyCodes(keyCode));
  }

  public void
    _keyRepeated(int keyCode) {
    keyRepeated(_processNokiaKeyCodes(keyCode));
  }

  public void
    _keyReleased(int keyCode) {
    keyReleased(_processNokiaKeyCodes(keyCode));
  }
  
  // Maps desktop key codes (arrows, Enter) to Nokia key codes.
  private int
    _processNokiaKeyCodes(int keyCode) {
    // Any code not listed passes through unchanged; Enter becomes KEY_SOFTKEY3, which
    // getGameAction then reads as FIRE.
    switch (keyCode) {
      case KeyEvent.VK_UP: keyCode = KEY_UP_ARROW; break;
      case KeyEvent.VK_LEFT: keyCode = KEY_LEFT_ARROW; break;
      case KeyEvent.VK_RIGHT: keyCode = KEY_RIGHT_ARROW; break;
      case KeyEvent.VK_DOWN: keyCode = KEY_DOWN_ARROW; break;
      case KeyEvent.VK_ENTER: keyCode = KEY_SOFTKEY3; break;
    }
    return keyCode;
  }
  
}
