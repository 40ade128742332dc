/*
 * Main window that creates one EditorController for the given channel counts and shares it with
 * five panel controllers. When the FXML loads, each panel's root is placed in its StackPane host.
 * Upgrade and link windows open over this stage, and connect and isConnected pass straight through
 * to the editor controller. A close request opens a save window when needProgram is set; otherwise
 * the window closes and the JavaFX platform exits.
 */
package com.dortatra.miumax.view.controller;

import com.dortatra.miumax.controller.EditorController;
import com.dortatra.miumax.protocol.ProtocolEnum;
import com.dortatra.miumax.serial.Serial;
import com.dortatra.miumax.view.controller.base.AbstractFxmlWindowController;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.layout.StackPane;
import javafx.stage.WindowEvent;

public class DocumentWindowController extends AbstractFxmlWindowController
{
    private final EditorController editorController;

    private final MenuPaneController menuPaneController;
    private final InputPaneController inputPaneController;
    private final OutputPaneController outputPaneController;
    private final DisplayPaneController displayPaneController;
    private final FilterPaneController filterPaneController;

    @FXML
    private StackPane menuPaneHost;
    @FXML
    private StackPane inputPaneHost;
    @FXML
    private StackPane outputPaneHost;
    @FXML
    private StackPane displayPaneHost;
    @FXML
    private StackPane filterPaneHost;

    public DocumentWindowController(int inputChannelCount, int outputChannelCount)
    {
        super(DocumentWindowController.class.getResource("/fxml/DocumentWindow.fxml"), null);

        // The editor controller is created before the panels because every panel constructor takes
        // it.
        this.editorController = new EditorController(this, inputChannelCount, outputChannelCount);

        this.menuPaneController = new MenuPaneController(editorController);
        this.inputPaneController = new InputPaneController(editorController);
        this.outputPaneController = new OutputPaneController(editorController);
        this.displayPaneController = new DisplayPaneController(editorController);
        this.filterPaneController = new FilterPaneController(editorController);
    }

    public void performUpgradeAction()
    {
        new UpgradeWindowController(editorController, getStage()).openWindow();
    }

    public void performOpenLinkWindow(int linkId)
    {
        new LinkWindowController(editorController, linkId, getStage()).openWindow();
    }

    public void refreshLanguage()
    {
        // Each panel is refreshed before this window's own root is rebuilt.
        this.menuPaneController.refreshLanguage();
        this.inputPaneController.refreshLanguage();
        this.outputPaneController.refreshLanguage();
        this.displayPaneController.refreshLanguage();
        this.filterPaneController.refreshLanguage();

        this.makeRoot();
        // The existing scene is kept and only its root is swapped for the rebuilt one.
        this.getScene().setRoot(getRoot());
    }

    public boolean isConnected()
    {
        return editorController.isConnected();
    }

    public void connect(Serial serial, ProtocolEnum protocol)
    {
        // The method name preformConnectDevice is used as the editor controller declares it.
        editorController.preformConnectDevice(serial, protocol);
    }

    @Override
    protected void controllerDidLoadFxml()
    {
        // Base-class loading runs first, so the host panes are injected before panels are added.
        super.controllerDidLoadFxml();

        // Each host receives exactly one panel root, in the order the panels were built.
        this.menuPaneHost.getChildren().add(this.menuPaneController.getPanelRoot());
        this.inputPaneHost.getChildren().add(this.inputPaneController.getPanelRoot());
        this.outputPaneHost.getChildren().add(this.outputPaneController.getPanelRoot());
        this.displayPaneHost.getChildren().add(this.displayPaneController.getPanelRoot());
        this.filterPaneHost.getChildren().add(this.filterPaneController.getPanelRoot());
    }

    @Override
    protected void controllerDidCreateStage()
    {
        super.controllerDidCreateStage();

        // The window has a fixed size with a literal title.
        this.getStage().setResizable(false);
        this.getStage().setTitle("Miumax");
    }

    @Override
    public void onCloseRequest(WindowEvent event)
    {
        // With unsent changes pending, the save window is opened with this window and true, and
        // the application is not exited here.
        if (editorController.needProgram.get()) {
            new SaveWindowController(editorController, this, true).openWindow();
        } else {
            closeWindow();
            // Platform.exit ends the JavaFX application after the window is closed.
            Platform.exit();
        }
    }
}
