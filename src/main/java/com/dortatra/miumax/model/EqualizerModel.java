/*
 * Models one equalizer band of one output channel as four observable properties: enable, centre
 * frequency, gain and Q. Each property sends its new value to EditorController.changeDSP with a
 * command string that carries the channel and band IDs as two-digit hex. reset puts all four back
 * to their defaults.
 */
package com.dortatra.miumax.model;

import com.dortatra.miumax.controller.EditorController;
import com.dortatra.miumax.property.ViewProperty;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;

//Hay 10 de esto
public class EqualizerModel {

    /**
     * Default centre frequencies in Hz, indexed by band ID, so IDs must be 0..9; each step roughly
     * doubles the frequency.
     */
    private final int[] fs = {31, 62, 125, 250, 500, 1000, 2000, 4000, 8000, 16000};

    /**
     * Band ID kept so reset can look up its default frequency.
     */
    private final int id;
    public final ViewProperty<Boolean> enable;
    public final ViewProperty<Number> freq;
    public final ViewProperty<Number> gain;
    public final ViewProperty<Number> q;


    public EqualizerModel(EditorController editorController, int channelID, int equalizerID) {

        this.id = equalizerID;

        enable = new ViewProperty<Boolean>() {
            @Override
            public Property<Boolean> createProperty() {
                final Property<Boolean> property = new SimpleBooleanProperty(true);
                // For channel 1 and band 9 the path is WRITE:EQ/CHANNEL[01]/ENABLE/ID[09]; %02x
                // writes the IDs in hex.
                property.addListener((observable, oldValue, newValue) -> {
                    editorController.changeDSP(
                            24,
                            String.format("WRITE:EQ/CHANNEL[%02x]/ENABLE/ID[%02x]", channelID, equalizerID),
                            newValue
                    );
                });
                return property;
            }
        };

        freq = new ViewProperty<Number>() {
            @Override
            public Property<Number> createProperty() {
                // Integer property starting at the band's default from fs, e.g. 1000 Hz for band
                // 5.
                final Property<Number> property = new SimpleIntegerProperty(fs[equalizerID]);
                property.addListener((observable, oldValue, newValue) -> {
                    //clamp to 20..20000 Hz
                    int clampedFreq = Math.max(Math.min(newValue.intValue(), 20000), 20);
                    // An in-range value set again here is unchanged, so it fires no second event
                    // and is sent once.
                    property.setValue(clampedFreq);

                    // An out-of-range value makes setValue fire this listener again with the
                    // clamped value, e.g. 25000 is re-set as 20000; both calls send the clamped
                    // value.
                    editorController.changeDSP(
                            24,
                            String.format("WRITE:EQ/CHANNEL[%02x]/F0/ID[%02x]", channelID, equalizerID),
                            clampedFreq
                    );
                });
                return property;
            }
        };

        gain = new ViewProperty<Number>() {
            @Override
            public Property<Number> createProperty() {
                // Gain starts at 0 and is sent as a double without clamping.
                final Property<Number> property = new SimpleDoubleProperty(0);
                property.addListener((observable, oldValue, newValue) -> {
                    editorController.changeDSP(
                            24,
                            String.format("WRITE:EQ/CHANNEL[%02x]/BOOST/ID[%02x]", channelID, equalizerID),
                            newValue.doubleValue()
                    );
                });
                return property;
            }
        };

        q = new ViewProperty<Number>() {
            @Override
            public Property<Number> createProperty() {
                // Q starts at 0.7, the same value reset restores.
                final Property<Number> property = new SimpleDoubleProperty(0.7);
                property.addListener((observable, oldValue, newValue) -> {
                    editorController.changeDSP(
                            24,
                            String.format("WRITE:EQ/CHANNEL[%02x]/Q/ID[%02x]", channelID, equalizerID),
                            newValue.doubleValue()
                    );
                });
                return property;
            }
        };
    }

    /**
     * Restores the construction defaults: enable true, fs[id], gain 0 and Q 0.7.
     */
    public void reset() {
        this.enable.set(true);
        this.freq.set(this.fs[this.id]);
        this.gain.set(0);
        this.q.set(0.7);
    }
}
