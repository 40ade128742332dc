/*
 * Asks in a modal notice window whether to save the preset to the DSP, either on its own or while
 * a document window is closing, which the closed flag marks. Yes starts a SaveService, whose task
 * runs performSavePresetToDSPAction off the UI thread and shows a saving message with every button
 * disabled. Once the task's value updates to true, this window closes, and the document window
 * closes too when closed is set. No closes this window; when closed is set, it also clears
 * needProgram and closes the document window.
 */
package com.dortatra.miumax.view.controller;

import com.dortatra.miumax.controller.EditorController;
import com.dortatra.miumax.i18n.I18N;
import com.dortatra.miumax.view.controller.base.AbstractFxmlWindowController;

import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Modality;
import javafx.stage.WindowEvent;

public class SaveWindowController extends AbstractFxmlWindowController {
  private final EditorController editorController;
  private final DocumentWindowController documentWindowController;
  private final boolean closed;
  private boolean program = false;

  @FXML
  public Label notice;
  @FXML
  public Button cancelButton;
  @FXML
  public Button noButton;
  @FXML
  public Button yesButton;


  public SaveWindowController(EditorController editorController, DocumentWindowController documentWindowController, boolean closed) {
    super(SaveWindowController.class.getResource("/fxml/NoticeWindow.fxml"), null, documentWindowController.getStage());

    this.editorController = editorController;
    this.documentWindowController = documentWindowController;
    this.closed = closed;
  }

  @Override
  protected void controllerDidLoadFxml() {
    super.controllerDidLoadFxml();
    // Cancel is shown only when the question comes from closing, where backing out keeps the
    // document window open.
    cancelButton.setVisible(closed);
  }

  @FXML
  public void ok() {
    new SaveService().start();
  }

  @FXML
  public void dont() {
    closeWindow();
    if (closed) {
      editorController.needProgram.set(false);
      documentWindowController.closeWindow();
    }
  }

  @FXML
  public void cancel() {
    closeWindow();
  }

  @Override
  protected void controllerDidCreateStage() {
    super.controllerDidCreateStage();
    getStage().setTitle(I18N.getString("window.save"));
    getStage().initModality(Modality.APPLICATION_MODAL);
    getStage().setResizable(false);
  }

  @Override
  public void onCloseRequest(WindowEvent event) {
    // While the save runs, program is true, so a close request on this window is ignored.
    if (!program)
      closeWindow();
  }


  class SaveService extends Service<Boolean> {
    @Override
    protected Task<Boolean> createTask() {
      return new Task<>() {
        @Override
        protected void updateValue(Boolean value) {
          super.updateValue(value);
          if (value) {
            closeWindow();
            if (closed)
              documentWindowController.closeWindow();
          }
        }

        @Override
        protected void updateMessage(String message) {
          super.updateMessage(message);
          // The task may post messages from its own thread, so the label and button updates go
          // through Platform.runLater onto the FX thread.
          Platform.runLater(() -> {
            notice.setText(message);
            noButton.setDisable(true);
            yesButton.setDisable(true);
            cancelButton.setDisable(true);
          });
        }

        @Override
        protected Boolean call() {
          program = true;
          updateMessage(I18N.getString("status.saving"));
          editorController.performSavePresetToDSPAction();
          program = false;
          return true;
        }
      };
    }
  }
}
