/*
 * Drives the menu panel: a device status notice, the master volume controls bound to a
 * MenuPaneModel, buttons that pass program, upgrade, open, save and factory reset to the editor
 * controller, and a language choice. Loading the FXML sets the notice for the current status and
 * keeps it updated through a listener. The same step binds the volume controls and the program and
 * upgrade enable states, sets tooltips, and selects the radio button of the active language.
 * Switching language updates I18N and then makes every document window refresh, which rebuilds
 * panels like this one.
 */
package com.dortatra.miumax.view.controller;

import com.dortatra.miumax.MiumaxApplication;
import com.dortatra.miumax.controller.EditorController;
import com.dortatra.miumax.i18n.I18N;
import com.dortatra.miumax.view.controller.base.AbstractFxmlPanelController;
import com.dortatra.miumax.view.enums.DeviceStatus;
import com.dortatra.miumax.view.model.MenuPaneModel;

import java.util.Objects;

import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;
import javafx.scene.control.Tooltip;
import javafx.scene.paint.Paint;

public class MenuPaneController extends AbstractFxmlPanelController {
  private final EditorController editorController;
  private final MenuPaneModel menuPaneModel;
  // One listener for the status, however often a language switch rebuilds the panel.
  private final ChangeListener<DeviceStatus> deviceStatusListener = (observable, oldStatus, newStatus) -> setLinkStatusLabel(newStatus);

  @FXML
  private Label noticeLabel;
  @FXML
  private CheckBox volumeEnableCheckBox;
  @FXML
  private Button volumeDecreaseButton;
  @FXML
  private Slider volumeSlider;
  @FXML
  private Button volumeCreaseButton;
  @FXML
  private Label volumeTextLabel;
  @FXML
  private Button programButton;
  @FXML
  private Button upgradeButton;
  @FXML
  private Button openFileButton;
  @FXML
  private Button saveFileButton;
  @FXML
  private RadioButton languageZhRadioButton;
  @FXML
  private RadioButton languageEnRadioButton;


  public MenuPaneController(EditorController editorController) {
    super(MenuPaneController.class.getResource("/fxml/MenuPane.fxml"), null);
    this.editorController = editorController;
    menuPaneModel = new MenuPaneModel(editorController);
  }


  @FXML
  public void decreaseVolume() {
    volumeSlider.setValue(volumeSlider.getValue() - 0.1);
  }

  @FXML
  public void creaseVolume() {
    volumeSlider.setValue(volumeSlider.getValue() + 0.1);
  }

  @FXML
  public void program() {
    editorController.performProgram();
  }

  @FXML
  public void upgrade() {
    editorController.performUpgradeAction();
  }

  @FXML
  public void openFile() {
    editorController.preformOpenFromPc();
  }

  @FXML
  public void saveFile() {
    editorController.preformSaveToPc();
  }

  @FXML
  public void reset() {
    editorController.preformFactoryReset();
  }

  @FXML
  private void onLanguageSetZh(ActionEvent event) {
    // The locale must be set before the refresh, because each window reads its texts from I18N
    // while it rebuilds.
    I18N.setLocal("zh", "CN");
    MiumaxApplication.applyToAllDocumentWindows(DocumentWindowController::refreshLanguage);
  }
  @FXML
  private void onLanguageSetEn(ActionEvent event) {
    I18N.setLocal("en", "US");
    MiumaxApplication.applyToAllDocumentWindows(DocumentWindowController::refreshLanguage);
  }

  @Override
  protected void controllerDidLoadFxml() {
    // The label is set once here for the current status, because the listener fires only on later
    // changes. removeListener does nothing when the listener is absent, so this pair also works on
    // the first load.
    setLinkStatusLabel(editorController.deviceStatus.get());
    editorController.deviceStatus.property().removeListener(deviceStatusListener);
    editorController.deviceStatus.property().addListener(deviceStatusListener);
    volumeEnableCheckBox.selectedProperty().bindBidirectional(menuPaneModel.volumeEnable.property());
    volumeEnableCheckBox.setTooltip(new Tooltip(I18N.getString("tip.mute")));
    volumeDecreaseButton.disableProperty().bind(((BooleanProperty) menuPaneModel.volumeEnable.property()).not());
    volumeSlider.disableProperty().bind(((BooleanProperty) menuPaneModel.volumeEnable.property()).not());
    volumeSlider.valueProperty().bindBidirectional(menuPaneModel.volume.property());
    volumeCreaseButton.disableProperty().bind(((BooleanProperty) menuPaneModel.volumeEnable.property()).not());
    volumeTextLabel.disableProperty().bind(((BooleanProperty) menuPaneModel.volumeEnable.property()).not());
    volumeTextLabel.textProperty().bind(menuPaneModel.volumeText.property());
    // The button is disabled while programDisable is true. The same holds for upgradeButton and
    // upgradeDisable.
    programButton.disableProperty().bind(menuPaneModel.programDisable.property());
    programButton.setTooltip(new Tooltip(I18N.getString("tip.program")));
    upgradeButton.disableProperty().bind(menuPaneModel.upgradeDisable.property());
    upgradeButton.setTooltip(new Tooltip(I18N.getString("tip.upgrade")));
    openFileButton.setTooltip(new Tooltip(I18N.getString("tip.openFile")));
    saveFileButton.setTooltip(new Tooltip(I18N.getString("tip.saveFile")));
    // If the language is neither zh nor en, both radio buttons are left unselected.
    languageZhRadioButton.setSelected(Objects.equals(I18N.getLanguage(), "zh"));
    languageEnRadioButton.setSelected(Objects.equals(I18N.getLanguage(), "en"));
  }

  public void refreshLanguage() {
    makePanel();
  }

  private void setLinkStatusLabel(DeviceStatus status) {
    // The key is built from the lowercase status name, so CONNECTED looks up status.connected.
    noticeLabel.setText(I18N.getString("status." + editorController.deviceStatus.get().toString().toLowerCase()));

    // INIT, UPGRADE and NEED_UPGRADE show orange, CONNECTED shows green and DISCONNECTED shows
    // white. Any other status keeps the previous color, because this arrow switch has no default
    // branch.
    switch (status) {
      case INIT, UPGRADE, NEED_UPGRADE -> noticeLabel.setTextFill(Paint.valueOf("#FF8800"));
      case CONNECTED -> noticeLabel.setTextFill(Paint.valueOf("#09FF00"));
      case DISCONNECTED -> noticeLabel.setTextFill(Paint.valueOf("#FFFFFF"));
    }
  }
}
