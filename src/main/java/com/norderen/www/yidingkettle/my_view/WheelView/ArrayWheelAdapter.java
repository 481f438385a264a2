/*
 * Serves an array's elements to a wheel as text by index, and reports the caller-supplied maximum
 * length instead of measuring the items.
 */
package com.norderen.www.yidingkettle.my_view.WheelView;

/**
 * 以数组为数据的滚轮适配器
 * @param <T> 元素类型，显示其 toString()
 */
public class ArrayWheelAdapter<T> implements WheelAdapter {

	private T[] items;
	private int length;

	/**
	 * @param items 各项
	 * @param length 最长一项的字符数
	 */
	public ArrayWheelAdapter(T[] items, int length) {
		this.items = items;
		this.length = length;
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}

	@Override
	public String getItem(int index) {
		// Out-of-range indexes and null elements give null, which WheelView skips when drawing.
		if (index >= 0 && index < items.length && items[index] != null) {
			return items[index].toString();
		}
		return null;
	}

	@Override
	public int getMaximumLength() {
		return length;
	}

	/**
	 * 文字与 itemText 相同的项的序号，没有则为 0
	 */
	public int getItemIndexByItemText(String itemText) {
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null && items[i].toString().equals(itemText)) {
				return i;
			}
		}
		// Because no match returns 0, a missing text cannot be told apart from a match on the
		// first item.
		return 0;
	}
}
