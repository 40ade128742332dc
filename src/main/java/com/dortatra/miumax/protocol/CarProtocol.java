/*
 * Translates between DSP serial frames written as space-separated hex bytes and DataPack objects
 * whose description is a text path such as "WRITE:ENABLE/INPUT/CHANNEL[01]/" and whose parameter
 * holds a typed value. A frame is a 0x55 header, a length byte, a function code, four big-endian
 * address bytes whose last byte is also read as the option code, the parameter bytes and a
 * one-byte checksum. Decoding runs verifySerialData, then convertToDataPack picks a
 * handle...SerialData method by function; that method builds the description and converts the
 * value bytes with the convert helpers. Encoding runs convertToSerialData, which splits the
 * description and picks a handle...DataPack method that rebuilds the parameter bytes and passes
 * them to getSerialData for the header, length and checksum. Each nested enum gives every code a
 * name equal to the constant's own name, so the encoders can turn description tokens back into
 * codes with valueOf.
 */
package com.dortatra.miumax.protocol;

import com.dortatra.miumax.exception.SerialDataFormatErrorException;
import com.dortatra.miumax.exception.UnknownFunctionException;
import com.dortatra.miumax.serial.DataPack;
import com.dortatra.miumax.view.enums.FilterCurveType;
import com.dortatra.miumax.view.enums.OctType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Holds no fields, so every result depends only on the arguments. The same instance can decode and
 * encode without any set-up call.
 */
public class CarProtocol implements Protocol {
    @Override
    public boolean verifySerialData(String serialData) {
        // An empty or null frame is reported as invalid instead of throwing, so convertToDataPack
        // turns it into SerialDataFormatErrorException.
        if (serialData == null || serialData.equals("")) {
            return false;
        }
        // Tokens must be hex and separated by single spaces. A token that parseInt rejects makes
        // the frame invalid.
        String[] split = serialData.split(" ");
        // String.split drops trailing empty strings, so the trailing space that getSerialData
        // leaves after its last byte adds no token. Two adjacent spaces would produce an empty
        // token, and parseInt rejects that.
        Integer[] data;
        try {
            data = Arrays.stream(split).map(s -> Integer.parseInt(s, 16)).toArray(Integer[]::new);
        } catch (NumberFormatException e) {
            return false;
        }
        // Header, length, function, four address bytes and the checksum make at least 8 bytes.
        if (data.length < 8) {
            return false;
        }
        // The length byte counts every byte except the header and the checksum. A frame with one
        // parameter byte is 9 bytes long, so byte 1 must be 7.
        if (data[1] != data.length - 2) {
            return false;
        }
        // the last byte is the checksum of all preceding bytes
        int sum = 0;
        // The sum starts at index 0, so the 0x55 header is part of the checksum together with the
        // length, function, address and parameter bytes.
        for (int i = 0; i < data.length - 1; i++) {
            sum += data[i];
        }
        // Only the low 8 bits of the sum are compared. For the frame 55 07 1a 00 00 00 00 00 the
        // sum is 0x76, so the last byte must be 76; a sum of 0x176 would also need 76.
        return (sum & 0xff) == data[data.length-1];
    }

    @Override
    public DataPack convertToDataPack(String serialData) throws SerialDataFormatErrorException, UnknownFunctionException {
        // Validation comes first, so the index reads below can rely on at least 8 bytes and on hex
        // tokens that parse.
        if (!verifySerialData(serialData)) {
            throw new SerialDataFormatErrorException();
        }
        String[] split = serialData.split(" ");
        // This second parse cannot fail, because verifySerialData has already accepted the same
        // tokens.
        Integer[] data = Arrays.stream(split).map(s -> Integer.parseInt(s, 16)).toArray(Integer[]::new);
        // Function.getInstance throws UnknownFunctionException for a code outside 0x1a, 0x1c, 0xe0
        // and 0xe1, so an unknown function stops decoding here.
        Function function = Function.getInstance(data[2]);
        // Byte 6 is read as the option code even though it is also the last of the four address
        // bytes copied below. The address of a decoded pack therefore always ends in its option's
        // code.
        Option option = Option.getInstance(data[6]);
        // The parameter slice runs from byte 7 up to but not including the checksum. For an 8-byte
        // frame it is empty, and handlers that index into it then throw
        // ArrayIndexOutOfBoundsException.
        Integer[] parameterData = Arrays.copyOfRange(data, 7, data.length-1);
        // Bytes 3 to 6 form the address, which getAddress combines big-endian.
        Integer[] addressData = Arrays.copyOfRange(data, 3, 7);
        DataPack dataPack = null;

        switch (function) {
            case READ -> dataPack = handleReadFunctionSerialData(option, parameterData);
            case WRITE -> dataPack = handleWriteFunctionSerialData(option, parameterData);
            case RETURN_DATA -> dataPack = handleReturnDataFunctionSerialData(option, parameterData);
            case CONFIRM -> dataPack = handleConfirmFunctionSerialData(option, parameterData);
            default -> throw new UnknownFunctionException();
        }
        // The address is set after the handler returns, so the handlers build only description and
        // parameter, and every function shares this one address step.
        dataPack.setAddress(getAddress(addressData));
        return dataPack;
    }

    @Override
    public String convertToSerialData(DataPack dataPack) {
        if (dataPack == null) {
            return null;
        }
        // The description has the form "FUNCTION:OPTION/field/.../". Index 0 gives the function
        // name, and the first "/" token after the colon gives the option name.
        String[] split = dataPack.getDescription().split(":");
        // valueOf needs the exact constant name, so a description from the decoder round-trips
        // only because each enum's name matches its constant. Any other text makes valueOf throw
        // IllegalArgumentException.
        Function function = Function.valueOf(split[0]);
        Option option = Option.valueOf(split[1].split("/")[0]);

        // The switch expression covers all four Function constants, so no default branch is
        // needed. The option itself never becomes a frame byte here; only the pack's address is
        // written, and its low byte is what a decoder later reads as the option.
        return switch (function) {
            case READ -> handleReadFunctionDataPack(option, dataPack);
            case WRITE -> handleWriteFunctionDataPack(option, dataPack);
            case RETURN_DATA -> handleReturnDataFunctionDataPack(option, dataPack);
            case CONFIRM -> handleConfirmFunctionDataPack(dataPack);
        };
    }

    @Override
    public DataPack getDeviceInfoDataPack() {
        // Address 0 has a low byte of 0x00, the DEVICE_INFO option code, so the frame decodes as
        // DEVICE_INFO. Encoded, this pack becomes 55 07 1a 00 00 00 00 00 76.
        DataPack dataPack = new DataPack();
        dataPack.setAddress(0x00);
        dataPack.setDescription("READ:" + Option.DEVICE_INFO.getName() + "/" + Info_Mode.INFO.getName() + "/");
        // The READ encoder never reads the parameter, so this value does not reach the frame.
        dataPack.setParameter(true);
        return dataPack;
    }

    @Override
    public boolean checkDevice(String deviceName) {
        // Exact, case-sensitive comparison. A null deviceName throws NullPointerException, because
        // equals is called on it.
        return deviceName.equals("DSP1701.100.00.01");
    }

