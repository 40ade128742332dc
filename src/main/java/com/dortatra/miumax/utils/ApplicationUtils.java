/*
 * Resolves bundled logo images to URL strings when the class loads and sets the two smaller ones
 * as a stage's window icons.
 */
package com.dortatra.miumax.utils;

import com.dortatra.miumax.MiumaxApplication;

import javafx.scene.image.Image;
import javafx.stage.Stage;

public class ApplicationUtils {

  /**
   * A missing resource makes getResource return null, so toString fails while the class
   * initialises.
   */
  public static final String APP_ICON_16 = MiumaxApplication.class.getResource("/logo/icon_16x16.png").toString();
  public static final String APP_ICON_32 = MiumaxApplication.class.getResource("/logo/icon_32x32.png").toString();
  public static final String APP_ICON_64 = MiumaxApplication.class.getResource("/logo/icon_64x64.png").toString();

  public static void setWindowIcon(Stage stage) {
    Image icon16 =  new Image(APP_ICON_16),
            icon32 = new Image(APP_ICON_32);
    stage.getIcons().addAll(icon16, icon32);
  }
}
