package com.ralderel.blelight.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One button of a {@link SwipeMenu}: a background, a width in pixels and an icon drawn centred.
 */
public class SwipeMenuItem {

    private Drawable mBackground;
    private int mIconRes;
    private int mWidth;

    public SwipeMenuItem(Context context) {
    }

    /** Sets the drawable shown behind the icon. */
    public void setBackground(Drawable background) {
        mBackground = background;
    }

    public Drawable getBackground() {
        return mBackground;
    }

    /** Sets the width of the item in pixels. */
    public void setWidth(int width) {
        mWidth = width;
    }

    public int getWidth() {
        return mWidth;
    }

    /** Sets the icon from a drawable resource id. */
    public void setIcon(int resId) {
        mIconRes = resId;
    }

    public int getIconRes() {
        return mIconRes;
    }
}
