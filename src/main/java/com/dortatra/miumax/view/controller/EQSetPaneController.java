/*
 * One equalizer band strip for band eqId, bound to an EQSetPaneModel. Its checkbox, labelled with
 * the one-based band number, enables the gain slider and the frequency, gain and Q fields. Each
 * field limits input with a TextFormatter and commits through the model on Enter or on focus loss
 * with a step of zero. Up and Down commit with a positive or negative step.
 */
package com.dortatra.miumax.view.controller;

import com.dortatra.miumax.controller.EditorController;
import com.dortatra.miumax.view.controller.base.AbstractFxmlPanelController;
import com.dortatra.miumax.view.model.EQSetPaneModel;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.KeyCode;

public class EQSetPaneController extends AbstractFxmlPanelController
{
    private final EditorController editorController;
    private final int eqId;

    private final EQSetPaneModel model;

    @FXML
    private CheckBox enableCheckBox;
    @FXML
    private Slider gainSlider;
    @FXML
    private TextField freqTextField;
    @FXML
    private TextField gainTextField;
    @FXML
    private TextField qTextField;

    public EQSetPaneController(EditorController editorController, int eqId)
    {
        super(EQSetPaneController.class.getResource("/fxml/EQSetPane.fxml"), null);

        this.editorController = editorController;
        this.eqId = eqId;

        this.model = new EQSetPaneModel(editorController, eqId);
    }

    @Override
    protected void controllerDidLoadFxml()
    {
        enableCheckBox.selectedProperty().bindBidirectional(model.enable.property());
        // One-based label: eqId 0 shows "1".
        enableCheckBox.setText(String.valueOf(eqId + 1));

        gainSlider.disableProperty().bind(enableCheckBox.selectedProperty().not());
        // The slider and gainTextField are both tied to the model, through model.gain and
        // model.gainText.
        gainSlider.valueProperty().bindBidirectional(model.gain.property());

        freqTextField.disableProperty().bind(enableCheckBox.selectedProperty().not());
        freqTextField.textProperty().bindBidirectional(model.freqText.property());

        //add the textformater and key listeners
        freqTextField.setTextFormatter(new TextFormatter<>(change -> {
            // Accepts one to five digits, so values up to 99999: "20000" passes, while "200000"
            // and "1a" fail.
            if (change.getText().matches("[0-9]*") &&
                    change.getControlNewText().matches("[0-9]{1,5}")) {
                return change;
            }
            // A rejected change keeps any removed range and drops only the inserted characters, so
            // deleting the last digit still empties the field.
            change.setText("");
            return change;
        }));
        freqTextField.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                // The step argument is 0 for a plain commit, and 1 or -1 for Up and Down.
                this.model.confirmFreq(freqTextField.getText(), 0);
            }
            if (event.getCode() == KeyCode.UP) {
                this.model.confirmFreq(freqTextField.getText(), 1);
            }
            if (event.getCode() == KeyCode.DOWN) {
                this.model.confirmFreq(freqTextField.getText(), -1);
            }
        });
        // Focus loss commits with a zero step, the same as Enter.
        freqTextField.focusedProperty().addListener((observable, wasFocused, isFocused) -> {
            if (!isFocused) {
                this.model.confirmFreq(freqTextField.getText(), 0);
            }
        });

        gainTextField.disableProperty().bind(enableCheckBox.selectedProperty().not());
        gainTextField.textProperty().bindBidirectional(model.gainText.property());

        //add the textformater and key listeners
        gainTextField.setTextFormatter(new TextFormatter<>(change -> {
            // Accepts an optional leading minus, up to two integer digits and at most one decimal:
            // "-12.5" passes, "-123" and "1.25" fail, and partial entries such as "-" or "." pass
            // while typing.
            if (change.getText().matches("[0-9-.]*") &&
                    change.getControlNewText().matches("^(-)?(\\d{1,2})?((\\.)(\\d?))?")) {
                return change;
            }
            change.setText("");
            return change;
        }));
        gainTextField.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                // Gain steps are 0.1 in either direction on Up and Down.
                this.model.confirmGain(gainTextField.getText(), 0.0);
            }
            if (event.getCode() == KeyCode.UP) {
                this.model.confirmGain(gainTextField.getText(), 0.1);
            }
            if (event.getCode() == KeyCode.DOWN) {
                this.model.confirmGain(gainTextField.getText(), -0.1);
            }
        });
        gainTextField.focusedProperty().addListener((observable, wasFocused, isFocused) -> {
            if (!isFocused) {
                this.model.confirmGain(gainTextField.getText(), 0.0);
            }
        });

        qTextField.disableProperty().bind(enableCheckBox.selectedProperty().not());
        qTextField.textProperty().bindBidirectional(model.qText.property());

        //add the textformater and key listeners
        qTextField.setTextFormatter(new TextFormatter<>(change -> {
            // Same shape as gain but with no sign: "12.5" passes, while "0.75" and "-1" fail.
            if (change.getText().matches("[0-9.]*") &&
                    change.getControlNewText().matches("^(\\d{1,2})?((\\.)(\\d?))?")) {
                return change;
            }
            change.setText("");
            return change;
        }));
        qTextField.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                // Q is committed with step 0 on Enter, and with steps of plus or minus 0.1 on Up
                // and Down.
                this.model.confirmQ(qTextField.getText(), 0.0);
            }
            if (event.getCode() == KeyCode.UP) {
                this.model.confirmQ(qTextField.getText(), 0.1);
            }
            if (event.getCode() == KeyCode.DOWN) {
                this.model.confirmQ(qTextField.getText(), -0.1);
            }
        });
        qTextField.focusedProperty().addListener((observable, wasFocused, isFocused) -> {
            if (!isFocused) {
                // Focus loss commits Q unchanged with a zero step.
                this.model.confirmQ(qTextField.getText(), 0.0);
            }
        });
    }
}
