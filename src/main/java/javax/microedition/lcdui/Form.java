/*
 * Keeps a Form's Items in a Vector and records ownership in each Item's form field, so an Item can
 * belong to at most one Form. Each method that changes the list ends with _update so the shown
 * form is refreshed. append goes through insert at the end of the list.
 */
package javax.microedition.lcdui;

import java.util.Vector;

/**
 * A Screen that holds a list of Items; an Item belongs to one Form at a time.
 */
public class Form extends Screen {

    private Vector items = new Vector();
    private ItemStateListener itemStateListener;

    public Form(String title) {
        setTitle(title);
    }

    public Form(String title, Item[] items) {
        this(title);
        // A null array gives an empty form.
        for (int i = 0; items != null && i < items.length; i++) append(items[i]);
    }

    public int append(Item item) {
        insert(items.size(), item);
        // The item was inserted at the end, so its index is the last one.
        return items.size() - 1;
    }

    public int append(String str) {
        return append(new StringItem(null, str));
    }

    public int append(Image img) {
        return append(new ImageItem(null, img, ImageItem.LAYOUT_DEFAULT, null));
    }

    public void insert(int itemNum, Item item) {
        // Ownership is checked before the index, so a rejected item never has its form field set.
        if (item.form != null) throw new IllegalStateException("item already belongs to a form");
        if (itemNum < 0 || itemNum > items.size()) throw new IndexOutOfBoundsException();
        item.form = this;
        items.insertElementAt(item, itemNum);
        _update();
    }

    public void delete(int itemNum) {
        ((Item) items.elementAt(itemNum)).form = null;
        items.removeElementAt(itemNum);
        _update();
    }

    public void deleteAll() {
        // Every item is released before the list is cleared.
        for (int i = 0; i < items.size(); i++) ((Item) items.elementAt(i)).form = null;
        items.removeAllElements();
        _update();
    }

    public void set(int itemNum, Item item) {
        if (item.form != null) throw new IllegalStateException("item already belongs to a form");
        ((Item) items.elementAt(itemNum)).form = null;
        item.form = this;
        items.setElementAt(item, itemNum);
        _update();
    }

    public Item get(int itemNum) {
        return (Item) items.elementAt(itemNum);
    }

    public int size() {
        return items.size();
    }

    public void setItemStateListener(ItemStateListener iListener) {
        itemStateListener = iListener;
    }

    /**
     * Item.notifyStateChanged reads this listener.
     */
    public ItemStateListener _getItemStateListener() {
        return itemStateListener;
    }
}
