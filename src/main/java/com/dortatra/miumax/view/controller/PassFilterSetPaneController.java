/*
 * Edits one pass filter, high-pass or low-pass as set by the PassFilterType given at construction,
 * through a PassFilterSetModel. On load it names the pane and offers only the two curve types that
 * match the filter kind. It binds the curve, the frequency text and the slope choice both ways to
 * the model, and limits the frequency field to digits. A typed frequency reaches the model only
 * through confirm, called on Enter, Up, Down or loss of focus. reset asks the device model to
 * restore this filter for the model's current id.
 */
package com.dortatra.miumax.view.controller;

import com.dortatra.miumax.controller.EditorController;
import com.dortatra.miumax.i18n.I18N;
import com.dortatra.miumax.view.controller.base.AbstractFxmlPanelController;
import com.dortatra.miumax.view.enums.FilterCurveType;
import com.dortatra.miumax.view.enums.OctType;
import com.dortatra.miumax.view.enums.PassFilterType;
import com.dortatra.miumax.view.model.PassFilterSetModel;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.util.StringConverter;

public class PassFilterSetPaneController extends AbstractFxmlPanelController {
  private final EditorController editorController;
  private final PassFilterType type;
  private final PassFilterSetModel model;

  @FXML
  private Label nameLabel;
  @FXML
  private ChoiceBox<FilterCurveType> typeChoiceBox;
  @FXML
  private TextField freqTextField;
  @FXML
  private ChoiceBox<OctType> octChoiceBox;
  @FXML
  private Button resetButton;

  public PassFilterSetPaneController(EditorController editorController, PassFilterType type) {
    super(PassFilterSetPaneController.class.getResource("/fxml/PassFilterSetPane.fxml"), null);
    this.editorController = editorController;
    this.type = type;
    this.model = new PassFilterSetModel(editorController, type);
  }

  @FXML
  public void reset() {
    editorController.getDeviceModel().resetPassFilter(model.id.get().intValue(), type);
  }

  @Override
  protected void controllerDidLoadFxml() {
    resetButton.setTooltip(new Tooltip(I18N.getString("tip.reset")));
    nameLabel.setText(I18N.getString("module." + type.toString()));
    typeChoiceBox.valueProperty().bindBidirectional(model.filterCurve.property());
    // hp offers the Butterworth and Bessel high-pass curves, and lp offers the low-pass ones.
    switch (type) {
      case hp -> typeChoiceBox.getItems().setAll(
          FilterCurveType.BUTTER_WORTH_HP,
          FilterCurveType.BESSEL_HP
      );
      case lp -> typeChoiceBox.getItems().setAll(
          FilterCurveType.BUTTER_WORTH_LP,
          FilterCurveType.BESSEL_LP
      );
    }
    typeChoiceBox.setConverter(new StringConverter<>() {
      @Override
      public String toString(FilterCurveType object) {
        // Labels come from the I18N keys curve.<enum name>, so the list shows translated names.
        // fromString expects the raw enum name instead.
        return I18N.getString("curve." + object.toString());
      }

      @Override
      public FilterCurveType fromString(String string) {
        return FilterCurveType.valueOf(string);
      }
    });
    freqTextField.textProperty().bindBidirectional(model.freqText.property());
    // Accept only digits, at most five of them
    freqTextField.setTextFormatter(new TextFormatter<>(change -> {
      // For example, typing 7 into 1234 gives 12347 and is kept. Typing 0 into 12345 would give
      // six digits, so the inserted text is cleared and the field stays 12345. A pure deletion
      // already has empty text, so clearing its text changes nothing, and the deletion is kept
      // even if it empties the field.
      if (change.getText().matches("[0-9]*") && change.getControlNewText().matches("[0-9]{1,5}"))
        return change;
      change.setText("");
      return change;
    }));
    freqTextField.setOnKeyPressed(event -> {
      // Enter confirms the text with 0, Up with 1 and Down with -1; no other key confirms.
      if (event.getCode() == KeyCode.ENTER)
        model.confirm(freqTextField.getText(), 0);
      if (event.getCode() == KeyCode.UP)
        model.confirm(freqTextField.getText(), 1);
      if (event.getCode() == KeyCode.DOWN)
        model.confirm(freqTextField.getText(), -1);
    });
    freqTextField.focusedProperty().addListener((observable, oldFocused, newFocused) -> {
      // Leaving the field also confirms, so a value typed without pressing Enter still reaches the
      // model.
      if (!newFocused)
        model.confirm(freqTextField.getText(), 0);
    });
    octChoiceBox.valueProperty().bindBidirectional(model.oct.property());
    octChoiceBox.getItems().setAll(OctType.OCT_6, OctType.OCT_12, OctType.OCT_18, OctType.OCT_24);
    octChoiceBox.setConverter(new StringConverter<>() {
      @Override
      public String toString(OctType object) {
        // Slope labels come from the enum's getName, not from I18N.
        return object.getName();
      }

      @Override
      public OctType fromString(String string) {
        return OctType.valueOf(string);
      }
    });
  }

  public void refreshLanguage() {
    makePanel();
  }
}
