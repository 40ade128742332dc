/*
 * Groups the filter settings of one output channel: a high-pass and a low-pass PassFilterModel, a
 * channel-wide equalizer flag and ten EqualizerModel bands, all built for the same channel ID. The
 * getters pick the hp or lp model by PassFilterType and pick a band by its ID. DeviceModel reaches
 * them through its per-channel array.
 */
package com.dortatra.miumax.model;

import com.dortatra.miumax.controller.EditorController;
import com.dortatra.miumax.property.ViewProperty;
import com.dortatra.miumax.view.enums.FilterCurveType;
import com.dortatra.miumax.view.enums.OctType;
import com.dortatra.miumax.view.enums.PassFilterType;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;

public class OutputChannelFilterModel {
    public final PassFilterModel hpModel;
    public final PassFilterModel lpModel;

    public final ViewProperty<Boolean> eqEnable;
    /**
     * Ten bands with IDs 0..9, matching the fs table in EqualizerModel; the field is not final, so
     * the array can be replaced after construction.
     */
    public EqualizerModel[] equalizerModels;

    /**
     * Package-private, so only code in the model package can create it.
     */
    OutputChannelFilterModel(EditorController editorController, int channel) {
        this.hpModel = new PassFilterModel(
                editorController, channel, PassFilterType.hp
        );
        this.lpModel = new PassFilterModel(
                editorController, channel, PassFilterType.lp
        );

        eqEnable = new ViewProperty<Boolean>() {
            @Override
            public Property<Boolean> createProperty() {
                final Property<Boolean> property = new SimpleBooleanProperty(true);
                property.addListener((observable, oldValue, newValue) -> {
                    // Sends the flag under the BYPASS path for this channel, e.g.
                    // WRITE:EQ/CHANNEL[02]/BYPASS/ for channel 2.
                    editorController.changeDSP(
                            24,
                            String.format("WRITE:EQ/CHANNEL[%02x]/BYPASS/", channel),
                            newValue
                    );
                });
                return property;
            }
        };

        this.equalizerModels = new EqualizerModel[10];
        for (int id = 0; id < this.equalizerModels.length; ++id) {
            this.equalizerModels[id] = new EqualizerModel(
                    editorController, channel, id
            );
        }
    }


    public ViewProperty<FilterCurveType> getPassFilterCurveType(PassFilterType enFilterType) {
        // Switching on a null type throws NullPointerException; the final return null is reached
        // only for a constant other than hp or lp.
        switch (enFilterType) {
            case hp:
                return this.hpModel.curveType;
            case lp:
                return this.lpModel.curveType;
        }
        return null;
    }

    public ViewProperty<Number> getPassFilterFreq(PassFilterType enFilterType) {
        switch (enFilterType) {
            case hp:
                return this.hpModel.freq;
            case lp:
                return this.lpModel.freq;
        }
        return null;
    }

    public ViewProperty<OctType> getPassFilterOct(PassFilterType enFilterType) {
        switch (enFilterType) {
            case hp:
                return this.hpModel.oct;
            case lp:
                return this.lpModel.oct;
        }
        return null;
    }

    /**
     * Band IDs outside 0..9 throw ArrayIndexOutOfBoundsException in this getter and the next
     * three.
     */
    public ViewProperty<Boolean> getEQSetEnable(int equalizerID) {
        return this.equalizerModels[equalizerID].enable;
    }

    public ViewProperty<Number> getEQSetFreq(int equalizerID) {
        return this.equalizerModels[equalizerID].freq;
    }

    public ViewProperty<Number> getEQSetGain(int equalizerID) {
        return this.equalizerModels[equalizerID].gain;
    }

    public ViewProperty<Number> getEQSetQ(int equalizerID) {
        return this.equalizerModels[equalizerID].q;
    }
}
