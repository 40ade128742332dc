/*
 * Lets a panel controller build its root node once, on first request, and then hand back the same
 * node. A subclass builds the node in makePanel and stores it with setPanelRoot; getPanelRoot
 * calls makePanel only while no root is stored.
 */
package com.dortatra.miumax.view.controller.base;

import javafx.scene.Parent;

/**
 * パネルControllerの基底クラス
 */
public abstract class AbstractPanelController {

    /**
     * パネルとして扱う際のルート要素
     */
    private Parent panelRoot;

    /**
     * コンストラクタ
     */
    protected AbstractPanelController() {
    }

    /**
     * パネルを取得する。
     */
    public Parent getPanelRoot() {
        // If makePanel never calls setPanelRoot, the assert catches it only when assertions are
        // enabled. Otherwise null is returned, and makePanel runs again on the next call.
        if (this.panelRoot == null) {
            makePanel();
            assert this.panelRoot != null;
        }
        return this.panelRoot;
    }

    /**
     * パネルを構築する
     */
    protected abstract void makePanel();

    /**
     * パネルのルート要素を設定する
     */
    protected final void setPanelRoot(final Parent panelRoot) {
        assert panelRoot != null;
        this.panelRoot = panelRoot;
    }
}