    /**
     * A READ frame carries only selector bytes, so the pack's parameter is always null. The fields
     * are appended in the same order in which handleReadFunctionDataPack later reads them back.
     */
    public DataPack handleReadFunctionSerialData(Option option, Integer[] parameterData) throws UnknownFunctionException {
        DataPack dataPack = new DataPack();
        StringBuilder description = new StringBuilder(Function.READ.getName()).append(":").append(option.getName()).append("/");
        switch (option) {
            // The selector enums' getInstance methods throw UnknownFunctionException for unknown
            // codes, so an unexpected mode byte stops decoding.
            case DEVICE_INFO -> description.append(Info_Mode.getInstance(parameterData[0]).getName()).append("/");
            case HEART_BEAT ->
                    description.append(Heartbeat_Function.getInstance(parameterData[0]).getName()).append("/");
            case ENABLE -> {
                description.append(Enable_Mode.getInstance(parameterData[0]).getName()).append("/");
                // %02x writes two lowercase hex digits; channel byte 10 becomes "CHANNEL[0a]/",
                // which getChannelCode parses back to 10.
                description.append(String.format("CHANNEL[%02x", parameterData[1])).append("]/");
            }
            case PHASE -> {
                description.append(Phase_Instruction_Type.getInstance(parameterData[0]).getName()).append("/");
                description.append(String.format("CHANNEL[%02x", parameterData[1])).append("]/");
            }
            case GAIN -> {
                description.append(Gain_Mode.getInstance(parameterData[0]).getName()).append("/");
                description.append(String.format("CHANNEL[%02x", parameterData[1])).append("]/");
            }
            // DELAY has no mode byte, so its channel sits at index 0 rather than index 1 as for
            // ENABLE, PHASE and GAIN.
            case DELAY -> description.append(String.format("CHANNEL[%02x", parameterData[0])).append("]/");
            // FILTER selectors are channel, function and ID at indexes 0, 1 and 2, and the
            // description keeps that order.
            case FILTER -> {
                description.append(String.format("CHANNEL[%02x", parameterData[0])).append("]/");
                description.append(PassFilter_Function.getInstance(parameterData[1]).getName()).append("/");
                description.append(String.format("ID[%02x", parameterData[2])).append("]/");
            }
            case EQ -> {
                description.append(String.format("CHANNEL[%02x", parameterData[0])).append("]/");
                EQ_Function eqFunction = EQ_Function.getInstance(parameterData[1]);
                description.append(eqFunction.getName()).append("/");
                // BYPASS applies to the whole channel and carries no ID byte, so no ID field is
                // written. The encoder checks the same condition to decide whether to read
                // data[3].
                if (eqFunction != EQ_Function.BYPASS) {
                    description.append(String.format("ID[%02x", parameterData[2])).append("]/");
                }
            }
            // Bytes 0 to 2 are not read. Byte 3 selects the effect type: 0 appends "LEVEL" with no
            // trailing slash, and 1 appends the type and channel from byte 4. Any other value
            // leaves the description as "READ:EFFECT/" without throwing.
            case EFFECT -> {
                if (parameterData[3] == 0) {
                    description.append("LEVEL");
                } else if (parameterData[3] == 1) {
                    description.append(String.format("BYPASS_BACKUP/CHANNEL[%02x", parameterData[4])).append("]/");
                }
            }
            case BACKUP -> description.append(Backup_Content.getInstance(parameterData[0]).getName()).append("/");
            // These options have no READ layout here and always raise UnknownFunctionException.
            case DEVICE_UPGRADE, VOLUME, MIXER -> throw new UnknownFunctionException();
        }
        dataPack.setDescription(description.toString());
        dataPack.setParameter(null);
        return dataPack;
    }

    /**
     * Decodes a WRITE frame: the same selector layout as READ, followed by value bytes that become
     * the pack's parameter as a Boolean, Double, Integer, FilterCurveType or Boolean[], depending
     * on option and function.
     */
    public DataPack handleWriteFunctionSerialData(Option option, Integer[] parameterData) throws UnknownFunctionException {
        DataPack dataPack = new DataPack();
        StringBuilder description = new StringBuilder(Function.WRITE.getName()).append(":").append(option.getName()).append("/");
        Object parameter = null;

        switch (option) {
            case ENABLE -> {
                description.append(Enable_Mode.getInstance(parameterData[0]).getName()).append("/");
                description.append(String.format("CHANNEL[%02x", parameterData[1])).append("]/");
                // The value starts right after the mode and channel bytes. Only the byte value 1
                // gives true; 0 or any other value gives false.
                parameter = convertOneBitDataToBoolean(Arrays.copyOfRange(parameterData, 2, parameterData.length));
            }
            case PHASE -> {
                description.append(Phase_Instruction_Type.getInstance(parameterData[0]).getName()).append("/");
                description.append(String.format("CHANNEL[%02x", parameterData[1])).append("]/");
                parameter = convertOneBitDataToBoolean(Arrays.copyOfRange(parameterData, 2, parameterData.length));
            }
            case GAIN -> {
                description.append(Gain_Mode.getInstance(parameterData[0]).getName()).append("/");
                description.append(String.format("CHANNEL[%02x", parameterData[1])).append("]/");
                // Four little-endian bytes hold an IEEE float, returned widened to Double; bytes
                // 00 00 80 3f give 1.0.
                parameter = convertFourBitDataToFloat(Arrays.copyOfRange(parameterData, 2, parameterData.length));
            }
            case DELAY -> {
                description.append(String.format("CHANNEL[%02x", parameterData[0])).append("]/");
                // Without a mode byte, the delay value starts at index 1.
                parameter = convertFourBitDataToFloat(Arrays.copyOfRange(parameterData, 1, parameterData.length));
            }
            case FILTER -> {
                PassFilter_Function filterFunction = PassFilter_Function.getInstance(parameterData[1]);
                description.append(String.format("CHANNEL[%02x", parameterData[0])).append("]/");
                description.append(filterFunction.getName()).append("/");
                description.append(String.format("ID[%02x", parameterData[2])).append("]/");
                // The whole slice is passed on, and getPassFilterParameter skips the three
                // selector bytes itself.
                parameter = getPassFilterParameter(filterFunction, parameterData);
            }
            case EQ -> {
                EQ_Function function = EQ_Function.getInstance(parameterData[1]);
                description.append(String.format("CHANNEL[%02x", parameterData[0])).append("]/");
                description.append(function.getName()).append("/");
                if (function != EQ_Function.BYPASS) {
                    description.append(String.format("ID[%02x", parameterData[2])).append("]/");
                }
                // getFilterParameter reads from index 2 for BYPASS and from index 3 otherwise,
                // matching whether an ID byte is present.
                parameter = getFilterParameter(function, parameterData);
            }
            // Unlike the READ decoder, this branch throws for an effect type byte other than 0 or
            // 1.
            case EFFECT -> {
                if (parameterData[3] == 0) {
                    description.append("LEVEL");
                    parameter = convertOneBitDataToBoolean(Arrays.copyOfRange(parameterData, 4, parameterData.length));
                } else if (parameterData[3] == 1) {
                    description.append(String.format("BYPASS_BACKUP/CHANNEL[%02x", parameterData[4])).append("]/");
                    // After the four type bytes and the channel byte, each remaining byte becomes
                    // one Boolean, true only for 1. The array length follows the frame length.
                    parameter = convertThirtyOneBitDataToBooleanArray(Arrays.copyOfRange(parameterData, 5, parameterData.length));
                } else {
                    throw new UnknownFunctionException();
                }
            }
            // Both accepted branches set description and parameter and return at once, which gives
            // the same result as the shared tail below. UART_TO_RAM (code 0x03) falls to default,
            // so such frames raise UnknownFunctionException even though the encoder builds them.
            case BACKUP -> {
                Backup_Setup backupFunction = Backup_Setup.getInstance(parameterData[0]);
                description.append(backupFunction.getName()).append("/");
                switch (backupFunction) {
                    case ID -> {
                        // The backup ID is the single raw byte after the setup code.
                        parameter = convertOneBitDataToInteger(Arrays.copyOfRange(parameterData, 1, parameterData.length));
                        dataPack.setDescription(description.toString());
                        dataPack.setParameter(parameter);
                        return dataPack;
                    }
                    case EEPROM_TO_RAM, RAM_TO_EEPROM, RAM_TO_RUN -> {
                        parameter = convertOneBitDataToBoolean(Arrays.copyOfRange(parameterData, 1, parameterData.length));
                        dataPack.setDescription(description.toString());
                        dataPack.setParameter(parameter);
                        return dataPack;
                    }
                    default -> throw new UnknownFunctionException();
                }
            }
            // The upgrade mode byte comes first, then one byte read as the Boolean value.
            case DEVICE_UPGRADE -> {
                description.append(Upgrade_Mode.getInstance(parameterData[0]).getName()).append("/");
                parameter = convertOneBitDataToBoolean(Arrays.copyOfRange(parameterData, 1, parameterData.length));
            }
            // VOLUME has no selector bytes, so the value is the first four bytes and the
            // description stays "WRITE:VOLUME/".
            case VOLUME -> parameter = convertFourBitDataToFloat(Arrays.copyOfRange(parameterData, 0, parameterData.length));
            case DEVICE_INFO, HEART_BEAT, MIXER -> throw new UnknownFunctionException();
        }
        dataPack.setDescription(description.toString());
        dataPack.setParameter(parameter);
        return dataPack;
    }

