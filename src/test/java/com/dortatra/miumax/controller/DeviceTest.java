/*
 * Joins the editor to the device process from TestSupport.standIn, which runs on a port link
 * inside a temporary directory, so no root rights are needed. connect() finds the device with
 * Serial.searchDevice off the FX thread, then builds a DocumentWindowController and connects it on
 * the FX thread. The tests cover loading the device memory, edits read back on reconnection,
 * Program writing to the EEPROM file, the unsaved-changes dialog, and a port where nothing
 * answers. The process is stopped after each test.
 */
package com.dortatra.miumax.controller;

import static com.dortatra.miumax.TestSupport.editorOf;
import static com.dortatra.miumax.TestSupport.find;
import static com.dortatra.miumax.TestSupport.fx;
import static com.dortatra.miumax.TestSupport.onFx;
import static com.dortatra.miumax.TestSupport.settings;
import static com.dortatra.miumax.TestSupport.standIn;
import static com.dortatra.miumax.TestSupport.stop;
import static com.dortatra.miumax.TestSupport.waitFor;
import static com.dortatra.miumax.TestSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortatra.miumax.model.DeviceModel;
import com.dortatra.miumax.protocol.ProtocolEnum;
import com.dortatra.miumax.serial.Serial;
import com.dortatra.miumax.view.controller.DocumentWindowController;
import com.dortatra.miumax.view.enums.DeviceStatus;
import com.dortatra.miumax.view.enums.OctType;
import com.dortatra.miumax.view.enums.PassFilterType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javafx.scene.control.Button;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The editor against the DSP stand-in, joined as MiumaxApplication joins them: Serial.searchDevice,
 * then DocumentWindowController.connect.
 */
class DeviceTest {

    /**
     * A new directory per test holds the port link, the EEPROM file and the process log, so tests
     * never share device memory.
     */
    @TempDir
    Path dir;

    /**
     * The running device process. A test that restarts the device reassigns it, so the process
     * stopped after the test is the last one started.
     */
    private Process device;

    @AfterEach
    void stopDevice() throws Exception {
        // Null when the test failed before starting a process.
        if (device != null) {
            stop(device);
        }
    }

    private Path port() {
        return dir.resolve("ttyUSB0");
    }

    private DocumentWindowController connect() throws Exception {
        // Returns null when nothing answers the device-info request; the assertion message makes
        // that failure readable.
        Serial serial = Serial.searchDevice(port().toString(), ProtocolEnum.CAR_PROTOCOL);
        assertNotNull(serial, "the stand-in answers the device-info request");
        return onFx(() -> {
            DocumentWindowController window = new DocumentWindowController(2, 6);
            window.connect(serial, ProtocolEnum.CAR_PROTOCOL);
            return window;
        });
    }

    @Test
    void connectingLoadsTheDeviceMemoryIntoTheModel() throws Exception {
        // master volume -6 dB (float c0c00000), output 2 band 3 at -4.5 dB (0xd3)
        Path eeprom = settings(dir.resolve("eeprom.miumax"), Map.of(2, 0xc0, 3, 0xc0, 15 + 2 * 83 + 4 + 3 * 6 + 2, 0xd3));
        device = standIn(port(), eeprom);
        // connect() returns after the window has connected, so the model below already holds the
        // loaded values.
        DocumentWindowController window = connect();
        EditorController editor = editorOf(window);
        assertEquals(DeviceStatus.CONNECTED, editor.deviceStatus.get());
        assertEquals(-6.0, editor.getDeviceModel().volume.get().doubleValue());
        assertEquals(-4.5, editor.getDeviceModel().getEQSetGain(2, 3).get().doubleValue());
        assertFalse(editor.needProgram.get(), "loading is no edit");
        fx(editor::preformLostDevice);
        // the heartbeat, ending on the cleared port, reports the loss once more
        fx(editor::preformLostDevice);
        // After both calls the status must settle at DISCONNECTED, so a second loss report does no
        // harm.
        assertEquals(DeviceStatus.DISCONNECTED, editor.deviceStatus.get());
    }

