/*
 * Connects the editor window, the device parameter model and a serial port for one DSP device.
 * Connecting reads the device's stored parameter block through sendToDSP, applies it to the
 * DeviceModel with updateData while the status is INIT, and starts a heartbeat service that polls
 * the port until it is lost. preformLostDevice then closes and clears the port. User edits go out
 * through changeDSP, which also raises needProgram; saving to the device clears it. getValues and
 * updateData share one flat token layout, used for .miumax files, the bundled reset resource and
 * the RAM dump, so the two must change together. Linking ties two output channels together with
 * bidirectional JavaFX bindings and a shared colour.
 */
package com.dortatra.miumax.controller;

import com.dortatra.miumax.exception.SerialDataFormatErrorException;
import com.dortatra.miumax.exception.SerialIsClosedException;
import com.dortatra.miumax.exception.SerialWriteFailedException;
import com.dortatra.miumax.exception.UnknownFunctionException;
import com.dortatra.miumax.model.DeviceModel;
import com.dortatra.miumax.property.ViewProperty;
import com.dortatra.miumax.protocol.CarProtocol;
import com.dortatra.miumax.protocol.ProtocolEnum;
import com.dortatra.miumax.serial.DataPack;
import com.dortatra.miumax.serial.Serial;
import com.dortatra.miumax.view.controller.DocumentWindowController;
import com.dortatra.miumax.view.controller.SaveWindowController;
import com.dortatra.miumax.view.enums.DeviceStatus;
import com.dortatra.miumax.view.enums.PassFilterType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.scene.paint.Paint;
import javafx.stage.FileChooser;

public class EditorController {

    // 通道颜色
    private static final Paint[] paints = new Paint[] {
            Paint.valueOf("#FF0000"),
            Paint.valueOf("#E200FF"),
            Paint.valueOf("#4E00FF"),
            Paint.valueOf("#00F5FF"),
            Paint.valueOf("#00FF45"),
            Paint.valueOf("#EBFF00")
    };

    /**
     * Default display names, one per slot in channelNames, indexed the same way as paints.
     */
    private static final String[] names = new String[] {
            "DAC0",
            "DAC1",
            "DAC2",
            "DAC3",
            "EXTEND CH1",
            "EXTEND CH2"
    };

    /**
     * Number of input channels that getValues and updateData walk. inputChannelModels must hold at
     * least this many entries, since both loops index it from 0 up to this count.
     */
    private final int inputChannelCount;

    /**
     * Number of output channels that getValues and updateData walk. Each one adds 83 tokens to the
     * flat layout.
     */
    private final int outputChannelCount;

    // 滤波器波形通道
    public final ViewProperty<Number> filterChannel;

    // 设备连接状态属性
    public final ViewProperty<DeviceStatus> deviceStatus;

    // 是否有需要保存到设备的数据
    public final ViewProperty<Boolean> needProgram;

    /**
     * Created in the constructor with a back reference to this controller.
     */
    private final DeviceModel deviceModel;

    /**
     * Link partner index for each channel, -1 when unlinked. There are six slots, so channel
     * indexes for this list and for the colour and name lists run 0 to 5.
     */
    private final ArrayList<ViewProperty<Number>> linkTargets;

    // 通道颜色属性
    private final ArrayList<ViewProperty<Paint>> channelPaints;

    private final ArrayList<ViewProperty<String>> channelNames;

    // 窗口控制类
    private final DocumentWindowController documentWindowController;

    /**
     * Created lazily by comportProperty(). Null means no device is attached, and both sendToDSP
     * and the heartbeat loop test for that.
     */
    private ObjectProperty<Serial> comportProperty;

