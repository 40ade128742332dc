/*
 * Tells high-pass and low-pass filter slots apart when looking up per-channel settings.
 */
package com.dortatra.miumax.view.enums;

/**
 * パスフィルタータイプ
 */
public enum PassFilterType {
    hp,
    lp
}
