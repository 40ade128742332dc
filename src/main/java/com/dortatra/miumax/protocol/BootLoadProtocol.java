/*
 * Encodes and decodes bootloader frames written as space-separated two-digit hex bytes. A frame
 * has a lead byte, a length byte counting every byte after it, a function code, a four-byte
 * big-endian address for all functions except CONFIRM, parameter bytes, and a checksum equal to
 * the low eight bits of the sum of all earlier bytes. convertToDataPack verifies a frame, then
 * maps its function and parameter count onto a DataPack description of the form
 * KIND:FUNCTION/FIELD/. convertToSerialData reverses this through getSerialData.
 * getDeviceInfoDataPack builds the device-info query, and checkDevice tests the reply string.
 */
package com.dortatra.miumax.protocol;

import com.dortatra.miumax.exception.SerialDataFormatErrorException;
import com.dortatra.miumax.exception.UnknownFunctionException;
import com.dortatra.miumax.serial.DataPack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class BootLoadProtocol implements Protocol {

    /**
     * 校验串口数据是否符合自定义数据模式
     *
     * @param serialData 串口数据
     * @return 是否符合串口数据格式
     */
    @Override
    public boolean verifySerialData(final String serialData) {
        if (serialData == null || serialData.equals("")) {
            return false;
        }
        // A token that is not hex, including the empty token produced by a double space, makes
        // the frame invalid.
        Integer[] data;
        try {
            // String.split drops trailing empty strings, so the trailing space that getSerialData
            // appends still verifies, but a leading space yields an empty token and fails.
            data = Arrays.stream(serialData.split(" ")).map(d -> Integer.parseInt(d, 16))
                    .toArray(Integer[]::new);
        } catch (NumberFormatException e) {
            return false;
        }
        // 校验数据长度
        if (data.length < 2) {
            return false;
        }
        // 校验长度字节是否相符
        if (data[1] != data.length - 2) {
            return false;
        }
        // 校验末位是否校验位相符
        int sum = 0;
        for (int i = 0; i < data.length - 1; i++) {
            sum += data[i];
        }
        // Worked example: the bytes of "55 03 ee 01 47" before the last one sum to 0x147, whose
        // low byte 0x47 matches the last byte. Its data[1] is 3, which equals 5 - 2, so the frame
        // passes.
        if ((sum & 0xff) != data[data.length - 1]) {
            return false;
        }

        return true;
    }

    @Override
    public DataPack convertToDataPack(final String serialData) {
        if (!verifySerialData(serialData)) {
            throw new SerialDataFormatErrorException();
        }
        // Parsing again cannot throw here, because verifySerialData has just parsed the same
        // string.
        Integer[] data = Arrays.stream(serialData.split(" ")).map(d -> Integer.parseInt(d, 16))
                .toArray(Integer[]::new);
        // 解析表头
        Function function = Function.getInstance(data[2]);
        // 解析命令主体
        Integer[] address;
        Integer[] param;
        DataPack dataPack = new DataPack();
        // Bytes 3 to 6 hold the address, and the bytes left before the checksum are parameters. A
        // single parameter byte marks a READ request carrying a size, while more bytes mark
        // RETURN_DATA carrying the data itself.
        switch (function) {
            case DEVICE_INFO:
                address = Arrays.copyOfRange(data, 3, 7);
                param = Arrays.copyOfRange(data, 7, data.length - 1);
                if (param.length == 1) {
                    dataPack.setDescription("READ:DEVICE_INFO/SIZE/");
                    dataPack.setParameter(convertOneBitDataToInteger(param));
                } else {
                    dataPack.setDescription("RETURN_DATA:DEVICE_INFO/DATA/");
                    dataPack.setParameter(convertDataToDeviceInfoString(param));
                }
                break;
            case READ_FLASH:
                address = Arrays.copyOfRange(data, 3, 7);
                param = Arrays.copyOfRange(data, 7, data.length - 1);
                if (param.length == 1) {
                    dataPack.setDescription("READ:READ_FLASH/SIZE/");
                    dataPack.setParameter(convertOneBitDataToInteger(param));
                } else {
                    dataPack.setDescription("RETURN_DATA:READ_FLASH/DATA/");
                    dataPack.setParameter(param);
                }
                break;
            case CLEAN_FLASH:
                address = Arrays.copyOfRange(data, 3, 7);
                param = Arrays.copyOfRange(data, 7, data.length - 1);
                dataPack.setDescription("WRITE:CLEAN_FLASH/SIZE/");
                dataPack.setParameter(convertOneBitDataToInteger(param));
                break;
            case WRITE_FLASH:
                address = Arrays.copyOfRange(data, 3, 7);
                param = Arrays.copyOfRange(data, 7, data.length - 1);
                dataPack.setDescription("WRITE:WRITE_FLASH/DATA/");
                dataPack.setParameter(param);
                break;
            case READ_EEPROM:
                address = Arrays.copyOfRange(data, 3, 7);
                param = Arrays.copyOfRange(data, 7, data.length - 1);
                if (param.length == 1) {
                    dataPack.setDescription("READ:READ_EEPROM/SIZE/");
                    dataPack.setParameter(convertOneBitDataToInteger(param));
                } else {
                    dataPack.setDescription("RETURN_DATA:READ_EEPROM/DATA/");
                    dataPack.setParameter(param);
                }
                break;
            case WRITE_EEPROM:
                address = Arrays.copyOfRange(data, 3, 7);
                param = Arrays.copyOfRange(data, 7, data.length - 1);
                dataPack.setDescription("WRITE:WRITE_EEPROM/DATA/");
                dataPack.setParameter(param);
                break;
            case REBOOT:
                // REBOOT keeps only the address, and any bytes after it are ignored.
                address = Arrays.copyOfRange(data, 3, 7);
                dataPack.setDescription("WRITE:REBOOT/");
                dataPack.setParameter(null);
                break;
            case CONFIRM:
                // CONFIRM frames carry no address, so getAddress returns null for them. The
                // example frame above decodes to CONFIRM with parameter true, because its one
                // parameter byte is 0x01.
                address = null;
                param = Arrays.copyOfRange(data, 3, data.length - 1);
                dataPack.setDescription("CONFIRM");
                dataPack.setParameter(convertOneBitDataToBoolean(param));
                break;
            default:
                throw new UnknownFunctionException();
        }
        dataPack.setAddress(getAddress(address));

        return dataPack;
    }

    @Override
    public String convertToSerialData(final DataPack dataPack) {
        if (dataPack == null) {
            return null;
        }
        // The description is split as KIND:FUNCTION/...; the kind chooses how the parameter is
        // encoded, and the function is resolved by its constant name.
        String dataType = dataPack.getDescription().split(":")[0];
        Function function = Function
                .valueOf(dataPack.getDescription().split(":")[1].split("/")[0]);
        Integer[] address;
        Integer[] data;
        switch (dataType) {
            case "CONFIRM":
                address = new Integer[]{};
                data = convertBooleanToOneBitData((Boolean) dataPack.getParameter());
                break;
            case "WRITE":
            case "RETURN_DATA":
                address = getAddressCodes(dataPack.getAddress());
                // WRITE and RETURN_DATA parameters must already be an Integer[] of byte values,
                // and they are sent unchanged.
                data = (Integer[]) dataPack.getParameter();
                break;
            case "READ":
                address = getAddressCodes(dataPack.getAddress());
                // A READ size is sent as one byte that keeps only its low eight bits, so 0x106
                // goes out as 06.
                data = convertIntegerToOneBitData((Integer) dataPack.getParameter());
                break;
            default:
                throw new UnknownFunctionException();
        }

        return getSerialData(function.getCode(), address, data);
    }

    @Override
    public DataPack getDeviceInfoDataPack() {
        // Worked example: encoding this pack gives address bytes 00 00 00 00, data 06 and function
        // 00. The length byte is therefore 2 + 4 + 1 = 7, and the frame is "55 07 00 00 00 00 00
        // 06 62 ", where 0x62 = 0x55 + 7 + 6.
        DataPack dataPack = new DataPack();
        dataPack.setAddress(0);
        dataPack.setDescription("READ:DEVICE_INFO/SIZE/");
        // Requests six bytes, which is the count that convertDataToDeviceInfoString formats.
        dataPack.setParameter(6);
        return dataPack;
    }

    @Override
    public boolean checkDevice(final String param) {
        // Requires an exact, case-sensitive match against text in the layout that
        // convertDataToDeviceInfoString produces.
        return param.equals("Boot[00.02] Device[00.00] Application[00.00]");
    }

    public String convertDataToDeviceInfoString(Integer[] data)
            throws ArrayIndexOutOfBoundsException {
        // Bytes are paired into three versions written as two-digit hex, so bytes 00 and 02 give
        // "00.02".
        return String.format("Boot[%02x.%02x] Device[%02x.%02x] Application[%02x.%02x]",
                data[0], data[1], data[2], data[3], data[4], data[5]);
    }

    public Integer convertOneBitDataToInteger(Integer[] data)
            throws ArrayIndexOutOfBoundsException {
        return data[0];
    }

    public Boolean convertOneBitDataToBoolean(Integer[] data)
            throws ArrayIndexOutOfBoundsException {
        // Only 0x01 means true; any other byte, including 0x02, gives false.
        return data[0] == 0x01;
    }

    public Integer[] convertIntegerToOneBitData(Integer data) {
        return new Integer[]{0xff & data};
    }

    public Integer[] convertBooleanToOneBitData(Boolean data) {
        return new Integer[]{data ? 0x01 : 0x00};
    }

    public Integer getAddress(Integer[] address) {
        if (address == null) {
            return null;
        }
        // Combines four bytes big-endian, so 00 01 02 03 gives 0x00010203; getAddressCodes splits
        // an address back into the same byte order.
        return (address[0] << 24) + (address[1] << 16) + (address[2] << 8) + address[3];
    }

    public Integer[] getAddressCodes(int address) {
        return new Integer[]{(address & 0xff000000) >> 24, (address & 0x00ff0000) >> 16,
                (address & 0x0000ff00) >> 8, address & 0x000000ff};
    }

    public String getSerialData(
            Integer function,
            Integer[] address,
            Integer[] data
    ) {
        List<Integer> codes = new ArrayList<>();
        codes.add(0x55);
        // The length counts the function byte, address, data and checksum, which is every byte
        // after the length byte itself.
        codes.add(2 + address.length + data.length);
        codes.add(function);
        codes.addAll(Arrays.stream(address).collect(Collectors.toList()));
        codes.addAll(Arrays.stream(data).collect(Collectors.toList()));
        int sum = 0;
        for (Integer code : codes) {
            sum += code;
        }
        // The checksum also covers the lead and length bytes, which matches what verifySerialData
        // sums.
        codes.add(sum & 0x00ff);
        StringBuilder sb = new StringBuilder();
        // Each byte is followed by a space, so the returned string always ends with one.
        codes.forEach(code -> sb.append(String.format("%02x ", code)));
        return sb.toString();
    }

    /**
     * Links the function names used in descriptions (through the constant name) to the wire codes
     * (through getInstance). getInstance scans the constants in order and throws
     * UnknownFunctionException for an unlisted code.
     */
    enum Function {
        DEVICE_INFO("DEVICE_INFO", 0x00),
        READ_FLASH("READ_FLASH", 0x01),
        CLEAN_FLASH("CLEAN_FLASH", 0x02),
        WRITE_FLASH("WRITE_FLASH", 0x03),
        READ_EEPROM("READ_EEPROM", 0x04),
        WRITE_EEPROM("WRITE_EEPROM", 0x05),
        REBOOT("REBOOT", 0x09),
        CONFIRM("CONFIRM", 0xee),
        ;

        private final String name;

        private final int code;

        Function(String name, int code) {
            this.name = name;
            this.code = code;
        }

        public static Function getInstance(int code) {
            for (Function function : Function.values()) {
                if (function.getCode() == code) {
                    return function;
                }
            }
            throw new UnknownFunctionException();
        }

        public String getName() {
            return name;
        }

        public int getCode() {
            return code;
        }
    }
}
