/*
 * Pairs each slope with a display label and a crossover order from 1 to 4, and maps an order back
 * to its constant.
 */
package com.dortatra.miumax.view.enums;

/**
 * Octリスト
 */
public enum OctType {
    OCT_6("6dB/Oct", 1),
    OCT_12("12dB/Oct", 2),
    OCT_18("18dB/Oct", 3),
    OCT_24("24dB/Oct", 4);

    private final String name;
    private final int order;

    /**
     * 列挙型のコンストラクタ
     * @param name oct名
     * @param order クロスオーバーオーダ
     */
    OctType(String name, int order) {
        this.name = name;
        this.order = order;
    }

    /**
     * Returns the display label, such as "12dB/Oct". This differs from the built-in name(), which
     * returns the constant name, such as "OCT_12".
     */
    public String getName() {
        return this.name;
    }

    public int getOrder() {
        return this.order;
    }

    /**
     * Returns the constant with this order; for example, 3 gives OCT_18. Orders outside 1 to 4,
     * such as 0 or 5, fall back to OCT_6, never null.
     */
    public static OctType getOctByOrder(int order) {
        OctType type = null;
        for (OctType o : OctType.values()) {
            if (o.getOrder() == order) {
                type = o;
                break;
            }
        }

        if (type == null) {
            type = OCT_6;
        }

        return type;
    }
}
