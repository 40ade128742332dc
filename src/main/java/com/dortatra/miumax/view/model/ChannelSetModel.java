/*
 * Exposes one output channel's settings as view properties for the channel with the given id.
 * Colour, enable, name, phase and gain are bound both ways to the editor's per-channel properties.
 * The link flag, delay text and gain text are derived one way from the editor's values. The
 * delayType flag picks how delay is shown and entered: either the stored value with two decimals,
 * or that value scaled by 34 with one decimal. confirm parses user-entered delay text back into
 * the stored delay.
 */
package com.dortatra.miumax.view.model;

import com.dortatra.miumax.controller.EditorController;
import com.dortatra.miumax.property.ViewProperty;

import javafx.beans.binding.Bindings;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.paint.Paint;

public class ChannelSetModel {

    private final EditorController editorController;
    private final int id;

    public final ViewProperty<Paint> background;
    public final ViewProperty<Boolean> enable;
    public final ViewProperty<String> name;
    public final ViewProperty<Boolean> linked;
    public final ViewProperty<Boolean> phase;
    public final ViewProperty<Boolean> delayType;
    public final ViewProperty<String> delayText;
    public final ViewProperty<Number> volume;
    public final ViewProperty<String> volumeText;


    public ChannelSetModel(final EditorController editorController, final int id) {
        this.editorController = editorController;
        this.id = id;

        // Each ViewProperty here supplies its backing property through createProperty. The
        // bidirectional bind copies the editor's current colour into the new property, and from
        // then on changes flow both ways.
        background = new ViewProperty<>() {
            @Override
            public Property<Paint> createProperty() {
                Property<Paint> background = new SimpleObjectProperty<>();
                background.bindBidirectional(editorController.getChannelColor(id).property());
                return background;
            }
        };

        enable = new ViewProperty<>() {
            @Override
            public Property<Boolean> createProperty() {
                Property<Boolean> enable = new SimpleBooleanProperty();
                enable.bindBidirectional(editorController.getDeviceModel().getOutputChannelEnable(id).property());
                return enable;
            }
        };

        name = new ViewProperty<>() {
            @Override
            public Property<String> createProperty() {
                Property<String> name = new SimpleStringProperty();
                name.bindBidirectional(editorController.getChannelName(id).property());
                return name;
            }
        };

        // The listener sets linked to true when the new link target is neither -1 nor this
        // channel's id. For channel 2, a target of 0 gives true, while 2 or -1 gives false. It
        // reacts only to later changes and does not read the target's current value.
        linked = new ViewProperty<>() {
            @Override
            public Property<Boolean> createProperty() {
                SimpleBooleanProperty ret = new SimpleBooleanProperty();
                editorController.getLinkTarget(id).property().addListener((ob, old, now) -> {
                    linked.set(now.intValue() != -1 && now.intValue() != id);
                });

                return ret;
            }
        };

        phase = new ViewProperty<>() {
            @Override
            public Property<Boolean> createProperty() {
                Property<Boolean> phase = new SimpleBooleanProperty();
                phase.bindBidirectional(editorController.getDeviceModel().getOutputChannelPhase(id).property());
                return phase;
            }
        };

        // When false, delay is shown as stored. When true, delay is shown multiplied by 34.
        // Toggling it redraws delayText from the channel's current delay in the new mode.
        delayType = new ViewProperty<>() {
            @Override
            public Property<Boolean> createProperty() {
                Property<Boolean> delayType = new SimpleBooleanProperty(false);
                delayType.addListener((o, old , now) -> {
                    delayText.set(createDelayText(editorController.getDeviceModel().getOutputChannelDelay(id).get().doubleValue()));
                });
                return delayType;
            }
        };
        // Starts at "0.00" and is rewritten by createDelayText whenever the channel's stored delay
        // changes. confirm also writes it directly.
        delayText = new ViewProperty<>() {
            @Override
            public Property<String> createProperty() {
                SimpleStringProperty delayText = new SimpleStringProperty("0.00");

                editorController.getDeviceModel().getOutputChannelDelay(id).property().addListener((o, old, now) -> {
                    delayText.set(createDelayText(now.doubleValue()));
                });

                return delayText;
            }
        };

        volume = new ViewProperty<>() {
            @Override
            public Property<Number> createProperty() {
                Property<Number> volume = new SimpleDoubleProperty();
                volume.bindBidirectional(editorController.getDeviceModel().getOutputChannelGain(id).property());
                return volume;
            }
        };

        // Recomputed whenever the channel gain changes. Values strictly between -0.1 and 0.1 show
        // "0.0dB", so a gain like -0.04 does not appear as "-0.0dB". Other values are rounded to
        // one decimal; for example, -2.46 gives "-2.5dB".
        volumeText = new ViewProperty<>() {
            @Override
            public Property<String> createProperty() {
                Property<String> volumeText = new SimpleStringProperty();
                volumeText.bind(Bindings.createStringBinding(() -> {
                    double volume = editorController.getDeviceModel().getOutputChannelGain(id).get().doubleValue();
                    if (volume < 0.1 && volume > -0.1) {
                        return "0.0dB";
                    }
                    return String.format("%.1fdB", volume);
                }, editorController.getDeviceModel().getOutputChannelGain(id).property()));

                return volumeText;
            }
        };
    }


    /**
     * Parses the delay text and writes it to the channel. A null text throws NullPointerException;
     * other unparsable text leaves the shown text and the channel's delay as they are.
     */
    public void confirm(final String text) {
        // Starts from the stored delay, so a parse failure writes the same value back.
        double delay = editorController.getDeviceModel().getOutputChannelDelay(id).get().doubleValue();
        try {
            if (delayType.get()) {
                // In scaled mode the input is clamped to 0 to 170, then divided by 34, giving 0 to
                // 5. For example, "68" gives 2.0 and "500" gives 5.0.
                delay = Math.max(Math.min(Double.parseDouble(text), 170.0), 0.0) / 34.0;
            }
            else {
                delay = Math.max(Math.min(Double.parseDouble(text), 5.0), 0.0);
            }

            // Small results snap to zero. For example, "1" in scaled mode gives about 0.029, which
            // becomes 0.0 and shows as "0.0".
            if (delay <= 0.04) {
                delay = 0.0;
            }
            delayText.set(createDelayText(delay));

        } catch (NumberFormatException ignored) {

        }

        editorController.getDeviceModel().getOutputChannelDelay(id).set(delay);
    }


    /**
     * Reads delayType at call time, so the same delay renders as "1.00" in plain mode or "34.0" in
     * scaled mode.
     */
    private String createDelayText(final double delay) {
        if (delayType.get()) {
            return String.format("%.1f", delay * 34.0);
        }
        return String.format("%.2f", delay);
    }


}
