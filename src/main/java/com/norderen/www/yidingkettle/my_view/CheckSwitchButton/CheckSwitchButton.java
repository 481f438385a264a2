/*
 * A CheckBox that always draws the checkswitch_bottom image as its button; the shorter
 * constructors chain into the three-argument one, so every way of creating it sets that image.
 */
package com.norderen.www.yidingkettle.my_view.CheckSwitchButton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.norderen.www.yidingkettle.R;

/**
 * 开关按钮：一个 CheckBox，开、关两种状态各用一张图（checkswitch_bottom 按状态选图）
 */
public class CheckSwitchButton extends CheckBox {

	public CheckSwitchButton(Context context) {
		this(context, null);
	}

	public CheckSwitchButton(Context context, AttributeSet attrs) {
		// Passing the platform checkbox style keeps the normal CheckBox look for anything the
		// image does not replace.
		this(context, attrs, android.R.attr.checkboxStyle);
	}

	public CheckSwitchButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setButtonDrawable(R.drawable.checkswitch_bottom);
	}
}
