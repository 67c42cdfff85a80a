// Stand-in for baoyz SwipeMenuListView: a ListView whose rows reveal a menu on a left swipe or smoothOpenMenu.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Interpolator;
import android.widget.ListAdapter;
import android.widget.ListView;

public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public interface OnSwipeListener {
        void onSwipeStart(int position);

        void onSwipeEnd(int position);
    }

    private final int touchSlop;
    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener onMenuItemClickListener;
    private OnSwipeListener onSwipeListener;
    private Interpolator openInterpolator;
    private SwipeMenuLayout openedLayout;
    private SwipeMenuLayout touchLayout;
    private float downX, downY, swipeAnchorX;
    private int swipeStartScroll;
    private boolean swiping, swallowing;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        openedLayout = null;
        super.setAdapter(adapter == null ? null : new SwipeMenuAdapter(this, adapter));
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    SwipeMenuCreator getMenuCreator() {
        return menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.onMenuItemClickListener = listener;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        this.onSwipeListener = listener;
    }

    public void setOpenInterpolator(Interpolator interpolator) {
        this.openInterpolator = interpolator;
    }

    Interpolator getOpenInterpolator() {
        return openInterpolator;
    }

    public void smoothOpenMenu(int position) {
        View child = getChildAt(position - getFirstVisiblePosition());
        if (child instanceof SwipeMenuLayout && ((SwipeMenuLayout) child).hasMenu()) {
            SwipeMenuLayout layout = (SwipeMenuLayout) child;
            closeOpenedMenu(layout);
            openedLayout = layout;
            layout.smoothOpen();
        }
    }

    void onMenuItemClick(SwipeMenuLayout layout, int index) {
        if (openedLayout == layout) {
            openedLayout = null;
        }
        layout.smoothClose();
        if (onMenuItemClickListener != null) {
            // The listener's boolean answer is ignored and the row has already begun closing,
            // unlike the library, which leaves the menu open when the listener returns true.
            onMenuItemClickListener.onMenuItemClick(layout.getPosition(), layout.getMenu(), index);
        }
    }

    private boolean closeOpenedMenu(SwipeMenuLayout except) {
        SwipeMenuLayout opened = openedLayout;
        openedLayout = null;
        if (opened != null && opened != except && opened.isOpen()) {
            opened.smoothClose();
            return true;
        }
        return false;
    }

    private void startTouch(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        swiping = false;
        swallowing = false;
        int position = pointToPosition((int) downX, (int) downY);
        View child = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
        touchLayout = child instanceof SwipeMenuLayout ? (SwipeMenuLayout) child : null;
    }

    private boolean startSwipeIfHorizontal(MotionEvent ev) {
        if (touchLayout == null || !touchLayout.hasMenu()) {
            return false;
        }
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        if (Math.abs(dy) > touchSlop || Math.abs(dx) <= touchSlop
                || (dx > 0 && touchLayout.getScrollX() == 0)) {
            return false;
        }
        closeOpenedMenu(touchLayout);
        swiping = true;
        swipeAnchorX = ev.getX();
        swipeStartScroll = touchLayout.getScrollX();
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (onSwipeListener != null) {
            onSwipeListener.onSwipeStart(touchLayout.getPosition());
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            startTouch(ev);
        } else if (action == MotionEvent.ACTION_MOVE && !swiping && startSwipeIfHorizontal(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            startTouch(ev);
            // A touch outside an open menu only closes it.
            if (closeOpenedMenu(null)) {
                swallowing = true;
            }
        }
        if (swallowing) {
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE && !swiping && startSwipeIfHorizontal(ev)) {
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
        }
        if (swiping) {
            if (action == MotionEvent.ACTION_MOVE) {
                touchLayout.swipeTo(swipeStartScroll + (int) (swipeAnchorX - ev.getX()));
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                swiping = false;
                touchLayout.settle();
                if (touchLayout.isOpen()) {
                    openedLayout = touchLayout;
                }
                if (onSwipeListener != null) {
                    onSwipeListener.onSwipeEnd(touchLayout.getPosition());
                }
            }
            return true;
        }
        return super.onTouchEvent(ev);
    }
}