    @Test
    void anEditReachesTheDeviceAndComesBackOnTheNextConnection() throws Exception {
        device = standIn(port(), dir.resolve("eeprom.miumax"));
        EditorController first = editorOf(connect());
        // The edits cover one setting of each kind: master enable, input gain, output phase and
        // delay, pass-filter frequency and slope, EQ Q and EQ enable.
        fx(() -> {
            DeviceModel model = first.getDeviceModel();
            model.volumeEnable.set(false);
            model.inputChannelModels[1].gain.set(-12.5);
            model.getOutputChannelPhase(3).set(true);
            model.getOutputChannelDelay(2).set(2.5);
            model.getPassFilterFreq(1, PassFilterType.hp).set(120);
            model.getPassFilterOct(1, PassFilterType.lp).set(OctType.OCT_18);
            model.getEQSetQ(0, 9).set(4.2);
            model.getEQEnable(5).set(false);
        });
        // needProgram turns true, yet Program is never pressed: the second connection must still
        // read every edit back from the device.
        assertTrue(first.needProgram.get());
        // Releases the port before the second connect opens it again.
        fx(first::preformLostDevice);

        DeviceModel model = editorOf(connect()).getDeviceModel();
        assertFalse(model.volumeEnable.get());
        assertEquals(-12.5, model.inputChannelModels[1].gain.get().doubleValue());
        assertTrue(model.getOutputChannelPhase(3).get());
        assertEquals(2.5, model.getOutputChannelDelay(2).get().doubleValue());
        assertEquals(120, model.getPassFilterFreq(1, PassFilterType.hp).get().intValue());
        assertEquals(OctType.OCT_18, model.getPassFilterOct(1, PassFilterType.lp).get());
        assertEquals(4.2, model.getEQSetQ(0, 9).get().doubleValue());
        assertFalse(model.getEQEnable(5).get());
    }

    @Test
    void programmedSettingsSurviveARestartOfTheDevice() throws Exception {
        Path eeprom = dir.resolve("eeprom.miumax");
        device = standIn(port(), eeprom);
        DocumentWindowController window = connect();
        EditorController editor = editorOf(window);
        // 25000 is above the EQ frequency range; the EEPROM check below shows the clamped value
        // was sent.
        fx(() -> {
            editor.getDeviceModel().getOutputChannelGain(1).set(-20);
            editor.getDeviceModel().getEQSetFreq(1, 0).set(25000);
            window.getStage().show();
            ((Button) find(window.getRoot(), "#programButton")).fire();
        });
        // window(title) polls until a showing stage with that title exists, because the dialog
        // opens from the button's handler.
        Stage dialog = window("Program");
        fx(() -> ((Button) find(dialog.getScene().getRoot(), "#yesButton")).fire());
        waitFor(() -> !dialog.isShowing(), "the program dialog to close");
        assertFalse(editor.needProgram.get());
        // The EEPROM file is read as the whitespace-separated hex bytes that the device process
        // writes.
        String[] programmed = Files.readString(eeprom).trim().split("\\s+");
        // output 1 band 0's frequency, little-endian: the device got the clamped 20000
        assertEquals("20 4e", programmed[15 + 83 + 4] + " " + programmed[15 + 83 + 5]);
        // The editor drops the port and the window closes before the process is stopped, so
        // nothing is still talking to it.
        fx(() -> {
            editor.preformLostDevice();
            window.closeWindow();
        });
        stop(device);

        // A new process on the same EEPROM file, so the -20 can come back only from what Program
        // stored there.
        device = standIn(port(), eeprom);
        assertEquals(-20.0, editorOf(connect()).getDeviceModel().getOutputChannelGain(1).get().doubleValue());
    }

    @Test
    void closingWithUnsavedChangesAsksFirst() throws Exception {
        device = standIn(port(), dir.resolve("eeprom.miumax"));
        DocumentWindowController window = connect();
        EditorController editor = editorOf(window);
        // Opening, editing and the close request happen in one FX task, so the dialog has been
        // requested by the time the task returns.
        Stage stage = onFx(() -> {
            window.openWindow();
            editor.getDeviceModel().getEQSetFreq(4, 4).set(600);
            window.getStage().fireEvent(new WindowEvent(window.getStage(), WindowEvent.WINDOW_CLOSE_REQUEST));
            return window.getStage();
        });
        Stage dialog = window("Program");
        fx(() -> ((Button) find(dialog.getScene().getRoot(), "#cancelButton")).fire());
        // Cancel must leave both the window and the unsaved state in place.
        assertTrue(onFx(stage::isShowing), "Cancel keeps the window");

        // A second close request must ask again, since nothing was programmed or discarded.
        fx(() -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
        Stage again = window("Program");
        fx(() -> ((Button) find(again.getScene().getRoot(), "#noButton")).fire());
        assertFalse(onFx(stage::isShowing), "No closes the window");
        // No discards the edit: needProgram is cleared as the window closes.
        assertFalse(editor.needProgram.get());
        fx(editor::preformLostDevice);
    }

    @Test
    void aPortWhereNothingAnswersGivesNoDevice() throws Exception {
        // A pseudo-terminal whose other end nobody writes is linked at the port path, so opening
        // it succeeds but no reply ever comes; the process sleeps 60 s, longer than the test.
        device = new ProcessBuilder("python3", "-c", "import os, pty, sys, time; m, s = pty.openpty(); "
                + "os.symlink(os.ttyname(s), sys.argv[1]); time.sleep(60)", port().toString()).start();
        waitFor(() -> Files.exists(port()), "the silent port");
        // Both protocols must give null, not an exception, when nothing answers.
        assertNull(Serial.searchDevice(port().toString(), ProtocolEnum.CAR_PROTOCOL));
        assertNull(Serial.searchDevice(port().toString(), ProtocolEnum.BOOT_LOAD_PROTOCOL));
    }
}
