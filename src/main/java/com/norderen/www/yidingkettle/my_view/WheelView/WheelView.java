/*
 * Implements the wheel as a single View that tracks one current item plus a pixel offset and draws
 * the neighbours above and below a centre band. Touch drags move the offset through doScroll,
 * which switches items whenever the offset passes half an item. On release a Scroller either
 * flings, feeding deltas back through doScroll, or settles the offset back to zero. onDraw drives
 * the animation by calling stepAnimation each frame, so scrolling only advances while the view
 * keeps being redrawn. Adapters supply the count and the text, and listeners hear every change of
 * currentItem.
 */
package com.norderen.www.yidingkettle.my_view.WheelView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * 竖直滚轮选择控件：以当前项为中心画出可见的几项，可拖动、快速滑动、循环滚动，
 * 也可带动画（给定的插值器）移到某一项。当前项每次改变都通知 OnWheelChangedListener。
 */
public class WheelView extends View {

	/** 动画移到某项、以及滚动结束后对齐中心所用的时长 (ms) */
	private static final int MOVE_DURATION = 400;
	private static final int SETTLE_DURATION = 200;

	private static final int MODE_NONE = 0;
	private static final int MODE_FLING = 1;   // 滚动器给出位移增量，经 doScroll 换项
	private static final int MODE_SETTLE = 2;  // 滚动器直接给出偏移，当前项不变

	private WheelAdapter adapter;
	private int visibleItems = 5;
	private boolean isCyclic = false;
	private int currentItem = 0;
	/** 当前项相对中心线向下的像素偏移 */
	private int scrollOffset = 0;

	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

