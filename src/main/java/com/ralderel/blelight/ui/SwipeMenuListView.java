package com.ralderel.blelight.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import java.util.List;

/**
 * ListView whose rows slide left on a sideways swipe to reveal a menu built by a
 * {@link SwipeMenuCreator}. A tap on a menu item is reported to the
 * {@link OnMenuItemClickListener} and then closes the menu. Each row is a container whose child 0
 * is the caller's row view and child 1 is the menu, one view per item, laid out to the right of
 * the row and revealed by scrolling the container.
 */
public class SwipeMenuListView extends ListView {

    /** Receives taps on menu items. */
    public interface OnMenuItemClickListener {
        /** Gets the row's adapter position and the item's index in the menu, from 0; result ignored. */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private static final int STATE_REST = 0;
    private static final int STATE_SWIPE = 1;
    private static final int STATE_VERTICAL = 2;
    /** The down closed the menu of the touched row: the rest of the gesture is ignored. */
    private static final int STATE_SWALLOW = 3;

    private final int mTouchSlop;
    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mMenuItemClickListener;
    private int mOpenPosition = INVALID_POSITION;
    private MenuRow mTouchRow;
    private float mDownX;
    private float mDownY;
    private int mStartScroll;
    private int mState = STATE_REST;
    /** Set when onInterceptTouchEvent handled a down, so onTouchEvent does not handle it again. */
    private boolean mDownSeen;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Wraps the adapter so that every row carries a swipe menu; positions and items are unchanged. */
    @Override
    public void setAdapter(ListAdapter adapter) {
        mOpenPosition = INVALID_POSITION;
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    /** Sets the creator called once per row view to fill its menu. */
    public void setMenuCreator(SwipeMenuCreator creator) {
        mMenuCreator = creator;
        invalidateViews();
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mMenuItemClickListener = listener;
    }

    /** Closes the open menu, if any. */
    private void closeMenu() {
        mOpenPosition = INVALID_POSITION;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof MenuRow && child.getScrollX() != 0) {
                child.scrollTo(0, 0);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            onDown(ev);
            mDownSeen = true;
            if (mState == STATE_SWALLOW) {
                return true;
            }
        } else {
            mDownSeen = false;
            if (action == MotionEvent.ACTION_MOVE && (mState == STATE_SWIPE || startSwipe(ev))) {
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            if (!mDownSeen) {
                onDown(ev);
            }
            mDownSeen = false;
            if (mState == STATE_SWALLOW) {
                return true;
            }
            return super.onTouchEvent(ev) || mTouchRow != null;
        }
        mDownSeen = false;
        if (mState == STATE_REST && action == MotionEvent.ACTION_MOVE && startSwipe(ev)) {
            return true;
        }
        if (mState == STATE_SWIPE) {
            if (action == MotionEvent.ACTION_MOVE) {
                dragTo(ev);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                settle();
            }
            return true;
        }
        // The state of a gesture lasts until the next down resets it.
        return mState == STATE_SWALLOW || super.onTouchEvent(ev);
    }

    /** Records the down, finds the touched row and closes an open menu unless the down is on it. */
    private void onDown(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mState = STATE_REST;
        mTouchRow = null;
        int position = pointToPosition((int) mDownX, (int) mDownY);
        if (position != INVALID_POSITION) {
            View child = getChildAt(position - getFirstVisiblePosition());
            if (child instanceof MenuRow) {
                mTouchRow = (MenuRow) child;
            }
        }
        if (mOpenPosition != INVALID_POSITION) {
            boolean onOpenRow = mTouchRow != null && mTouchRow.mPosition == mOpenPosition;
            boolean inMenu = onOpenRow && mDownX >= mTouchRow.getRight() - mTouchRow.getScrollX();
            if (!inMenu) {
                closeMenu();
                if (onOpenRow) {
                    mState = STATE_SWALLOW;
                }
            }
        }
        mStartScroll = mTouchRow == null ? 0 : mTouchRow.getScrollX();
    }

    /**
     * Starts a swipe when the finger went sideways past the slop (left, or right on an open row),
     * cancelling the list's own handling so it neither scrolls nor clicks. True when swiping.
     */
    private boolean startSwipe(MotionEvent ev) {
        if (mState != STATE_REST) {
            return mState == STATE_SWIPE;
        }
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        boolean sideways = Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy);
        if (sideways && mTouchRow != null && mTouchRow.mMenuWidth > 0 && (dx < 0 || mStartScroll > 0)) {
            mState = STATE_SWIPE;
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
            dragTo(ev);
            return true;
        }
        if (Math.abs(dy) > mTouchSlop) {
            mState = STATE_VERTICAL;
        }
        return false;
    }

    /** Scrolls the touched row by the finger distance from the down, within 0..menu width. */
    private void dragTo(MotionEvent ev) {
        int scroll = mStartScroll - (int) (ev.getX() - mDownX);
        mTouchRow.scrollTo(Math.max(0, Math.min(scroll, mTouchRow.mMenuWidth)), 0);
    }