    /**
     * The value byte is inverted: 0 gives true and 1 gives false, and
     * handleConfirmFunctionDataPack inverts it again on the way out. No option fields are added,
     * so the description is only "CONFIRM:OPTION/".
     */
    public DataPack handleConfirmFunctionSerialData(Option option, Integer[] parameterData) throws UnknownFunctionException {
        DataPack dataPack = new DataPack();
        StringBuilder description = new StringBuilder(Function.CONFIRM.getName()).append(":").append(option.getName()).append("/");
        // An empty parameter slice throws ArrayIndexOutOfBoundsException here, because index 0 is
        // read unconditionally.
        Object parameter = !convertOneBitDataToBoolean(Arrays.copyOfRange(parameterData, 0, parameterData.length));
        dataPack.setDescription(description.toString());
        dataPack.setParameter(parameter);
        return dataPack;
    }

    /**
     * Decodes a RETURN_DATA reply. It uses the WRITE layouts where both exist and adds the
     * device-info, heartbeat and backup-content replies.
     */
    public DataPack handleReturnDataFunctionSerialData(Option option, Integer[] parameterData) throws UnknownFunctionException {
        DataPack dataPack = new DataPack();
        StringBuilder description = new StringBuilder(Function.RETURN_DATA.getName()).append(":").append(option.getName()).append("/");
        Object parameter = null;

        switch (option) {
            case DEVICE_INFO -> {
                description.append(Info_Mode.getInstance(parameterData[0]).getName()).append("/");
                // Each byte becomes the char with the same code, so the byte 0x41 becomes 'A'.
                // checkDevice compares the resulting text.
                parameter = convertDataAreaToString(Arrays.copyOfRange(parameterData, 1, parameterData.length));
            }
            case HEART_BEAT -> {
                description.append(Heartbeat_Function.getInstance(parameterData[0]).getName()).append("/");
                // The four bytes after the heartbeat function byte form a little-endian int; bytes
                // 01 00 00 00 give 1.
                parameter = convertFourBitDataToInteger(Arrays.copyOfRange(parameterData, 1, parameterData.length));
            }
            case ENABLE -> {
                description.append(Enable_Mode.getInstance(parameterData[0]).getName()).append("/");
                description.append(String.format("CHANNEL[%02x", parameterData[1])).append("]/");
                parameter = convertOneBitDataToBoolean(Arrays.copyOfRange(parameterData, 2, parameterData.length));
            }
            case PHASE -> {
                description.append(Phase_Instruction_Type.getInstance(parameterData[0]).getName()).append("/");
                description.append(String.format("CHANNEL[%02x", parameterData[1])).append("]/");
                parameter = convertOneBitDataToBoolean(Arrays.copyOfRange(parameterData, 2, parameterData.length));
            }
            case GAIN -> {
                description.append(Gain_Mode.getInstance(parameterData[0]).getName()).append("/");
                description.append(String.format("CHANNEL[%02x", parameterData[1])).append("]/");
                parameter = convertFourBitDataToFloat(Arrays.copyOfRange(parameterData, 2, parameterData.length));
            }
            case DELAY -> {
                description.append(String.format("CHANNEL[%02x", parameterData[0])).append("]/");
                parameter = convertFourBitDataToFloat(Arrays.copyOfRange(parameterData, 1, parameterData.length));
            }
            case FILTER -> {
                PassFilter_Function filterFunction = PassFilter_Function.getInstance(parameterData[1]);
                description.append(String.format("CHANNEL[%02x", parameterData[0])).append("]/");
                description.append(filterFunction.getName()).append("/");
                description.append(String.format("ID[%02x", parameterData[2])).append("]/");
                parameter = getPassFilterParameter(filterFunction, parameterData);
            }
            case EQ -> {
                EQ_Function eqFunction = EQ_Function.getInstance(parameterData[1]);
                description.append(String.format("CHANNEL[%02x", parameterData[0])).append("]/");
                description.append(eqFunction.getName()).append("/");
                if (eqFunction != EQ_Function.BYPASS) {
                    description.append(String.format("ID[%02x", parameterData[2])).append("]/");
                }
                parameter = getFilterParameter(eqFunction, parameterData);
            }
            case EFFECT -> {
                // getInstance throws for a type byte other than 0 or 1 before the inner switch
                // runs.
                Effect_Type effectType = Effect_Type.getInstance(parameterData[3]);
                switch (effectType) {
                    case LEVEL -> {
                        description.append("LEVEL");
                        parameter = convertOneBitDataToBoolean(Arrays.copyOfRange(parameterData, 4, parameterData.length));
                    }
                    case BYPASS_BACKUP -> {
                        description.append(String.format("BYPASS_BACKUP/CHANNEL[%02x", parameterData[4])).append("]/");
                        parameter = convertThirtyOneBitDataToBooleanArray(Arrays.copyOfRange(parameterData, 5, parameterData.length));
                    }
                    default -> throw new UnknownFunctionException();
                }
            }
            // The content byte picks the value shape: ID is one byte, SIZE is a four-byte
            // little-endian int, and DATA is an array of two-digit hex strings, one per byte.
            case BACKUP -> {
                Backup_Content backupContent = Backup_Content.getInstance(parameterData[0]);
                description.append(backupContent.getName()).append("/");
                switch (backupContent) {
                    case ID -> parameter = convertOneBitDataToInteger(Arrays.copyOfRange(parameterData, 1, parameterData.length));
                    case SIZE -> parameter = convertFourBitDataToInteger(Arrays.copyOfRange(parameterData, 1, parameterData.length));
                    case DATA -> parameter = convertDataAreaToStringArray(Arrays.copyOfRange(parameterData, 1, parameterData.length));
                    default -> throw new UnknownFunctionException();
                }
            }
            // VOLUME passes the slice unchanged, because no selector bytes come before the float.
            case VOLUME -> parameter = convertFourBitDataToFloat(parameterData);
            case DEVICE_UPGRADE, MIXER -> throw new UnknownFunctionException();
        }
        dataPack.setDescription(description.toString());
        dataPack.setParameter(parameter);
        return dataPack;
    }

