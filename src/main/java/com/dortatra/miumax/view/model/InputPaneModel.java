/*
 * Exposes the enable switch and gain of two fixed input channels of the device model as view
 * properties. Enable and gain are linked two ways, so edits in the view go straight to the device
 * model and back. Each volume text is a one-way binding, recomputed whenever the matching gain
 * changes. No channel switching happens here, so none of these links is ever moved.
 */
package com.dortatra.miumax.view.model;

import com.dortatra.miumax.controller.EditorController;
import com.dortatra.miumax.property.ViewProperty;

import javafx.beans.binding.Bindings;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;

public class InputPaneModel {
  public final ViewProperty<Boolean> lineInEnable;
  public final ViewProperty<Number> lineInVolume;
  public final ViewProperty<String> lineInVolumeText;

  public final ViewProperty<Boolean> btEnable;
  public final ViewProperty<Number> btVolume;
  public final ViewProperty<String> btVolumeText;

  public InputPaneModel(EditorController editorController) {
    // input channel 1 is line-in, input channel 0 is Bluetooth
    this.lineInEnable = new ViewProperty<Boolean>() {
      @Override
      public Property<Boolean> createProperty() {
        Property<Boolean> property = new SimpleBooleanProperty();
        // The index is fixed, so this link lasts for the life of the property.
        property.bindBidirectional(editorController.getDeviceModel().inputChannelModels[1].enable.property());
        return property;
      }
    };
    this.lineInVolume = new ViewProperty<Number>() {
      @Override
      public Property<Number> createProperty() {
        Property<Number> property = new SimpleDoubleProperty();
        property.bindBidirectional(editorController.getDeviceModel().inputChannelModels[1].gain.property());
        return property;
      }
    };
    this.lineInVolumeText = new ViewProperty<String>() {
      @Override
      public Property<String> createProperty() {
        Property<String> property = new SimpleStringProperty();
        // The binding names the gain property as its only dependency, so the text is recomputed on
        // each gain change and cannot be set directly while bound.
        property.bind(
          Bindings.createStringBinding(
            () -> {
              double v = editorController.getDeviceModel().inputChannelModels[1].gain.get().doubleValue();
              // Values strictly between -0.1 and 0.1 print as "0.0dB"; without this check, a gain
              // of -0.04 would format as "-0.0dB". Other values keep one decimal, so -6 gives
              // "-6.0dB".
              if (v < 0.1 && v > -0.1) {
                return "0.0dB";
              } else {
                return String.format("%.1fdB", v);
              }
            },
            editorController.getDeviceModel().inputChannelModels[1].gain.property()
          )
        );
        return property;
      }
    };

    this.btEnable = new ViewProperty<Boolean>() {
      @Override
      public Property<Boolean> createProperty() {
        Property<Boolean> property = new SimpleBooleanProperty();
        property.bindBidirectional(editorController.getDeviceModel().inputChannelModels[0].enable.property());
        return property;
      }
    };
    this.btVolume = new ViewProperty<Number>() {
      @Override
      public Property<Number> createProperty() {
        Property<Number> property = new SimpleDoubleProperty();
        property.bindBidirectional(editorController.getDeviceModel().inputChannelModels[0].gain.property());
        return property;
      }
    };
    this.btVolumeText = new ViewProperty<String>() {
      @Override
      public Property<String> createProperty() {
        Property<String> property = new SimpleStringProperty();
        // Same formatting as the line-in text, driven by the gain of channel 0.
        property.bind(
          Bindings.createStringBinding(
            () -> {
              double v = editorController.getDeviceModel().inputChannelModels[0].gain.get().doubleValue();
              if (v < 0.1 && v > -0.1) {
                return "0.0dB";
              } else {
                return String.format("%.1fdB", v);
              }
            },
            editorController.getDeviceModel().inputChannelModels[0].gain.property()
          )
        );
        return property;
      }
    };
  }
}
