/*
 * Holds display-side defaults for one of ten equaliser bands. These are enabled, a preset centre
 * frequency, 0.0 gain and a Q of 0.7, until a caller binds them to device values.
 */
package com.dortatra.miumax.view.model;

import com.dortatra.miumax.property.ViewProperty;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;

public class DisplayEqModel {

    private final int id;
    /**
     * Default centre frequencies indexed by band id. An id outside 0 to 9 throws
     * ArrayIndexOutOfBoundsException when freq is created.
     */
    private final int[] fs = new int[] { 31, 62, 125, 250, 500, 1000, 2000, 4000, 8000, 16000 };

    public final ViewProperty<Boolean> enable;
    public final ViewProperty<Number> freq;
    public final ViewProperty<Number> gain;
    public final ViewProperty<Number> q;


    public DisplayEqModel(final int id) {
        this.id = id;

        enable = new ViewProperty<>() {
            @Override
            public Property<Boolean> createProperty() {
                return new SimpleBooleanProperty(true);
            }
        };
        freq = new ViewProperty<>() {
            @Override
            public Property<Number> createProperty() {
                // Uses the constructor argument, so band 5 starts at 1000 and band 0 at 31.
                return new SimpleIntegerProperty(fs[id]);
            }
        };
        gain = new ViewProperty<>() {
            @Override
            public Property<Number> createProperty() {
                return new SimpleDoubleProperty(0.0);
            }
        };
        q = new ViewProperty<>() {
            @Override
            public Property<Number> createProperty() {
                return new SimpleDoubleProperty(0.7);
            }
        };
    }

}
