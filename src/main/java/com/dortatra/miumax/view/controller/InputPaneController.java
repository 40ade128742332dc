/*
 * Binds an input panel's two channels, line-in and bt, to an InputPaneModel built from the editor
 * controller. Each channel has an enable check box, a volume slider between two step buttons, and
 * a text label. Once the FXML loads, the check box and the slider are bound both ways to the
 * model, and the label shows the model's text. Every volume control of a channel is disabled while
 * that channel's enable flag is false. The step handlers move the slider rather than the model, so
 * a step reaches the model through the same binding as a drag.
 */
package com.dortatra.miumax.view.controller;

import com.dortatra.miumax.controller.EditorController;
import com.dortatra.miumax.i18n.I18N;
import com.dortatra.miumax.view.controller.base.AbstractFxmlPanelController;
import com.dortatra.miumax.view.model.InputPaneModel;

import javafx.beans.property.BooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.StackPane;

public class InputPaneController extends AbstractFxmlPanelController {
  private final EditorController editorController;
  private final InputPaneModel inputPaneModel;

  @FXML
  private StackPane inputChannel0Host;
  @FXML
  private CheckBox lineInEnableCheckBox;
  @FXML
  private Button lineInVolumeDecreaseButton;
  @FXML
  private Slider lineInVolumeSlider;
  @FXML
  private Button lineInVolumeCreaseButton;
  @FXML
  private Label lineInVolumeTextLabel;
  @FXML
  private StackPane inputChannel1Host;
  @FXML
  private CheckBox btEnableCheckBox;
  @FXML
  private Button btVolumeDecreaseButton;
  @FXML
  private Slider btVolumeSlider;
  @FXML
  private Button btVolumeCreaseButton;
  @FXML
  private Label btVolumeTextLabel;


  public InputPaneController(EditorController editorController) {
    super(InputPaneController.class.getResource("/fxml/InputPane.fxml"), null);
    this.editorController = editorController;
    this.inputPaneModel = new InputPaneModel(editorController);
  }

  @FXML
  public void decreaseLineInVolume() {
    lineInVolumeSlider.setValue(lineInVolumeSlider.getValue() - 0.1);
  }

  @FXML
  public void creaseLineInVolume() {
    lineInVolumeSlider.setValue(lineInVolumeSlider.getValue() + 0.1);
  }

  @FXML
  public void decreaseBTVolume() {
    btVolumeSlider.setValue(btVolumeSlider.getValue() - 0.1);
  }

  @FXML
  public void creaseBTVolume() {
    btVolumeSlider.setValue(btVolumeSlider.getValue() + 0.1);
  }

  @Override
  protected void controllerDidLoadFxml() {
    // The cast to BooleanProperty is needed to call not(). The four disable bindings below all
    // follow the inverse of this flag, so unchecking the box greys out both step buttons, the
    // slider and the label together.
    lineInEnableCheckBox.selectedProperty().bindBidirectional(inputPaneModel.lineInEnable.property());
    lineInEnableCheckBox.setTooltip(new Tooltip(I18N.getString("tip.mute")));
    lineInVolumeDecreaseButton.disableProperty().bind(((BooleanProperty) inputPaneModel.lineInEnable.property()).not());
    lineInVolumeSlider.disableProperty().bind(((BooleanProperty) inputPaneModel.lineInEnable.property()).not());
    lineInVolumeSlider.valueProperty().bindBidirectional(inputPaneModel.lineInVolume.property());
    lineInVolumeCreaseButton.disableProperty().bind(((BooleanProperty) inputPaneModel.lineInEnable.property()).not());
    lineInVolumeTextLabel.disableProperty().bind(((BooleanProperty) inputPaneModel.lineInEnable.property()).not());
    // This is a one-way binding: the label only mirrors the model's text and cannot write back to
    // it.
    lineInVolumeTextLabel.textProperty().bind(inputPaneModel.lineInVolumeText.property());

    btEnableCheckBox.selectedProperty().bindBidirectional(inputPaneModel.btEnable.property());
    btEnableCheckBox.setTooltip(new Tooltip(I18N.getString("tip.mute")));
    btVolumeDecreaseButton.disableProperty().bind(((BooleanProperty) inputPaneModel.btEnable.property()).not());
    btVolumeSlider.disableProperty().bind(((BooleanProperty) inputPaneModel.btEnable.property()).not());
    btVolumeSlider.valueProperty().bindBidirectional(inputPaneModel.btVolume.property());
    btVolumeCreaseButton.disableProperty().bind(((BooleanProperty) inputPaneModel.btEnable.property()).not());
    btVolumeTextLabel.disableProperty().bind(((BooleanProperty) inputPaneModel.btEnable.property()).not());
    btVolumeTextLabel.textProperty().bind(inputPaneModel.btVolumeText.property());
  }

  /**
   * Rebuilds the panel through the base class so that texts such as the mute tooltip are read
   * again for the current language.
   */
  public void refreshLanguage() {
    makePanel();
  }
}
