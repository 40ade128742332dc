/*
 * Runs the program as it starts for real, with the tests in a fixed order sharing one application
 * and its first window. The first test starts the application and checks the disconnected window.
 * The next two create a port under /dev, start the device process from TestSupport.standIn on it
 * and wait for the application's own probe to connect; both are skipped where /dev is not
 * writable. The last test closes the window with nothing unsaved.
 */
package com.dortatra.miumax;

import static com.dortatra.miumax.TestSupport.editorOf;
import static com.dortatra.miumax.TestSupport.find;
import static com.dortatra.miumax.TestSupport.fx;
import static com.dortatra.miumax.TestSupport.onFx;
import static com.dortatra.miumax.TestSupport.settings;
import static com.dortatra.miumax.TestSupport.standIn;
import static com.dortatra.miumax.TestSupport.stop;
import static com.dortatra.miumax.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.dortatra.miumax.controller.EditorController;
import com.dortatra.miumax.view.controller.DocumentWindowController;
import com.dortatra.miumax.view.enums.DeviceStatus;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program as Launcher starts it: one application, its window and its device probe. It closes
 * the program at the end, so it runs last.
 */
@Order(Integer.MAX_VALUE)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ApplicationTest {

    /**
     * The status label's text fill while connected, checked after each language switch so that the
     * rebuilt panels and the window's stylesheets must leave it unchanged.
     */
    private static final Color CONNECTED_GREEN = Color.web("#09FF00");

    /**
     * Set by the first test and read by every later one, so the later tests depend on it having
     * run.
     */
    private static MiumaxApplication application;
    private static DocumentWindowController window;

    /**
     * Read from the scene each time, so that lookups see the current node tree after a language
     * switch rebuilds the panels.
     */
    private static Parent root() {
        return window.getScene().getRoot();
    }

    /**
     * The status label's text fill after a CSS pass, which the window's styles must not override.
     */
    private static Paint statusFill() throws Exception {
        return onFx(() -> {
            // applyCss forces a style pass now, so the fill read back includes whatever the
            // stylesheets apply on top of the value set from code.
            root().applyCss();
            return ((Label) find(root(), "#noticeLabel")).getTextFill();
        });
    }

    private static String status() throws Exception {
        return onFx(() -> ((Label) find(root(), "#noticeLabel")).getText());
    }

    @Test
    @Order(1)
    void startOpensTheMainWindowDisconnected() throws Exception {
        // start gets a fresh Stage and runs on the FX thread, where JavaFX requires stages to be
        // built.
        application = new MiumaxApplication();
        fx(() -> application.start(new Stage()));
        // The first document window is the one start opened; every later test works on it.
        window = application.getDocumentWindowControllers().get(0);
        Stage stage = window.getStage();
        assertTrue(stage.isShowing());
        assertEquals("Miumax", stage.getTitle());
        assertEquals(2, stage.getIcons().size());
        assertEquals(com.dortatra.miumax.i18n.I18N.getString("status.disconnected"), status());
        // Each host pane must hold exactly one child, the panel built into it.
        for (String host : new String[]{"#menuPaneHost", "#inputPaneHost", "#outputPaneHost", "#displayPaneHost", "#filterPaneHost"}) {
            assertEquals(1, ((StackPane) find(root(), host)).getChildren().size(), host);
        }
    }

    @Test
    @Order(2)
    void probeFindsTheDeviceOnAUsbPortAndLosesItWhenItStops(@TempDir Path dir) throws Exception {
        // The port gets a USB-style name under /dev, where the application's probe must find it
        // unaided; nothing here passes the path to the application.
        Path port = Path.of("/dev/ttyUSB9");
        // When /dev is not writable the test is skipped, not failed.
        assumeTrue(Files.isWritable(port.getParent()), "making a port under /dev needs root");
        EditorController editor = editorOf(window);
        // master volume -6 dB in the device's memory
        Process device = standIn(port, settings(dir.resolve("eeprom.miumax"), Map.of(2, 0xc0, 3, 0xc0)));
        try {
            // waitFor polls on the FX thread every 100 ms for up to 20 s, so the probe has that
            // long to find the port.
            waitFor(() -> editor.deviceStatus.get() == DeviceStatus.CONNECTED, "the probe to connect");
            assertEquals(-6.0, editor.getDeviceModel().volume.get().doubleValue());
            // The model's -6 must also reach the menu panel's label, formatted with one decimal
            // and "dB".
            assertEquals("-6.0dB", onFx(() -> ((Label) find(root(), "#volumeTextLabel")).getText()));
        } finally {
            // Stopped in finally, so a failed assertion does not leave the process holding the
            // port for the next test.
            stop(device);
        }
        // Once the process ends, the editor must notice the loss on its own, with no call from the
        // test.
        waitFor(() -> editor.deviceStatus.get() == DeviceStatus.DISCONNECTED, "the device to be lost");
    }

    @Test
    @Order(3)
    void languageRadiosRebuildThePanels(@TempDir Path dir) throws Exception {
        Path port = Path.of("/dev/ttyUSB9");
        assumeTrue(Files.isWritable(port.getParent()), "making a port under /dev needs root");
        EditorController editor = editorOf(window);
        Process device = standIn(port, dir.resolve("eeprom.miumax"));
        try {
            waitFor(() -> editor.deviceStatus.get() == DeviceStatus.CONNECTED, "the probe to connect");
            // fire runs on the FX thread and triggers the panel rebuild; every lookup after it
            // reaches the newly built nodes.
            fx(() -> ((RadioButton) find(root(), "#languageZhRadioButton")).fire());
            assertEquals("已连接", status());
            // The fill must survive the rebuild in each language, not only in the first one.
            assertEquals(CONNECTED_GREEN, statusFill());
            assertEquals("写入", onFx(() -> ((Button) find(root(), "#programButton")).getText()));
            assertTrue(((RadioButton) find(root(), "#languageZhRadioButton")).isSelected());

            fx(() -> ((RadioButton) find(root(), "#languageEnRadioButton")).fire());
            assertEquals("Connected", status());
            assertEquals(CONNECTED_GREEN, statusFill());
            assertTrue(((RadioButton) find(root(), "#languageEnRadioButton")).isSelected());
        } finally {
            stop(device);
        }
        waitFor(() -> editor.deviceStatus.get() == DeviceStatus.DISCONNECTED, "the device to be lost");
    }

    @Test
    @Order(4)
    void closingWithoutUnsavedChangesEndsTheProgram() throws Exception {
        // The close request goes through the window's consumed-event handler; with no unsaved edit
        // the window must close at once, with no dialog, and this test runs after all the others.
        assertFalse(onFx(() -> {
            Stage stage = window.getStage();
            stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
            return stage.isShowing();
        }));
    }
}
