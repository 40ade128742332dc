/*
 * Holds the editable state of one device as observable properties, and each property forwards
 * every change to EditorController.changeDSP as a command string. It owns the master volume
 * settings plus models for 2 input channels and 6 output channels. Each output channel also gets a
 * filter model with a high-pass filter, a low-pass filter and ten equalizer bands. The getters
 * route a channel ID, and where needed a band ID, to the matching property.
 */
package com.dortatra.miumax.model;

import com.dortatra.miumax.controller.EditorController;
import com.dortatra.miumax.property.ViewProperty;
import com.dortatra.miumax.view.enums.FilterCurveType;
import com.dortatra.miumax.view.enums.OctType;
import com.dortatra.miumax.view.enums.PassFilterType;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleFloatProperty;

public class DeviceModel {

    /**
     * Master enable; the listener sends the value with a command string whose channel field is
     * always formatted as 00.
     */
    public final ViewProperty<Boolean> volumeEnable;
    public final ViewProperty<Number> volume;
    public final InputChannelModel[] inputChannelModels;
    public final OutputChannelModel[] outputChannelModels;
    public final OutputChannelFilterModel[] outputChannelFilterModels;

    public DeviceModel(EditorController editorController) {

        volumeEnable = new ViewProperty<Boolean>() {
            @Override
            public Property<Boolean> createProperty() {
                final Property<Boolean> property = new SimpleBooleanProperty(true);
                // Change listeners fire only when the stored value differs, so setting the current
                // value sends nothing.
                property.addListener((observable, oldValue, aBoolean) -> {
                    editorController.changeDSP(
                            18,
                            String.format("WRITE:ENABLE/VOLUME/CHANNEL[%02x]", 0),
                            aBoolean
                    );
                });
                return property;
            }
        };

        // Master volume in dB, starting at 0.
        volume = new ViewProperty<Number>() {
            @Override
            public Property<Number> createProperty() {
                final Property<Number> property = new SimpleFloatProperty(0);
                property.addListener((observable, oldValue, newValue) -> {
                    editorController.changeDSP(
                            16,
                            "WRITE:VOLUME/",
                            newValue.floatValue()
                    );
                });
                return property;
            }

            // Clamps to −60..6 before storing: 8.5 becomes 6, −75 becomes −60 and −3 stays −3; the
            // listener then sends the clamped value.
            @Override
            public void set(Number value) {
                float val;
                if (value.floatValue() > 6) {
                    val = 6;
                } else if (value.floatValue() < -60) {
                    val = -60;
                } else {
                    val = value.floatValue();
                }
                super.set(val);
            }
        };

        // Indexed by input channel ID 0..1.
        this.inputChannelModels = new InputChannelModel[2];
        for (int i = 0; i < this.inputChannelModels.length; ++i) {
            this.inputChannelModels[i] = new InputChannelModel(editorController, i);
        }

        this.outputChannelModels = new OutputChannelModel[6];
        for (int i = 0; i < this.outputChannelModels.length; ++i) {
            this.outputChannelModels[i] = new OutputChannelModel(editorController, i);
        }

        // Filter models are created for output channel IDs 0 to 5, matching the six output
        // channels.
        this.outputChannelFilterModels = new OutputChannelFilterModel[10];
        for (
                int i = 0; i < 6; ++i
        ) {
            this.outputChannelFilterModels[i] = new OutputChannelFilterModel(editorController, i);
        }

    }

    /**
     * Output channel IDs outside 0..5 throw ArrayIndexOutOfBoundsException in this getter and the
     * next three.
     */
    public ViewProperty<Boolean> getOutputChannelEnable(int outputChannelID) {
        return this.outputChannelModels[outputChannelID].enable;
    }

    public ViewProperty<Boolean> getOutputChannelPhase(int outputChannelID) {
        return this.outputChannelModels[outputChannelID].phase;
    }

    public ViewProperty<Number> getOutputChannelGain(int outputChannelID) {
        return this.outputChannelModels[outputChannelID].gain;
    }

    public ViewProperty<Number> getOutputChannelDelay(int outputChannelID) {
        return this.outputChannelModels[outputChannelID].delay;
    }


    //Filter HP, Filter LP
    public ViewProperty<FilterCurveType> getPassFilterCurveType(int outputChannelID, PassFilterType passFilterType) {
        // Selects the high-pass or low-pass model of the channel's filter model; the frequency and
        // octave getters below route the same way.
        return this.outputChannelFilterModels[outputChannelID].getPassFilterCurveType(passFilterType);
    }

    public ViewProperty<Number> getPassFilterFreq(int outputChannelID, PassFilterType passFilterType) {
        return this.outputChannelFilterModels[outputChannelID].getPassFilterFreq(passFilterType);
    }

    public ViewProperty<OctType> getPassFilterOct(int outputChannelID, PassFilterType passFilterType) {
        return this.outputChannelFilterModels[outputChannelID].getPassFilterOct(passFilterType);
    }

    public void resetPassFilter(int outputChannelID, PassFilterType passFilterType) {

        // Only the chosen filter's reset runs; the other filter and the equalizer bands keep their
        // values.
        switch (passFilterType) {
            case hp:
                this.outputChannelFilterModels[outputChannelID].hpModel.reset();
                break;
            case lp:
                this.outputChannelFilterModels[outputChannelID].lpModel.reset();
                break;
        }

    }

    //Equalizator
    public ViewProperty<Boolean> getEQEnable(int outputChannelID) {
        // Channel-wide equalizer flag, separate from the per-band enables reached through
        // getEQSetEnable.
        return this.outputChannelFilterModels[outputChannelID].eqEnable;
    }

    /**
     * Band IDs run 0..9, one per EqualizerModel.
     */
    public ViewProperty<Boolean> getEQSetEnable(int outputChannelID, int equalizerID) {
        return this.outputChannelFilterModels[outputChannelID].getEQSetEnable(equalizerID);
    }

    public ViewProperty<Number> getEQSetFreq(int outputChannelID, int equalizerID) {
        return this.outputChannelFilterModels[outputChannelID].getEQSetFreq(equalizerID);
    }

    public ViewProperty<Number> getEQSetGain(int outputChannelID, int equalizerID) {
        return this.outputChannelFilterModels[outputChannelID].getEQSetGain(equalizerID);
    }

    public ViewProperty<Number> getEQSetQ(int outputChannelID, int equalizerID) {
        return this.outputChannelFilterModels[outputChannelID].getEQSetQ(equalizerID);
    }

    public void resetEqSet(int outputChannelID, int equalizerID) {
        // Turns the whole channel's equalizer flag on before resetting the band, so a channel that
        // had it off also sends that change.
        this.outputChannelFilterModels[outputChannelID].eqEnable.set(true);
        this.outputChannelFilterModels[outputChannelID].equalizerModels[equalizerID].reset();
    }
}
