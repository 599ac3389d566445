/*
 * Mirrors an lcdui List onto a Swing JList inside a transparent scroll pane, showing the List's
 * strings, images, fonts and selection. didChange copies the target's items and selection into the
 * DefaultListModel and selection model, and valueChanged copies the Swing selection back into the
 * target. The listening flag, and taking the adapter off as selection listener during each copy,
 * keep either direction from re-entering the other. The adapter is also the cell renderer, reusing
 * one rounded panel for every row. A double-click or Enter fires the target's select command.
 */
package com.renverel.adapter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.List;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ListAdapter extends ScreenAdapter implements ListCellRenderer, ListSelectionListener{

  /**
   * The lcdui list that supplies items, images and fonts; its selection is both read and written
   * here.
   */
  List target;
  JScrollPane scrollPane;
  MPPList component;
  DefaultListModel model;
  
  JPanel renderer;
  JLabel rendererLabel;
  JTextArea rendererText;
  JCheckBox rendererBox;
  
  /**
   * Set false while this class writes selection into the target, so any didChange call made during
   * that write returns at once instead of rebuilding the model.
   */
  boolean listening;
  
  /**
   * Captured once in the constructor; later look-and-feel changes are not picked up.
   */
  Color unselectedForeground, unselectedBackground, selectedForeground, selectedBackground;
  
  public ListAdapter(Controller controller, List target){
    super(controller);
    this.target = target;
    listening = true;
    model = new DefaultListModel();
    component = new MPPList();
    component.setBorder(new EmptyBorder(12,12,12,12));
    component.setModel(model);
    component.setOpaque(false);
    component.setCellRenderer(this);
    // This registration is what removeAsListener and addAsListener take off and put back around
    // each sync.
    component.addListSelectionListener(this);
		this.scrollPane = new JScrollPane(component);
		scrollPane.setBorder(null);
		scrollPane.setOpaque(false);
		scrollPane.getViewport().setOpaque(false);
		// With MPPList tracking the viewport width, rows never scroll sideways and RendererText
		// wraps instead.
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    add(scrollPane, BorderLayout.CENTER);
    // Fills only the area inside the 1-pixel border as a rounded rectangle with arc 10, turning
    // antialiasing on just for the fill and restoring the previous hint afterward.
    renderer = new JPanel(new BorderLayout(6, 6)){
      public void paintComponent(Graphics graphics){
				Graphics2D g2 = (Graphics2D)graphics;
				Object renderingHint = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			  g2.setColor(getBackground());
			  // For a 200x40 renderer with the 1-pixel border, the filled rectangle is 198x38 at
			  // (1,1).
			  Rectangle interiorRectangle = AbstractBorder.getInteriorRectangle(
			      renderer, 
			      renderer.getBorder(), 
			      0, 
			      0, 
			      renderer.getWidth(), 
			      renderer.getHeight());
			  g2.fillRoundRect(interiorRectangle.x, interiorRectangle.y, interiorRectangle.width, interiorRectangle.height, 10, 10);
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, renderingHint);
      }
    };
    renderer.setBorder(new EmptyBorder(1,1,1,1));
    JPanel panel = new JPanel(new BorderLayout(6, 6));
    panel.setBorder(new EmptyBorder(2,2,2,2));
    rendererBox = new JCheckBox();
    rendererLabel = new JLabel();
    // RendererText's constructor reads component and scrollPane, so it must be created after both
    // exist.
    rendererText = new RendererText();
    panel.add(rendererLabel, BorderLayout.WEST);
    panel.add(rendererText, BorderLayout.CENTER);
    panel.setOpaque(false);
    rendererText.setOpaque(false);
    rendererLabel.setOpaque(false);
    rendererBox.setVisible(false);
    renderer.add(panel, BorderLayout.CENTER);
    unselectedForeground = rendererLabel.getForeground();
    unselectedBackground = component.getBackground();
    // Same RGB as the list background with alpha 128, so unselected rows are half transparent.
    unselectedBackground = new Color(unselectedBackground.getRed(), unselectedBackground.getGreen(), unselectedBackground.getBlue(), 128);
    selectedForeground = UIManager.getColor("TextField.selectionForeground");
    selectedBackground = UIManager.getColor("TextField.selectionBackground");
    
    component.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent event) {
				// locationToIndex returns the nearest row even for a point below the last one, so
				// the bounds check drops clicks on empty space.
				if (event.getClickCount() == 2 && target._getChoiceType() != Choice.MULTIPLE){
					int index = component.locationToIndex(event.getPoint());
					if (index != -1 && component.getCellBounds(index, index).contains(event.getPoint())){
						target._fireSelectCommand();
					}
				}
			}
    });
    
    component.addKeyListener(new KeyAdapter(){
      public void keyReleased(KeyEvent event) {
        // Fires on key release and only while a row is selected.
        if (event.getKeyCode() == KeyEvent.VK_ENTER && component.getSelectedIndex() != -1){
          target._fireSelectCommand();
        }
      }
    });
    
    // MULTIPLE lists allow any set of rows; every other choice type allows one row.
    if (target._getChoiceType() == Choice.MULTIPLE){
      component.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    }else{
      component.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }
  }
  
  public MPPList getComponent(){
    return component;
  }
  
  private void addAsListener(){
    component.addListSelectionListener(this);
  }
  private void removeAsListener(){
    component.removeListSelectionListener(this);
  }
  
  
  /**
   * Rebuilds the whole model from the target; the listener is removed first so clearing and
   * reselecting do not reach valueChanged and overwrite the target with a half-built selection.
   */
  public void didChange(){
    if (!listening)return;
    removeAsListener();
    model.clear();
    int size = target.size();
    for (int i = 0; i < size; i++){
      model.addElement(target.getString(i));
    }
    ListSelectionModel selectionModel = component.getSelectionModel();
    selectionModel.clearSelection();
    boolean hasSelection = false;
    for (int i = 0; i < size; i++){
      if (target.isSelected(i)){
        selectionModel.addSelectionInterval(i, i);
        hasSelection = true;
      }
    }
    // Keeps one row selected: for 3 items with none selected, row 0 is selected in Swing and, with
    // listening off, set in the target.
    if (!hasSelection && size > 0){
      selectionModel.setSelectionInterval(0, 0);
      listening = false;
      target.setSelectedIndex(0, true);
      listening = true;
    }
    addAsListener();
  }

  /**
   * Skips events while the user is still dragging, then writes each row's Swing state into the
   * target index by index.
   */
  public void valueChanged(ListSelectionEvent event){
    if (!event.getValueIsAdjusting()){
      removeAsListener();
      listening = false;
      boolean hasSelection = false;
      int size = target.size();
      ListSelectionModel selectionModel = component.getSelectionModel();
      for (int i = 0; i < size; i++){
        target.setSelectedIndex(i, selectionModel.isSelectedIndex(i));
        if (selectionModel.isSelectedIndex(i)){
          hasSelection = true;
        }
      }
      // If the user clears every row, for example by ctrl-clicking the last one, row 0 is
      // reselected in both places.
      if (!hasSelection && size > 0){
        target.setSelectedIndex(0, true);
        selectionModel.setSelectionInterval(0, 0);
      }
      addAsListener();
      listening = true;
    }
  }
  
  /**
   * Returns the same shared panel for every row, refilled with that row's colours, icon, font and
   * text.
   */
  public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus){
    if (isSelected){
      renderer.setBackground(selectedBackground);
      rendererText.setForeground(selectedForeground);
    }else{
      renderer.setBackground(unselectedBackground);
      rendererText.setForeground(unselectedForeground);
    }
    double uiItemScale = controller.getUIItemScale();
    // Guards against the model holding more rows than the target.
    if (target.size() > index ){
	    if (target.getImage(index) != null){
		    Image image = target.getImage(index)._getAWTImage();
	      // Scales only above 1; at 1.5 a 16x16 image becomes 24x24, smooth scaling when
	      // antialiasing is on.
	      if (uiItemScale > 1){
	        image = image.getScaledInstance((int)(uiItemScale * image.getWidth(null)), (int)(uiItemScale * image.getHeight(null)), controller.isAntialiasing() ? Image.SCALE_SMOOTH : 0);
	      }
		    rendererLabel.setIcon(new ImageIcon(image));
		  }else{
		    rendererLabel.setIcon(null);
		  }
    }else{
      // Logs instead of throwing, so painting continues with the renderer as it is.
      new RuntimeException("Averted index out of bounds: " + target.size() + " : " + index).printStackTrace();
      return renderer;
    }
    Font font = target.getFont(index)._getAWTFont();
    if (uiItemScale > 1){
      // At a scale of 1.5, a 12-point font becomes 18 points.
      font = font.deriveFont(font.getSize2D() * (float)uiItemScale);
    }
    
    rendererText.setFont(font);
    rendererText.setText(target.getString(index));
    rendererBox.setSelected(target.isSelected(index));
    return renderer;
  }

  /**
   * Returning true makes each row as wide as the visible area, which lets the text wrap.
   */
  public class MPPList extends JList{
    public boolean getScrollableTracksViewportWidth(){
      return true;
    }
    
    /**
     * Widens processKeyEvent to public and passes events straight to JList.
     */
    public void processKeyEvent(KeyEvent event){
      super.processKeyEvent(event);
    }

  }
  
  /**
   * A wrapping, read-only text area whose preferred height follows its width, so long strings take
   * several lines.
   */
  private class RendererText extends JTextArea implements ChangeListener{
    int preferredWidth;
    Map stringToHeightCache;
    int lastKnownWidth;
    public RendererText(){
      super();
      setLineWrap(true);
      setWrapStyleWord(true);
      setEditable(false);
      preferredWidth = component.getWidth();
      scrollPane.getViewport().addChangeListener(this);
      stringToHeightCache = new HashMap();
      // Starting at -2 means the first getPreferredSize call always sees a width change.
      lastKnownWidth = -2;
    }
    public Dimension getPreferredSize(){
      int width = getWidth();
      if (width != lastKnownWidth){
        stringToHeightCache.clear();
      }
      lastKnownWidth = width;
      if (width != preferredWidth) {
        // fall back to the list's width while the text area is still too narrow
        if (width < component.getWidth() /2){
          width = component.getWidth();
        }
        preferredWidth = width;
      }
      // The height comes from JTextArea for the current wrap width.
      return new Dimension(preferredWidth, super.getPreferredSize().height);
    }
    public void stateChanged(ChangeEvent event){
      // Any viewport change, such as a resize, rebuilds the model, so the JList measures rows
      // again at the new width.
      didChange();
    }
  }
  
}
