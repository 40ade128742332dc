/*
 * Lays out the output panel as four channel setting panes, one ChannelSetPaneController for each
 * index from 0 to 3. The controllers are created with this panel, and their roots are placed into
 * matching StackPane hosts once the FXML loads. A language refresh goes to all four child panes
 * before this panel rebuilds itself.
 */
package com.dortatra.miumax.view.controller;

import com.dortatra.miumax.controller.EditorController;
import com.dortatra.miumax.view.controller.base.AbstractFxmlPanelController;

import javafx.fxml.FXML;
import javafx.scene.layout.StackPane;

public class OutputPaneController extends AbstractFxmlPanelController {
  private final EditorController editorController;
  private final ChannelSetPaneController DAC0PaneController;
  private final ChannelSetPaneController DAC1PaneController;
  private final ChannelSetPaneController DAC2PaneController;
  private final ChannelSetPaneController DAC3PaneController;

  @FXML
  private StackPane DAC0PaneHost;
  @FXML
  private StackPane DAC1PaneHost;
  @FXML
  private StackPane DAC2PaneHost;
  @FXML
  private StackPane DAC3PaneHost;

  public OutputPaneController(EditorController editorController) {
    super(OutputPaneController.class.getResource("/fxml/OutputPane.fxml"), null);
    this.editorController = editorController;
    this.DAC0PaneController = new ChannelSetPaneController(editorController, 0);
    this.DAC1PaneController = new ChannelSetPaneController(editorController, 1);
    this.DAC2PaneController = new ChannelSetPaneController(editorController, 2);
    this.DAC3PaneController = new ChannelSetPaneController(editorController, 3);
  }

  @FXML
  public void link() {

  }

  @Override
  protected void controllerDidLoadFxml() {
    // Each child root is added to a host from the current load, so every run of this method puts
    // the children into the hosts that were just loaded.
    DAC0PaneHost.getChildren().add(DAC0PaneController.getPanelRoot());
    DAC1PaneHost.getChildren().add(DAC1PaneController.getPanelRoot());
    DAC2PaneHost.getChildren().add(DAC2PaneController.getPanelRoot());
    DAC3PaneHost.getChildren().add(DAC3PaneController.getPanelRoot());
  }

  public void refreshLanguage() {
    // The children refresh first, so the roots placed during the rebuild below already carry the
    // new language.
    DAC0PaneController.refreshLanguage();
    DAC1PaneController.refreshLanguage();
    DAC2PaneController.refreshLanguage();
    DAC3PaneController.refreshLanguage();
    makePanel();
  }
}
