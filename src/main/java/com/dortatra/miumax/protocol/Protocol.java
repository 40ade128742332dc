/*
 * A common contract for serial protocols: validate and decode hex frames, encode DataPacks, and
 * query and check the device.
 */
package com.dortatra.miumax.protocol;

import com.dortatra.miumax.serial.DataPack;

public interface Protocol {

    boolean verifySerialData(final String serialData);

    DataPack convertToDataPack(final String serialData);

    String convertToSerialData(final DataPack dataPack);

    DataPack getDeviceInfoDataPack();

    boolean checkDevice(final String param);

}
