/*
 * Checks frame format by the shared boot-load protocol's verifySerialData rules.
 */
package com.dortatra.miumax.protocol;

public class ProtocolUtils {

    public static boolean verifyDataformat(final String dataString) {
        return ProtocolEnum.BOOT_LOAD_PROTOCOL.getProtocol().verifySerialData(dataString);
    }
}
