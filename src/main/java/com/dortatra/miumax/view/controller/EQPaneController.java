/*
 * Equalizer panel with an enable checkbox, a reset button and a row of ten band panels, each an
 * EQSetPaneController built with an index from 0 to 9. The band row is disabled while enable is
 * unchecked. Reset asks the device model to reset every band of the EQ selected by model.id.
 */
package com.dortatra.miumax.view.controller;

import com.dortatra.miumax.controller.EditorController;
import com.dortatra.miumax.i18n.I18N;
import com.dortatra.miumax.view.controller.base.AbstractFxmlPanelController;
import com.dortatra.miumax.view.model.EQPaneModel;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;

public class EQPaneController extends AbstractFxmlPanelController
{
    private final EditorController editorController;
    private final EQPaneModel model;

    private final EQSetPaneController[] eqSetPaneControllers;

    @FXML
    private CheckBox enableCheckBox;
    @FXML
    private HBox eqSetPaneHost;
    @FXML
    private Button resetButton;

    public EQPaneController(EditorController editorController)
    {
        super(EQPaneController.class.getResource("/fxml/EQPane.fxml"), null);

        this.editorController = editorController;
        this.model = new EQPaneModel(editorController);

        // Ten bands, indexed 0 to 9; the reset loop below relies on the same count.
        eqSetPaneControllers = new EQSetPaneController[10];
        for (int i = 0; i < eqSetPaneControllers.length; i++) {
            eqSetPaneControllers[i] = new EQSetPaneController(editorController, i);
        }
    }

    @FXML
    private void reset()
    {
        for (int i = 0; i < 10; i++) {
            // model.id is read on each pass, so the reset targets whichever EQ the model currently
            // points at.
            editorController.getDeviceModel().resetEqSet(model.id.get().intValue(), i);
        }
    }

    @Override
    protected void controllerDidLoadFxml()
    {
        resetButton.setTooltip(new Tooltip(I18N.getString("tip.reset")));
        enableCheckBox.selectedProperty().bindBidirectional(model.enable.property());
        enableCheckBox.setTooltip(new Tooltip(I18N.getString("tip.mute")));
        // Bound to the checkbox, which is itself bound both ways to model.enable, so the band row
        // follows the model as well.
        eqSetPaneHost.disableProperty().bind(enableCheckBox.selectedProperty().not());

        for (EQSetPaneController c : eqSetPaneControllers) {
            // Bands are added in index order, so band 0, labelled 1, sits leftmost in the HBox.
            eqSetPaneHost.getChildren().add(c.getPanelRoot());
        }
    }

    public void refreshLanguage()
    {
        // Only this panel is rebuilt; the band panels read no I18N strings.
        this.makePanel();
    }
}
