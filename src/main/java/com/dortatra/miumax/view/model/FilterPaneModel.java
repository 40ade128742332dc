/*
 * Gives the view an on/off switch for the output channel that editorController.filterChannel
 * selects. id follows that channel one way, and enable is linked two ways to that channel's output
 * enable. When id changes, changeChannel moves the link from the old channel to the new one.
 */
package com.dortatra.miumax.view.model;

import com.dortatra.miumax.controller.EditorController;
import com.dortatra.miumax.property.ViewProperty;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;

public class FilterPaneModel {
  private final EditorController editorController;

  public final ViewProperty<Number> id;
  public final ViewProperty<Boolean> enable;

  public FilterPaneModel(EditorController editorController) {
    this.editorController = editorController;

    this.id = new ViewProperty<Number>() {
      @Override
      public Property<Number> createProperty() {
        Property<Number> property = new SimpleIntegerProperty(0);
        property.bind(editorController.filterChannel.property());
        // Hands the old and new channel index to changeChannel so that the enable link can be
        // moved.
        property.addListener((observable, oldValue, newValue) -> changeChannel(oldValue.intValue(), newValue.intValue()));
        return property;
      }
    };
    this.enable = new ViewProperty<Boolean>() {
      @Override
      public Property<Boolean> createProperty() {
        Property<Boolean> property = new SimpleBooleanProperty();
        property.bindBidirectional(editorController.getDeviceModel().getOutputChannelEnable(id.get().intValue()).property());
        return property;
      }
    };
  }

  /**
   * Unbinds from the old channel first so that toggling enable no longer writes to it; binding to
   * the new channel then copies that channel's state into enable.
   */
  private void changeChannel(Integer oldValue, Integer newValue) {
    if (oldValue != null) {
      this.enable.property().unbindBidirectional(editorController.getDeviceModel().getOutputChannelEnable(oldValue).property());
    }
    this.enable.property().bindBidirectional(editorController.getDeviceModel().getOutputChannelEnable(newValue).property());
  }
}
