/*
 * Presents one equalizer band, chosen by eqId, of the channel that editorController.filterChannel
 * selects, as view properties. channelId follows that channel one way, and each change runs
 * changeChannel. changeChannel moves the two-way links of enable and gain, and the three text
 * listeners, from the old channel's band to the new one, then rewrites the texts. The frequency,
 * gain and Q texts are not bound. They are filled when built, kept current by cached listeners on
 * the device values, and written along with the device value by the confirm methods, which clamp
 * typed input to a fixed range.
 */
package com.dortatra.miumax.view.model;

import com.dortatra.miumax.controller.EditorController;
import com.dortatra.miumax.property.ViewProperty;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;

public class EQSetPaneModel {
  private final EditorController editorController;
  /**
   * Index of the band within a channel; it stays the same while the channel changes.
   */
  private final int eqId;

  /**
   * One-way mirror of the selected filter channel; its listener drives every rebinding in
   * changeChannel.
   */
  public final ViewProperty<Number> channelId;
  public final ViewProperty<Boolean> enable;
  public final ViewProperty<Number> gain;
  public final ViewProperty<String> freqText;
  public final ViewProperty<String> gainText;
  public final ViewProperty<String> qText;

  /**
   * Each is created once by its getter below and then reused, so removeListener in changeChannel
   * receives the same instance that addListener was given.
   */
  private ChangeListener<Number> freqChangeListener;
  private ChangeListener<Number> gainChangeListener;
  private ChangeListener<Number> qChangeListener;

  public EQSetPaneModel(EditorController editorController, int eqId) {
    this.editorController = editorController;
    this.eqId = eqId;

    this.channelId = new ViewProperty<Number>() {
      @Override
      public Property<Number> createProperty() {
        Property<Number> property = new SimpleIntegerProperty(0);
        // One-way bind: the value always comes from filterChannel, and calling set on this
        // property while it is bound throws.
        property.bind(editorController.filterChannel.property());
        // The listener fires after the value has changed, so inside changeChannel getChannelId()
        // already returns newValue.
        property.addListener((observable, oldValue, newValue) -> changeChannel(oldValue.intValue(), newValue.intValue()));
        return property;
      }
    };

    this.enable = new ViewProperty<Boolean>() {
      @Override
      public Property<Boolean> createProperty() {
        Property<Boolean> property = new SimpleBooleanProperty();
        // Links to the band of the channel that is current when this property is built;
        // changeChannel links later channels.
        property.bindBidirectional(editorController.getDeviceModel().getEQSetEnable(getChannelId(), eqId).property());
        return property;
      }
    };

    this.gain = new ViewProperty<Number>() {
      @Override
      public Property<Number> createProperty() {
        Property<Number> property = new SimpleDoubleProperty();
        property.bindBidirectional(editorController.getDeviceModel().getEQSetGain(getChannelId(), eqId).property());
        return property;
      }
    };

    this.freqText = new ViewProperty<String>() {
      @Override
      public Property<String> createProperty() {
        Property<String> property = new SimpleStringProperty();
        // Seeded here because the listener added on the next line reports only later changes, not
        // the value already present.
        property.setValue(String.format("%d", editorController.getDeviceModel().getEQSetFreq(getChannelId(), eqId).get().intValue()));
        editorController.getDeviceModel().getEQSetFreq(getChannelId(), eqId).property().addListener(getFreqTextListener());
        return property;
      }
    };

    this.gainText = new ViewProperty<String>() {
      @Override
      public Property<String> createProperty() {
        Property<String> property = new SimpleStringProperty();
        // One decimal is kept, so a gain of -3.25 shows as "-3.3".
        property.setValue(String.format("%.1f", editorController.getDeviceModel().getEQSetGain(getChannelId(), eqId).get().doubleValue()));
        editorController.getDeviceModel().getEQSetGain(getChannelId(), eqId).property().addListener(getGainTextListener());
        return property;
      }
    };

    this.qText = new ViewProperty<String>() {
      @Override
      public Property<String> createProperty() {
        Property<String> property = new SimpleStringProperty();
        property.setValue(String.format("%.1f", editorController.getDeviceModel().getEQSetQ(getChannelId(), eqId).get().doubleValue()));
        editorController.getDeviceModel().getEQSetQ(getChannelId(), eqId).property().addListener(getQTextListener());
        return property;
      }
    };
  }

