/*
 * Scrolls text from right to left, one line at a time. A Swing timer calls actionPerformed every
 * DELAY milliseconds, and each call moves the label one pixel left. Once the label has fully left
 * the panel, nextLine places it at the right edge with the next newline-separated line, returning
 * to the first line after the last. setText restarts this cycle for new text, and null text stops
 * the timer and hides the label.
 */
package com.renverel.adapter;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

public class TickerPanel extends JPanel implements ActionListener {

  private static final int INCREMENT = 2;
  private static final int DELAY = 25;
  private static final String EMPTY = "";

  JLabel renderer;
  Timer timer;
  /**
   * Label's x position. A very negative value makes the next tick load a line.
   */
  int offset;
  String text;
  StringTokenizer tokens;

  public TickerPanel() {
    setLayout(null);
    setOpaque(false);
    renderer = new JLabel(EMPTY);
    add(renderer);
    renderer.setVisible(false);
    timer = new Timer(DELAY, this);
    timer.setCoalesce(true);
    timer.setRepeats(true);
    offset = -10000; // makes the next tick load a line
    tokens = null;
  }

  public void setText(String text) {
    // An identical reference or equal text leaves the scroll where it is instead of restarting it.
    if (this.text == text) {
      return;
    }
    if (this.text != null && this.text.equals(text)) {
      return;
    }

    this.text = text;
    if (this.text != null) {
      offset = -10000; // makes the next tick load a line
      tokens = null; // from the new text
      start();
    } else {
      stop();
      renderer.setText(EMPTY);
      renderer.setVisible(false);
      tokens = null;
      repaint();
    }
  }

  public void start() {
    timer.start();
  }

  public void stop() {
    timer.stop();
  }

  public void nextLine() {
    // Each line starts just past the right edge of the panel.
    offset = getWidth();
    // Once the lines run out, a fresh tokenizer starts again from the first line.
    if (tokens == null || !tokens.hasMoreTokens()) {
      tokens = new StringTokenizer(this.text, "\n");
    }
    // A text of no lines (empty, or only newlines) shows an empty line.
    String line = tokens.hasMoreTokens() ? tokens.nextToken() : EMPTY;
    renderer.setText(line);
  }

  /**
   * Follows the current line's label, so the preferred size changes from line to line.
   */
  public Dimension getPreferredSize() {
    return renderer.getPreferredSize();
  }

  public void actionPerformed(ActionEvent event) {
    offset--;
    // For example, with a label 80 pixels wide, the next line loads when offset falls to -81.
    if (offset < -renderer.getPreferredSize().width) {
      nextLine();
    }
    renderer.setVisible(true);
    renderer.setBounds(offset, 0, renderer.getPreferredSize().width, getHeight());
  }

}
