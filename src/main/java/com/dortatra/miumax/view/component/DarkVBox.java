package com.dortatra.miumax.view.component;

import java.util.Objects;

import javafx.scene.layout.VBox;

/**
 * The main window's root: gives the window's dark colours at user-agent level, in addition to
 * modena, so that a colour set from code (such as the status label's) wins over them.
 */
public class DarkVBox extends VBox {

  private static final String STYLESHEET = Objects.requireNonNull(DarkVBox.class.getResource("/css/dark.css")).toExternalForm();

  @Override
  public String getUserAgentStylesheet() {
    return STYLESHEET;
  }
}
