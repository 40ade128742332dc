/*
 * Creates one instance of each protocol when the enum loads; getProtocol() returns that same
 * shared instance every time.
 */
package com.dortatra.miumax.protocol;

public enum ProtocolEnum {
    CAR_PROTOCOL(new CarProtocol()),
    BOOT_LOAD_PROTOCOL(new BootLoadProtocol()),
    ;

    private final Protocol protocol;

    ProtocolEnum(final Protocol protocol) {
        this.protocol = protocol;
    }

    public Protocol getProtocol() {
        return protocol;
    }
}
