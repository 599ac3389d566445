/*
 * Keeps a TextBox and a Swing text component showing the same text, in both directions. didChange
 * copies the target's text and editability into the component, and doChange copies the component's
 * text back into the target. The listening flag stops one direction from setting off the other:
 * document events raised while a copy runs are ignored. The inner Filter checks every edit by
 * passing the text it would produce to target._validate. An edit that fails is dropped with a
 * beep.
 */
package com.renverel.adapter;

import java.awt.EventQueue;
import java.awt.Toolkit;

import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;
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

public class TextBoxAdapter extends ScreenAdapter implements CaretListener, DocumentListener {

  TextBox target;
  JTextComponent component;
  /**
   * False while a copy is running, so that the document events the copy causes do not start a copy
   * back.
   */
  boolean listening;

  public TextBoxAdapter(Controller controller, TextBox target) {
    super(controller);
    this.target = target;
    // listening must already be true when didChange runs, or it returns without doing anything.
    // The following doChange then writes back whatever text the filtered component accepted.
    configureComponent();
    listening = true;
    didChange();
    doChange();
  }

  /**
   * Keeps the current component when its kind matches the PASSWORD bit, so repeated didChange
   * calls reuse it. On the first call component is null, so both checks fail and a new component
   * is built. For example, when PASSWORD is set and the component is a JTextArea, a JPasswordField
   * replaces it.
   */
  private void configureComponent() {
    int constraints = target.getConstraints();
    if ((constraints & TextField.PASSWORD) == TextField.PASSWORD) {
      if (component instanceof JPasswordField) {
        return;
      }
    } else {
      if (component instanceof JTextArea) {
        return;
      }
    }

    if ((constraints & TextField.PASSWORD) == TextField.PASSWORD) {
      component = new JPasswordField();
    } else {
      component = new JTextArea();
      ((JTextArea)component).setLineWrap(true);
      ((JTextArea)component).setWrapStyleWord(true);
    }
    // The filter and listener are attached to the document before the component gets it, so every
    // edit made through the component passes the validation.
    PlainDocument document = new PlainDocument();
    document.setDocumentFilter(new Filter());
    document.addDocumentListener(this);
    component.setDocument(document);
    component.addCaretListener(this);

    component.setBorder(new EmptyBorder(6, 6, 6, 6));
    JScrollPane scrollPane = new JScrollPane(component);
    scrollPane.setBorder(null);
    scrollPane.setOpaque(false);
    scrollPane.getViewport().setOpaque(false);
    // Word wrap in the text area fits lines to its width, which is why only vertical scrolling is
    // offered.
    scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    // The new component takes the place of the old one.
    removeAll();
    add(scrollPane);
  }

  /**
   * Returns at once when a copy is already running. Otherwise it turns listening off, so the
   * events fired by setText do not call doChange.
   */
  public void didChange() {
    if (!listening) {
      return;
    }
    listening = false;

    configureComponent();

    int constraints = target.getConstraints();
    // The component is editable only while the UNEDITABLE bit is clear.
    component.setEditable((constraints & TextField.UNEDITABLE) == 0);

    component.setText(target.getString());
    listening = true;
  }

  /**
   * listening is turned back on by a task queued on the event thread, not right away. Any
   * didChange or document event that arrives before that task runs is therefore skipped.
   */
  public void doChange() {
    if (!listening) {
      return;
    }
    listening = false;
    target.setString(component.getText());
    EventQueue.invokeLater(new Runnable() {
      public void run() {
        listening = true;
      }
    });
  }

  /**
   * Each document change copies the whole text into the target, not only the changed part.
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
   * Mirrors every caret move into the target.
   */
  public void caretUpdate(CaretEvent event) {
    target._setCaretPosition(component.getCaretPosition());
  }

  /**
   * Builds the full text the edit would produce and applies the edit only if target._validate
   * accepts that text.
   */
  private class Filter extends DocumentFilter {

    public void insertString(DocumentFilter.FilterBypass fb, int offset, String text, AttributeSet attr)
            throws BadLocationException {
      // A null insert is handled as an empty one.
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
      // For example, text "abc" with remove(1, 1) validates "ac".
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
      // For example, text "abc" with replace(0, 2, "x") validates "xc".
      buffer.replace(offset, offset + length, text);
      if (target._validate(buffer.toString())) {
        super.replace(fb, offset, length, text, attrs);
      } else {
        Toolkit.getDefaultToolkit().beep();
      }
    }
  }
}
