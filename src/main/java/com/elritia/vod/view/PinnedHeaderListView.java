/*
 * A ListView that draws one extra header view over its rows, measuring and laying it out itself.
 * If the adapter implements PinnedHeaderAdapter, it tells, for a position, whether the header is
 * gone, shown at the top, or pushed up, and it fills the header with a given alpha.
 * configureHeaderView applies that choice, and onLayout calls it for the first visible row.
 * dispatchDraw paints the header after the rows. Nothing shows until setPinnedHeaderView gets a
 * view.
 */
package com.elritia.vod.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list that keeps the header of the top visible section pinned above its rows. The header is
 * pushed up by the next section's first row. The adapter says which state the header is in and
 * fills it; it calls configureHeaderView from its onScroll.
 */
public class PinnedHeaderListView extends ListView {

    public interface PinnedHeaderAdapter {
        int PINNED_HEADER_GONE = 0;
        int PINNED_HEADER_VISIBLE = 1;
        int PINNED_HEADER_PUSHED_UP = 2;

        int getPinnedHeaderState(int position);

        void configurePinnedHeader(View header, int position, int alpha);
    }

    private static final int MAX_ALPHA = 255;

    private PinnedHeaderAdapter adapter;
    private View headerView;
    private boolean headerVisible;
    private int headerWidth;
    private int headerHeight;

    public PinnedHeaderListView(Context context) {
        super(context);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPinnedHeaderView(View view) {
        headerView = view;
        if (headerView != null) {
            // Edge fading is turned off once a header is set; passing null leaves the fade length
            // as it was.
            setFadingEdgeLength(0);
        }
        requestLayout();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // An adapter without the interface leaves this null, and configureHeaderView then returns
        // at once.
        this.adapter = adapter instanceof PinnedHeaderAdapter ? (PinnedHeaderAdapter) adapter : null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (headerView != null) {
            // This class never adds the header as a child, so it measures the header here with the
            // list's own specs.
            measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
            headerWidth = headerView.getMeasuredWidth();
            headerHeight = headerView.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (headerView != null) {
            headerView.layout(0, 0, headerWidth, headerHeight);
            // After each layout the header is set up again for the row now at the top.
            configureHeaderView(getFirstVisiblePosition());
        }
    }

    public void configureHeaderView(int position) {
        if (headerView == null || adapter == null) {
            return;
        }
        switch (adapter.getPinnedHeaderState(position)) {
        case PinnedHeaderAdapter.PINNED_HEADER_VISIBLE:
            adapter.configurePinnedHeader(headerView, position, MAX_ALPHA);
            // The header is only re-laid out when an earlier push-up left it off the top.
            if (headerView.getTop() != 0) {
                headerView.layout(0, 0, headerWidth, headerHeight);
            }
            headerVisible = true;
            break;
        case PinnedHeaderAdapter.PINNED_HEADER_PUSHED_UP:
            View first = getChildAt(0);
            int y = 0;
            int alpha = MAX_ALPHA;
            // The header only slides once the first row's bottom is above the header's height:
            // header 40, first bottom 30 gives y = -10 and alpha 255*30/40 = 191.
            if (first != null && first.getBottom() < headerHeight) {
                y = first.getBottom() - headerHeight;
                alpha = MAX_ALPHA * (headerHeight + y) / headerHeight;
            }
            adapter.configurePinnedHeader(headerView, position, alpha);
            if (headerView.getTop() != y) {
                headerView.layout(0, y, headerWidth, headerHeight + y);
            }
            headerVisible = true;
            break;
        // The gone state, and any other value, hides the header.
        default:
            headerVisible = false;
            break;
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerVisible) {
            // Drawn after the rows, so it covers them.
            drawChild(canvas, headerView, getDrawingTime());
        }
    }
}