    /**
     * Rebuilds the selector bytes of a READ frame from the description tokens. data[0] is the
     * option name, and data[1] onward are the fields in the order the decoder wrote them.
     * "READ:ENABLE/OUTPUT/CHANNEL[03]/" gives the bytes 02 03.
     */
    public String handleReadFunctionDataPack(Option option, DataPack dataPack) throws UnknownFunctionException {
        String[] split = dataPack.getDescription().split(":");
        String[] data = split[1].split("/");
        Integer functionCode = Function.READ.getCode();
        // The address goes out big-endian. Its low byte is what a decoder reads as the option, so
        // it has to equal the option's code for the frame to decode as the same option.
        Integer[] addressCodes = getAddressCodes(dataPack.getAddress());
        Integer[] parameterData;

        switch (option) {
            case DEVICE_INFO -> parameterData = new Integer[]{Info_Mode.valueOf(data[1]).getCode()};
            case HEART_BEAT -> parameterData = new Integer[]{Heartbeat_Function.valueOf(data[1]).getCode()};
            case ENABLE -> parameterData = new Integer[]{Enable_Mode.valueOf(data[1]).getCode(), getChannelCode(data[2])};
            case PHASE -> parameterData = new Integer[]{Phase_Instruction_Type.valueOf(data[1]).getCode(), getChannelCode(data[2])};
            case GAIN -> parameterData = new Integer[]{Gain_Mode.valueOf(data[1]).getCode(), getChannelCode(data[2])};
            case DELAY -> parameterData = new Integer[]{getChannelCode(data[1])};
            // FILTER expects the tokens channel, function and ID in data[1] to data[3], matching
            // the FILTER decoder.
            case FILTER -> parameterData = new Integer[]{getChannelCode(data[1]), PassFilter_Function.valueOf(data[2]).getCode(), getIdCode(data[3])};
            case EQ -> {
                EQ_Function function = EQ_Function.valueOf(data[2]);
                // The token order is channel then function, so the function is at data[2]. BYPASS
                // frames leave out the ID byte, which keeps them in step with the decoder.
                if (function == EQ_Function.BYPASS) {
                    parameterData = new Integer[]{getChannelCode(data[1]), function.getCode()};
                } else {
                    parameterData = new Integer[]{getChannelCode(data[1]), function.getCode(), getIdCode(data[3])};
                }
            }
            case EFFECT -> {
                Effect_Type type = Effect_Type.valueOf(data[1]);
                switch (type) {
                    // Three zero bytes pad the frame so that the type code lands at index 3, where
                    // the decoders look for it.
                    case LEVEL -> parameterData = new Integer[]{0x00, 0x00, 0x00, type.getCode()};
                    case BYPASS_BACKUP -> parameterData = new Integer[]{0x00, 0x00, 0x00, type.getCode(), getChannelCode(data[2])};
                    default -> throw new UnknownFunctionException();
                }
            }
            case BACKUP -> parameterData = new Integer[]{Backup_Content.valueOf(data[1]).getCode()};
            // A VOLUME read sends no parameter bytes, giving a minimal 8-byte frame.
            case VOLUME -> parameterData = new Integer[0];
            default -> throw new UnknownFunctionException();
        }
        return getSerialData(functionCode, addressCodes, parameterData);
    }

    /**
     * Writes the selector bytes, then the value bytes converted from dataPack.getParameter(). The
     * cast in each branch fixes the runtime type the parameter must have; any other type throws
     * ClassCastException, and a null Boolean or Float throws NullPointerException when unboxed.
     */
    public String handleWriteFunctionDataPack(Option option, DataPack dataPack) throws UnknownFunctionException {
        String[] split = dataPack.getDescription().split(":");
        String[] data = split[1].split("/");
        Integer functionCode = Function.WRITE.getCode();
        Integer[] addressCodes = getAddressCodes(dataPack.getAddress());

        Integer[] parameterData;
        switch (option) {
            case ENABLE -> {
                Integer[] parameter = convertBooleanToOneBitData((Boolean) dataPack.getParameter());
                // The array is sized as selector count plus value length, so the value bytes can
                // be copied right after the selectors.
                parameterData = new Integer[2 + parameter.length];
                parameterData[0] = Enable_Mode.valueOf(data[1]).getCode();
                parameterData[1] = getChannelCode(data[2]);
                System.arraycopy(parameter, 0, parameterData, 2, parameter.length);
            }
            case PHASE -> {
                Integer[] parameter = convertBooleanToOneBitData((Boolean) dataPack.getParameter());
                parameterData = new Integer[2 + parameter.length];
                parameterData[0] = Phase_Instruction_Type.valueOf(data[1]).getCode();
                parameterData[1] = getChannelCode(data[2]);
                System.arraycopy(parameter, 0, parameterData, 2, parameter.length);
            }
            case GAIN -> {
                // GAIN values are sent as four little-endian float bytes, for example 1.0f becomes
                // 00 00 80 3f.
                Integer[] parameter = convertFloatToFourBitData((Float) dataPack.getParameter());
                parameterData = new Integer[2 + parameter.length];
                parameterData[0] = Gain_Mode.valueOf(data[1]).getCode();
                parameterData[1] = getChannelCode(data[2]);
                System.arraycopy(parameter, 0, parameterData, 2, parameter.length);
            }
            case DELAY -> {
                Integer[] parameter = convertFloatToFourBitData((Float) dataPack.getParameter());
                parameterData = new Integer[1 + parameter.length];
                parameterData[0] = getChannelCode(data[1]);
                System.arraycopy(parameter, 0, parameterData, 1, parameter.length);
            }
            case FILTER -> {
                PassFilter_Function function = PassFilter_Function.valueOf(data[2]);
                Integer[] parameter;
                // Each filter function has its own value width: BW one masked byte, F0 two
                // little-endian bytes, TYPE one curve byte, BOOST one signed-tenth byte and PHASE
                // one boolean byte.
                switch (function) {
                    case BW -> parameter = convertIntegerToOneBitData((Integer) dataPack.getParameter());
                    case F0 -> parameter = convertIntegerToTwoBitData((Integer) dataPack.getParameter());
                    case TYPE -> parameter = convertFilterCurveTypeToOneBitData((FilterCurveType) dataPack.getParameter());
                    case BOOST -> parameter = convertOneTenthSignedDoubleToOneBitData((Double) dataPack.getParameter());
                    case PHASE -> parameter = convertBooleanToOneBitData((Boolean) dataPack.getParameter());
                    default -> throw new UnknownFunctionException();
                }
                parameterData = new Integer[3 + parameter.length];
                parameterData[0] = getChannelCode(data[1]);
                parameterData[1] = function.getCode();
                parameterData[2] = getIdCode(data[3]);
                System.arraycopy(parameter, 0, parameterData, 3, parameter.length);
            }
            case EQ -> {
                EQ_Function function = EQ_Function.valueOf(data[2]);
                // BYPASS packs carry no ID token, so only channel and function precede the value.
                if (function == EQ_Function.BYPASS) {
                    Integer[] parameter = convertBooleanToOneBitData((Boolean) dataPack.getParameter());
                    parameterData = new Integer[2 + parameter.length];
                    parameterData[0] = getChannelCode(data[1]);
                    parameterData[1] = function.getCode();
                    System.arraycopy(parameter, 0, parameterData, 2, parameter.length);
                } else {
                    Integer[] parameter;
                    switch (function) {
                        // Q is sent in tenths, truncated: 2.57 becomes 25.
                        case Q -> parameter = convertOneTenthDoubleToOneBitData((Double) dataPack.getParameter());
                        case F0 -> parameter = convertIntegerToTwoBitData((Integer) dataPack.getParameter());
                        case TYPE ->
                                parameter = convertFilterCurveTypeToOneBitData((FilterCurveType) dataPack.getParameter());
                        case BOOST ->
                                parameter = convertOneTenthSignedDoubleToOneBitData((Double) dataPack.getParameter());
                        case ENABLE -> parameter = convertBooleanToOneBitData((Boolean) dataPack.getParameter());
                        default -> throw new UnknownFunctionException();
                    }
                    parameterData = new Integer[3 + parameter.length];
                    parameterData[0] = getChannelCode(data[1]);
                    parameterData[1] = function.getCode();
                    parameterData[2] = getIdCode(data[3]);
                    System.arraycopy(parameter, 0, parameterData, 3, parameter.length);
                }
            }
            case EFFECT -> {
                Effect_Type type = Effect_Type.valueOf(data[1]);
                switch (type) {
                    case LEVEL -> {
                        Integer[] parameter = convertBooleanToOneBitData((Boolean) dataPack.getParameter());
                        parameterData = new Integer[4 + parameter.length];
                        parameterData[0] = 0x00;
                        parameterData[1] = 0x00;
                        parameterData[2] = 0x00;
                        // The type code sits after three zero bytes, as in the READ layout.
                        parameterData[3] = type.getCode();
                        System.arraycopy(parameter, 0, parameterData, 4, parameter.length);
                    }
                    case BYPASS_BACKUP -> {
                        // One byte per Boolean, 1 for true and 0 for false; the array length sets
                        // the frame length.
                        Integer[] parameter = convertBooleanArrayToThirtyOneBitData((Boolean[]) dataPack.getParameter());
                        parameterData = new Integer[5 + parameter.length];
                        parameterData[0] = 0x00;
                        parameterData[1] = 0x00;
                        parameterData[2] = 0x00;
                        parameterData[3] = type.getCode();
                        parameterData[4] = getChannelCode(data[2]);
                        System.arraycopy(parameter, 0, parameterData, 5, parameter.length);
                    }
                    default -> throw new UnknownFunctionException();
                }
            }
            case BACKUP -> {
                Backup_Setup backup_setup = Backup_Setup.valueOf(data[1]);
                Integer[] parameter;
                switch (backup_setup) {
                    case ID -> parameter = convertIntegerToOneBitData((Integer) dataPack.getParameter());
                    case EEPROM_TO_RAM, RAM_TO_EEPROM, RAM_TO_RUN ->
                            parameter = convertBooleanToOneBitData((Boolean) dataPack.getParameter());
                    // UART_TO_RAM sends the caller's Integer[] unchanged after the setup code, so
                    // each entry should already be a byte value.
                    case UART_TO_RAM -> {
                        parameter = (Integer[]) dataPack.getParameter();
                    }
                    default -> throw new UnknownFunctionException();
                }
                parameterData = new Integer[1 + parameter.length];
                parameterData[0] = backup_setup.getCode();
                System.arraycopy(parameter, 0, parameterData, 1, parameter.length);
            }
            case DEVICE_UPGRADE -> {
                Integer[] parameter = convertBooleanToOneBitData((Boolean) dataPack.getParameter());
                parameterData = new Integer[1 + parameter.length];
                parameterData[0] = Upgrade_Mode.valueOf(data[1]).getCode();
                System.arraycopy(parameter, 0, parameterData, 1, parameter.length);
            }
            case VOLUME -> {
                // VOLUME sends only the four float bytes, with no selector before them.
                parameterData = convertFloatToFourBitData((Float) dataPack.getParameter());
            }
            case MIXER -> throw new UnknownFunctionException();
            default -> throw new UnknownFunctionException();
        }
        return getSerialData(functionCode, addressCodes, parameterData);
    }

