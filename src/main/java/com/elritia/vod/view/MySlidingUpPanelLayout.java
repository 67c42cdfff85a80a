package com.elritia.vod.view;

import android.content.Context;
import android.util.AttributeSet;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

/**
 * The player panel sliding up from the bottom. Its first child is the content, its second the
 * panel, which is also the part the user drags. Slide offsets run from exactly 0 (collapsed) to
 * exactly 1 (expanded).
 */
public class MySlidingUpPanelLayout extends SlidingUpPanelLayout {

    public MySlidingUpPanelLayout(Context context) {
        super(context);
    }

    public MySlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MySlidingUpPanelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() > 1) {
            setDragView(getChildAt(1));
        }
    }

    public void expandPanel() {
        setPanelState(PanelState.EXPANDED);
    }

    public void collapsePanel() {
        setPanelState(PanelState.COLLAPSED);
    }

    public boolean isPanelExpanded() {
        return getPanelState() == PanelState.EXPANDED;
    }
}
