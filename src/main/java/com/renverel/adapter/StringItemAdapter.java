/*
 * Shows an lcdui StringItem in Swing. A PLAIN item becomes a read-only, wrapping, transparent text
 * area; any other appearance becomes a button whose press fires one of the item's commands through
 * FormAdapter. The String constructor shows fixed text and has no target, so didChange leaves it
 * alone. For an item, didChange copies the text and the font, scaled by the controller's UI item
 * scale, onto whichever component was built.
 */
package com.renverel.adapter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.swing.JButton;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

/**
 * Adapter for the {@link javax.microedition.lcdui.StringItem}: wrapped text, or a button for the
 * HYPERLINK and BUTTON appearances, which fires the item's default command (else its first).
 * Also shows a plain text, such as the name of something the player has no adapter for.
 */
public class StringItemAdapter extends ItemAdapter {

    StringItem target;
    JTextComponent text;
    JButton button;

    public StringItemAdapter(Controller controller, StringItem target) {
        super(controller);
        this.target = target;
        if (target.getAppearanceMode() == Item.PLAIN) {
            add(text = createText());
        } else {
            button = new JButton();
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    Command command = StringItemAdapter.this.target._getDefaultCommand();
                    Vector commands = StringItemAdapter.this.target._getCommands();
                    // The default command wins; otherwise the first command in the item's list is
                    // used, and with neither the press does nothing.
                    if (command == null && !commands.isEmpty()) command = (Command) commands.elementAt(0);
                    if (command != null) FormAdapter.fireItemCommand(StringItemAdapter.this.controller, StringItemAdapter.this.target, command);
                }
            });
            add(button);
        }
        // Gives the new component the item's current text and font before it is shown.
        didChange();
    }

    public StringItemAdapter(Controller controller, String text) {
        super(controller);
        add(this.text = createText());
        this.text.setText(text);
    }

    JTextComponent createText() {
        JTextArea area = new JTextArea();
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setEditable(false);
        area.setFocusable(false);
        area.setOpaque(false);
        return area;
    }

    public void didChange() {
        // An adapter built from a plain String has no target; its text was set once in the
        // constructor.
        if (target == null) return;
        java.awt.Font font = target.getFont()._getAWTFont();
        // The item's font is scaled for the UI, e.g. a 12-point font at a scale of 1.5 becomes 18
        // points.
        font = font.deriveFont((float) (font.getSize2D() * controller.getUIItemScale()));
        // A null item text shows as an empty one.
        String value = target.getText() == null ? "" : target.getText();
        if (button != null) {
            button.setFont(font);
            button.setText(value);
        } else {
            text.setFont(font);
            text.setText(value);
        }
    }
}
