/*
 * Builds a panel's node tree from FXML. makePanel loads the file with this object as its
 * controller, installs the result with setPanelRoot and then calls controllerDidLoadFxml, so
 * subclasses can wire their injected fields. loadFxml is package-level so the window base class
 * loads its FXML the same way.
 */
package com.dortatra.miumax.view.controller.base;

import com.dortatra.miumax.i18n.I18N;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;

/**
 * FXMLから構築するパネルControllerの基底クラス
 */
public abstract class AbstractFxmlPanelController extends AbstractPanelController {

    private final URL fxmlURL;
    private final ResourceBundle resources;

    protected AbstractFxmlPanelController(final URL fxmlURL, final ResourceBundle resources) {
        this.fxmlURL = fxmlURL;
        this.resources = resources;
    }

    /**
     * FXMLを読み込み直してパネルを構築する。refreshLanguage から呼ばれるたびに、その時点の言語で作り直す。
     */
    @Override
    protected void makePanel() {
        setPanelRoot(loadFxml(fxmlURL, resources, this));
        controllerDidLoadFxml();
    }

    /**
     * FXMLのコントロールが注入された後に呼ばれる。
     */
    protected abstract void controllerDidLoadFxml();

    /**
     * Loads the FXML with the given controller; a null bundle means the current I18N bundle.
     */
    static Parent loadFxml(final URL fxmlURL, final ResourceBundle resources, final Object controller) {
        // With a null bundle the lookup happens here, at each load, so a reload picks up whatever
        // bundle I18N holds at that moment.
        final FXMLLoader loader = new FXMLLoader(fxmlURL, resources != null ? resources : I18N.getBundle());
        loader.setController(controller);
        try {
            return loader.load();
        } catch (IOException e) {
            // Wrapped so that makePanel and the window base can call it without declaring a
            // checked exception.
            throw new UncheckedIOException(e);
        }
    }
}
