/*
 * Upgrades a connected device's firmware over the serial port from a modal notice window that has
 * no usable buttons. When the window opens, the bundled Intel HEX resource is parsed straight away
 * into a flash image and an EEPROM image, both prefilled with "ff". If parsing succeeds, a
 * background service does the rest: it enters boot mode when the device is in INIT, erases flash,
 * and writes each non-blank 64-byte flash page from 0x800 and every 32-byte EEPROM block, reading
 * each one back to check it. The upgrading flag makes close requests do nothing until the service
 * reports its outcome, reboots on success, calls preformLostDevice and closes the window.
 */
package com.dortatra.miumax.view.controller;

import com.dortatra.miumax.controller.EditorController;
import com.dortatra.miumax.exception.SerialDataFormatErrorException;
import com.dortatra.miumax.exception.SerialIsClosedException;
import com.dortatra.miumax.exception.SerialWriteFailedException;
import com.dortatra.miumax.exception.UnknownFunctionException;
import com.dortatra.miumax.i18n.I18N;
import com.dortatra.miumax.protocol.ProtocolEnum;
import com.dortatra.miumax.serial.DataPack;
import com.dortatra.miumax.view.controller.base.AbstractFxmlWindowController;
import com.dortatra.miumax.view.enums.DeviceStatus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class UpgradeWindowController extends AbstractFxmlWindowController {
    private final EditorController editorController;
    private final Stage ownerWindow;
    /**
     * Record types are compared against the two lowercased type characters, and extended types
     * against the first four data characters of a type "04" record; "0000" selects flash, "0020"
     * selects EEPROM and "0030" selects configuration.
     */
    public static final String PROGRAM_MEMORY = "00";
    public static final String END_WORDS = "01";
    public static final String EXTENDED_MEMORY = "04";
    public static final String FLASH_WORDS = "0000";
    public static final String MCU_FLASH_WORDS = "0020";
    public static final String CONFIGURATION_WORDS = "0030";
    /**
     * Flash image with one lowercase two-character hex byte per slot, indexed by the 16-bit record
     * address, so 65536 slots cover every possible offset.
     */
    private final String[] mcuFlashBuffer = new String[65536];
    /**
     * EEPROM image; EEPROM records must address 0..255, since higher indexes fall outside the
     * array.
     */
    private final String[] mcuEEpromBuffer = new String[256];
    @FXML
    public Label notice;
    @FXML
    public Button cancelButton, noButton, yesButton;
    private final BooleanProperty fileLoad = new SimpleBooleanProperty(false);
    private final BooleanProperty upgrading = new SimpleBooleanProperty(false);
    /**
     * Region chosen by the latest extended-address record; saveMcuHex routes data bytes by this
     * value, and "MCU_CONFIG" matches none of its cases, so configuration bytes are dropped.
     */
    private String dataType = "MCU_FLASH";

    public UpgradeWindowController(EditorController editorController, Stage ownerWindow) {
        super(UpgradeWindowController.class.getResource("/fxml/NoticeWindow.fxml"), null, ownerWindow);
        this.editorController = editorController;
        this.ownerWindow = ownerWindow;
    }

    @FXML
    public void ok() {
        // Runs on the caller's thread; upgrading is set before the service starts so a close
        // request during the upgrade is ignored.
        if (loadMcuHexFile()) {
            fileLoad.set(true);
            Platform.runLater(() -> notice.setText(I18N.getString("window.upgrade.fileLoadSuccess")));
            upgrading.set(true);
            new UpgradeService().start();
        } else {
            fileLoad.set(false);
            Platform.runLater(() -> notice.setText(I18N.getString("window.upgrade.fileLoadFail")));
        }
    }

    @FXML
    public void dont() {
        closeWindow();
    }

    @FXML
    public void cancel() {
        closeWindow();
    }

    @Override
    protected void controllerDidLoadFxml() {
        super.controllerDidLoadFxml();
        // The notice window's buttons are hidden because the upgrade proceeds without user input.
        cancelButton.setVisible(false);
        noButton.setVisible(false);
        yesButton.setVisible(false);
    }

    @Override
    protected void controllerDidCreateStage() {
        super.controllerDidCreateStage();
        getStage().setTitle(I18N.getString("window.upgrade.title"));
        getStage().initModality(Modality.APPLICATION_MODAL);
        getStage().setResizable(false);
    }

    @Override
    public void openWindow() {
        super.openWindow();
        // Opening the window starts loading and upgrading at once.
        ok();
    }

    @Override
    public void onCloseRequest(WindowEvent event) {
        if (!upgrading.get()) {
            closeWindow();
        }
    }

    private boolean loadMcuHexFile() {
        // Resetting the region and both images to "ff" means any address not named in the file
        // reads as blank and is later skipped as an erased page.
        dataType = "MCU_FLASH";

        for (int i = 0; i < 65536; i++) {
            mcuFlashBuffer[i] = "ff";
        }
        for (int i = 0; i < 256; i++) {
            mcuEEpromBuffer[i] = "ff";
        }

        try {
            InputStream resourceAsStream = getClass().getResourceAsStream("/Application.X.production.hex");
            InputStreamReader reader = new InputStreamReader(resourceAsStream, "utf-8");
            BufferedReader bufferedReader = new BufferedReader(reader);

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Any line not starting with ':' aborts the load with false, while an IOException
                // is only printed and the method still returns true.
                if (line.charAt(0) == ':') {
                    HexFormat format = new HexFormat(line);

                    // Intel HEX record type
                    switch (format.returnMemoryType()) {
                        case EXTENDED_MEMORY -> {
                            // Only the extended word picks the region; it is not added to later
                            // record addresses. Example: ":020000040030CA" gives "0030", so
                            // following data records go to configuration.
                            switch (format.returnExtendedWordType()) {
                                case FLASH_WORDS -> {
                                    dataType = "MCU_FLASH";
                                }
                                case MCU_FLASH_WORDS -> {
                                    dataType = "MCU_EEPROM";
                                }
                                case CONFIGURATION_WORDS -> {
                                    dataType = "MCU_CONFIG";
                                }
                            }
                        }
                        // An end record has length "00", so saveMcuHex stores nothing for it;
                        // record types other than 00, 01 and 04 are skipped.
                        case END_WORDS, PROGRAM_MEMORY -> {
                            saveMcuHex(format);
                        }
                    }
                } else {
                    bufferedReader.close();
                    return false;
                }
            }

            bufferedReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return true;
    }

    private void saveMcuHex(HexFormat format) {
        // Example: ":10080000..." has length 0x10 and address 0x0800, so in the flash region its
        // 16 bytes fill mcuFlashBuffer[0x800..0x80F].
        int address = Integer.parseInt(format.returnMemoryAddress(), 16);

        for (int i = 0; i < Integer.parseInt(format.returnMemoryLength(), 16); i++) {
            switch (dataType) {
                case "MCU_FLASH" -> {
                    mcuFlashBuffer[address++] = format.returnMemoryData(i);
                }
                case "MCU_EEPROM" -> {
                    mcuEEpromBuffer[address++] = format.returnMemoryData(i);
                }
            }
        }
    }

    /**
     * Cuts a record line at fixed positions: length at 1-2, address at 3-6, type at 7-8, then two
     * characters per data byte from 9. The checksum is never checked, and lowercasing lets the
     * results match the constants and "ff".
     */
    static class HexFormat {
        public String memory;

        public HexFormat(String memory) {
            this.memory = memory;
        }

        public String returnExtendedWordType() {
            return memory.substring(9, 13).toLowerCase();
        }

        public String returnMemoryType() {
            return memory.substring(7, 9).toLowerCase();
        }

        public String returnMemoryLength() {
            return memory.substring(1, 3).toLowerCase();
        }

        public String returnMemoryAddress() {
            return memory.substring(3, 7).toLowerCase();
        }

        public String returnMemoryData(int i) {
            // Example: byte 0 is characters 9..10, byte 1 is 11..12.
            return memory.substring(9 + i * 2, 11 + i * 2).toLowerCase();
        }
    }

    /**
     * num counts the blocks written so far and enableNum the total to write, together giving the
     * progress percentage.
     */
    class UpgradeService extends Service<Boolean> {
        private int num = 0;
        private int enableNum = 0;

        @Override
        protected Task<Boolean> createTask() {
            return new Task<>() {
                @Override
                protected void updateMessage(String message) {
                    super.updateMessage(message);
                    // Also pushes each message to the notice label on the FX thread.
                    Platform.runLater(() -> notice.setText(message));
                }

                @Override
                protected void updateValue(Boolean success) {
                    super.updateValue(success);

                    // Handles the Boolean returned by call; the reboot command is sent only after
                    // a fully verified write.
                    if (success) {
                        updateMessage(I18N.getString("window.upgrade.reboot"));
                        reboot();
                        updateMessage(I18N.getString("window.upgrade.upgradeSuccess"));
                    } else {
                        updateMessage(I18N.getString("window.upgrade.upgradeFail"));
                    }

                    editorController.preformLostDevice();

                    // Clearing upgrading lets close requests through again.
                    upgrading.set(false);
                    dont();
                }

                @Override
                protected Boolean call() throws Exception {
                    // Counters live on the service, so they are reset for every new task.
                    num = 0;
                    enableNum = 0;

                    // In any other state the boot command is skipped and flashing starts directly.
                    if (editorController.deviceStatus.get().equals(DeviceStatus.INIT)) {
                        // deviceStatus is a JavaFX property, so it is changed on the FX thread.
                        Platform.runLater(() -> editorController.deviceStatus.set(DeviceStatus.UPGRADE));
                        updateMessage(I18N.getString("window.upgrade.init"));

                        intoBoot();
                    }

                    Platform.runLater(() -> editorController.deviceStatus.set(DeviceStatus.UPGRADE));

                    try {
                        cleanFlash();

                        String[] blankPage = new String[64];
                        Arrays.fill(blankPage, "ff");

                        // First pass only counts non-blank pages for progress; addresses below
                        // 0x800 are never written, leaving at most 992 pages.
                        for (int i = 0x800; i < mcuFlashBuffer.length; i += 64) {
                            if (!Arrays.equals(Arrays.copyOfRange(mcuFlashBuffer, i, i + 64), blankPage)) {
                                enableNum++;
                            }
                        }

                        // EEPROM is always written in full, 256 / 32 = 8 blocks, so enableNum is
                        // at least 8 and the division below cannot be by zero. Example: 10 flash
                        // pages give 18 blocks; the post-increment shows 0% first and 17 * 100 /
                        // 18 = 94% last.
                        enableNum += mcuEEpromBuffer.length / 32;

                        for (int i = 0x800; i < mcuFlashBuffer.length; i += 64) {
                            String[] page = Arrays.copyOfRange(mcuFlashBuffer, i, i + 64);
                            if (!Arrays.equals(page, blankPage)) {
                                // A failed read-back stops the upgrade at once and leaves the
                                // remaining pages unwritten.
                                if (!write("FLASH", i, 64, page)) {
                                    return false;
                                }
                                updateMessage(I18N.getString("window.upgrade.upgrading") + " (" + (num++ * 100 / enableNum) + "%) ...");
                            }
                        }

                        for (int i = 0; i < mcuEEpromBuffer.length; i += 32) {
                            if (!write("EEPROM", i, 32, Arrays.copyOfRange(mcuEEpromBuffer, i, i + 32))) {
                                return false;
                            }
                            updateMessage(I18N.getString("window.upgrade.upgrading") + " (" + (num++ * 100 / enableNum) + "%) ...");
                        }

                        // Runs only after every block has been verified; it writes 255 to EEPROM
                        // address 1023.
                        unmark();

                        return true;
                    } catch (SerialIsClosedException | SerialWriteFailedException | SerialDataFormatErrorException
                             | UnknownFunctionException e) {
                        return false;
                    }
                }
            };
        }

        /**
         * Asks the device to enter upgrade mode using CAR_PROTOCOL, not the boot-loader protocol;
         * a SerialDataFormatErrorException is swallowed, so the flow goes on to erasing anyway.
         */
        public void intoBoot() {
            DataPack pack = new DataPack();

            pack.setAddress(0x0000_0001);
            pack.setDescription("WRITE:DEVICE_UPGRADE/FLASH/");
            pack.setParameter(true);

            try {
                editorController.getComport().send(ProtocolEnum.CAR_PROTOCOL, pack, 1000, 5);
            } catch (SerialDataFormatErrorException ignored) {
            }
        }

        public void unmark() {
            DataPack pack = new DataPack();

            // Address 1023 lies beyond the 256-byte EEPROM image, so no block write touches it.
            pack.setAddress(1023);
            pack.setDescription("WRITE:WRITE_EEPROM/DATA/");
            pack.setParameter(new Integer[]{255});

            try {
                editorController.getComport().send(ProtocolEnum.BOOT_LOAD_PROTOCOL, pack, 5, 10);
            } catch (SerialDataFormatErrorException ignored) {
            }
        }

        /**
         * Sent from updateValue after success; a format error is ignored, since the result message
         * follows regardless.
         */
        public void reboot() {
            DataPack pack = new DataPack();

            pack.setAddress(0x0000_0000);
            pack.setDescription("WRITE:REBOOT/");
            pack.setParameter(new Integer[]{});

            try {
                editorController.getComport().send(ProtocolEnum.BOOT_LOAD_PROTOCOL, pack, 1000, 2);
            } catch (SerialDataFormatErrorException ignored) {
            }
        }

        /**
         * Erases starting at 0x800, the same lowest address that the page writes use; unlike the
         * other commands, its failures propagate and fail the task.
         */
        public void cleanFlash() throws SerialIsClosedException, SerialWriteFailedException, SerialDataFormatErrorException, UnknownFunctionException {
            DataPack pack = new DataPack();

            pack.setAddress(0x800);
            pack.setDescription("WRITE:CLEAN_FLASH/SIZE/");
            pack.setParameter(new Integer[]{255});

            editorController.getComport().send(ProtocolEnum.BOOT_LOAD_PROTOCOL, pack, 10, 10000);
        }

        /**
         * Converts each hex byte to an Integer, sends the write, then reads back length bytes from
         * the same address. It returns true only when the read-back matches element by element;
         * for example, ["ff","1a"] must come back as [255, 26].
         */
        public boolean write(String memoryName, int address, int length, String[] data) throws SerialIsClosedException, SerialWriteFailedException, SerialDataFormatErrorException, UnknownFunctionException {
            Integer[] integers = Arrays.stream(data).map(hex -> Integer.parseInt(hex, 16)).toArray(Integer[]::new);
            DataPack pack = new DataPack();

            pack.setAddress(address);
            pack.setDescription("WRITE:WRITE_" + memoryName + "/DATA/");
            pack.setParameter(integers);

            editorController.getComport().send(ProtocolEnum.BOOT_LOAD_PROTOCOL, pack, 5, 100);

            DataPack pack2 = new DataPack();
            pack2.setAddress(address);
            pack2.setDescription("READ:READ_" + memoryName + "/SIZE/");
            pack2.setParameter(length);

            return Arrays.equals(integers, (Integer[]) editorController.getComport().send(ProtocolEnum.BOOT_LOAD_PROTOCOL, pack2, 5, 100).getParameter());
        }
    }
}
