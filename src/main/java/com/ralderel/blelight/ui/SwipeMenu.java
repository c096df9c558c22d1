package com.ralderel.blelight.ui;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The ordered items of one row's swipe menu, filled by a {@link SwipeMenuCreator}.
 */
public class SwipeMenu {

    private final List<SwipeMenuItem> mItems = new ArrayList<SwipeMenuItem>();

    public SwipeMenu(Context context) {
    }

    /** Appends an item; items are shown left to right in the order added. */
    public void addMenuItem(SwipeMenuItem item) {
        mItems.add(item);
    }

    /** Returns the items in order; index 0 is the leftmost. */
    public List<SwipeMenuItem> getMenuItems() {
        return mItems;
    }
}
