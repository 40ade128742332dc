/*
 * Tests the firmware upgrade end to end against a device process reached through a port path in a
 * temporary directory. The process starts in boot-load mode and is found with the boot-load
 * protocol. It is then connected to a document window, whose editor reports NEED_UPGRADE. Firing
 * the upgrade button opens the upgrade window. The test waits for that window to close, then
 * checks the success notice and that the editor is DISCONNECTED. Last, it reconnects with the car
 * protocol, re-enters boot-load mode and expects the 64 values read back to be 0 through 63.
 */
package com.dortatra.miumax.view.controller;

import static com.dortatra.miumax.TestSupport.editorOf;
import static com.dortatra.miumax.TestSupport.find;
import static com.dortatra.miumax.TestSupport.fx;
import static com.dortatra.miumax.TestSupport.onFx;
import static com.dortatra.miumax.TestSupport.pack;
import static com.dortatra.miumax.TestSupport.standIn;
import static com.dortatra.miumax.TestSupport.stop;
import static com.dortatra.miumax.TestSupport.waitFor;
import static com.dortatra.miumax.TestSupport.window;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dortatra.miumax.controller.EditorController;
import com.dortatra.miumax.i18n.I18N;
import com.dortatra.miumax.protocol.ProtocolEnum;
import com.dortatra.miumax.serial.DataPack;
import com.dortatra.miumax.serial.Serial;
import com.dortatra.miumax.view.enums.DeviceStatus;

import java.nio.file.Path;
import java.util.stream.IntStream;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpgradeWindowControllerTest {

    @Test
    void upgradeWritesTheFirmwareImageIntoADeviceInBootLoadMode(@TempDir Path dir) throws Exception {
        Path port = dir.resolve("ttyUSB0");
        // The eeprom.miumax path sits in the per-test temporary directory, so no image is shared
        // between runs.
        Process device = standIn(port, dir.resolve("eeprom.miumax"), "--boot");
        try {
            // The probe's order: the car protocol gets no answer, the boot-load protocol does.
            assertNull(Serial.searchDevice(port.toString(), ProtocolEnum.CAR_PROTOCOL));
            Serial serial = Serial.searchDevice(port.toString(), ProtocolEnum.BOOT_LOAD_PROTOCOL);
            assertNotNull(serial);
            // The window is built, connected and opened inside onFx, whose result is the
            // controller the rest of the test drives.
            DocumentWindowController window = onFx(() -> {
                DocumentWindowController controller = new DocumentWindowController(2, 6);
                controller.connect(serial, ProtocolEnum.BOOT_LOAD_PROTOCOL);
                controller.openWindow();
                return controller;
            });
            EditorController editor = editorOf(window);
            // Connecting over the boot-load protocol leaves the editor in NEED_UPGRADE, which is
            // what enables the upgrade path below.
            assertEquals(DeviceStatus.NEED_UPGRADE, editor.deviceStatus.get());

            fx(() -> ((Button) find(window.getRoot(), "#upgradeButton")).fire());
            Stage upgrade = window(I18N.getString("window.upgrade.title"));
            // The notice label is still read after the window has closed, so its text must outlive
            // the window.
            waitFor(() -> !upgrade.isShowing(), "the upgrade to end");
            assertEquals(I18N.getString("window.upgrade.upgradeSuccess"),
                    onFx(() -> ((Label) find(upgrade.getScene().getRoot(), "#notice")).getText()));
            // A successful upgrade drops the connection, which is why the port is probed afresh
            // below.
            assertEquals(DeviceStatus.DISCONNECTED, editor.deviceStatus.get());
            fx(window::closeWindow);

            // Rebooted into application mode: back into boot-load mode as intoBoot asks, then
            // read the first flash page back as the upgrade's verification does.
            Serial again = Serial.searchDevice(port.toString(), ProtocolEnum.CAR_PROTOCOL);
            assertNotNull(again, "the device came back in application mode");
            again.send(ProtocolEnum.CAR_PROTOCOL, pack(1, "WRITE:DEVICE_UPGRADE/FLASH/", true), 5, 10);
            DataPack page = again.send(ProtocolEnum.BOOT_LOAD_PROTOCOL, pack(0x800, "READ:READ_FLASH/SIZE/", 64), 5, 10);
            again.closePort();
            assertArrayEquals(IntStream.range(0, 64).boxed().toArray(Integer[]::new), (Integer[]) page.getParameter());
        } finally {
            // Stopping in finally keeps the process from outliving a failed assertion.
            stop(device);
        }
    }
}