    /**
     * Always builds six link, colour and name properties, whatever channel counts are passed in.
     * Each ViewProperty is an anonymous subclass whose createProperty supplies the backing JavaFX
     * property and its initial value: DISCONNECTED, -1, filter channel 0 and needProgram false.
     */
    public EditorController(DocumentWindowController documentWindowController, int inputChannelCount, int outputChannelCount) {
        this.inputChannelCount = inputChannelCount;
        this.outputChannelCount = outputChannelCount;
        // At this point deviceStatus, needProgram and the property lists are still null, so the
        // DeviceModel constructor cannot rely on them.
        this.deviceModel = new DeviceModel(this);
        this.documentWindowController = documentWindowController;
        deviceStatus = new ViewProperty<>() {
            @Override
            public Property<DeviceStatus> createProperty() {
                return new SimpleObjectProperty<>(DeviceStatus.DISCONNECTED);
            }
        };
        linkTargets = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            linkTargets.add(new ViewProperty<>() {
                @Override
                public Property<Number> createProperty() {
                    return new SimpleIntegerProperty(-1);
                }
            });
        }
        channelPaints = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            ViewProperty<Paint> paintViewProperty = new ViewProperty<>() {
                @Override
                public Property<Paint> createProperty() {
                    return new SimpleObjectProperty<>();
                }
            };
            // The colour is set right after creation, so every channel starts with its own palette
            // entry.
            paintViewProperty.set(paints[i]);
            channelPaints.add(i, paintViewProperty);
        }
        channelNames = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            ViewProperty<String> nameViewProperty = new ViewProperty<>() {
                @Override
                public Property<String> createProperty() {
                    return new SimpleObjectProperty<>();
                }
            };
            nameViewProperty.set(names[i]);
            channelNames.add(i, nameViewProperty);
        }
        this.filterChannel = new ViewProperty<>() {
            @Override
            public Property<Number> createProperty() {
                return new SimpleIntegerProperty(0);
            }
        };
        this.needProgram = new ViewProperty<>() {
            @Override
            public Property<Boolean> createProperty() {
                return new SimpleBooleanProperty(false);
            }
        };
    }

    public void performUpgradeAction() {
        documentWindowController.performUpgradeAction();
    }

    /**
     * Only opens the link window for the channel; the pairing itself is done by performLinkAction.
     */
    public void performStartLinkAction(int channel) {
        documentWindowController.performOpenLinkWindow(channel);
    }

    /**
     * Records the pairing on both sides and copies channel's settings onto target.
     * bindBidirectional makes the property it is called on take the argument's current value, so
     * target adopts channel's enable, phase, delay, gain, filters and all EQ bands, and later
     * edits on either side propagate. Target is repainted with channel's colour. Example: linking
     * 0 to 3 sets the links 0→3 and 3→0 and paints channel 3 with paints[0]. A target of -1 only
     * clears channel's link and binds nothing.
     */
    public void performLinkAction(int channel, int target) {
        getLinkTarget(channel).set(target);
        if (target != -1) {
            getChannelColor(target).set(paints[channel]);
            getLinkTarget(target).set(channel);
            // 绑定两个通道数据
            deviceModel.getOutputChannelEnable(target).property().bindBidirectional(deviceModel.getOutputChannelEnable(channel).property());
            deviceModel.getOutputChannelPhase(target).property().bindBidirectional(deviceModel.getOutputChannelPhase(channel).property());
            deviceModel.getOutputChannelDelay(target).property().bindBidirectional(deviceModel.getOutputChannelDelay(channel).property());
            deviceModel.getOutputChannelGain(target).property().bindBidirectional(deviceModel.getOutputChannelGain(channel).property());
            // 高通滤波器
            deviceModel.getPassFilterCurveType(target, PassFilterType.hp).property().bindBidirectional(deviceModel.getPassFilterCurveType(channel, PassFilterType.hp).property());
            deviceModel.getPassFilterFreq(target, PassFilterType.hp).property().bindBidirectional(deviceModel.getPassFilterFreq(channel, PassFilterType.hp).property());
            deviceModel.getPassFilterOct(target, PassFilterType.hp).property().bindBidirectional(deviceModel.getPassFilterOct(channel, PassFilterType.hp).property());
            // 低通滤波器
            deviceModel.getPassFilterCurveType(target, PassFilterType.lp).property().bindBidirectional(deviceModel.getPassFilterCurveType(channel, PassFilterType.lp).property());
            deviceModel.getPassFilterFreq(target, PassFilterType.lp).property().bindBidirectional(deviceModel.getPassFilterFreq(channel, PassFilterType.lp).property());
            deviceModel.getPassFilterOct(target, PassFilterType.lp).property().bindBidirectional(deviceModel.getPassFilterOct(channel, PassFilterType.lp).property());
            // 参量均衡器
            deviceModel.getEQEnable(target).property().bindBidirectional(deviceModel.getEQEnable(channel).property());
            // Ten bands per channel, the same count that getValues and updateData walk.
            for (int i = 0; i < 10; i++) {
                // 均衡设置
                deviceModel.getEQSetEnable(target, i).property().bindBidirectional(deviceModel.getEQSetEnable(channel, i).property());
                deviceModel.getEQSetFreq(target, i).property().bindBidirectional(deviceModel.getEQSetFreq(channel, i).property());
                deviceModel.getEQSetGain(target, i).property().bindBidirectional(deviceModel.getEQSetGain(channel, i).property());
                deviceModel.getEQSetQ(target, i).property().bindBidirectional(deviceModel.getEQSetQ(channel, i).property());
            }
        }
    }

    /**
     * Reads the partner before anything is reset, because the unbinding needs it; that is why the
     * -1 writes come last. The partner index is used directly, so the channel must currently be
     * linked. After unbinding, both channels keep the values they shared, and each gets its own
     * palette colour back.
     */
    public void performUnlinkAction(int channel) {
        int target = getLinkTarget(channel).get().intValue();
        // 取消绑定两个通道数据
        deviceModel.getOutputChannelEnable(channel).property().unbindBidirectional(deviceModel.getOutputChannelEnable(target).property());
        deviceModel.getOutputChannelPhase(channel).property().unbindBidirectional(deviceModel.getOutputChannelPhase(target).property());
        deviceModel.getOutputChannelDelay(channel).property().unbindBidirectional(deviceModel.getOutputChannelDelay(target).property());
        deviceModel.getOutputChannelGain(channel).property().unbindBidirectional(deviceModel.getOutputChannelGain(target).property());
        // 高通滤波器
        deviceModel.getPassFilterCurveType(target, PassFilterType.hp).property().unbindBidirectional(deviceModel.getPassFilterCurveType(channel, PassFilterType.hp).property());
        deviceModel.getPassFilterFreq(target, PassFilterType.hp).property().unbindBidirectional(deviceModel.getPassFilterFreq(channel, PassFilterType.hp).property());
        deviceModel.getPassFilterOct(target, PassFilterType.hp).property().unbindBidirectional(deviceModel.getPassFilterOct(channel, PassFilterType.hp).property());
        // 低通滤波器
        deviceModel.getPassFilterCurveType(target, PassFilterType.lp).property().unbindBidirectional(deviceModel.getPassFilterCurveType(channel, PassFilterType.lp).property());
        deviceModel.getPassFilterFreq(target, PassFilterType.lp).property().unbindBidirectional(deviceModel.getPassFilterFreq(channel, PassFilterType.lp).property());
        deviceModel.getPassFilterOct(target, PassFilterType.lp).property().unbindBidirectional(deviceModel.getPassFilterOct(channel, PassFilterType.lp).property());
        // 参量均衡器
        deviceModel.getEQEnable(target).property().unbindBidirectional(deviceModel.getEQEnable(channel).property());
        for (int i = 0; i < 10; i++) {
            // 均衡设置
            deviceModel.getEQSetEnable(target, i).property().unbindBidirectional(deviceModel.getEQSetEnable(channel, i).property());
            deviceModel.getEQSetFreq(target, i).property().unbindBidirectional(deviceModel.getEQSetFreq(channel, i).property());
            deviceModel.getEQSetGain(target, i).property().unbindBidirectional(deviceModel.getEQSetGain(channel, i).property());
            deviceModel.getEQSetQ(target, i).property().unbindBidirectional(deviceModel.getEQSetQ(channel, i).property());
        }
        getLinkTarget(channel).set(-1);
        getChannelColor(channel).set(paints[channel]);
        getLinkTarget(target).set(-1);
        getChannelColor(target).set(paints[target]);
    }

    public ViewProperty<Number> getLinkTarget(int channel) {
        return linkTargets.get(channel);
    }

    /**
     * True when any partner index other than -1 is recorded.
     */
    public boolean isLinked(int channel) {
        return linkTargets.get(channel).get().intValue() != -1;
    }

    public ViewProperty<Paint> getChannelColor(int channel) {
        return channelPaints.get(channel);
    }

    public ViewProperty<String> getChannelName(int channel) {
        return channelNames.get(channel);
    }

    /**
     * Always clears needProgram and starts a fresh heartbeat service, whatever the protocol. For
     * the car protocol the status must be CONNECTED before loadRAM, because sendToDSP sends
     * nothing in any other status. It then switches to INIT while updateData applies the dump, so
     * any changeDSP or sendToDSP call made meanwhile sends nothing and leaves needProgram false.
     * Finally it returns to CONNECTED. A bootloader answer only marks the device as needing an
     * upgrade.
     */
    public void preformConnectDevice(Serial serial, ProtocolEnum protocolEnum) {
        needProgram.set(false);
        setComport(serial);
        switch (protocolEnum) {
            case CAR_PROTOCOL -> {
                deviceStatus.set(DeviceStatus.CONNECTED);
                // 将RAM数据读取出来
                List<String> ramData = loadRAM();
                //读取数据
                deviceStatus.set(DeviceStatus.INIT);
                updateData(ramData);
                deviceStatus.set(DeviceStatus.CONNECTED);
            }
            case BOOT_LOAD_PROTOCOL -> deviceStatus.set(DeviceStatus.NEED_UPGRADE);
            default -> {}
        }
        // The service polls until the port is cleared; see HeartBeatService.
        new HeartBeatService().start();
    }

    /**
     * Closes and clears the port; clearing it also ends the heartbeat loop at its next check. A
     * later call with the port already cleared, such as the heartbeat's own end, does nothing.
     */
    public void preformLostDevice() {
        if (getComport() == null) return;
        needProgram.set(false);
        getComport().closePort();
        setComport(null);
        deviceStatus.set(DeviceStatus.DISCONNECTED);
    }

    // 保存到设备
    public void performProgram() {
        // Only opens the save window; needProgram is not touched here.
        new SaveWindowController(this, documentWindowController, false).openWindow();
    }

    // 将设备RAM数据保存到EEPROM
    public void performSavePresetToDSPAction() {
        // Three requests go to group 34 in a fixed order, each through sendToDSP, so nothing is
        // sent unless the status is CONNECTED. Their replies are not checked.
        sendToDSP(34, "WRITE:BACKUP/ID/", 0);
        sendToDSP(34, "READ:BACKUP/SIZE/", null);
        // This call uses the private overload with a retry count of 1000 and a timeout value of
        // 25, instead of the defaults 5 and 10.
        sendToDSP(34, "WRITE:BACKUP/RAM_TO_EEPROM/", true, 1000, 25);
        // Cleared even when the requests were skipped or failed, since no reply is inspected.
        needProgram.set(false);
    }

    /**
     * Loads a .miumax file chosen by the user into the model through updateData. Cancelling the
     * dialog does nothing, and an IOException while opening or closing the file is dropped.
     */
    public void preformOpenFromPc() {
        // 文件选择器
        FileChooser fileChooser = new FileChooser();
        //设置文件过滤器
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("Miumax config", "*.miumax"));
        //打开选择器窗口
        File file = fileChooser.showOpenDialog(documentWindowController.getStage());
        try {
            if (file != null) {
                BufferedReader reader = new BufferedReader(new FileReader(file));
                List<String> values = getValuesFromFile(reader);
                reader.close();
                // An empty file yields an empty list, which updateData ignores.
                updateData(values);
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Writes getValues to a user-chosen file as space-separated hex tokens spread over several
     * lines. Cancelling the dialog writes nothing.
     */
    public void preformSaveToPc() {
        // 文件选择器
        FileChooser fileChooser = new FileChooser();
        //设置文件过滤器
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("Miumax config", "*.miumax"));
        //打开选择器窗口
        File file = fileChooser.showSaveDialog(documentWindowController.getStage());
        if (file == null) {
            return;
        }
        // A name that already contains .miumax anywhere is kept as it is. Otherwise the extension
        // is appended, so preset becomes preset.miumax.
        if (!file.getName().contains(".miumax")) {
            file = new File(file.getParentFile(), file.getName() + ".miumax");
        }
        try {
            FileOutputStream outputStream = new FileOutputStream(file);
            PrintWriter writer = new PrintWriter(outputStream);
            List<String> values = getValues();
            int i = 0;
            for (String value : values) {
                if (i < 32) {
                    i++;
                } else {
                    i = 0;
                    writer.println();
                }
                writer.print(value);
            }
            writer.close();
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the bundled reset.miumax classpath resource, read as UTF-8, through the same parser
     * as user files. If the resource is absent, nothing changes.
     */
    public void preformFactoryReset() {
        try {
            InputStream inputStream = getClass().getResourceAsStream("/reset.miumax");
            if (inputStream != null) {
                InputStreamReader isr = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
                BufferedReader reader = new BufferedReader(isr);
                updateData(getValuesFromFile(reader));
                reader.close();
            }
        } catch (IOException ignored) {}
    }

    /**
     * Parses the flat token list back into the model, mirroring getValues exactly. Each token is
     * one hex byte, linkStrings groups multi-token fields, and count walks the list strictly in
     * order. The layout is 5 tokens for volume, 5 per input channel and 83 per output channel; for
     * example, 2 inputs and 6 outputs need 5 + 10 + 498 = 513 tokens. A shorter list throws
     * IndexOutOfBoundsException after earlier fields are already set, and a token that is not hex
     * throws NumberFormatException.
     */
    private void updateData(List<String> datas) {
        // Null or empty input, as from a failed RAM read or an empty file, leaves the model
        // untouched.
        if (datas == null || datas.isEmpty()) {
            return;
        }
        int count = 0;
        CarProtocol carProtocol = (CarProtocol) ProtocolEnum.CAR_PROTOCOL.getProtocol();
        // 音量
        deviceModel.volume.set(carProtocol.convertFourBitDataToFloat(linkStrings(datas.get(count++), datas.get(count++), datas.get(count++), datas.get(count++))));
        deviceModel.volumeEnable.set(carProtocol.convertOneBitDataToBoolean(linkStrings(datas.get(count++))));
        for (int i = 0; i < inputChannelCount; i++) {
            deviceModel.inputChannelModels[i].gain.set(carProtocol.convertFourBitDataToFloat(linkStrings(datas.get(count++), datas.get(count++), datas.get(count++), datas.get(count++))));
            deviceModel.inputChannelModels[i].enable.set(carProtocol.convertOneBitDataToBoolean(linkStrings(datas.get(count++))));
        }
        for (int j = 0; j < outputChannelCount; j++) {
            deviceModel.getOutputChannelGain(j).set(carProtocol.convertFourBitDataToFloat(linkStrings(datas.get(count++), datas.get(count++), datas.get(count++), datas.get(count++))));
            for (int i = 0; i < 10; i++) {
                deviceModel.getEQSetFreq(j, i).set(carProtocol.convertTwoBitDataToInteger(linkStrings(datas.get(count++), datas.get(count++))));
                deviceModel.getEQSetGain(j, i).set(carProtocol.convertOneBitDataToOneTenthSignedDouble(linkStrings(datas.get(count++))));
                // Skips the spacer token that getValues writes as 0 after each band gain.
                count++;
                deviceModel.getEQSetQ(j, i).set(carProtocol.convertOneBitDataToOneTenthDouble(linkStrings(datas.get(count++))));
                deviceModel.getEQSetEnable(j, i).set(carProtocol.convertOneBitDataToBoolean(linkStrings(datas.get(count++))));
            }
            deviceModel.getPassFilterFreq(j, PassFilterType.hp).set(carProtocol.convertTwoBitDataToInteger(linkStrings(datas.get(count++), datas.get(count++))));
            // Skips the spacer written as 0 after the high-pass frequency.
            count++;
            deviceModel.getPassFilterCurveType(j, PassFilterType.hp).set(carProtocol.convertOneBitDataToFilterCurveType(linkStrings(datas.get(count++))));
            deviceModel.getPassFilterOct(j, PassFilterType.hp).set(carProtocol.convertOneBitDataToOctType(linkStrings(datas.get(count++))));
            // Skips the trailing spacer of the high-pass block.
            count++;
            deviceModel.getPassFilterFreq(j, PassFilterType.lp).set(carProtocol.convertTwoBitDataToInteger(linkStrings(datas.get(count++), datas.get(count++))));
            // Skips the spacer after the low-pass frequency.
            count++;
            deviceModel.getPassFilterCurveType(j, PassFilterType.lp).set(carProtocol.convertOneBitDataToFilterCurveType(linkStrings(datas.get(count++))));
            deviceModel.getPassFilterOct(j, PassFilterType.lp).set(carProtocol.convertOneBitDataToOctType(linkStrings(datas.get(count++))));
            // Skips the trailing spacer of the low-pass block.
            count++;
            // Per output channel, 4 gain + 60 EQ + 6 high-pass + 6 low-pass = 76 tokens come
            // before these 4 delay tokens. Phase, enable and EQ enable then bring the total to 83.
            deviceModel.getOutputChannelDelay(j).set(carProtocol.convertFourBitDataToFloat(linkStrings(datas.get(count++), datas.get(count++), datas.get(count++), datas.get(count++))));
            deviceModel.getOutputChannelPhase(j).set(carProtocol.convertOneBitDataToBoolean(linkStrings(datas.get(count++))));
            deviceModel.getOutputChannelEnable(j).set(carProtocol.convertOneBitDataToBoolean(linkStrings(datas.get(count++))));
            deviceModel.getEQEnable(j).set(carProtocol.convertOneBitDataToBoolean(linkStrings(datas.get(count++))));
        }
    }

    /**
     * Serializes the model into the token layout that updateData reads. Every field becomes one or
     * more byte values, and spacer slots are written as 0.
     */
    private List<String> getValues() {
        CarProtocol carProtocol = (CarProtocol) ProtocolEnum.CAR_PROTOCOL.getProtocol();
        List<Integer> outputs = new ArrayList<>(List.of(carProtocol.convertFloatToFourBitData(deviceModel.volume.get().floatValue())));
        outputs.addAll(List.of(carProtocol.convertBooleanToOneBitData(deviceModel.volumeEnable.get())));
        for (int i = 0; i < inputChannelCount; i++) {
            outputs.addAll(List.of(carProtocol.convertFloatToFourBitData(deviceModel.inputChannelModels[i].gain.get().floatValue())));
            outputs.addAll(List.of(carProtocol.convertBooleanToOneBitData(deviceModel.inputChannelModels[i].enable.get())));
        }
        for (int j = 0; j < outputChannelCount; j++) {
            outputs.addAll(List.of(carProtocol.convertFloatToFourBitData(deviceModel.getOutputChannelGain(j).get().floatValue())));
            for (int i = 0; i < 10; i++) {
                // 均衡
                outputs.addAll(List.of(carProtocol.convertIntegerToTwoBitData(deviceModel.getEQSetFreq(j, i).get().intValue())));
                outputs.addAll(List.of(carProtocol.convertOneTenthSignedDoubleToOneBitData(deviceModel.getEQSetGain(j, i).get().doubleValue())));
                // Spacer after the band gain, skipped by updateData.
                outputs.add(0);
                outputs.addAll(List.of(carProtocol.convertOneTenthDoubleToOneBitData(deviceModel.getEQSetQ(j, i).get().doubleValue())));
                outputs.addAll(List.of(carProtocol.convertBooleanToOneBitData(deviceModel.getEQSetEnable(j, i).get())));
            }
            // 高通
            outputs.addAll(List.of(carProtocol.convertIntegerToTwoBitData(deviceModel.getPassFilterFreq(j, PassFilterType.hp).get().intValue())));
            // High-pass block: frequency, spacer, curve type, octave, spacer, six tokens in total;
            // the low-pass block repeats this shape.
            outputs.add(0);
            outputs.addAll(List.of(carProtocol.convertFilterCurveTypeToOneBitData(deviceModel.getPassFilterCurveType(j, PassFilterType.hp).get())));
            outputs.addAll(List.of(carProtocol.convertOctTypeToOneBitData(deviceModel.getPassFilterOct(j, PassFilterType.hp).get())));
            outputs.add(0);
            // 低通
            outputs.addAll(List.of(carProtocol.convertIntegerToTwoBitData(deviceModel.getPassFilterFreq(j, PassFilterType.lp).get().intValue())));
            outputs.add(0);
            outputs.addAll(List.of(carProtocol.convertFilterCurveTypeToOneBitData(deviceModel.getPassFilterCurveType(j, PassFilterType.lp).get())));
            outputs.addAll(List.of(carProtocol.convertOctTypeToOneBitData(deviceModel.getPassFilterOct(j, PassFilterType.lp).get())));
            outputs.add(0);
            // 通道设置
            outputs.addAll(List.of(carProtocol.convertFloatToFourBitData(deviceModel.getOutputChannelDelay(j).get().floatValue())));
            outputs.addAll(List.of(carProtocol.convertBooleanToOneBitData(deviceModel.getOutputChannelPhase(j).get())));
            outputs.addAll(List.of(carProtocol.convertBooleanToOneBitData(deviceModel.getOutputChannelEnable(j).get())));
            // EQ Enables
            outputs.addAll(List.of(carProtocol.convertBooleanToOneBitData(deviceModel.getEQEnable(j).get())));
        }
        // Each value becomes two lowercase hex digits plus a trailing space, for example 10
        // becomes "0a ".
        return outputs.stream().map(ob -> String.format("%02x ", ob)).collect(Collectors.toList());
    }

    /**
     * Splits every line on single spaces and concatenates the tokens. split drops trailing empty
     * strings, so the space after the last token on a saved line adds nothing. A read error is
     * printed, and the tokens gathered so far are returned.
     */
    private List<String> getValuesFromFile(BufferedReader reader) {
        List<String> list = new ArrayList<>();
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                list.addAll(Arrays.stream(line.split(" ")).collect(Collectors.toList()));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return list;
    }
    /**
     * Parses each string in base 16, so "0a" becomes 10. The result keeps argument order, and the
     * CarProtocol converters receive it as one group.
     */
    private Integer[] linkStrings(String... strings) {
        Integer[] bs = new Integer[strings.length];
        for (int i = 0; i < bs.length; i++) {
            bs[i] = Integer.parseInt(strings[i], 16);
        }
        return bs;
    }

    /**
     * Created on first access, so getComport and setComport never meet a null property.
     */
    public ObjectProperty<Serial> comportProperty() {
        if (comportProperty == null) {
            comportProperty = new SimpleObjectProperty<>(null);
        }
        return comportProperty;
    }

    public Serial getComport() {
        return comportProperty().get();
    }

    public void setComport(Serial comport) {
        this.comportProperty().set(comport);
    }

    /**
     * Any status other than DISCONNECTED counts, including INIT and NEED_UPGRADE.
     */
    public boolean isConnected() {
        return !deviceStatus.get().equals(DeviceStatus.DISCONNECTED);
    }

    /**
     * Entry point for user edits. It marks needProgram only when a port is present and the status
     * is CONNECTED, before sending and whether or not the send then succeeds.
     */
    public DataPack changeDSP(int group, String name, Object parameter) {
        if (getComport() != null && deviceStatus.get().equals(DeviceStatus.CONNECTED)) {
            needProgram.set(true);
        }
        return sendToDSP(group, name, parameter, 5, 10);
    }

    /**
     * Uses the same default retry count 5 and timeout value 10 as changeDSP but leaves needProgram
     * alone; used for reads and commands.
     */
    public DataPack sendToDSP(int group, String name, Object parameter) {
        return sendToDSP(group, name, parameter, 5, 10);
    }

    /**
     * Sends only when a port is present and the status is CONNECTED; otherwise it returns null
     * without sending. A closed port or failed write schedules preformLostDevice on the JavaFX
     * thread and falls through to return null. Format or unknown-function errors return null
     * directly. Callers therefore treat null as no reply.
     */
    private DataPack sendToDSP(int group, String name, Object parameter, int retryTime, int timeoutTime) {
        if (getComport() != null && deviceStatus.get().equals(DeviceStatus.CONNECTED)) {
            try {
                DataPack dataPack = new DataPack();
                dataPack.setAddress(group);
                dataPack.setDescription(name);
                dataPack.setParameter(parameter);
                return getComport().send(ProtocolEnum.CAR_PROTOCOL, dataPack, retryTime, timeoutTime);
            } catch (SerialIsClosedException | SerialWriteFailedException e) {
                Platform.runLater(this::preformLostDevice);
            } catch (SerialDataFormatErrorException | UnknownFunctionException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Reads the stored parameter block. It first asks for the block's size, then requests data
     * chunks and appends their string tokens until at least that many are gathered. A missing
     * chunk reply yields an empty list, which updateData ignores, so a partial dump is never
     * applied. If the size reply is missing, the loop never runs and an empty list is returned.
     */
    private List<String> loadRAM() {
        boolean error = false;
        List<String> ram = new ArrayList<>();
        DataPack dataPack = sendToDSP(34, "READ:BACKUP/SIZE/", null);
        if (dataPack != null) {
            // The reply parameter must be an Integer here and a String array in the data replies;
            // other types throw ClassCastException.
            int size = (int) dataPack.getParameter();
            // Example: a size of 513 with 64-token chunks takes nine requests and ends with 576
            // tokens, because the last chunk is not trimmed. updateData reads only the tokens its
            // layout needs.
            while (size > ram.size()) {
                dataPack = sendToDSP(34, "READ:BACKUP/DATA", null);
                if (dataPack != null) {
                    ram.addAll(List.of((String[]) dataPack.getParameter()));
                } else {
                    error = true;
                    break;
                }
            }
        }
        if (error) {
            return new ArrayList<>();
        }
        return ram;
    }

    /**
     * Background poll that keeps the link alive. Once a second it sends a device-info request
     * using the protocol that matches the status. It ends when the port is cleared or a send
     * throws.
     */
    class HeartBeatService extends Service<Boolean> {

        /**
         * A normal finish, including the false returned after a send error, schedules
         * preformLostDevice through the succeeded handler.
         */
        public HeartBeatService() {
            setOnSucceeded(this::onHeartBeatServiceSucceeded);
        }

        @Override
        protected Task<Boolean> createTask() {
            return new Task<>() {
                @Override
                protected Boolean call() throws Exception {
                    // getComport is re-read on each pass, so clearing the port ends the loop
                    // within about one sleep interval.
                    while (getComport() != null) {
                        try {
                            // In INIT or DISCONNECTED nothing is sent, but the loop keeps
                            // sleeping.
                            if (deviceStatus.get().equals(DeviceStatus.CONNECTED)) {
                                DataPack dataPack = ProtocolEnum.CAR_PROTOCOL.getProtocol().getDeviceInfoDataPack();
                                getComport().send(ProtocolEnum.CAR_PROTOCOL, dataPack, 5, 10);
                            } else if (deviceStatus.get().equals(DeviceStatus.NEED_UPGRADE)) {
                                DataPack dataPack = ProtocolEnum.BOOT_LOAD_PROTOCOL.getProtocol().getDeviceInfoDataPack();
                                getComport().send(ProtocolEnum.BOOT_LOAD_PROTOCOL, dataPack, 5, 10);
                            }
                        } catch (SerialIsClosedException | SerialWriteFailedException | SerialDataFormatErrorException |
                                 UnknownFunctionException e) {
                            // Any serial or protocol error ends the task normally, which triggers
                            // the succeeded handler.
                            return false;
                        }
                        // An interrupt here throws InterruptedException, so the task fails instead
                        // of succeeding and the handler does not run.
                        Thread.sleep(1000);
                    }
                    // Also reached when the port has been cleared, in which case preformLostDevice
                    // runs again through the succeeded handler and does nothing.
                    return false;
                }
            };
        }

        /**
         * Service handlers already run on the JavaFX thread; runLater still defers the cleanup to
         * a later pulse.
         */
        private void onHeartBeatServiceSucceeded(WorkerStateEvent event) {
            Platform.runLater(EditorController.this::preformLostDevice);
        }
    }

    public DocumentWindowController getDocumentWindowController() {
        return documentWindowController;
    }

    public DeviceModel getDeviceModel() {
        return deviceModel;
    }

    public int getInputChannelCount() {
        return inputChannelCount;
    }

    public int getOutputChannelCount() {
        return outputChannelCount;
    }
}
