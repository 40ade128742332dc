/*
 * Holds display-side defaults for one pass filter: curve shape, cutoff frequency and slope. The
 * defaults depend on whether the slot is high-pass or low-pass. DisplayPaneModel later binds these
 * properties to a channel's device values, which replace the defaults.
 */
package com.dortatra.miumax.view.model;

import com.dortatra.miumax.property.ViewProperty;
import com.dortatra.miumax.view.enums.FilterCurveType;
import com.dortatra.miumax.view.enums.OctType;
import com.dortatra.miumax.view.enums.PassFilterType;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;

public class DisplayPassFilterModel {

    private final PassFilterType type;

    public final ViewProperty<FilterCurveType> curveType;
    public final ViewProperty<Number> freq;
    public final ViewProperty<OctType> oct;

    public DisplayPassFilterModel(final PassFilterType type) {
        this.type = type;

        curveType = new ViewProperty<>() {
            @Override
            public Property<FilterCurveType> createProperty() {
                Property<FilterCurveType> property = new SimpleObjectProperty<>();
                // High-pass starts as BUTTER_WORTH_HP and low-pass as BUTTER_WORTH_LP. A null type
                // throws NullPointerException at the switch.
                switch (type) {
                    case hp:
                        property.setValue(FilterCurveType.BUTTER_WORTH_HP);
                        break;
                    case lp:
                        property.setValue(FilterCurveType.BUTTER_WORTH_LP);
                        break;
                }
                return property;
            }
        };
        freq = new ViewProperty<>() {
            @Override
            public Property<Number> createProperty() {
                // High-pass starts at 20 and low-pass at 20000, the two ends of the range.
                return new SimpleIntegerProperty(type.equals(PassFilterType.hp) ? 20 : 20000);
            }
        };
        oct = new ViewProperty<>() {
            @Override
            public Property<OctType> createProperty() {
                return new SimpleObjectProperty<>(OctType.OCT_6);
            }
        };
    }

}
