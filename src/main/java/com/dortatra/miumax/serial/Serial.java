/*
 * Finds USB serial ports, opens one at 115200 baud with 8 data bits, 1 stop bit and no parity, and
 * exchanges hex-text frames with a device through a Protocol. openPort attaches a listener that
 * appends every incoming byte as hex text to a shared buffer. send clears that buffer, writes a
 * frame, then polls the buffer until the protocol accepts it. searchDevice chains both with a
 * device-info query and closes the port when the reply is missing or rejected.
 */
package com.dortatra.miumax.serial;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.dortatra.miumax.exception.SerialDataFormatErrorException;
import com.dortatra.miumax.exception.SerialIsClosedException;
import com.dortatra.miumax.exception.SerialWriteFailedException;
import com.dortatra.miumax.exception.UnknownFunctionException;
import com.dortatra.miumax.protocol.Protocol;
import com.dortatra.miumax.protocol.ProtocolEnum;

import java.util.Arrays;
import java.util.stream.Stream;

public class Serial {

    /**
     * Lists only the ports isUsb accepts for the current system, by system name such as COM3 or
     * ttyUSB0.
     */
    public static String[] getUsbSerialPortNames() {
        return Stream.of(SerialPort.getCommPorts()).filter(Serial::isUsb).map(SerialPort::getSystemPortName).toArray(String[]::new);
    }

    /**
     * Returns an open Serial only when the device answers the info query and the protocol accepts
     * its parameter; every other outcome closes the port and yields null. With 5 ms and 10
     * attempts the reply is awaited for at least about 55 ms.
     */
    public static Serial searchDevice(String portName, ProtocolEnum protocol) {
        Serial serial = openPort(portName);
        try {
            if (serial == null) return null;
            // 查询设备信息，校验是否为支持的设备
            DataPack dataPack = serial.send(protocol, protocol.getProtocol().getDeviceInfoDataPack(), 5, 10);
            // A parameter that is not a String throws ClassCastException here, which the catch
            // below turns into a closed port and null.
            if (dataPack != null && protocol.getProtocol().checkDevice((String) dataPack.getParameter())) {
                return serial;
            } else {
                serial.closePort();
                return null;
            }
        } catch (RuntimeException e) {
            serial.closePort();
            return null;
        }
    }

    private static Serial openPort(String portName) {
        Serial serial = new Serial();
        serial.serialPort = SerialPort.getCommPort(portName);
        serial.serialPort.setComPortParameters(115200, 8, 1, SerialPort.NO_PARITY);
        serial.serialPort.addDataListener(new SerialPortDataListener() {
            @Override
            public int getListeningEvents() {
                return SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
            }
            @Override
            public void serialEvent(SerialPortEvent event) {
                if (event.getEventType() != SerialPort.LISTENING_EVENT_DATA_AVAILABLE) return;
                // Each burst becomes two-digit hex plus a space, so bytes 0x0A and 0xFF append "0a
                // ff ", the same text form send reads and the protocol verifies.
                byte[] newData = new byte[serial.serialPort.bytesAvailable()];
                int numRead = serial.serialPort.readBytes(newData, newData.length);
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < numRead; i++) sb.append(String.format("%02x ", newData[i]));
                serial.receive.append(sb);
            }
        });
        if (!serial.serialPort.openPort()) return null;
        return serial;
    }

    private static boolean isUsb(SerialPort serialPort) {
        // Windows, macOS and Linux names are recognised; on any other system no port is listed.
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("win")) {
            return serialPort.getSystemPortName().contains("COM") && serialPort.getDescriptivePortName().contains("USB");
        } else if (os.contains("mac")) {
            return serialPort.getSystemPortName().contains("cu.usb") && serialPort.getDescriptivePortName().contains("USB");
        } else if (os.contains("linux")) {
            return serialPort.getSystemPortName().contains("ttyUSB");
        }
        return false;
    }

    // A StringBuffer, since the port's listener thread appends to it while send reads it.
    private final StringBuffer receive = new StringBuffer();
    /**
     * Assigned only in openPort, the sole source of instances since the constructor is private.
     */
    private SerialPort serialPort;

    private Serial() {
    }

    public void closePort() {
        this.serialPort.closePort();
    }

    /**
     * 发送串口报文并等待响应
     *
     * @param e           协议
     * @param dataPack    数据包
     * @param sleepTime   每次尝试间隔时间（毫秒）
     * @param maxAttempts 最大重试次数
     * @return 响应数据包
     */
    public synchronized DataPack send(ProtocolEnum e, DataPack dataPack, int sleepTime, int maxAttempts) throws SerialIsClosedException, SerialWriteFailedException, SerialDataFormatErrorException, UnknownFunctionException {
        // Synchronized because every exchange clears and reads the one receive buffer; two at once
        // would mix their replies.
        if (!serialPort.isOpen()) throw new SerialIsClosedException();
        Protocol protocol = e.getProtocol();
        // Clearing before the write keeps leftover bytes from an earlier exchange out of this
        // reply.
        receive.setLength(0);
        // 十六进制文本转成字节
        Integer[] sendInts = Arrays.stream(protocol.convertToSerialData(dataPack).split(" ")).map(i -> Integer.valueOf(i, 16)).toArray(Integer[]::new);
        final byte[] sendBytes = new byte[sendInts.length];
        // byteValue keeps the low eight bits, so the token "ff" parses to 255 and becomes the byte
        // -1.
        for (int i = 0; i < sendInts.length; i++) sendBytes[i] = sendInts[i].byteValue();
        System.out.print(serialPort.getSystemPortName() + " UART TX:");
        for (int i = 0; i < sendInts.length; i++) {
            System.out.printf("%02x ", sendBytes[i]);
        }
        System.out.println();
        if (serialPort.writeBytes(sendBytes, sendInts.length) == -1) throw new SerialWriteFailedException();
        try {
            // 轮询接收数据，直到能校验通过或次数用完
            for (int i = 0; i <= maxAttempts; i++) {
                // The bound is inclusive, so maxAttempts 10 gives eleven sleeps and checks.
                Thread.sleep(sleepTime);
                // jSerialComm returns -1 when it cannot query the port, for example once it is
                // closed, which ends the wait early.
                if (serialPort.bytesAvailable() == -1) break;
                // One copy is printed, verified and parsed, so bytes arriving meanwhile cannot
                // slip in.
                String received = receive.toString();
                System.out.println(serialPort.getSystemPortName() + " UART RX:" + i + " " + received);
                if (protocol.verifySerialData(received)) {
                    return protocol.convertToDataPack(received);
                }
            }
        } catch (InterruptedException e1) {
            e1.printStackTrace();
            // Restoring the interrupt flag lets callers see the interruption; the call still ends
            // in SerialDataFormatErrorException.
            Thread.currentThread().interrupt();
        }  catch (UnknownFunctionException ignore) {}
        // Reached when polling ends without a verified frame, after an interruption, or when
        // converting the reply throws UnknownFunctionException; the buffer is emptied so stale
        // bytes do not linger.
        receive.setLength(0);
        throw new SerialDataFormatErrorException();
    }
}
