/*
 * Exposes the selected filter channel's equaliser on/off flag for the equaliser pane. id follows
 * the editor's filterChannel one way. enable is bound both ways to the device's equaliser flag for
 * that channel, and changeChannel moves this binding whenever id changes.
 */
package com.dortatra.miumax.view.model;

import com.dortatra.miumax.controller.EditorController;
import com.dortatra.miumax.property.ViewProperty;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;

import lombok.NonNull;

public class EQPaneModel {

    private final EditorController editorController;

    public final ViewProperty<Number> id;
    public final ViewProperty<Boolean> enable;

    public EQPaneModel(final EditorController editorController) {
        this.editorController = editorController;

        id = new ViewProperty<>() {
            @Override
            public Property<Number> createProperty() {
                // After the bind, the property holds the editor's channel, not the 0 it starts
                // with. The listener fires only on later changes.
                Property<Number> property = new SimpleIntegerProperty(0);
                property.bind(editorController.filterChannel.property());
                property.addListener((ob, prev, now) -> {
                    changeChannel(prev, now);
                });
                return property;
            }
        };

        enable = new ViewProperty<>() {
            @Override
            public Property<Boolean> createProperty() {
                Property<Boolean> property = new SimpleBooleanProperty();
                // Reads id when enable is created, so the first binding targets the channel
                // selected at that moment.
                property.bindBidirectional(editorController.getDeviceModel().getEQEnable(id.get().intValue()).property());
                return property;
            }
        };
    }

    private void changeChannel(final Number oldValue, @NonNull final Number newValue) {
        if (oldValue != null) {
            enable.property()
                    .unbindBidirectional(editorController.getDeviceModel().getEQEnable(oldValue.intValue()).property());
        }
        enable.property().bindBidirectional(editorController.getDeviceModel().getEQEnable(newValue.intValue()).property());
    }

}
