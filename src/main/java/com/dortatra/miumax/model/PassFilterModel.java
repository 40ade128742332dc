/*
 * Models one high-pass or low-pass filter of a channel as three JavaFX properties: curve type,
 * corner frequency and slope. Each property is created on first use, and its listener sends a
 * filter write to the controller. The filter kind given at construction fixes the defaults and the
 * ID index in the command string, which is 0 for hp and 1 for lp. reset() returns all three
 * settings to those defaults through set(), so only values that differ from the current ones
 * produce a write.
 */
package com.dortatra.miumax.model;

import com.dortatra.miumax.controller.EditorController;
import com.dortatra.miumax.property.ViewProperty;
import com.dortatra.miumax.view.enums.FilterCurveType;
import com.dortatra.miumax.view.enums.OctType;
import com.dortatra.miumax.view.enums.PassFilterType;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;

public class PassFilterModel {

    private final PassFilterType type;

    public final ViewProperty<FilterCurveType> curveType;

    public final ViewProperty<Number> freq;

    public final ViewProperty<OctType> oct;

    public PassFilterModel(
            final EditorController controller,
            final int chID,
            final PassFilterType type
    ) {
        this.type = type;
        curveType = new ViewProperty<FilterCurveType>() {
            @Override
            public Property<FilterCurveType> createProperty() {
                Property<FilterCurveType> property = new SimpleObjectProperty<>();
                // The default curve matches the filter kind. For any type other than hp or lp the
                // value stays null, and the listener below sends nothing.
                switch (type) {
                    case hp:
                        property.setValue(FilterCurveType.BUTTER_WORTH_HP);
                        break;
                    case lp:
                        property.setValue(FilterCurveType.BUTTER_WORTH_LP);
                        break;
                }
                property.addListener((value, oldType, newType) -> {
                    switch (type) {
                        case hp:
                            controller.changeDSP(21,
                                    String.format("WRITE:FILTER/CHANNEL[%02x]/TYPE/ID[%02x]/", chID, 0), newType);
                            break;
                        case lp:
                            controller.changeDSP(21,
                                    String.format("WRITE:FILTER/CHANNEL[%02x]/TYPE/ID[%02x]/", chID, 1), newType);
                            break;
                    }
                });
                return property;
            }
        };

        freq = new ViewProperty<Number>() {

            @Override
            public Property<Number> createProperty() {
                // An hp filter starts at 20 and an lp filter at 20000, which are the two ends of
                // the range that the listener clamps to.
                Property<Number> property = new SimpleIntegerProperty(
                        type.equals(PassFilterType.hp) ? 20 : 20000);
                property.addListener((observable, oldValue, newValue) -> {
                    // Only the value that is sent is clamped to 20 to 20000; the property keeps
                    // the raw number, so 25000 is stored but 20000 is sent.
                    int clampedFreq = Math.max(Math.min(newValue.intValue(), 20000), 20);
                    switch (type) {
                        case hp:
                            controller.changeDSP(21,
                                    String.format("WRITE:FILTER/CHANNEL[%02x]/F0/ID[%02x]/", chID, 0), clampedFreq);
                            break;
                        case lp:
                            controller.changeDSP(21,
                                    String.format("WRITE:FILTER/CHANNEL[%02x]/F0/ID[%02x]/", chID, 1), clampedFreq);
                            break;
                    }
                });
                return property;
            }
        };

        oct = new ViewProperty<OctType>() {
            @Override
            public Property<OctType> createProperty() {
                Property<OctType> property = new SimpleObjectProperty<>(OctType.OCT_6);
                // The slope is sent as the OctType's order minus one, so an order of 1 goes out as
                // 0.
                property.addListener((value, oldType, newType) -> {
                    switch (type) {
                        case hp:
                            controller.changeDSP(21,
                                    String.format("WRITE:FILTER/CHANNEL[%02x]/BW/ID[%02x]/", chID, 0),
                                    newType.getOrder() - 1);
                            break;
                        case lp:
                            controller.changeDSP(21,
                                    String.format("WRITE:FILTER/CHANNEL[%02x]/BW/ID[%02x]/", chID, 1),
                                    newType.getOrder() - 1);
                            break;
                    }
                });
                return property;
            }
        };
    }

    /**
     * Sets oct first, then curve and frequency. JavaFX change listeners fire only when the value
     * actually changes, so a setting already at its default sends no write.
     */
    public void reset() {
        oct.set(OctType.OCT_6);
        switch (type) {
            case hp:
                curveType.set(FilterCurveType.BUTTER_WORTH_HP);
                freq.set(20);
                break;
            case lp:
                curveType.set(FilterCurveType.BUTTER_WORTH_LP);
                freq.set(20000);
                break;
        }
    }
}