	private Scroller scroller;
	private int scrollMode = MODE_NONE;
	private int lastScrollY;
	private VelocityTracker velocityTracker;
	private float lastTouchY;
	/**
	 * Release speeds at or below this system threshold settle instead of flinging.
	 */
	private final int minFlingVelocity;

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint bandPaint = new Paint();
	private final float textSize;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Text size is fixed at 22sp, and it also sets the fallback item height and the measured
		// size.
		textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22, getResources().getDisplayMetrics());
		textPaint.setTextSize(textSize);
		textPaint.setTextAlign(Paint.Align.CENTER);
		bandPaint.setColor(0x3033B5E5);
		scroller = new Scroller(context);
		minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		// Any running animation is stopped and the offset cleared so the new data starts centred;
		// currentItem itself is kept as it was.
		scroller.forceFinished(true);
		scrollMode = MODE_NONE;
		scrollOffset = 0;
		requestLayout();
		invalidate();
	}

	public void setInterpolator(Interpolator interpolator) {
		scroller.forceFinished(true);
		// The old animation is stopped first, and a fresh Scroller is built because the
		// interpolator is passed in at construction.
		scroller = new Scroller(getContext(), interpolator);
	}

	public void setVisibleItems(int count) {
		// At least one item is always shown, which also keeps getItemHeight from dividing by zero.
		visibleItems = Math.max(1, count);
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean isCyclic) {
		this.isCyclic = isCyclic;
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	/**
	 * 设置当前项。可以在任何线程调用：非主线程时转到主线程执行。
	 * 越界时，循环滚轮取模，否则不动。
	 */
	public void setCurrentItem(final int index, final boolean animated) {
		// Off the main thread, the same call is re-posted with the same arguments and this call
		// returns at once; all checks then run later on the main thread.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					setCurrentItem(index, animated);
				}
			});
			return;
		}
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		int newItem = index;
		if (isCyclic) {
			// Example: with 10 items, index -1 wraps to 9 and 12 wraps to 2.
			newItem = wrap(index, count);
		} else if (index < 0 || index >= count) {
			return;
		}
		scroller.forceFinished(true);
		if (animated) {
			// Example: with 10 items, going from 1 to 9 gives delta 8, which is more than 5, so it
			// becomes -2 and the wheel turns two steps the other way.
			int delta = newItem - currentItem;
			if (isCyclic && Math.abs(delta) > count / 2) {
				delta += delta > 0 ? -count : count; // 走较短的一边
			}
			// 先换项，再让画面从旧位置滚到新项
			startSettle(scrollOffset + delta * getItemHeight(), MOVE_DURATION);
		} else {
			scrollMode = MODE_NONE;
			// Without animation the new item appears centred at once.
			scrollOffset = 0;
		}
		// currentItem changes while the offset still starts at delta item heights, so the old item
		// stays at the centre at first and the settle then slides the new one in.
		changeCurrentItem(newItem);
		invalidate();
	}

	/** 第 index 项的文字，如 "07" */
	public String getTextItem(int index) {
		int count = getItemsCount();
		if (count == 0) {
			return null;
		}
		// Non-cyclic out-of-range indexes are passed through unchanged, and the adapters shown
		// return null for them.
		return adapter.getItem(isCyclic ? wrap(index, count) : index);
	}

	private int getItemsCount() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	private static int wrap(int index, int count) {
		// Adding count before the second modulo keeps negative input in range: -1 % 5 is -1, and
		// (-1 + 5) % 5 gives 4.
		return ((index % count) + count) % count;
	}

	private int getItemHeight() {
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		// Before layout, when the height is 0, the item height falls back to twice the text size,
		// the same per-item height that onMeasure asks for.
		return h > 0 ? Math.max(1, h / visibleItems) : (int) (textSize * 2);
	}

	private void changeCurrentItem(int newItem) {
		int old = currentItem;
		currentItem = newItem;
		if (old != newItem) {
			// Only real changes notify listeners. The loop runs over a copy, so a listener may add
			// listeners inside onChanged without breaking the iteration.
			for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
				listener.onChanged(this, old, newItem);
			}
		}
	}

	private void startSettle(int fromOffset, int duration) {
		scrollOffset = fromOffset;
		scrollMode = MODE_SETTLE;
		// The scroller runs the offset from fromOffset to 0, and in settle mode stepAnimation
		// copies its current Y straight into scrollOffset.
		scroller.startScroll(0, fromOffset, 0, -fromOffset, duration);
	}

	/** 拖动或快速滑动移动 dy 像素；越过半项即换项 */
	private void doScroll(int dy) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		int itemHeight = getItemHeight();
		scrollOffset += dy;
		// Moving down past half an item brings the previous item to the centre: with item height
		// 60, an offset of 40 becomes -20 and currentItem drops by one.
		while (scrollOffset > itemHeight / 2) {
			if (!isCyclic && currentItem <= 0) {
				// At the first item of a non-cyclic wheel the offset is pinned at half an item and
				// any fling is stopped.
				scrollOffset = itemHeight / 2;
				scroller.forceFinished(true);
				break;
			}
			scrollOffset -= itemHeight;
			changeCurrentItem(wrap(currentItem - 1, count));
		}
		// This is the mirror case: moving up past half an item advances to the next item, and the
		// last item of a non-cyclic wheel pins the offset.
		while (scrollOffset < -itemHeight / 2) {
			if (!isCyclic && currentItem >= count - 1) {
				scrollOffset = -itemHeight / 2;
				scroller.forceFinished(true);
				break;
			}
			scrollOffset += itemHeight;
			changeCurrentItem(wrap(currentItem + 1, count));
		}
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false when the wheel is empty or disabled leaves the touch for other views.
		if (getItemsCount() == 0 || !isEnabled()) {
			return false;
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			scroller.forceFinished(true);
			scrollMode = MODE_NONE;
			lastTouchY = event.getY();
			if (getParent() != null) {
				// Keeps a scrolling parent from taking over the vertical drag.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE: {
			// dy is truncated to whole pixels and lastTouchY moves by the same amount, so the
			// fractional part carries over to the next event instead of being lost.
			int dy = (int) (event.getY() - lastTouchY);
			if (dy != 0) {
				lastTouchY += dy;
				doScroll(dy);
			}
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Velocity is in pixels per second. The tracker is released here, so the next gesture
			// obtains a new one.
			velocityTracker.computeCurrentVelocity(1000);
			int velocity = (int) velocityTracker.getYVelocity();
			velocityTracker.recycle();
			velocityTracker = null;
			if (Math.abs(velocity) > minFlingVelocity) {
				scrollMode = MODE_FLING;
				lastScrollY = 0;
				// The fling starts at 0 with very wide bounds. Only the change in Y between frames
				// matters, since stepAnimation feeds y - lastScrollY to doScroll.
				scroller.fling(0, 0, 0, velocity, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
			} else {
				startSettle(scrollOffset, SETTLE_DURATION);
			}
			invalidate();
			break;
		}
		return true;
	}

	/** 推进滚动动画，每画一帧调用一次 */
	private void stepAnimation() {
		if (scrollMode == MODE_NONE) {
			return;
		}
		// A fling that ends off-centre hands over to a settle, and a finished settle leaves the
		// wheel at rest with offset 0.
		if (scroller.computeScrollOffset()) {
			int y = scroller.getCurrY();
			if (scrollMode == MODE_FLING) {
				doScroll(y - lastScrollY);
				lastScrollY = y;
			} else {
				scrollOffset = y;
			}
		} else if (scrollMode == MODE_FLING && scrollOffset != 0) {
			startSettle(scrollOffset, SETTLE_DURATION);
		} else {
			scrollMode = MODE_NONE;
			scrollOffset = 0;
		}
		// Each step asks for another frame, so the loop keeps running until a step finds the mode
		// NONE.
		postInvalidateOnAnimation();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width allows at least two digit widths plus one text size of margin on each side,
		// and the height gives each visible item twice the text size.
		int maxLength = adapter == null ? 2 : Math.max(2, adapter.getMaximumLength());
		int width = (int) (textPaint.measureText("0") * maxLength + textSize * 2) + getPaddingLeft() + getPaddingRight();
		int height = (int) (textSize * 2) * visibleItems + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		stepAnimation();
		int count = getItemsCount();
		int itemHeight = getItemHeight();
		int top = getPaddingTop();
		int height = getHeight() - top - getPaddingBottom();
		float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
		float centerY = top + height / 2f;

		// 中间选中框
		canvas.drawRect(getPaddingLeft(), centerY - itemHeight / 2f, getWidth() - getPaddingRight(),
				centerY + itemHeight / 2f, bandPaint);
		if (count == 0) {
			return;
		}
		canvas.save();
		canvas.clipRect(getPaddingLeft(), top, getWidth() - getPaddingRight(), top + height);
		// first and last are the neighbour offsets whose rows can reach the visible area, with one
		// spare item at each end: height 300, item 60 and offset 0 give -4 and 4.
		int first = (int) Math.floor((-height / 2f - itemHeight - scrollOffset) / itemHeight);
		int last = (int) Math.ceil((height / 2f + itemHeight - scrollOffset) / itemHeight);
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		// This offset centres each line of text between its ascent and descent on the row's y.
		float baseline = -(fm.ascent + fm.descent) / 2f;
		for (int k = first; k <= last; k++) {
			int index = currentItem + k;
			if (isCyclic) {
				index = wrap(index, count);
			} else if (index < 0 || index >= count) {
				continue;
			}
			String text = adapter.getItem(index);
			if (text == null) {
				continue;
			}
			float y = centerY + k * itemHeight + scrollOffset;
			// 离中心越远越淡
			float distance = Math.min(1f, Math.abs(y - centerY) / (height / 2f + 1));
			// Alpha runs from 255 at the centre down to 63 at the edge (255 × 0.25, truncated).
			textPaint.setColor(Color.argb((int) (255 * (1f - 0.75f * distance)), 0x20, 0x20, 0x20));
			// Only the row inside the centre band is drawn bold.
			textPaint.setFakeBoldText(Math.abs(y - centerY) < itemHeight / 2f);
			canvas.drawText(text, centerX, y + baseline, textPaint);
		}
		canvas.restore();
	}
}