    /**
     * The value is inverted before encoding, so true is sent as 00, the inverse of
     * handleConfirmFunctionSerialData. The description is not read; the option reaches the frame
     * only through the address low byte. With address 0x12 and true the frame is 55 07 e1 00 00 00
     * 12 00 4f.
     */
    public String handleConfirmFunctionDataPack(DataPack dataPack) {
        Integer functionCode = Function.CONFIRM.getCode();
        Integer[] addressCodes = getAddressCodes(dataPack.getAddress());
        Integer[] parameterData = convertBooleanToOneBitData(!(Boolean) dataPack.getParameter());
        return getSerialData(functionCode, addressCodes, parameterData);
    }

    /**
     * Mirrors handleReturnDataFunctionSerialData: each branch writes the same selectors the
     * decoder reads and converts the parameter with the inverse helper.
     */
    public String handleReturnDataFunctionDataPack(Option option, DataPack dataPack) {
        String[] split = dataPack.getDescription().split(":");
        String[] data = split[1].split("/");
        Integer functionCode = Function.RETURN_DATA.getCode();
        Integer[] addressCodes = getAddressCodes(dataPack.getAddress());
        Integer[] parameterData;

        switch (option) {
            case DEVICE_INFO -> {
                // The string's bytes follow the device-info mode byte directly, with no length
                // field, so the frame length marks where the text ends.
                Integer[] parameter = convertStringToDataArea((String) dataPack.getParameter());
                parameterData = new Integer[parameter.length + 1];
                parameterData[0] = Info_Mode.valueOf(data[1]).getCode();
                System.arraycopy(parameter, 0, parameterData, 1, parameter.length);
            }
            case HEART_BEAT -> {
                // The heartbeat value goes out as four little-endian bytes, the inverse of
                // convertFourBitDataToInteger.
                Integer[] parameter = convertIntegerToFourSizeDataArea((Integer) dataPack.getParameter());
                parameterData = new Integer[parameter.length + 1];
                parameterData[0] = Heartbeat_Function.valueOf(data[1]).getCode();
                System.arraycopy(parameter, 0, parameterData, 1, parameter.length);
            }
            case ENABLE -> {
                Integer[] parameter = convertBooleanToOneBitData((Boolean) dataPack.getParameter());
                parameterData = new Integer[2 + parameter.length];
                parameterData[0] = Enable_Mode.valueOf(data[1]).getCode();
                parameterData[1] = getChannelCode(data[2]);
                System.arraycopy(parameter, 0, parameterData, 2, parameter.length);
            }
            case PHASE -> {
                Integer[] parameter = convertBooleanToOneBitData((Boolean) dataPack.getParameter());
                parameterData = new Integer[2 + parameter.length];
                parameterData[0] = Phase_Instruction_Type.valueOf(data[1]).getCode();
                parameterData[1] = getChannelCode(data[2]);
                System.arraycopy(parameter, 0, parameterData, 2, parameter.length);
            }
            case GAIN -> {
                Integer[] parameter = convertFloatToFourBitData((Float) dataPack.getParameter());
                parameterData = new Integer[2 + parameter.length];
                parameterData[0] = Gain_Mode.valueOf(data[1]).getCode();
                parameterData[1] = getChannelCode(data[2]);
                System.arraycopy(parameter, 0, parameterData, 2, parameter.length);
            }
            case DELAY -> {
                Integer[] parameter = convertFloatToFourBitData((Float) dataPack.getParameter());
                parameterData = new Integer[1 + parameter.length];
                parameterData[0] = getChannelCode(data[1]);
                System.arraycopy(parameter, 0, parameterData, 1, parameter.length);
            }
            case FILTER -> {
                PassFilter_Function function = PassFilter_Function.valueOf(data[2]);
                // getPassFilterParameterCodes picks the value width from the filter function, as
                // in the WRITE encoder.
                Integer[] parameter = getPassFilterParameterCodes(function, dataPack.getParameter());
                parameterData = new Integer[3 + parameter.length];
                parameterData[0] = getChannelCode(data[1]);
                parameterData[1] = function.getCode();
                parameterData[2] = getIdCode(data[3]);
                System.arraycopy(parameter, 0, parameterData, 3, parameter.length);
            }
            case EQ -> {
                EQ_Function function = EQ_Function.valueOf(data[2]);
                // The value bytes are computed before the branch because both layouts share them;
                // only the presence of the ID byte differs.
                Integer[] parameter = getFilterParameterCodes(function, dataPack.getParameter());
                if (function == EQ_Function.BYPASS) {
                    parameterData = new Integer[2 + parameter.length];
                    parameterData[0] = getChannelCode(data[1]);
                    parameterData[1] = function.getCode();
                    System.arraycopy(parameter, 0, parameterData, 2, parameter.length);
                } else {
                    parameterData = new Integer[3 + parameter.length];
                    parameterData[0] = getChannelCode(data[1]);
                    parameterData[1] = function.getCode();
                    parameterData[2] = getIdCode(data[3]);
                    System.arraycopy(parameter, 0, parameterData, 3, parameter.length);
                }
            }
            case EFFECT -> {
                Effect_Type type = Effect_Type.valueOf(data[1]);
                switch (type) {
                    case LEVEL -> {
                        Integer[] parameter = convertBooleanToOneBitData((Boolean) dataPack.getParameter());
                        parameterData = new Integer[4 + parameter.length];
                        parameterData[0] = 0x00;
                        parameterData[1] = 0x00;
                        parameterData[2] = 0x00;
                        parameterData[3] = type.getCode();
                        System.arraycopy(parameter, 0, parameterData, 4, parameter.length);
                    }
                    case BYPASS_BACKUP -> {
                        Integer[] parameter = convertBooleanArrayToThirtyOneBitData((Boolean[]) dataPack.getParameter());
                        parameterData = new Integer[5 + parameter.length];
                        parameterData[0] = 0x00;
                        parameterData[1] = 0x00;
                        parameterData[2] = 0x00;
                        parameterData[3] = type.getCode();
                        parameterData[4] = getChannelCode(data[2]);
                        System.arraycopy(parameter, 0, parameterData, 5, parameter.length);
                    }
                    default -> throw new UnknownFunctionException();
                }
            }
            case BACKUP -> {
                Backup_Content backup_content = Backup_Content.valueOf(data[1]);
                // Each inner branch either assigns parameter or throws, so it is set by the time
                // its length is read.
                Integer[] parameter = null;
                switch (backup_content) {
                    case ID -> parameter = convertIntegerToOneBitData((Integer) dataPack.getParameter());
                    case SIZE -> parameter = convertIntegerToFourSizeDataArea((Integer) dataPack.getParameter());
                    // DATA takes the caller's Integer[] unchanged; the decoder returns hex strings
                    // instead, so a decoded DATA pack carries a String[].
                    case DATA -> parameter = (Integer[]) dataPack.getParameter();
                    default -> throw new UnknownFunctionException();
                }
                parameterData = new Integer[1 + parameter.length];
                parameterData[0] = backup_content.getCode();
                System.arraycopy(parameter, 0, parameterData, 1, parameter.length);
            }
            case VOLUME -> {
                parameterData = convertFloatToFourBitData((Float) dataPack.getParameter());
            }
            case DEVICE_UPGRADE, MIXER -> throw new UnknownFunctionException();
            default -> throw new UnknownFunctionException();
        }
        return getSerialData(functionCode, addressCodes, parameterData);
    }

