/*
 * Filter panel that hosts a high-pass PassFilterSetPaneController, a low-pass
 * PassFilterSetPaneController and an EQPaneController, each sharing the same editor controller.
 * After the FXML loads, each child root goes into its own StackPane host, and all three hosts are
 * disabled while model.enable is false. A language refresh rebuilds the three children and then
 * this panel.
 */
package com.dortatra.miumax.view.controller;

import com.dortatra.miumax.controller.EditorController;
import com.dortatra.miumax.view.controller.base.AbstractFxmlPanelController;
import com.dortatra.miumax.view.enums.PassFilterType;
import com.dortatra.miumax.view.model.FilterPaneModel;

import javafx.beans.property.BooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

public class FilterPaneController extends AbstractFxmlPanelController
{
    private final EditorController editorController;
    private final FilterPaneModel model;

    private final ToggleGroup group = new ToggleGroup();

    private final PassFilterSetPaneController hpSetPaneController;
    private final PassFilterSetPaneController lpSetPaneController;
    private final EQPaneController eqPaneController;

    @FXML
    private HBox buttonHost;
    @FXML
    private StackPane hpPaneHost;
    @FXML
    private StackPane lpPaneHost;
    @FXML
    private StackPane eqPaneHost;

    public FilterPaneController(EditorController editorController)
    {
        // The path starts with "/", so it resolves from the classpath root whichever class
        // performs the lookup.
        super(InputPaneController.class.getResource("/fxml/FilterPane.fxml"), null);

        this.editorController = editorController;
        this.model = new FilterPaneModel(editorController);

        // The two pass-filter panels share one class and differ only in the PassFilterType they
        // are given.
        hpSetPaneController = new PassFilterSetPaneController(editorController, PassFilterType.hp);
        lpSetPaneController = new PassFilterSetPaneController(editorController, PassFilterType.lp);
        eqPaneController = new EQPaneController(editorController);
    }

    @Override
    protected void controllerDidLoadFxml()
    {
        // The cast exposes not(), so the whole high-pass host is disabled whenever the filter
        // section is off.
        hpPaneHost.disableProperty().bind(((BooleanProperty) model.enable.property()).not());
        hpPaneHost.getChildren().add(hpSetPaneController.getPanelRoot());

        // The low-pass and EQ hosts follow the same enable flag.
        lpPaneHost.disableProperty().bind(((BooleanProperty) model.enable.property()).not());
        lpPaneHost.getChildren().add(lpSetPaneController.getPanelRoot());

        eqPaneHost.disableProperty().bind(((BooleanProperty) model.enable.property()).not());
        eqPaneHost.getChildren().add(eqPaneController.getPanelRoot());
    }

    public void refreshLanguage()
    {
        // Children are refreshed before makePanel rebuilds this panel's own FXML.
        hpSetPaneController.refreshLanguage();
        lpSetPaneController.refreshLanguage();
        eqPaneController.refreshLanguage();

        this.makePanel();
    }
}
