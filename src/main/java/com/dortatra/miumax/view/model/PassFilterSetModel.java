/*
 * Presents the high-pass or low-pass filter, chosen by type, of the channel that
 * editorController.filterChannel selects. id follows that channel one way, and each change runs
 * changeChannel. changeChannel moves the two-way links of filterCurve and oct, and the frequency
 * text listener, from the old channel to the new one. freqText is not bound. It is seeded when
 * built, updated by a cached listener on the device frequency, and written by confirm, which
 * clamps the entry against the other filter's frequency.
 */
package com.dortatra.miumax.view.model;

import com.dortatra.miumax.controller.EditorController;
import com.dortatra.miumax.property.ViewProperty;
import com.dortatra.miumax.view.enums.FilterCurveType;
import com.dortatra.miumax.view.enums.OctType;
import com.dortatra.miumax.view.enums.PassFilterType;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;

public class PassFilterSetModel {
  private final EditorController editorController;
  /**
   * Decides which of the channel's two pass filters every lookup targets; it is fixed for the life
   * of the model.
   */
  private final PassFilterType type;

  public final ViewProperty<Number> id;
  public final ViewProperty<FilterCurveType> filterCurve;
  public final ViewProperty<String> freqText;
  public final ViewProperty<OctType> oct;

  /**
   * Set lazily by getFreqTextListener; adding and removing this one instance is what lets
   * changeChannel detach it from the old channel.
   */
  public ChangeListener<Number> changeListener;

  public PassFilterSetModel(EditorController editorController, PassFilterType type) {
    this.editorController = editorController;
    this.type = type;

    this.id = new ViewProperty<Number>() {
      @Override
      public Property<Number> createProperty() {
        Property<Number> property = new SimpleIntegerProperty(0);
        property.bind(editorController.filterChannel.property());
        // Runs after the index has changed and carries the old and new index to changeChannel.
        property.addListener((observable, oldValue, newValue) -> changeChannel(oldValue.intValue(), newValue.intValue()));
        return property;
      }
    };

    this.filterCurve = new ViewProperty<FilterCurveType>() {
      @Override
      public Property<FilterCurveType> createProperty() {
        Property<FilterCurveType> property = new SimpleObjectProperty<>();
        property.bindBidirectional(editorController.getDeviceModel().getPassFilterCurveType(id.get().intValue(), type).property());
        return property;
      }
    };

    this.freqText = new ViewProperty<String>() {
      @Override
      public Property<String> createProperty() {
        Property<String> property = new SimpleStringProperty();
        // Seeded here because the listener added on the next line fires only on later changes.
        property.setValue(String.format("%d", editorController.getDeviceModel().getPassFilterFreq(id.get().intValue(), type).get().intValue()));
        editorController.getDeviceModel().getPassFilterFreq(id.get().intValue(), type).property().addListener(getFreqTextListener());
        return property;
      }
    };

    this.oct = new ViewProperty<OctType>() {
      @Override
      public Property<OctType> createProperty() {
        Property<OctType> property = new SimpleObjectProperty<>();
        property.bindBidirectional(editorController.getDeviceModel().getPassFilterOct(id.get().intValue(), type).property());
        return property;
      }
    };
  }

  /**
   * All old links are dropped before any new one is made, so later edits to filterCurve or oct
   * never reach the previous channel. Binding copies the new channel's curve and oct into the
   * view. The text is set explicitly because the listener would not report the value already
   * present.
   */
  private void changeChannel(Integer oldValue, Integer newValue) {
    if (oldValue != null) {
      this.filterCurve.property().unbindBidirectional(editorController.getDeviceModel().getPassFilterCurveType(oldValue, type).property());

      editorController.getDeviceModel().getPassFilterFreq(oldValue, type).property().removeListener(getFreqTextListener());

      this.oct.property().unbindBidirectional(editorController.getDeviceModel().getPassFilterOct(oldValue, type).property());
    }
    this.filterCurve.property().bindBidirectional(editorController.getDeviceModel().getPassFilterCurveType(newValue, type).property());

    this.freqText.set(String.format("%d", editorController.getDeviceModel().getPassFilterFreq(newValue, type).get().intValue()));

    editorController.getDeviceModel().getPassFilterFreq(newValue, type).property().addListener(getFreqTextListener());

    this.oct.property().bindBidirectional(editorController.getDeviceModel().getPassFilterOct(newValue, type).property());
  }

  private ChangeListener<Number> getFreqTextListener() {
    if (this.changeListener == null) {
      this.changeListener = (observable, oldValue, newValue) -> freqText.set(String.format("%d", newValue.intValue()));
    }
    return this.changeListener;
  }

  /**
   * Adds increment to the typed frequency and clamps it against the opposite filter of the same
   * channel. With a low-pass of 5000, a high-pass entry of "6000" with increment 0 gives 5000;
   * with a high-pass of 100, a low-pass entry of "10" gives 100. Text that is not a number makes
   * parseDouble throw NumberFormatException, which this method does not catch.
   */
  public void confirm(String originalFreq, int increment) {
    double d = 0;
    // the high-pass frequency stays below the low-pass one and vice versa
    switch (this.type) {
      case hp -> d = Math.max(Math.min(Double.parseDouble(originalFreq) + increment, editorController.getDeviceModel().getPassFilterFreq(this.id.get().intValue(), PassFilterType.lp).get().intValue()), 20);
      case lp -> d = Math.max(Math.min(Double.parseDouble(originalFreq) + increment, 20000), editorController.getDeviceModel().getPassFilterFreq(this.id.get().intValue(), PassFilterType.hp).get().intValue());
    }
    // No decimals are printed, so a clamped 1000.6 shows as "1001".
    this.freqText.set(String.format("%.0f", d));
    editorController.getDeviceModel().getPassFilterFreq(this.id.get().intValue(), this.type).set(d);
  }
}