    /**
     * Bytes are little-endian: index 0 is the low byte. A top byte of 0x80 or more shifts into the
     * sign bit, which only carries the float's sign: 00 00 80 bf gives 0xbf800000, that is -1.0.
     */
    public Double convertFourBitDataToFloat(Integer[] parameterData) throws ArrayIndexOutOfBoundsException {
        int i = (parameterData[3] << 24) + (parameterData[2] << 16) + (parameterData[1] << 8) + parameterData[0];
        float f = Float.intBitsToFloat(i);
        return (double) f;
    }

    public Boolean convertOneBitDataToBoolean(Integer[] parameterData) throws ArrayIndexOutOfBoundsException {
        // Only 1 is true; every other byte value, including 2 or 0xff, gives false.
        return parameterData[0] == 1;
    }

    public Boolean[] convertThirtyOneBitDataToBooleanArray(Integer[] parameterData) throws ArrayIndexOutOfBoundsException {
        // Produces one Boolean per input byte, true only for 1, so the result length always equals
        // the input length.
        return Arrays.stream(parameterData).map(integer -> integer == 1).collect(Collectors.toList()).toArray(new Boolean[0]);
    }

    public Integer convertOneBitDataToInteger(Integer[] parameterData) throws ArrayIndexOutOfBoundsException {
        return parameterData[0];
    }

    public Integer convertTwoBitDataToInteger(Integer[] parameterData) throws ArrayIndexOutOfBoundsException {
        // Little-endian 16-bit value: e8 03 gives 0x03e8 = 1000.
        return (parameterData[1] << 8) + parameterData[0];
    }

    public Integer convertFourBitDataToInteger(Integer[] parameterData) throws ArrayIndexOutOfBoundsException {
        // Little-endian 32-bit value in int arithmetic: 78 56 34 12 gives 0x12345678. A top byte
        // of 0x80 or more yields a negative int.
        return (parameterData[3] << 24) + (parameterData[2] << 16) + (parameterData[1] << 8) + parameterData[0];
    }

    public Double convertOneBitDataToOneTenthDouble(Integer[] parameterData) throws ArrayIndexOutOfBoundsException {
        // The byte is a value in tenths: 14 gives 1.4. The range is 0.0 to 25.5.
        return parameterData[0] / 10.0;
    }

    public Double convertOneBitDataToOneTenthSignedDouble(Integer[] parameterData) throws ArrayIndexOutOfBoundsException {
        // Bytes 129 to 255 count as negative two's-complement values: 241 gives (241 - 256) / 10 =
        // -1.5. Bytes 0 to 128 stay positive, so 128 gives 12.8.
        if (parameterData[0] > 128) {
            return (parameterData[0] - 256.0) / 10.0;
        } else {
            return parameterData[0] / 10.0;
        }
    }

    public FilterCurveType convertOneBitDataToFilterCurveType(Integer[] parameterData) throws ArrayIndexOutOfBoundsException {
        // Mapping from byte to curve type is left to FilterCurveType.getType.
        return FilterCurveType.getType(parameterData[0]);
    }

    public OctType convertOneBitDataToOctType(Integer[] parameterData) throws ArrayIndexOutOfBoundsException {
        return OctType.getOctByOrder(parameterData[0]);
    }

    /**
     * Casts each int to a char with the same code, one char per byte, so the string length equals
     * the byte count.
     */
    public String convertDataAreaToString(Integer[] parameterData) throws ArrayIndexOutOfBoundsException {
        StringBuilder value = new StringBuilder();
        for (Integer integer : parameterData) {
            char c = (char) integer.intValue();
            value.append(c);
        }
        return value.toString();
    }

    public String[] convertDataAreaToStringArray(Integer[] parameterData) throws ArrayIndexOutOfBoundsException {
        // Each byte becomes two lowercase hex digits, so 10 becomes "0a".
        return Arrays.stream(parameterData).map(integer -> String.format("%02x", integer)).collect(Collectors.toList()).toArray(new String[0]);
    }

    public Integer[] convertFloatToFourBitData(Float value) {
        // %08x prints the float bits as eight hex digits, and negative bit patterns print as
        // unsigned. The pairs are then read back to front: 1.0f is "3f800000", giving 00 00 80 3f.
        String hex = String.format("%08x", Float.floatToIntBits(value));
        return new Integer[]{Integer.parseInt(hex.substring(6, 8), 16), Integer.parseInt(hex.substring(4, 6), 16), Integer.parseInt(hex.substring(2, 4), 16), Integer.parseInt(hex.substring(0, 2), 16)};
    }

    public Integer[] convertBooleanToOneBitData(Boolean value) {
        // Unboxing a null value throws NullPointerException.
        return new Integer[]{value ? 1 : 0};
    }

    public Integer[] convertBooleanArrayToThirtyOneBitData(Boolean[] values) {
        return Arrays.stream(values).map(bool -> bool ? 1 : 0).collect(Collectors.toList()).toArray(new Integer[0]);
    }

    public Integer[] convertOneTenthDoubleToOneBitData(Double value) {
        // Scales to tenths and truncates toward zero: 2.57 becomes 25. Values of 25.6 or more
        // produce numbers that do not fit one byte.
        return new Integer[]{(int) (value * 10.0)};
    }

    public Integer[] convertOneTenthSignedDoubleToOneBitData(Double value) {
        // Negative tenths are stored as 256 plus the value, the inverse of
        // convertOneBitDataToOneTenthSignedDouble: -1.5 becomes -15, then 241. Truncation toward
        // zero turns -1.57 into -15 as well.
        int intValue = (int) (value * 10.0);
        if (intValue >= 0) {
            return new Integer[]{intValue};
        } else {
            return new Integer[]{256 + intValue};
        }
    }

    public Integer[] convertIntegerToOneBitData(Integer value) {
        // Only the low byte is kept: 300 (0x12c) becomes 0x2c = 44.
        return new Integer[]{value & 0xff};
    }

    public Integer[] convertIntegerToTwoBitData(Integer value) {
        // Little-endian, with bits above 16 dropped: 1000 becomes e8 03.
        Integer[] integers = new Integer[2];
        integers[0] = value & 0xff;
        integers[1] = (value & 0xff00) >> 8;
        return integers;
    }

