/*
 * Presents every integer from minValue to maxValue inclusive as wheel items, building each label
 * on demand from its index instead of storing a list.
 */
package com.norderen.www.yidingkettle.my_view.WheelView;

/**
 * 数值滚轮适配器：min..max，可带格式（如 "%02d"）
 */
public class NumericWheelAdapter implements WheelAdapter {

	private int minValue;
	private int maxValue;
	private String format;

	public NumericWheelAdapter(int minValue, int maxValue) {
		this(minValue, maxValue, null);
	}

	public NumericWheelAdapter(int minValue, int maxValue, String format) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	@Override
	public int getItemsCount() {
		// Example: a range of 0..59 gives 60 items.
		return maxValue - minValue + 1;
	}

	@Override
	public String getItem(int index) {
		if (index >= 0 && index < getItemsCount()) {
			int value = minValue + index;
			return format != null ? String.format(format, value) : Integer.toString(value);
		}
		return null;
	}

	@Override
	public int getMaximumLength() {
		// The width comes from the larger magnitude, plus one for a minus sign when min is
		// negative: -5..12 with no format gives 2 + 1 = 3.
		int max = Math.max(Math.abs(maxValue), Math.abs(minValue));
		int len = format != null ? String.format(format, max).length() : Integer.toString(max).length();
		return minValue < 0 ? len + 1 : len;
	}

	/**
	 * 按数值找项："7" 找到 "07"；不是范围内的数时按文字找，都没有则为 0
	 */
	public int getItemIndexByItemText(String itemText) {
		try {
			// An in-range number maps straight to its offset: with min 1, the text "07" parses to
			// 7 and gives index 6.
			int value = Integer.parseInt(itemText);
			if (value >= minValue && value <= maxValue) {
				return value - minValue;
			}
		} catch (NumberFormatException e) {
			// 不是数字，按文字找
		}
		for (int i = 0; i < getItemsCount(); i++) {
			if (getItem(i).equals(itemText)) {
				return i;
			}
		}
		return 0;
	}
}
