/*
 * Holds one output channel's enable, phase, gain and delay settings as JavaFX properties and
 * forwards each value change to the editor controller as a DSP write. Each listener is attached
 * when its property is first built by ViewProperty, so nothing is forwarded until property(),
 * get() or set() has been called once. The channel id goes into the command string as two-digit
 * hex; for example, id 10 gives "CHANNEL[0a]". Gain and delay clamp values passed through set(),
 * but values written straight into property() reach the listener unclamped.
 */
package com.dortatra.miumax.model;

import com.dortatra.miumax.controller.EditorController;
import com.dortatra.miumax.property.ViewProperty;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleFloatProperty;

public class OutputChannelModel {

    public final ViewProperty<Boolean> enable;

    public final ViewProperty<Boolean> phase;

    public final ViewProperty<Number> gain;

    public final ViewProperty<Number> delay;

    /**
     * No JavaFX property exists after construction; each one is created on first access. Defaults
     * are enable true, phase false, gain 0 and delay 0.
     */
    OutputChannelModel(final EditorController editorController, final int id) {
        enable = new ViewProperty<Boolean>() {
            @Override
            public Property<Boolean> createProperty() {
                Property<Boolean> property = new SimpleBooleanProperty(true);
                property.addListener(
                        (observable, oldValue, newValue) -> editorController.changeDSP(
                                18, String.format("WRITE:ENABLE/OUTPUT/CHANNEL[%02x]", id),
                                newValue));
                return property;
            }
        };

        phase = new ViewProperty<Boolean>() {
            @Override
            public Property<Boolean> createProperty() {
                Property<Boolean> property = new SimpleBooleanProperty(false);
                property.addListener(
                        (observable, oldValue, newValue) -> editorController.changeDSP(
                                19, String.format("WRITE:PHASE/SIMPLIFY/CHANNEL[%02x]", id),
                                newValue));
                return property;
            }
        };

        gain = new ViewProperty<Number>() {
            @Override
            public Property<Number> createProperty() {
                Property<Number> property = new SimpleFloatProperty(0F);
                property.addListener((observable, oldValue, newValue) -> editorController
                        .changeDSP(20, String.format("WRITE:GAIN/CORE/CHANNEL[%02x]/", id),
                                newValue.floatValue()));
                return property;
            }

            // Clamps to the range -60 to 6 before storing, so 9 becomes 6 and -75 becomes -60.
            @Override
            public void set(Number newValue) {
                super.set(newValue.floatValue() > 6F ? 6F :
                        newValue.floatValue() < -60F ? -60F : newValue.floatValue());
            }
        };


        delay = new ViewProperty<Number>() {
            @Override
            public Property<Number> createProperty() {
                Property<Number> property = new SimpleFloatProperty(0F);
                // A delay of exactly 0 is sent as 0.04, while the property itself keeps 0.
                property.addListener((observable, oldValue, newValue) -> editorController
                        .changeDSP(23, String.format("WRITE:DELAY/CHANNEL[%02x]/", id),
                                newValue.floatValue() == 0F ? 0.04f : newValue.floatValue()));
                return property;
            }

            @Override
            public void set(Number newValue) {
                // Values under 0.5 snap to 0 rather than to 0.5, and values above 5 become 5, so
                // 0.3 gives 0 and 7 gives 5.
                super.set(newValue.floatValue() < 0.5 ? 0F :
                        newValue.floatValue() > 5F ? 5F : newValue.floatValue());
            }
        };
    }
}