    /** On finger up, opens the touched row fully if more than half its menu shows, else closes. */
    private void settle() {
        mState = STATE_REST;
        boolean open = mTouchRow.getScrollX() > mTouchRow.mMenuWidth / 2;
        closeMenu();
        if (open) {
            mTouchRow.scrollTo(mTouchRow.mMenuWidth, 0);
            mOpenPosition = mTouchRow.mPosition;
        }
    }

    /** Row container: the caller's row view at full width, the menu to its right. */
    private class MenuRow extends ViewGroup {
        private View mContent;
        private final LinearLayout mMenuView;
        private SwipeMenu mMenu;
        private SwipeMenuCreator mCreator;
        private int mMenuWidth;
        private int mPosition;

        MenuRow(Context context, View content) {
            super(context);
            mContent = content;
            mMenuView = new LinearLayout(context);
            mMenuView.setOrientation(LinearLayout.HORIZONTAL);
            addView(content);
            addView(mMenuView);
        }

        /** Asks the current creator for a new menu and makes one view per item. */
        void buildMenu() {
            mCreator = mMenuCreator;
            mMenu = new SwipeMenu(getContext());
            if (mCreator != null) {
                mCreator.create(mMenu);
            }
            mMenuView.removeAllViews();
            mMenuWidth = 0;
            List<SwipeMenuItem> items = mMenu.getMenuItems();
            for (int i = 0; i < items.size(); i++) {
                SwipeMenuItem item = items.get(i);
                ImageView view = new ImageView(getContext());
                view.setBackground(item.getBackground());
                view.setScaleType(ImageView.ScaleType.CENTER);
                view.setImageResource(item.getIconRes());
                int width = Math.max(0, item.getWidth());
                mMenuWidth += width;
                mMenuView.addView(view, new LinearLayout.LayoutParams(width, LayoutParams.MATCH_PARENT));
                final int index = i;
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mMenuItemClickListener != null) {
                            mMenuItemClickListener.onMenuItemClick(mPosition, mMenu, index);
                        }
                        closeMenu();
                    }
                });
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            ViewGroup.LayoutParams lp = mContent.getLayoutParams();
            int height = lp == null ? ViewGroup.LayoutParams.WRAP_CONTENT : lp.height;
            int widthSpec = widthMeasureSpec;
            if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                int width = MeasureSpec.getSize(widthMeasureSpec);
                widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            }
            mContent.measure(widthSpec, getChildMeasureSpec(heightMeasureSpec, 0, height));
            int rowHeight = mContent.getMeasuredHeight();
            mMenuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY));
            setMeasuredDimension(mContent.getMeasuredWidth(), rowHeight);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = r - l;
            int height = b - t;
            mContent.layout(0, 0, width, height);
            mMenuView.layout(width, 0, width + mMenuView.getMeasuredWidth(), height);
        }
    }

    /** Forwards everything to the caller's adapter, putting each row view in a {@link MenuRow}. */
    private class MenuAdapter implements WrapperListAdapter {
        private final ListAdapter mWrapped;

        MenuAdapter(ListAdapter wrapped) {
            mWrapped = wrapped;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuRow row = convertView instanceof MenuRow ? (MenuRow) convertView : null;
            View content = mWrapped.getView(position, row == null ? null : row.mContent, parent);
            if (row == null) {
                row = new MenuRow(getContext(), content);
            } else if (content != row.mContent) {
                row.removeView(row.mContent);
                row.mContent = content;
                row.addView(content, 0);
            }
            if (row.mMenu == null || row.mCreator != mMenuCreator) {
                row.buildMenu();
            }
            row.mPosition = position;
            row.scrollTo(position == mOpenPosition ? row.mMenuWidth : 0, 0);
            return row;
        }

        @Override public ListAdapter getWrappedAdapter() { return mWrapped; }
        @Override public void registerDataSetObserver(DataSetObserver o) { mWrapped.registerDataSetObserver(o); }
        @Override public void unregisterDataSetObserver(DataSetObserver o) { mWrapped.unregisterDataSetObserver(o); }
        @Override public int getCount() { return mWrapped.getCount(); }
        @Override public Object getItem(int position) { return mWrapped.getItem(position); }
        @Override public long getItemId(int position) { return mWrapped.getItemId(position); }
        @Override public boolean hasStableIds() { return mWrapped.hasStableIds(); }
        @Override public int getItemViewType(int position) { return mWrapped.getItemViewType(position); }
        @Override public int getViewTypeCount() { return mWrapped.getViewTypeCount(); }
        @Override public boolean isEmpty() { return mWrapped.isEmpty(); }
        @Override public boolean areAllItemsEnabled() { return mWrapped.areAllItemsEnabled(); }
        @Override public boolean isEnabled(int position) { return mWrapped.isEnabled(position); }
    }
}