    public Integer[] convertStringToDataArea(String parameter) {
        // The array has one slot per char, and each byte from getBytes fills the next slot. A
        // plain ASCII string gives exactly one byte per char.
        Integer[] dataArea = new Integer[parameter.length()];
        int i = 0;
        for (byte b : parameter.getBytes()) {
            dataArea[i++] = (int) b;
        }
        return dataArea;
    }

    public Integer[] convertIntegerToFourSizeDataArea(Integer parameter) {
        // Little-endian split: 0x12345678 becomes 78 56 34 12, the inverse of
        // convertFourBitDataToInteger.
        Integer[] integers = new Integer[4];
        integers[0] = parameter & 0xff;
        integers[1] = (parameter & 0xff00) >> 8;
        integers[2] = (parameter & 0xff0000) >> 16;
        integers[3] = (parameter & 0xff000000) >> 24;
        return integers;
    }

    public Integer[] convertFilterCurveTypeToOneBitData(FilterCurveType parameter) {
        // The byte value comes from FilterCurveType.getData, the counterpart of
        // FilterCurveType.getType used by the decoder.
        return new Integer[]{parameter.getData()};
    }

    public Integer[] convertOctTypeToOneBitData(OctType parameter) {
        return new Integer[]{parameter.getOrder()};
    }

    /**
     * Assembles a complete frame. The length is 2 + address + data because it counts the length
     * byte and the function byte as well: 4 address bytes and 1 data byte give 7. The checksum is
     * the low byte of the sum from the header onward, matching verifySerialData.
     */
    public String getSerialData(Integer function, Integer[] address, Integer[] data) {
        List<Integer> serialData = new ArrayList<>();
        serialData.add(0x55);
        serialData.add(2 + address.length + data.length);
        serialData.add(function);
        serialData.addAll(Arrays.stream(address).collect(Collectors.toList()));
        serialData.addAll(Arrays.stream(data).collect(Collectors.toList()));
        int sum = 0;
        for (Integer integer : serialData) {
            sum += integer;
        }
        serialData.add(sum & 0xff);
        StringBuilder result = new StringBuilder();
        // Every byte is written as lowercase hex followed by a space, so the string ends with a
        // space; verifySerialData accepts that because split drops the empty tail.
        serialData.forEach(integer -> result.append(String.format("%02x ", integer)));
        return result.toString();
    }

    public Integer getAddress(Integer[] data) {
        // The four address bytes are big-endian, unlike the little-endian values: 00 00 00 12
        // gives 0x12.
        return (data[0] << 24) + (data[1] << 16) + (data[2] << 8) + data[3];
    }

    public Integer[] getAddressCodes(int address) {
        // Splits the address big-endian, the inverse of getAddress: 0x12 becomes 00 00 00 12.
        return new Integer[]{(address & 0xff000000) >> 24, (address & 0x00ff0000) >> 16, (address & 0x0000ff00) >> 8, address & 0x000000ff};
    }

    public Integer getChannelCode(String description) {
        // Strips the "CHANNEL[" prefix and every "]" and parses the rest as hex: "CHANNEL[0a]"
        // gives 10. A token without "CHANNEL" gives null.
        if (description.contains("CHANNEL")) {
            return Integer.parseInt(description.replaceAll("CHANNEL\\[", "").replaceAll("]", ""), 16);
        }
        return null;
    }

    public Integer getIdCode(String description) {
        // Parses "ID[xx]" tokens as hex in the same way as getChannelCode: "ID[03]" gives 3. A
        // token without "ID" gives null.
        if (description.contains("ID")) {
            return Integer.parseInt(description.replaceAll("ID\\[", "").replaceAll("]", ""), 16);
        }
        return null;
    }

    /**
     * Value bytes start at index 3, after the channel, function and ID selectors that the caller
     * has already put into the description.
     */
    public Object getPassFilterParameter(PassFilter_Function filterFunction, Integer[] parameterData) throws UnknownFunctionException {
        Object parameter;
        switch (filterFunction) {
            case BW ->
                    parameter = convertOneBitDataToInteger(Arrays.copyOfRange(parameterData, 3, parameterData.length));
            case F0 ->
                    parameter = convertTwoBitDataToInteger(Arrays.copyOfRange(parameterData, 3, parameterData.length));
            case TYPE -> parameter = convertOneBitDataToFilterCurveType(Arrays.copyOfRange(parameterData, 3, parameterData.length));
            case PHASE ->
                    parameter = convertOneBitDataToBoolean(Arrays.copyOfRange(parameterData, 3, parameterData.length));
            case BOOST -> parameter = convertOneBitDataToOneTenthSignedDouble(Arrays.copyOfRange(parameterData, 3, parameterData.length));
            default -> throw new UnknownFunctionException();
        }
        return parameter;
    }

    /**
     * BYPASS reads its value from index 2 because BYPASS frames have no ID byte; every other
     * function reads from index 3.
     */
    public Object getFilterParameter(EQ_Function eqFunction, Integer[] parameterData) throws UnknownFunctionException {
        Object parameter;
        switch (eqFunction) {
            case Q -> parameter = convertOneBitDataToOneTenthDouble(Arrays.copyOfRange(parameterData, 3, parameterData.length));
            case F0 ->
                    parameter = convertTwoBitDataToInteger(Arrays.copyOfRange(parameterData, 3, parameterData.length));
            case TYPE -> parameter = convertOneBitDataToFilterCurveType(Arrays.copyOfRange(parameterData, 3, parameterData.length));
            case ENABLE ->
                    parameter = convertOneBitDataToBoolean(Arrays.copyOfRange(parameterData, 3, parameterData.length));
            case BOOST -> parameter = convertOneBitDataToOneTenthSignedDouble(Arrays.copyOfRange(parameterData, 3, parameterData.length));
            case BYPASS ->
                    parameter = convertOneBitDataToBoolean(Arrays.copyOfRange(parameterData, 2, parameterData.length));
            default -> throw new UnknownFunctionException();
        }
        return parameter;
    }

    public Integer[] getFilterParameterCodes(EQ_Function eqFunction, Object parameter) throws UnknownFunctionException {
        // Inverse of getFilterParameter. ENABLE and BYPASS share the boolean form, and only the
        // value bytes are returned.
        return switch (eqFunction) {
            case F0 -> convertIntegerToTwoBitData((Integer) parameter);
            case Q -> convertOneTenthDoubleToOneBitData((Double) parameter);
            case TYPE -> convertFilterCurveTypeToOneBitData((FilterCurveType) parameter);
            case ENABLE, BYPASS -> convertBooleanToOneBitData((Boolean) parameter);
            case BOOST -> convertOneTenthSignedDoubleToOneBitData((Double) parameter);
            default -> throw new UnknownFunctionException();
        };
    }

    public Integer[] getPassFilterParameterCodes(PassFilter_Function filter_function, Object parameter) throws UnknownFunctionException {
        // Inverse of getPassFilterParameter; the caller adds the channel, function and ID
        // selectors in front.
        return switch (filter_function) {
            case BW -> convertIntegerToOneBitData((Integer) parameter);
            case F0 -> convertIntegerToTwoBitData((Integer) parameter);
            case TYPE -> convertFilterCurveTypeToOneBitData((FilterCurveType) parameter);
            case PHASE -> convertBooleanToOneBitData((Boolean) parameter);
            case BOOST -> convertOneTenthSignedDoubleToOneBitData((Double) parameter);
            default -> throw new UnknownFunctionException();
        };
    }

    /**
     * Function codes are frame byte 2. The name is what convertToDataPack writes before the colon
     * and what convertToSerialData reads back with valueOf.
     */
    enum Function {
        READ("READ", 0x1a),
        WRITE("WRITE", 0x1c),
        RETURN_DATA("RETURN_DATA", 0xe0),
        CONFIRM("CONFIRM", 0xe1);

        private final String name;
        private final int code;

        Function(String name, int code) {
            this.name = name;
            this.code = code;
        }

