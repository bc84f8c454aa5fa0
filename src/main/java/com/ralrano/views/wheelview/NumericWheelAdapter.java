/*
 * Turns a zero-based wheel position into the integer minValue + index and formats it, so the wheel
 * handles only positions and text. getMaximumLength lets the view size its item column to the
 * widest text.
 */
package com.ralrano.views.wheelview;

/**
 * The numbers minValue..maxValue, both included, as wheel items, each written with a
 * String.format pattern such as "%02d".
 */
public class NumericWheelAdapter {

    private final int mMinValue;
    private final int mMaxValue;
    private final String mFormat;

    public NumericWheelAdapter(int minValue, int maxValue, String format) {
        this.mMinValue = minValue;
        this.mMaxValue = maxValue;
        this.mFormat = format;
    }

    /**
     * The text of item index (0 is minValue), or null outside the range.
     */
    public String getItem(int index) {
        if (index >= 0 && index < getItemsCount()) {
            int value = mMinValue + index;
            return mFormat != null ? String.format(mFormat, value) : Integer.toString(value);
        }
        return null;
    }

    public int getItemsCount() {
        // For 1..12 this gives 12. If max is below min the count is 0, never negative, so every
        // index falls outside the range and getItem returns null.
        return Math.max(0, mMaxValue - mMinValue + 1);
    }

    /**
     * The length of the widest item text, used to size the wheel.
     */
    public int getMaximumLength() {
        // Formats the larger magnitude and adds one character for a minus sign when the range goes
        // below zero; for -5..12 with "%02d" that is "12", then "-12", so length 3.
        int max = Math.max(Math.abs(mMaxValue), Math.abs(mMinValue));
        String longest = mFormat != null ? String.format(mFormat, max) : Integer.toString(max);
        if (mMinValue < 0) {
            longest = "-" + longest;
        }
        return longest.length();
    }
}
