/*
 * Serves as the MIDlet under test for forms, text boxes, lists, alerts and the keypad. startApp
 * fills and shows the form and publishes the instance through last, so a test can reach its items
 * and their adapters. show switches the display to any Displayable a test builds, and alert builds
 * alerts whose commands report into the same events list as the form.
 */
package com.renverel.player;

import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * A Form with one item of each kind, recording what reaches its listeners.
 */
public class FormsMIDlet extends MIDlet implements ItemStateListener, CommandListener {

    /**
     * The most recently started instance; volatile so a test thread sees the value written in
     * startApp.
     */
    static volatile FormsMIDlet last;

    /**
     * Vector's methods are synchronized, so listener calls on the player's threads and reads by
     * the test do not interfere.
     */
    final List events = new Vector();
    Form form = new Form("Items");
    TextField name = new TextField("Name", "", 20, TextField.ANY);
    /**
     * NUMERIC, holding at most 3 characters.
     */
    TextField age = new TextField("Age", "", 3, TextField.NUMERIC);
    /**
     * Interactive gauge from 0 to 10 starting at 2; FormsTest expects one right arrow to take it
     * to 3.
     */
    Gauge volume = new Gauge("Volume", true, 10, 2);
    ChoiceGroup colour = new ChoiceGroup("Colour", ChoiceGroup.EXCLUSIVE, new String[] {"red", "green"}, null);
    DateField date = new DateField("Date", DateField.DATE);

    protected void startApp() {
        // Published before the form is filled and shown.
        last = this;
        form.append(new StringItem("Hello", "a string item"));
        form.append(name);
        form.append(age);
        form.append(volume);
        form.append(colour);
        form.append(date);
        form.append(new Spacer(10, 10));
        // An ImageItem with no image, only its alternative text, laid out centred.
        form.append(new ImageItem("Image", null, Item.LAYOUT_CENTER, "no image"));
        form.setItemStateListener(this);
        form.setCommandListener(this);
        Display.getDisplay(this).setCurrent(form);
    }

    void show(Displayable d) {
        Display.getDisplay(this).setCurrent(d);
    }

    /**
     * Builds an INFO alert with the given timeout; a null command array adds no commands. Chosen
     * commands reach commandAction here and are recorded as "command <label> on Alert".
     */
    Alert alert(String text, int timeout, Command[] commands) {
        Alert alert = new Alert("Alert", text, null, AlertType.INFO);
        alert.setTimeout(timeout);
        for (int i = 0; commands != null && i < commands.length; i++) alert.addCommand(commands[i]);
        alert.setCommandListener(this);
        return alert;
    }

    public void itemStateChanged(Item item) {
        // Records only the item's label, e.g. "Volume" for the gauge.
        events.add(item.getLabel());
    }

    public void commandAction(Command c, Displayable d) {
        // Records e.g. "command No on Alert"; the select command of an implicit List has an empty
        // label, giving "command  on List" with two spaces.
        events.add("command " + c.getLabel() + " on " + d.getClass().getSimpleName());
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
