/*
 * Integer helpers for single-bit values, low-bit masks and linear rescaling between ranges with
 * rounding.
 */
package org.quanovik.tools;

public abstract class Macro {

    public static final int BIT(
        int i
    ) {
        // Java uses only the low five bits of the shift count, so BIT(31) is negative and BIT(32)
        // equals 1.
        return 1 << i;
    }

    public static final int MASK(
        int i
    ) {
        return (1 << i) - 1;
    }

    public static final int RESCALE(
        int inVal,
        int inMin,
        int inMax,
        int outMin,
        int outMax
    ) {
        final int inBased   = inVal - inMin;
        final int outStretch = outMax - outMin;
        final int inStretch = inMax  - inMin;
        // Half the input span is added before dividing, so non-negative results round to nearest.
        final int rounding  = inStretch / 2;
        // Rounds to nearest: RESCALE(1, 0, 3, 0, 10) = (10 + 1) / 3 = 3. Equal inMin and inMax
        // throw ArithmeticException.
        return (int) (((long) inBased * outStretch + rounding)/ inStretch) + outMin;
    }
}
