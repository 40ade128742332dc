/*
 * Builds the strip for one channel from ChannelSetPane.fxml and binds each control to a
 * ChannelSetModel made for the same id. When the FXML loads, controllerDidLoadFxml wires the
 * enable, link, phase, delay and volume controls both ways to model properties. Most controls grey
 * out while the channel is disabled. The background is tinted from editorController.filterChannel
 * and this channel's link target. Clicking the strip makes it the filter channel, delay text goes
 * to the model on Enter or on focus loss, and link() starts or ends linking through the editor
 * controller.
 */
package com.dortatra.miumax.view.controller;

import com.dortatra.miumax.controller.EditorController;
import com.dortatra.miumax.i18n.I18N;
import com.dortatra.miumax.view.controller.base.AbstractFxmlPanelController;
import com.dortatra.miumax.view.model.ChannelSetModel;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class ChannelSetPaneController extends AbstractFxmlPanelController
{
    private final EditorController editorController;
    /**
     * Channel index used to build the model, to look up the link target and to compare against
     * filterChannel.
     */
    private final int id;

    private final ChannelSetModel model;

    //channel pane
    @FXML
    private VBox channelHost;
    @FXML
    private CheckBox channelEnableCheckBox;
    @FXML
    private Label channelNameLabel;

    //linkage button
    @FXML
    private CheckBox channelLinkCheckBox;

    // properties in channel pane
    @FXML
    private CheckBox channelPhaseCheckBox;
    @FXML
    private HBox channelDelayButton;
    @FXML
    private TextField channelDelayTextField;
    @FXML
    private CheckBox channelDelayTypeCheckBox;
    @FXML
    private Button channelDecreaseVolumeButton;
    @FXML
    private Slider channelVolumeSlider;
    @FXML
    private Button channelCreaseVolumeButton;
    @FXML
    private Label channelVolumeTextLabel;

    public ChannelSetPaneController(EditorController editorController, int id)
    {
        super(ChannelSetPaneController.class.getResource("/fxml/ChannelSetPane.fxml"), null);

        this.editorController = editorController;
        this.id = id;

        this.model = new ChannelSetModel(editorController, id);
    }

    public void refreshLanguage()
    {
        // makePanel comes from the base class; the I18N tooltips here are read only inside
        // controllerDidLoadFxml, so the panel is rebuilt to pick up a new language.
        this.makePanel();
    }

    @FXML
    public void link()
    {
        // linked is bound both ways to channelLinkCheckBox, so it already holds the state the user
        // just chose.
        if (this.model.linked.get()) {
            //keep an existing link target, otherwise start linking from this channel
            int currentLinkTarget = editorController.getLinkTarget(id).get().intValue();
            // Example for id 2: a target of -1 or 2 becomes 2, while a target of 5 stays 5, so an
            // existing link to another channel is kept.
            editorController.getLinkTarget(id).set(currentLinkTarget == id || currentLinkTarget == -1 ? id : currentLinkTarget);
            editorController.performStartLinkAction(id);
        } else {
            editorController.performUnlinkAction(id);
        }
    }

    @FXML
    public void decreaseLineInVolume()
    {
        // Steps the slider down by 0.1; the bidirectional binding carries the new value into
        // model.volume.
        channelVolumeSlider.setValue(channelVolumeSlider.getValue() - 0.1);
    }

    @FXML
    public void creaseLineInVolume()
    {
        // Mirror of decreaseLineInVolume, stepping up by 0.1.
        channelVolumeSlider.setValue(channelVolumeSlider.getValue() + 0.1);
    }

    @Override
    protected void controllerDidLoadFxml()
    {
        channelHost.styleProperty().bind(Bindings.createStringBinding(() -> {
                // The colour's string form is cut to its first six hex digits, e.g. "0xff8800ff"
                // becomes "ff8800", and a two-digit alpha is then appended.
                String background = model.background.get()
                        .toString()
                        .replace("0x", "")
                        .substring(0, 6);

                // A stronger alpha of 60 is used when this channel, or the channel it is linked
                // to, is the selected filter channel, giving e.g. "ff880060"; otherwise the alpha
                // is 10.
                if (editorController.filterChannel.get().intValue() == id || editorController.filterChannel.get().intValue() == editorController.getLinkTarget(id).get().intValue()) {
                    background = background + "60";
                } else {
                    background = background + "10";
                }

                return String.format("-fx-background-color: linear-gradient(from 40px 0px to 0px 0px, #ffffff00, #%s)", background);
            }, model.background.property(), editorController.filterChannel.property(), editorController.getLinkTarget(id).property()));
        // Selecting this channel updates filterChannel, which the style binding above turns into
        // the stronger tint.
        channelHost.setOnMouseClicked((e) -> {
            editorController.filterChannel.set(id);
        });

        channelEnableCheckBox.selectedProperty().bindBidirectional(model.enable.property());
        channelEnableCheckBox.setTooltip(new Tooltip(I18N.getString("tip.mute")));
        channelNameLabel.textProperty().bind(model.name.property());

        // The cast gives access to not(), so the link box is usable only while the channel is
        // enabled.
        channelLinkCheckBox.disableProperty().bind(((BooleanProperty) model.enable.property()).not());
        channelLinkCheckBox.selectedProperty().bindBidirectional(model.linked.property());
        // A new Tooltip is built on each selection change, switching between the unlink and link
        // texts.
        channelLinkCheckBox.tooltipProperty().bind(Bindings.createObjectBinding(() -> {
            return channelLinkCheckBox.isSelected() ?
                    new Tooltip(I18N.getString("tip.unlink")) :
                    new Tooltip(I18N.getString("tip.link"));
        }, channelLinkCheckBox.selectedProperty()));

        channelPhaseCheckBox.disableProperty().bind(((BooleanProperty) model.enable.property()).not());
        channelPhaseCheckBox.selectedProperty().bindBidirectional(model.phase.property());
        channelPhaseCheckBox.setTooltip(new Tooltip(I18N.getString("tip.phase")));

        channelDelayButton.disableProperty().bind(((BooleanProperty) model.enable.property()).not());
        channelDelayTypeCheckBox.selectedProperty().bindBidirectional(model.delayType.property());
        channelDelayTypeCheckBox.setTooltip(new Tooltip(I18N.getString("tip.unit")));
        channelDelayTextField.textProperty().bindBidirectional(model.delayText.property());
        channelDelayTextField.setTooltip(new Tooltip(I18N.getString("tip.delay")));

        //add the textformater and key listeners
        channelDelayTextField.setTextFormatter(new TextFormatter<>(change -> {
            // Allows only digits and dots, with at most three integer digits and an optional dot
            // followed by up to two decimals: "123.45" passes, while "1234" and "1.234" fail; an
            // empty field also passes.
            if (change.getText().matches("[0-9.]*") &&
                    change.getControlNewText().matches("^(\\d{1,3})?((\\.)(\\d{1,2})?)?")) {
                return change;
            }
            // Emptying the change text drops the typed or pasted characters but keeps any range
            // that was removed, so a rejected edit over a selection still deletes it.
            change.setText("");
            return change;
        }));
        channelDelayTextField.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                // The raw field text is passed to model.confirm, which parses it.
                this.model.confirm(channelDelayTextField.getText());
            }
        });
        channelDelayTextField.focusedProperty().addListener((observable, wasFocused, isFocused) -> {
            if (!isFocused) {
                // Leaving the field also commits, so pressing Enter and then tabbing away calls
                // confirm twice.
                this.model.confirm(channelDelayTextField.getText());
            }
        });

        channelDecreaseVolumeButton.disableProperty().bind(((BooleanProperty) model.enable.property()).not());

        channelVolumeSlider.disableProperty().bind(((BooleanProperty) model.enable.property()).not());
        // Both the slider and the step buttons end up writing model.volume through this binding.
        channelVolumeSlider.valueProperty().bindBidirectional(model.volume.property());

        channelCreaseVolumeButton.disableProperty().bind(((BooleanProperty) model.enable.property()).not());

        channelVolumeTextLabel.disableProperty().bind(((BooleanProperty) model.enable.property()).not());
        channelVolumeTextLabel.textProperty().bind(model.volumeText.property());

        //disable the channel pane if no channel
        if (id >= editorController.getOutputChannelCount()) {
            channelHost.setDisable(true);
        }
    }
}
