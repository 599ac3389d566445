package com.renverel.adapter;

import java.awt.BorderLayout;
import java.awt.Font;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.microedition.lcdui.DateField;
import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Adapter for the {@link javax.microedition.lcdui.DateField}: a date spinner in the field's time
 * zone that stays empty while the field has no date.
 */
public class DateItemAdapter extends ItemAdapter implements ChangeListener {

    DateField target;
    JSpinner spinner;
    DateModel model;
    Font componentFont;
    /**
     * 0 is none of the DateField modes, so the first didChange always builds an editor.
     */
    int mode;

    // we don't want to listen for changes in the system initiated by the
    // application
    boolean listening;

    public DateItemAdapter(Controller controller, DateField target) {
        super(controller);
        this.target = target;

        model = new DateModel();
        spinner = new JSpinner(model);
        componentFont = spinner.getFont();
        spinner.addChangeListener(this);
        add(spinner, BorderLayout.NORTH);

        // Set before didChange, which returns at once while listening is false.
        listening = true;
        didChange();
    }

    public void didChange() {
        if (!listening) {
            return;
        }
        // Setting the spinner fires stateChanged; with listening off it is not written back into
        // the field.
        listening = false;
        if (mode != target.getInputMode()) {
            mode = target.getInputMode();
            String pattern = pattern(mode);
            spinner.setEditor(new JSpinner.DateEditor(spinner, pattern));
            // the editor sizes itself from the model's bounds, which are unset
            ((JSpinner.DateEditor) spinner.getEditor()).getTextField().setColumns(pattern.length() + 2);
        }
        JSpinner.DateEditor editor = (JSpinner.DateEditor) spinner.getEditor();
        editor.getFormat().setTimeZone(target._getTimeZone());
        JFormattedTextField field = editor.getTextField();
        // Scaled from the spinner's first font, so repeated calls do not compound the scale.
        field.setFont(componentFont.deriveFont(componentFont.getSize2D() * (float) controller.getUIItemScale()));
        spinner.setValue(target.getDate());
        // formats again in case only the time zone changed
        field.setValue(spinner.getValue());
        listening = true;
    }

    public void stateChanged(ChangeEvent e) {
        if (!listening) {
            return;
        }
        Date date = (Date) spinner.getValue();
        // null is the cleared model; an unchanged date sends no notification.
        if (date == null || date.equals(target.getDate())) {
            return;
        }
        // setDate may call didChange back; with listening off that call returns at once.
        listening = false;
        try {
            target.setDate(date);
        } finally {
            listening = true;
        }
        // Outside the guard, so changes a listener makes to the field are shown.
        target.notifyStateChanged();
    }

    static String pattern(int mode) {
        DateFormat format;
        if (mode == DateField.DATE) {
            format = DateFormat.getDateInstance(DateFormat.MEDIUM);
        } else if (mode == DateField.TIME) {
            format = DateFormat.getTimeInstance(DateFormat.SHORT);
        } else {
            format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        }
        // Fallback for a locale whose format is not a SimpleDateFormat.
        return format instanceof SimpleDateFormat ? ((SimpleDateFormat) format).toPattern() : "yyyy-MM-dd HH:mm";
    }

    /**
     * A date model whose value may be null: the field shows nothing, and the arrows start from the
     * last date shown, or the current time.
     */
    static class DateModel extends SpinnerDateModel {
        /**
         * Starts unset; the held value is the current time, which SpinnerDateModel starts with.
         */
        boolean unset = true;

        public Object getValue() {
            return unset ? null : super.getValue();
        }

        public void setValue(Object value) {
            if (value == null) {
                if (!unset) {
                    unset = true;
                    fireStateChanged();
                }
                return;
            }
            // SpinnerDateModel only tells of a value that differs from the one it holds
            boolean fire = unset && value.equals(super.getValue());
            unset = false;
            super.setValue(value);
            if (fire) {
                fireStateChanged();
            }
        }

        public Object getNextValue() {
            // The first arrow press shows the held date rather than stepping past it.
            return unset ? super.getValue() : super.getNextValue();
        }

        public Object getPreviousValue() {
            return unset ? super.getValue() : super.getPreviousValue();
        }
    }
}