  /**
   * Adds increment to the typed text and clamps the sum to 20..20000. For example, "1000" with
   * increment 10 gives 1010, and "25000" with 0 gives 20000. The text is written before the device
   * value, and the device change also reaches freqText through the cached listener.
   */
  public void confirmFreq(String originalFreq, int increment) {
    int i = editorController.getDeviceModel().getEQSetFreq(getChannelId(), eqId).get().intValue();
    try {
      i = Math.max(Math.min(Integer.parseInt(originalFreq) + increment, 20000), 20);
    } catch (NumberFormatException e) {
      // text that is not a number keeps the band's current frequency
    }
    freqText.set(String.format("%d", i));
    editorController.getDeviceModel().getEQSetFreq(getChannelId(), eqId).set(i);
  }

  /**
   * Same pattern for gain, with a range of -12..12. For example, "11.5" plus 1 clamps to 12 and
   * shows as "12.0".
   */
  public void confirmGain(String originalGain, double increment) {
    double d = 0;
    try {
      d = Math.max(Math.min(Double.parseDouble(originalGain) + increment, 12), -12);
    } catch (NumberFormatException e) {
      // text that is not a number keeps the default of 0
    }
    gainText.set(String.format("%.1f", d));
    editorController.getDeviceModel().getEQSetGain(getChannelId(), eqId).set(d);
  }

  /**
   * Q is clamped to 0.1..25, so "0.05" with increment 0 becomes 0.1 and shows as "0.1".
   */
  public void confirmQ(String originalQ, double increment) {
    double d = editorController.getDeviceModel().getEQSetQ(getChannelId(), eqId).get().doubleValue();
    try {
      d = Math.max(Math.min(Double.parseDouble(originalQ) + increment, 25), 0.1);
    } catch (NumberFormatException e) {
      // text that is not a number keeps the band's current Q
    }
    qText.set(String.format("%.1f", d));
    editorController.getDeviceModel().getEQSetQ(getChannelId(), eqId).set(d);
  }

  private int getChannelId() {
    // Reads the bound channel index; the device lookups outside changeChannel's old/new arguments
    // go through here.
    return this.channelId.get().intValue();
  }

  private ChangeListener<Number> getFreqTextListener() {
    if (this.freqChangeListener == null) {
      this.freqChangeListener = (observable, oldValue, newValue) -> freqText.set(String.format("%d", newValue.intValue()));
    }
    return this.freqChangeListener;
  }

  private ChangeListener<Number> getGainTextListener() {
    if (this.gainChangeListener == null) {
      this.gainChangeListener = (observable, oldValue, newValue) -> gainText.set(String.format("%.1f", newValue.doubleValue()));
    }
    return this.gainChangeListener;
  }

  private ChangeListener<Number> getQTextListener() {
    if (this.qChangeListener == null) {
      this.qChangeListener = (observable, oldValue, newValue) -> qText.set(String.format("%.1f", newValue.doubleValue()));
    }
    return this.qChangeListener;
  }

  /**
   * Detaches from the old channel's band before attaching to the new one; without the unbinding,
   * enable and gain would stay linked to both bands and an edit would be written into each.
   * Rebinding copies the new band's enable and gain into the view properties. The texts are set at
   * the end because the newly added listeners only report changes made after they are attached.
   */
  private void changeChannel(Integer oldValue, Integer newValue) {
    if (oldValue != null) {
      this.enable.property().unbindBidirectional(editorController.getDeviceModel().getEQSetEnable(oldValue, eqId).property());
      this.gain.property().unbindBidirectional(editorController.getDeviceModel().getEQSetGain(oldValue, eqId).property());

      editorController.getDeviceModel().getEQSetFreq(oldValue, eqId).property().removeListener(getFreqTextListener());
      editorController.getDeviceModel().getEQSetGain(oldValue, eqId).property().removeListener(getGainTextListener());
      editorController.getDeviceModel().getEQSetQ(oldValue, eqId).property().removeListener(getQTextListener());
    }
    this.enable.property().bindBidirectional(editorController.getDeviceModel().getEQSetEnable(newValue, eqId).property());
    this.gain.property().bindBidirectional(editorController.getDeviceModel().getEQSetGain(newValue, eqId).property());

    editorController.getDeviceModel().getEQSetFreq(newValue, eqId).property().addListener(getFreqTextListener());
    editorController.getDeviceModel().getEQSetGain(newValue, eqId).property().addListener(getGainTextListener());
    editorController.getDeviceModel().getEQSetQ(newValue, eqId).property().addListener(getQTextListener());

    this.freqText.set(String.format("%d", editorController.getDeviceModel().getEQSetFreq(getChannelId(), eqId).get().intValue()));
    this.gainText.set(String.format("%.1f", editorController.getDeviceModel().getEQSetGain(getChannelId(), eqId).get().doubleValue()));
    this.qText.set(String.format("%.1f", editorController.getDeviceModel().getEQSetQ(getChannelId(), eqId).get().doubleValue()));
  }
}
