package com.dortatra.miumax.protocol;

import java.util.Arrays;

public class ProtocolUtils {

    /**
     * Applies the same checks as BootLoadProtocol.verifySerialData. The length byte must equal the
     * count of bytes after it, and the last byte must equal the low byte of the sum. The header
     * byte is not checked.
     */
    public static boolean verifyDataformat(final String dataString) {

        if (dataString == null || dataString.equals("")) {
            return false;
        }
        Integer[] data = Arrays.stream(dataString.split(" ")).map(d -> Integer.parseInt(d, 16))
                .toArray(Integer[]::new);
        // 校验数据长度
        if (data.length < 2) {
            return false;
        }
        // 校验自定字节长度是否相符
        if (data[1] != data.length - 2) {
            return false;
        }
        // 校验末位是否校验位相符
        int sum = 0;
        for (int i = 0; i < data.length - 1; i++) {
            sum += data[i];
        }
        if ((sum & 0xff) != data[data.length - 1]) {
            return false;
        }

        return true;
    }
}
