/*
 * Names five device states; the enum carries no data or behaviour.
 */
package com.dortatra.miumax.view.enums;

/**
 * 装置状態リスト
 */
public enum DeviceStatus {
    DISCONNECTED,
    INIT,
    NEED_UPGRADE,
    UPGRADE,
    CONNECTED
}
