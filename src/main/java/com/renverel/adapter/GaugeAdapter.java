package com.renverel.adapter;

import java.awt.BorderLayout;

import javax.microedition.lcdui.Gauge;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Adapter for the {@link javax.microedition.lcdui.Gauge}. Renders a JSlider if
 * interactive and JProgressBar if non-interactive.
 */
public class GaugeAdapter extends ItemAdapter implements ChangeListener {

    /**
     * Only gauges read through this field; the adapter never replaces it after construction.
     */
    Gauge target;
    JPanel container;
    JSlider slider;
    JProgressBar progressBar;

    // we don't want to listen for changes in the system initiated by the
    // application
    boolean listening;

    public GaugeAdapter(Controller controller, Gauge target) {
        super(controller);

        this.target = target;
        listening = true;

        container = new JPanel(new BorderLayout());
        container.setOpaque(false);
        add(container);

        if (this.target.isInteractive()) {

            // initialize
            slider = new JSlider();
            slider.setOpaque(false);

            // The adapter listens to its own slider so user drags are written back to the gauge in
            // doChange.
            slider.addChangeListener(this);
            container.add(slider, BorderLayout.NORTH);

        } else {
            progressBar = new JProgressBar();
            progressBar.setOpaque(false);

            container.add(progressBar, BorderLayout.NORTH);
        }

        // Initial sync so the widget shows the gauge's current max and value before the first
        // change.
        didChange();
    }

    /**
     * Copies gauge state into the Swing widget; skipped while doChange is pushing a value into the
     * gauge, so that write does not come back here. The slider's own change events are not taken
     * for the user's.
     */
    public void didChange() {
        if (!listening) {
            return;
        }

        int max = this.target.getMaxValue();
        int value = this.target.getValue();

        if (this.target.isInteractive()) {

            listening = false;
            slider.setMaximum(max);
            slider.setValue(value);
            slider.setPaintTicks(true);
            listening = true;

        } else {
            // An indefinite non-interactive gauge encodes its state in the value instead of a
            // position.
            if (max != Gauge.INDEFINITE) {
                progressBar.setIndeterminate(false);
                progressBar.setMaximum(max);
                progressBar.setValue(value);
            } else {
                switch (value) {
                    case Gauge.CONTINUOUS_IDLE:
                    case Gauge.INCREMENTAL_IDLE:
                        progressBar.setIndeterminate(false);
                        progressBar.setValue(0);
                        break;
                    case Gauge.CONTINUOUS_RUNNING:
                    case Gauge.INCREMENTAL_UPDATING:
                        // Max and value are set to 100 so the bar is full once indeterminate mode
                        // is turned off by another path.
                        progressBar.setIndeterminate(true);
                        progressBar.setMaximum(100);
                        progressBar.setValue(100);
                        break;
                    default:
                        // Any value other than the four indefinite states is rejected rather than
                        // drawn.
                        throw new IllegalArgumentException("Illegal value for indefinite gauge: " + value);
                }
            }
        }
    }

    /**
     * Only reached from slider events, so slider is non-null here; progress-bar gauges never call
     * this.
     */
    public void doChange() {
        if (!listening) {
            return;
        }

        // Cleared around the write so the gauge's own change callback does not reset the slider
        // mid-drag; an exception from the gauge would leave it cleared.
        listening = false;
        target.setValue(slider.getValue());
        target.notifyStateChanged();
        listening = true;
    }

    public void stateChanged(ChangeEvent e) {
        doChange();
    }
}
