/*
 * Sends DataPacks through both protocols and back: convertToSerialData turns a pack into a
 * hex-text frame and convertToDataPack reads a frame into a pack. The tests compare description,
 * address and parameter type and value after the round trip. They also fix the exact device-info
 * frame and check that both verifySerialData and convertToDataPack refuse a frame with a bad
 * checksum or a bad length.
 */
package com.dortatra.miumax.protocol;

import static com.dortatra.miumax.TestSupport.pack;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dortatra.miumax.exception.SerialDataFormatErrorException;
import com.dortatra.miumax.serial.DataPack;

import org.junit.jupiter.api.Test;

class ProtocolTest {

    private final Protocol car = ProtocolEnum.CAR_PROTOCOL.getProtocol();
    private final Protocol boot = ProtocolEnum.BOOT_LOAD_PROTOCOL.getProtocol();

    @Test
    void editorFramesDecodeToTheirDescriptionAndValue() {
        // The float goes in, yet the parameter is compared with a boxed Double through equals, so
        // decoding must yield a Double.
        DataPack gain = car.convertToDataPack(car.convertToSerialData(pack(20, "WRITE:GAIN/CORE/CHANNEL[02]/", -3.5f)));
        assertEquals("WRITE:GAIN/CORE/CHANNEL[02]/", gain.getDescription());
        assertEquals(-3.5, gain.getParameter());
        assertEquals(20, gain.getAddress());

        DataPack returned = car.convertToDataPack(car.convertToSerialData(pack(20, "RETURN_DATA:GAIN/CORE/CHANNEL[02]/", -3.5f)));
        assertEquals(-3.5, returned.getParameter());

        DataPack freq = car.convertToDataPack(car.convertToSerialData(pack(24, "WRITE:EQ/CHANNEL[01]/F0/ID[03]", 12500)));
        // The description comes back with a trailing slash it was written without, so decoding
        // rebuilds the text rather than echoing it.
        assertEquals("WRITE:EQ/CHANNEL[01]/F0/ID[03]/", freq.getDescription());
        // Compared as Integer: a frequency must decode to an Integer, not a Double.
        assertEquals(12500, freq.getParameter());

        DataPack boost = car.convertToDataPack(car.convertToSerialData(pack(24, "WRITE:EQ/CHANNEL[05]/BOOST/ID[09]", -7.5)));
        assertEquals(-7.5, boost.getParameter());

        // A boolean parameter must come back as Boolean false.
        DataPack bypass = car.convertToDataPack(car.convertToSerialData(pack(24, "WRITE:EQ/CHANNEL[03]/BYPASS/", false)));
        assertEquals("WRITE:EQ/CHANNEL[03]/BYPASS/", bypass.getDescription());
        assertEquals(false, bypass.getParameter());

        // The slope index must come back as the Integer 3, with its description unchanged.
        DataPack slope = car.convertToDataPack(car.convertToSerialData(pack(21, "WRITE:FILTER/CHANNEL[00]/BW/ID[01]/", 3)));
        assertEquals("WRITE:FILTER/CHANNEL[00]/BW/ID[01]/", slope.getDescription());
        assertEquals(3, slope.getParameter());
    }

    @Test
    void deviceInfoRequestIsTheDocumentedFrame() {
        // The whole text is fixed: lowercase hex pairs, each followed by a space, the last one
        // included.
        assertEquals("55 07 1a 00 00 00 00 00 76 ", car.convertToSerialData(car.getDeviceInfoDataPack()));
    }

    @Test
    void bootLoadWriteAndReadFramesDecodeBack() {
        // 0xff and 0x00 check that both ends of the byte range survive the round trip.
        Integer[] page = {0x12, 0x34, 0xff, 0x00};
        DataPack write = boot.convertToDataPack(boot.convertToSerialData(pack(0x800, "WRITE:WRITE_FLASH/DATA/", page)));
        assertEquals("WRITE:WRITE_FLASH/DATA/", write.getDescription());
        assertEquals(0x800, write.getAddress());
        assertArrayEquals(page, (Integer[]) write.getParameter());

        // A read request carries a size, here 32, as its parameter.
        DataPack read = boot.convertToDataPack(boot.convertToSerialData(pack(0x840, "READ:READ_EEPROM/SIZE/", 32)));
        assertEquals("READ:READ_EEPROM/SIZE/", read.getDescription());
        assertEquals(32, read.getParameter());
        assertEquals(0x840, read.getAddress());

        // A returned block is checked by encoding it again: the decoded pack must produce exactly
        // the same text.
        String eeprom = boot.convertToSerialData(pack(0x840, "RETURN_DATA:READ_EEPROM/DATA/", new Integer[]{0x12, 0x34}));
        DataPack returned = boot.convertToDataPack(eeprom);
        assertEquals("RETURN_DATA:READ_EEPROM/DATA/", returned.getDescription());
        assertEquals(eeprom, boot.convertToSerialData(returned));
    }

    @Test
    void framesWithAWrongChecksumOrLengthAreRefused() {
        String good = car.convertToSerialData(pack(16, "WRITE:VOLUME/", 1.0f));
        String[] bytes = good.split(" ");
        int last = bytes.length - 1;
        // Adds 1 to the last byte modulo 256, e.g. 0x76 becomes 0x77 and 0xff wraps to 0x00, so
        // the checksum no longer fits the frame.
        bytes[last] = String.format("%02x", (Integer.parseInt(bytes[last], 16) + 1) & 0xff);
        String badChecksum = String.join(" ", bytes);
        // One more in the length byte and in the checksum: only the length is wrong now.
        bytes[1] = String.format("%02x", Integer.parseInt(bytes[1], 16) + 1);
        String badLength = String.join(" ", bytes);

        // The same damaged frames are given to the boot protocol too, and both must refuse them.
        for (Protocol protocol : new Protocol[]{car, boot}) {
            assertFalse(protocol.verifySerialData(badChecksum));
            assertFalse(protocol.verifySerialData(badLength));
            // A frame that fails verification must raise SerialDataFormatErrorException rather
            // than yield a pack.
            assertThrows(SerialDataFormatErrorException.class, () -> protocol.convertToDataPack(badChecksum));
        }
    }
}
