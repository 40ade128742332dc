/*
 * Mirrors the editor's currently selected filter channel into one set of display properties. These
 * are the channel colour, output enable, equaliser enable, a high-pass and a low-pass filter
 * model, and ten equaliser band models. channelID follows the editor's filterChannel one way. Each
 * change unbinds every display property from the previous channel's device properties and rebinds
 * it both ways to the new channel's. The constructor performs the first bind, so the display
 * starts on the channel already selected.
 */
package com.dortatra.miumax.view.model;

import com.dortatra.miumax.controller.EditorController;
import com.dortatra.miumax.property.ViewProperty;
import com.dortatra.miumax.view.enums.PassFilterType;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.paint.Paint;

public class DisplayPaneModel {

    private final EditorController editorController;

    public ViewProperty<Number> channelID;
    public ViewProperty<Paint> paint;
    public ViewProperty<Number> focusID;
    public ViewProperty<Boolean> enable;
    public ViewProperty<Boolean> eqEnable;

    public DisplayPassFilterModel hpModel;
    public DisplayPassFilterModel lpModel;
    public DisplayEqModel[] eqModels;

    public DisplayPaneModel(final EditorController editorController) {
        this.editorController = editorController;

        channelID = new ViewProperty<>() {
            @Override
            public Property<Number> createProperty() {
                Property<Number> property = new SimpleIntegerProperty();
                property.bind(editorController.filterChannel.property());
                property.addListener((ob, prev, now) -> changeDisplayChannel(prev, now));
                return property;
            }
        };
        paint = new ViewProperty<>() {
            @Override
            public Property<Paint> createProperty() {
                return new SimpleObjectProperty<>();
            }
        };
        focusID = new ViewProperty<>() {
            @Override
            public Property<Number> createProperty() {
                return new SimpleIntegerProperty(-3);
            }
        };
        enable = new ViewProperty<>() {
            @Override
            public Property<Boolean> createProperty() {
                return new SimpleBooleanProperty();
            }
        };
        eqEnable = new ViewProperty<>() {
            @Override
            public Property<Boolean> createProperty() {
                return new SimpleBooleanProperty();
            }
        };

        hpModel = new DisplayPassFilterModel(PassFilterType.hp);
        lpModel = new DisplayPassFilterModel(PassFilterType.lp);
        // Exactly ten bands, ids 0 to 9. The loops in changeDisplayChannel assume this count, and
        // DisplayEqModel's frequency table has the same length.
        eqModels = new DisplayEqModel[10];
        for (var i = 0; i < 10; i++) {
            eqModels[i] = new DisplayEqModel(i);
        }

        // Passing null as the old channel skips the unbind half. Only the bind half runs, for the
        // channel current at construction.
        changeDisplayChannel(null, channelID.get());
    }

    /**
     * Unbinding the old channel must come first. Otherwise the display properties would stay
     * linked to both channels, and an edit would be written to the old channel too.
     */
    private void changeDisplayChannel(Number oldChannel, Number nowChannel) {
        // A null old channel, as in the constructor call, means nothing is bound yet.
        if (oldChannel != null) {
            int oldChannelID = oldChannel.intValue();

            paint.property().unbindBidirectional(
                    editorController.getChannelColor(oldChannelID).property());

            enable.property()
                    .unbindBidirectional(editorController.getDeviceModel().getOutputChannelEnable(oldChannelID).property());
            eqEnable.property()
                    .unbindBidirectional(editorController.getDeviceModel().getEQEnable(oldChannelID).property());

            hpModel.curveType.property()
                    .unbindBidirectional(editorController.getDeviceModel().getPassFilterCurveType(oldChannelID, PassFilterType.hp).property());
            hpModel.freq.property()
                    .unbindBidirectional(editorController.getDeviceModel().getPassFilterFreq(oldChannelID, PassFilterType.hp).property());
            hpModel.oct.property()
                    .unbindBidirectional(editorController.getDeviceModel().getPassFilterOct(oldChannelID, PassFilterType.hp).property());

            lpModel.curveType.property()
                    .unbindBidirectional(editorController.getDeviceModel().getPassFilterCurveType(oldChannelID, PassFilterType.lp).property());
            lpModel.freq.property()
                    .unbindBidirectional(editorController.getDeviceModel().getPassFilterFreq(oldChannelID, PassFilterType.lp).property());
            lpModel.oct.property()
                    .unbindBidirectional(editorController.getDeviceModel().getPassFilterOct(oldChannelID, PassFilterType.lp).property());

            for (int i = 0; i < 10; i++) {
                eqModels[i].enable.property()
                        .unbindBidirectional(editorController.getDeviceModel().getEQSetEnable(oldChannelID, i).property());
                eqModels[i].freq.property()
                        .unbindBidirectional(editorController.getDeviceModel().getEQSetFreq(oldChannelID, i).property());
                eqModels[i].gain.property()
                        .unbindBidirectional(editorController.getDeviceModel().getEQSetGain(oldChannelID, i).property());
                eqModels[i].q.property()
                        .unbindBidirectional(editorController.getDeviceModel().getEQSetQ(oldChannelID, i).property());
            }
        }

        // Each bindBidirectional first copies the device property's value into the display
        // property. The new channel's settings overwrite the display values, not the reverse, and
        // later edits flow both ways.
        if (nowChannel != null) {
            int nowChannelID = nowChannel.intValue();

            paint.property().bindBidirectional(
                    editorController.getChannelColor(nowChannelID).property());

            enable.property()
                    .bindBidirectional(editorController.getDeviceModel().getOutputChannelEnable(nowChannelID).property());
            eqEnable.property()
                    .bindBidirectional(editorController.getDeviceModel().getEQEnable(nowChannelID).property());

            hpModel.curveType.property()
                    .bindBidirectional(editorController.getDeviceModel().getPassFilterCurveType(nowChannelID, PassFilterType.hp).property());
            hpModel.freq.property()
                    .bindBidirectional(editorController.getDeviceModel().getPassFilterFreq(nowChannelID, PassFilterType.hp).property());
            hpModel.oct.property()
                    .bindBidirectional(editorController.getDeviceModel().getPassFilterOct(nowChannelID, PassFilterType.hp).property());

            lpModel.curveType.property()
                    .bindBidirectional(editorController.getDeviceModel().getPassFilterCurveType(nowChannelID, PassFilterType.lp).property());
            lpModel.freq.property()
                    .bindBidirectional(editorController.getDeviceModel().getPassFilterFreq(nowChannelID, PassFilterType.lp).property());
            lpModel.oct.property()
                    .bindBidirectional(editorController.getDeviceModel().getPassFilterOct(nowChannelID, PassFilterType.lp).property());

            // Binds band i of the display to band i of the new channel, for all ten bands, with
            // the same enable, frequency, gain and Q set that was unbound above.
            for (int i = 0; i < 10; i++) {
                eqModels[i].enable.property()
                        .bindBidirectional(editorController.getDeviceModel().getEQSetEnable(nowChannelID, i).property());
                eqModels[i].freq.property()
                        .bindBidirectional(editorController.getDeviceModel().getEQSetFreq(nowChannelID, i).property());
                eqModels[i].gain.property()
                        .bindBidirectional(editorController.getDeviceModel().getEQSetGain(nowChannelID, i).property());
                eqModels[i].q.property()
                        .bindBidirectional(editorController.getDeviceModel().getEQSetQ(nowChannelID, i).property());
            }
        }
    }

}
