package com.elritia.vod.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * The player's cover flow. With ZoomIn the current page is full size and the pages beside it
 * shrink to SIDE_SCALE, growing and shrinking as the user scrolls. Paging works only while the
 * player panel is fully expanded (setOff(1)).
 */
public class MyViewPager extends ViewPager {

    public enum TransitionEffect {
        Standard, ZoomIn
    }

    private static final float SIDE_SCALE = 0.6f;

    private TransitionEffect effect = TransitionEffect.Standard;
    private Map<Integer, Object> objs = new HashMap<Integer, Object>();
    private float off = 1f;

    public MyViewPager(Context context) {
        super(context);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTransitionEffect(TransitionEffect effect) {
        this.effect = effect;
    }

    public void setObjectForPosition(Object obj, int position) {
        if (obj == null) {
            objs.remove(position);
        } else {
            objs.put(position, obj);
        }
    }

    /**
     * The player panel's slide offset, 0 collapsed to 1 expanded.
     */
    public void setOff(float slideOffset) {
        off = slideOffset;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return off == 1f && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return off == 1f && super.onTouchEvent(ev);
    }

    @Override
    protected void onPageScrolled(int position, float offset, int offsetPixels) {
        super.onPageScrolled(position, offset, offsetPixels);
        if (effect != TransitionEffect.ZoomIn) {
            return;
        }
        for (Map.Entry<Integer, Object> e : objs.entrySet()) {
            if (!(e.getValue() instanceof View)) {
                continue;
            }
            int pos = e.getKey();
            float scale = SIDE_SCALE;
            if (pos == position) {
                scale = SIDE_SCALE + (1 - SIDE_SCALE) * (1 - offset);
            } else if (pos == position + 1) {
                scale = SIDE_SCALE + (1 - SIDE_SCALE) * offset;
            }
            View v = (View) e.getValue();
            v.setScaleX(scale);
            v.setScaleY(scale);
        }
    }
}
