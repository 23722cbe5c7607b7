/*
 * Supplies the integers from mMinValue to mMaxValue as wheel item strings, one per index, plus an
 * estimate of the longest item's length.
 */
package com.ralrano.views.wheelview;

/**
 * 数字滚轮适配器: the numbers from min to max, optionally formatted (e.g. "%02d").
 */
public class NumericWheelAdapter implements WheelAdapter {

    private int mMinValue;
    private int mMaxValue;
    /** String.format pattern for one value, or null for the plain number. */
    private String mFormat;

    /**
     * @param minValue the first value shown
     * @param maxValue the last value shown
     */
    public NumericWheelAdapter(int minValue, int maxValue) {
        this(minValue, maxValue, null);
    }

    /**
     * @param format String.format pattern for one value, e.g. "%02d"
     */
    public NumericWheelAdapter(int minValue, int maxValue, String format) {
        mMinValue = minValue;
        mMaxValue = maxValue;
        mFormat = format;
    }

    @Override
    public int getItemsCount() {
        // An inverted range gives 0 items instead of a negative count.
        return Math.max(0, mMaxValue - mMinValue + 1);
    }

    @Override
    public String getItem(int index) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        int value = mMinValue + index;
        // Example: min 1 with "%02d" gives "01" at index 0.
        return mFormat != null ? String.format(mFormat, value) : Integer.toString(value);
    }

    @Override
    public int getMaximumLength() {
        int max = Math.max(Math.abs(mMaxValue), Math.abs(mMinValue));
        int length = Integer.toString(max).length();
        if (mMinValue < 0) {
            // Room for the minus sign. Example: min -5 and max 12 give 2 digits plus 1 = 3.
            length++;
        }
        if (mFormat != null) {
            // Formatted ends can be longer than the bare digits, e.g. "%04d" makes 12 into 4
            // characters.
            length = Math.max(length, String.format(mFormat, mMaxValue).length());
            length = Math.max(length, String.format(mFormat, mMinValue).length());
        }
        return length;
    }
}
