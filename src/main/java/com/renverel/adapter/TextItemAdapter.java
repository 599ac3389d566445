/*
 * Keeps a TextField form item and a single-line Swing text field showing the same text, in both
 * directions. didChange copies the target's text, editability and a font scaled by the controller
 * into the field. doChange copies the field's text back into the target and then notifies the
 * target of the change. The listening flag keeps document events raised during a copy from
 * starting a copy back. The inner Filter lets an edit through only when target._validate accepts
 * the text it would produce, and beeps otherwise.
 */
package com.renverel.adapter;

import java.awt.Font;
import java.awt.Toolkit;

import javax.microedition.lcdui.TextField;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

public class TextItemAdapter extends ItemAdapter implements CaretListener, DocumentListener {

  TextField target;
  JTextComponent component;
  /**
   * Font the component had when it was built. Scaling always starts from this font, so it does not
   * build up: a 12-point font with scale 1.5 becomes 18 on every didChange, not 27 on the second.
   */
  Font componentFont;
  /**
   * False while a copy is running, so that the document events the copy causes are ignored.
   */
  boolean listening;

  public TextItemAdapter(Controller controller, TextField target) {
    super(controller);
    this.target = target;
    configureComponent();
    // Must be true before didChange, or that call returns at once. The following doChange writes
    // back the text the filtered field accepted.
    listening = true;
    didChange();
    doChange();
  }

  /**
   * Returns early when the current component already has the kind the PASSWORD bit asks for. On
   * the first call component is null, so a new field is always built then.
   */
  private void configureComponent() {
    int constraints = target.getConstraints();
    if ((constraints & TextField.PASSWORD) == TextField.PASSWORD) {
      if (component instanceof JPasswordField) {
        return;
      }
    } else {
      if (component instanceof JTextField) {
        return;
      }
    }

    if ((constraints & TextField.PASSWORD) == TextField.PASSWORD) {
      component = new JPasswordField();
    } else {
      component = new JTextField();
    }
    // The filter is installed before the document reaches the component, so every edit made
    // through the field is validated.
    PlainDocument document = new PlainDocument();
    document.setDocumentFilter(new Filter());
    document.addDocumentListener(this);
    component.setDocument(document);
    component.addCaretListener(this);

    // Saved before any scaling, so it holds the new field's own default font.
    componentFont = component.getFont();

    // The new component takes the place of the old one.
    removeAll();
    add(component);

  }

  public void didChange() {
    if (!listening) {
      return;
    }
    listening = false;

    configureComponent();

    // For example, scale 2.0 doubles the saved font size.
    double scale = controller.getUIItemScale();
    // Scales the font of the component configureComponent may have just built. It causes no
    // document events.
    component.setFont(componentFont.deriveFont(componentFont.getSize2D() * (float)scale));

    int constraints = target.getConstraints();
    // Editable only while the UNEDITABLE bit is clear.
    component.setEditable((constraints & TextField.UNEDITABLE) == 0);

    // Runs with listening off, so the document events from setText do not call doChange.
    component.setText(target.getString());
    listening = true;
  }

  /**
   * Unlike the screen adapter, this turns listening back on right after the copy.
   * notifyStateChanged runs after setString, so whatever it informs sees the new text.
   */
  public void doChange() {
    if (!listening) {
      return;
    }
    listening = false;
    target.setString(component.getText());
    target.notifyStateChanged();
    listening = true;
  }

  /**
   * Each change sends the whole text to the target.
   */
  public void insertUpdate(DocumentEvent event) {
    if (listening) {
      doChange();
    }
  }
  public void removeUpdate(DocumentEvent event) {
    if (listening) {
      doChange();
    }
  }
  public void changedUpdate(DocumentEvent event) {
    if (listening) {
      doChange();
    }
  }

  /**
   * Every caret move is mirrored into the target.
   */
  public void caretUpdate(CaretEvent event) {
    target._setCaretPosition(component.getCaretPosition());
  }

  /**
   * Validates the whole text an edit would produce. A rejected edit leaves the document unchanged
   * and beeps.
   */
  private class Filter extends DocumentFilter {

    public void insertString(DocumentFilter.FilterBypass fb, int offset, String text, AttributeSet attr)
            throws BadLocationException {
      // A null insert counts as an empty one.
      if (text == null) {
        text = "";
      }
      Document doc = fb.getDocument();
      StringBuffer buffer = new StringBuffer(doc.getText(0, doc.getLength()));
      buffer.insert(offset, text);
      if (target._validate(buffer.toString())) {
        super.insertString(fb, offset, text, attr);
      } else {
        Toolkit.getDefaultToolkit().beep();
      }
    }

    public void remove(DocumentFilter.FilterBypass fb, int offset, int length) throws BadLocationException {
      Document doc = fb.getDocument();
      StringBuffer buffer = new StringBuffer(doc.getText(0, doc.getLength()));
      // For example, "12a" with remove(2, 1) validates "12".
      buffer.delete(offset, offset + length);
      if (target._validate(buffer.toString())) {
        super.remove(fb, offset, length);
      } else {
        Toolkit.getDefaultToolkit().beep();
      }
    }

    public void replace(DocumentFilter.FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
            throws BadLocationException {
      if (text == null) {
        text = "";
      }
      Document doc = fb.getDocument();
      StringBuffer buffer = new StringBuffer(doc.getText(0, doc.getLength()));
      // For example, "abc" with replace(1, 1, "z") validates "azc".
      buffer.replace(offset, offset + length, text);
      if (target._validate(buffer.toString())) {
        super.replace(fb, offset, length, text, attrs);
      } else {
        Toolkit.getDefaultToolkit().beep();
      }
    }
  }
}
