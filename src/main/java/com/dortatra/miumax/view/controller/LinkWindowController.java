/*
 * Shows a modal dialog that links channel id to one other channel. On load it adds a toggle button
 * for each channel from 0 to 3 that is neither id itself nor already linked. All the buttons share
 * one group, so at most one can be selected. ok passes the chosen channel, or -1 when none is
 * chosen, to the editor controller. cancel instead sets the link target for id to -1.
 */
package com.dortatra.miumax.view.controller;

import com.dortatra.miumax.controller.EditorController;
import com.dortatra.miumax.i18n.I18N;
import com.dortatra.miumax.view.controller.base.AbstractFxmlWindowController;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class LinkWindowController extends AbstractFxmlWindowController {
  private final EditorController editorController;
  private final int id;
  private final ToggleGroup group = new ToggleGroup();
  @FXML
  private HBox buttonHost;


  public LinkWindowController(EditorController editorController, int id, Stage window) {
    super(LinkWindowController.class.getResource("/fxml/LinkWindow.fxml"), null, window);
    this.editorController = editorController;
    this.id = id;
  }

  @FXML
  public void ok() {
    int target = -1;
    // The first selected toggle wins, and target stays -1 if nothing is selected. For example,
    // with id 1 and channel 2 already linked, only buttons 0 and 3 exist, and choosing 3 sends
    // performLinkAction(1, 3).
    for (Node node : buttonHost.getChildren()) {
      if (node instanceof ToggleButton button) {
        if (button.isSelected()) {
          target = (int)button.getUserData();
          break;
        }
      }
    }
    editorController.performLinkAction(id, target);
    closeWindow();
  }

  @FXML
  public void cancel() {
    editorController.getLinkTarget(id).set(-1);
    closeWindow();
  }

  @Override
  protected void controllerDidLoadFxml() {
    super.controllerDidLoadFxml();
    for (int i = 0; i < 4; i++) {
      if (i != id && !editorController.isLinked(i)) {
        ToggleButton button = new ToggleButton(editorController.getChannelName(i).get());
        button.setUserData(i);
        button.setToggleGroup(group);
        buttonHost.getChildren().add(button);
      }
    }
  }

  @Override
  protected void controllerDidCreateStage() {
    super.controllerDidCreateStage();
    getStage().setTitle(I18N.getString("window.link.title"));
    getStage().initModality(Modality.APPLICATION_MODAL);
    getStage().setResizable(false);
  }

  @Override
  public void onCloseRequest(WindowEvent event) {
    closeWindow();
  }
}
