/*
 * Builds a window from FXML lazily, in a fixed chain: getStage asks getScene, which asks getRoot,
 * which loads the FXML through the panel base's loadFxml. The hooks therefore run in order:
 * controllerDidLoadFxml after injection, then controllerDidCreateStage once the stage has its
 * owner, scene and close handler. Closing is left to the subclass's onCloseRequest, which can call
 * closeWindow.
 */
package com.dortatra.miumax.view.controller.base;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

/**
 * FXMLから構築するウィンドウControllerの基底クラス
 */
public abstract class AbstractFxmlWindowController {

    private final URL fxmlURL;
    private final ResourceBundle resources;
    private final Stage owner;

    private Parent root;
    private Scene scene;
    private Stage stage;

    protected AbstractFxmlWindowController(final URL fxmlURL, final ResourceBundle resources) {
        this(fxmlURL, resources, null);
    }

    protected AbstractFxmlWindowController(final URL fxmlURL, final ResourceBundle resources, final Stage owner) {
        this.fxmlURL = fxmlURL;
        this.resources = resources;
        this.owner = owner;
    }

    public Parent getRoot() {
        if (this.root == null) {
            makeRoot();
        }
        return this.root;
    }

    /**
     * FXMLを読み込み直してルート要素を作る。
     */
    protected void makeRoot() {
        // makeRoot replaces root but not the scene, so once getScene has run, the scene keeps the
        // old root unless a subclass sets it.
        this.root = AbstractFxmlPanelController.loadFxml(fxmlURL, resources, this);
        controllerDidLoadFxml();
    }

    public Scene getScene() {
        if (this.scene == null) {
            this.scene = new Scene(getRoot());
        }
        return this.scene;
    }

    /**
     * Built once. Close requests are consumed and handed to onCloseRequest, which decides whether
     * the window closes.
     */
    public Stage getStage() {
        if (this.stage == null) {
            this.stage = new Stage();
            if (this.owner != null) {
                // initOwner must come before the stage is first shown; here it runs while the
                // stage is being built, before anyone receives it.
                this.stage.initOwner(this.owner);
            }
            this.stage.setScene(getScene());
            this.stage.setOnCloseRequest(event -> {
                event.consume();
                onCloseRequest(event);
            });
            // Runs once per stage, after the scene and the close handler are set, so a subclass
            // can add a title or icons.
            controllerDidCreateStage();
        }
        return this.stage;
    }

    public void openWindow() {
        getStage().show();
        // toFront also raises a window that was already showing.
        getStage().toFront();
    }

    public void closeWindow() {
        getStage().close();
    }

    protected void controllerDidLoadFxml() {
    }

    protected void controllerDidCreateStage() {
    }

    public abstract void onCloseRequest(WindowEvent event);
}
