/*
 * Turns the controller's device status and the device's master volume into view properties for the
 * menu. The notice text, its fill and the two disable flags are one-way bindings on deviceStatus,
 * so each is recomputed on every status change. volumeEnable and volume are linked two ways to the
 * device model, and volumeText formats volume in decibels.
 */
package com.dortatra.miumax.view.model;

import com.dortatra.miumax.controller.EditorController;
import com.dortatra.miumax.i18n.I18N;
import com.dortatra.miumax.property.ViewProperty;
import com.dortatra.miumax.view.enums.DeviceStatus;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.paint.Paint;

public class MenuPaneModel {
  public final ViewProperty<String> notice;
  public final ViewProperty<Paint> noticeFill;
  public final ViewProperty<Boolean> volumeEnable;
  public final ViewProperty<Number> volume;
  public final ViewProperty<String> volumeText;

  public final ViewProperty<Boolean> programDisable;
  public final ViewProperty<Boolean> upgradeDisable;

  public MenuPaneModel(EditorController editorController) {
    this.notice = new ViewProperty<String>() {
      @Override
      public Property<String> createProperty() {
        Property<String> property = new SimpleStringProperty();
        property.bind(
          Bindings.createStringBinding(
            () -> I18N.getString("status." + editorController.deviceStatus.get().toString().toLowerCase()),
            editorController.deviceStatus.property()
          )
        );
        return property;
      }
    };
    this.noticeFill = new ViewProperty<Paint>() {
      @Override
      public Property<Paint> createProperty() {
        Property<Paint> property = new SimpleObjectProperty<>();
        property.bind(
          Bindings.createObjectBinding(
            () -> {
              // INIT, UPGRADE and NEED_UPGRADE share one fill and CONNECTED has its own; any other
              // status falls through to the default fill.
              switch (editorController.deviceStatus.get()){
                case INIT, UPGRADE, NEED_UPGRADE -> {
                  return Paint.valueOf("#FF8800");
                }
                case CONNECTED -> {
                  return Paint.valueOf("#09FF00");
                }
                default -> {
                  return Paint.valueOf("#FFFFFF");
                }
              }
            },
            editorController.deviceStatus.property()
          )
        );
        return property;
      }
    };
    this.volumeEnable = new ViewProperty<Boolean>() {
      @Override
      public Property<Boolean> createProperty() {
        Property<Boolean> property = new SimpleBooleanProperty();
        property.bindBidirectional(editorController.getDeviceModel().volumeEnable.property());
        return property;
      }
    };
    this.volume = new ViewProperty<Number>() {
      @Override
      public Property<Number> createProperty() {
        Property<Number> property = new SimpleDoubleProperty();
        property.bindBidirectional(editorController.getDeviceModel().volume.property());
        return property;
      }
    };
    this.volumeText = new ViewProperty<String>() {
      @Override
      public Property<String> createProperty() {
        Property<String> property = new SimpleStringProperty();
        property.bind(
          Bindings.createStringBinding(
            () -> {
              double v = editorController.getDeviceModel().volume.get().doubleValue();
              // Near-zero volume prints as "0.0dB", so a value of -0.04 does not show as "-0.0dB".
              if (v < 0.1 && v > -0.1) {
                return "0.0dB";
              } else {
                return String.format("%.1fdB", v);
              }
            },
            editorController.getDeviceModel().volume.property()
          )
        );
        return property;
      }
    };
    this.programDisable = new ViewProperty<Boolean>() {
      @Override
      public Property<Boolean> createProperty() {
        Property<Boolean> property = new SimpleBooleanProperty();
        // The cast gives access to isEqualTo, which the Property interface lacks, and throws
        // ClassCastException if deviceStatus.property() is not an ObjectProperty. The flag is true
        // in every status except CONNECTED; for example, INIT gives true.
        property.bind(
          ((ObjectProperty<DeviceStatus>) editorController.deviceStatus.property()).isEqualTo(DeviceStatus.CONNECTED).not()
        );
        return property;
      }
    };
    this.upgradeDisable = new ViewProperty<Boolean>() {
      @Override
      public Property<Boolean> createProperty() {
        Property<Boolean> property = new SimpleBooleanProperty();
        // True in every status except NEED_UPGRADE, so the flag clears only while the device
        // reports that status.
        property.bind(
          ((ObjectProperty<DeviceStatus>) editorController.deviceStatus.property()).isEqualTo(DeviceStatus.NEED_UPGRADE).not()
        );
        return property;
      }
    };
  }
}
