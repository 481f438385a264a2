/*
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib), which no package
 * registry serves. Written from this app's calls only: a left menu behind the activity's content;
 * toggle/showContent slide the content aside or back. No touch gestures.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class SlidingMenu extends RelativeLayout {
    public static final int SLIDING_WINDOW = 0;
    public static final int SLIDING_CONTENT = 1;

    private View mMenu;
    private View mContent;
    private boolean mMenuShowing = false;
    private int mBehindOffset = 0;
    private int mShadowWidth = 0;
    private Drawable mShadowDrawable;
    private float mFadeDegree = 0;

    public SlidingMenu(Context context) {
        super(context);
    }

    /** This stand-in has no touch gestures, so the touch mode is not used. */
    public void setTouchModeAbove(int mode) {
    }

    public void setShadowWidthRes(int resId) {
        mShadowWidth = getResources().getDimensionPixelSize(resId);
    }

    public void setShadowDrawable(int resId) {
        mShadowDrawable = getResources().getDrawable(resId);
    }

    public void setBehindOffset(int offsetPx) {
        mBehindOffset = offsetPx;
    }

    /**
     * The degree is stored but never read, so nothing fades here, unlike the library, which fades
     * the menu by it while sliding.
     */
    public void setFadeDegree(float degree) {
        mFadeDegree = degree;
    }

    public void setMenu(int layoutResId) {
        if (mMenu != null) {
            removeView(mMenu);
        }
        mMenu = LayoutInflater.from(getContext()).inflate(layoutResId, this, false);
        mMenu.setVisibility(View.INVISIBLE);
        addView(mMenu, 0);
    }

    /** SLIDING_CONTENT: the activity's content view moves into this layout, above the menu. */
    public void attachToActivity(Activity activity, int slideStyle) {
        // slideStyle is ignored, so SLIDING_WINDOW acts like SLIDING_CONTENT, while the library in
        // window mode also moves the title bar.
        ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
        mContent = contentParent.getChildAt(0);
        contentParent.removeView(mContent);
        addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        contentParent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mMenu != null) {
            mMenu.layout(0, 0, r - l - mBehindOffset, b - t);
        }
        placeContent();
    }

    private void placeContent() {
        if (mContent != null) {
            mContent.setTranslationX(mMenuShowing ? getWidth() - mBehindOffset : 0);
        }
        if (mMenu != null) {
            mMenu.setVisibility(mMenuShowing ? View.VISIBLE : View.INVISIBLE);
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mMenuShowing && mShadowDrawable != null && mContent != null) {
            int x = (int) mContent.getTranslationX();
            mShadowDrawable.setBounds(x - mShadowWidth, 0, x, getHeight());
            mShadowDrawable.draw(canvas);
        }
    }

    public boolean isMenuShowing() {
        return mMenuShowing;
    }

    /**
     * This jumps at once, while the library's showMenu animates the slide.
     */
    public void showMenu() {
        mMenuShowing = true;
        placeContent();
    }

    public void showContent() {
        mMenuShowing = false;
        placeContent();
    }

    public void toggle() {
        if (mMenuShowing) {
            showContent();
        } else {
            showMenu();
        }
    }
}