        /**
         * Scans every constant for a matching code. UnknownFunctionException must be unchecked,
         * since this method throws it without declaring it.
         */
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

    /**
     * Option codes travel in frame byte 6, the low address byte, and select the parameter layout
     * in every handler.
     */
    enum Option {
        DEVICE_INFO("DEVICE_INFO", 0x00),
        DEVICE_UPGRADE("DEVICE_UPGRADE", 0x01),
        HEART_BEAT("HEART_BEAT", 0x02),
        VOLUME("VOLUME", 0x10),
        MIXER("MIXER", 0x11),
        ENABLE("ENABLE", 0x12),
        PHASE("PHASE", 0x13),
        GAIN("GAIN", 0x14),
        FILTER("FILTER", 0x15),    //PassFilter
        DELAY("DELAY", 0x17),
        EQ("EQ", 0x18),
        EFFECT("EFFECT", 0x1b),
        BACKUP("BACKUP", 0x22);

        private final String name;
        private final int code;

        Option(String name, int code) {
            this.name = name;
            this.code = code;
        }

        public static Option getInstance(int code) {
            for (Option option : Option.values()) {
                if (option.getCode() == code) {
                    return option;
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

    /**
     * INFO (0x00) is the only device-info mode, so any other mode byte fails to decode.
     */
    enum Info_Mode {
        INFO("INFO", 0x00);

        private final String name;
        private final int code;

        Info_Mode(String name, int code) {
            this.name = name;
            this.code = code;
        }

        public static Info_Mode getInstance(int code) {
            for (Info_Mode info_mode : Info_Mode.values()) {
                if (info_mode.getCode() == code) {
                    return info_mode;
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

    /**
     * FLASH (0x00) is the only upgrade mode, used as the first DEVICE_UPGRADE parameter byte.
     */
    enum Upgrade_Mode {
        FLASH("FLASH", 0x00);

        private final String name;
        private final int code;

        Upgrade_Mode(String name, int code) {
            this.name = name;
            this.code = code;
        }

        public static Upgrade_Mode getInstance(int code) {
            for (Upgrade_Mode upgrade_mode : Upgrade_Mode.values()) {
                if (upgrade_mode.getCode() == code) {
                    return upgrade_mode;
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

    /**
     * STEP (0x00) is the only heartbeat function, written before the four-byte heartbeat value.
     */
    enum Heartbeat_Function {
        STEP("STEP", 0x00);

        private final String name;
        private final int code;

        Heartbeat_Function(String name, int code) {
            this.name = name;
            this.code = code;
        }

        public static Heartbeat_Function getInstance(int code) {
            for (Heartbeat_Function heartbeat_function : Heartbeat_Function.values()) {
                if (heartbeat_function.getCode() == code) {
                    return heartbeat_function;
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

    /**
     * Enable modes are the first ENABLE parameter byte, before the channel byte.
     */
    enum Enable_Mode {
        INPUT("INPUT", 0x00),
        VOLUME("VOLUME", 0x01),
        OUTPUT("OUTPUT", 0x02);

        private final String name;
        private final int code;

        Enable_Mode(String name, int code) {
            this.name = name;
            this.code = code;
        }

        public static Enable_Mode getInstance(int code) {
            for (Enable_Mode enable_mode : Enable_Mode.values()) {
                if (enable_mode.getCode() == code) {
                    return enable_mode;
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

    /**
     * Gain modes are the first GAIN parameter byte, before the channel byte and the four float
     * bytes.
     */
    enum Gain_Mode {
        INPUT("INPUT", 0x00),
        CORE("CORE", 0x01),
        OUTPUT("OUTPUT", 0x02);

        private final String name;
        private final int code;

        Gain_Mode(String name, int code) {
            this.name = name;
            this.code = code;
        }

        public static Gain_Mode getInstance(int code) {
            for (Gain_Mode gain_mode : Gain_Mode.values()) {
                if (gain_mode.getCode() == code) {
                    return gain_mode;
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

    /**
     * Codes are the second FILTER parameter byte. Each one fixes the value width used by
     * getPassFilterParameter and getPassFilterParameterCodes.
     */
    enum PassFilter_Function {
        BOOST("BOOST", 0x01),
        F0("F0", 0x02),
        TYPE("TYPE", 0x03),
        PHASE("PHASE", 0x04),
        BW("BW", 0x00);

        private final String name;
        private final int code;

        PassFilter_Function(String name, int code) {
            this.name = name;
            this.code = code;
        }

        public static PassFilter_Function getInstance(int code) {
            for (PassFilter_Function passFilter : PassFilter_Function.values()) {
                if (passFilter.getCode() == code) {
                    return passFilter;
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

    /**
     * Codes are the second EQ parameter byte. BYPASS (0x0a) is the one function sent without an ID
     * byte.
     */
    enum EQ_Function {
        Q("Q", 0x00),
        BOOST("BOOST", 0x01),
        F0("F0", 0x02),
        TYPE("TYPE", 0x03),
        ENABLE("ENABLE", 0x08),
        BYPASS("BYPASS", 0x0a);

        private final String name;
        private final int code;

        EQ_Function(String name, int code) {
            this.name = name;
            this.code = code;
        }

        public static EQ_Function getInstance(int code) {
            for (EQ_Function eq_function : EQ_Function.values()) {
                if (eq_function.getCode() == code) {
                    return eq_function;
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

    /**
     * SIMPLIFY (0x02) is the only phase instruction type, so every other byte value fails
     * getInstance.
     */
    enum Phase_Instruction_Type {
        SIMPLIFY("SIMPLIFY", 0x02);

        private final String name;
        private final int code;

        Phase_Instruction_Type(String name, int code) {
            this.name = name;
            this.code = code;
        }

        public static Phase_Instruction_Type getInstance(int code) {
            for (Phase_Instruction_Type phase_instruction_type : Phase_Instruction_Type.values()) {
                if (phase_instruction_type.getCode() == code) {
                    return phase_instruction_type;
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

    /**
     * Setup codes are the first BACKUP byte in WRITE frames. The WRITE decoder accepts ID and the
     * three transfer codes but not UART_TO_RAM.
     */
    enum Backup_Setup {
        ID("ID", 0x00),
        EEPROM_TO_RAM("EEPROM_TO_RAM", 0x01),
        RAM_TO_EEPROM("RAM_TO_EEPROM", 0x02),
        UART_TO_RAM("UART_TO_RAM", 0x03),
        RAM_TO_RUN("RAM_TO_RUN", 0x04);

        private final String name;
        private final int code;

        Backup_Setup(String name, int code) {
            this.name = name;
            this.code = code;
        }

        public static Backup_Setup getInstance(int code) {
            for (Backup_Setup backup_setup : Backup_Setup.values()) {
                if (backup_setup.getCode() == code) {
                    return backup_setup;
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

    /**
     * Content codes are the first BACKUP byte in READ and RETURN_DATA frames, and they pick the
     * value shape that follows.
     */
    enum Backup_Content {
        ID("ID", 0x00),
        SIZE("SIZE", 0x01),
        DATA("DATA", 0x02);

        private final String name;
        private final int code;

        Backup_Content(String name, int code) {
            this.name = name;
            this.code = code;
        }

        public static Backup_Content getInstance(int code) {
            for (Backup_Content backup_content : Backup_Content.values()) {
                if (backup_content.getCode() == code) {
                    return backup_content;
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

    /**
     * The type code is parameter byte 3, after three zero bytes: LEVEL carries one boolean byte,
     * and BYPASS_BACKUP carries a channel byte and then one boolean byte per entry.
     */
    enum Effect_Type {
        LEVEL("LEVEL", 0x00),
        BYPASS_BACKUP("BYPASS_BACKUP", 0x01);

        private final String name;
        private final int code;

        Effect_Type(String name, int code) {
            this.name = name;
            this.code = code;
        }

        public static Effect_Type getInstance(int code) {
            for (Effect_Type effect_type : Effect_Type.values()) {
                if (effect_type.getCode() == code) {
                    return effect_type;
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
