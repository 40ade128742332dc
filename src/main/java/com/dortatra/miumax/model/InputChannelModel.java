/*
 * Models one input channel's enable flag and gain as observable properties. Their changes are sent
 * to EditorController.changeDSP, with the channel ID written as two-digit hex in the command path.
 */
package com.dortatra.miumax.model;

import com.dortatra.miumax.controller.EditorController;
import com.dortatra.miumax.property.ViewProperty;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleFloatProperty;

public class InputChannelModel {

    public final ViewProperty<Boolean> enable;
    public final ViewProperty<Number> gain;

    public InputChannelModel(EditorController editorController, int channelID) {

        enable = new ViewProperty<Boolean>() {
            @Override
            public Property<Boolean> createProperty() {
                final Property<Boolean> property = new SimpleBooleanProperty(true);
                // Sent as WRITE:ENABLE/INPUT/CHANNEL[00] for channel 0, the same path shape as the
                // master enable in DeviceModel.
                property.addListener((observable, oldValue, newValue) -> {
                    editorController.changeDSP(
                            18,
                            String.format("WRITE:ENABLE/INPUT/CHANNEL[%02x]", channelID),
                            newValue
                    );
                });
                return property;
            }
        };

        gain = new ViewProperty<Number>() {//gain
            @Override
            public Property<Number> createProperty() {
                // Gain in dB, starting at 0; for channel 1 the path is
                // WRITE:GAIN/INPUT/CHANNEL[01]/.
                final Property<Number> property = new SimpleFloatProperty(0);
                property.addListener((observable, oldValue, newValue) -> {
                    editorController.changeDSP(
                            20,
                            String.format("WRITE:GAIN/INPUT/CHANNEL[%02x]/", channelID),
                            newValue.floatValue()
                    );
                });
                return property;
            }

            // Clamps to −60..6 like the master volume before the value reaches the property, e.g.
            // 12 becomes 6 and −80 becomes −60.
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
    }

}
