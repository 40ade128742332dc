/*
 * Pairs each of four filter curve shapes with an integer code and maps a code back to its
 * constant.
 */
package com.dortatra.miumax.view.enums;

/**
 * フィルタカーブタイプ
 */
public enum FilterCurveType {
    BUTTER_WORTH_LP(8),
    BUTTER_WORTH_HP(9),
    BESSEL_LP(10),
    BESSEL_HP(11);

    private final int data;

    FilterCurveType(int i) {
        this.data = i;
    }

    public int getData() {
        return this.data;
    }

    /**
     * Searches the constants in order for a matching code. For example, 10 gives BESSEL_LP. An
     * unknown code such as 0 falls back to BUTTER_WORTH_HP, so the result is never null.
     */
    public static FilterCurveType getType(int data) {
        FilterCurveType type = null;
        for (FilterCurveType f : FilterCurveType.values()) {
            if (f.getData() == data) {
                type = f;
                break;
            }
        }
        if (type == null) {
            type = FilterCurveType.BUTTER_WORTH_HP;
        }

        return type;
    }
}
