/*
 * A one-thumb slider over TICK_COUNT stops. onSizeChanged builds the Bar inside the padding, inset
 * by half the thumb width, and puts the thumb at the current stop. Touches move the thumb freely
 * along the bar, and release snaps it, asking Bar for the nearest stop's position and index. index
 * is shared by setThumbIndices, placeThumb and release. Until the first onSizeChanged there is no
 * bar, so nothing draws, touches are refused and setThumbIndices only stores the index.
 */
package com.valdalio.rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with TICK_COUNT stops and one thumb. Dragging or tapping moves the thumb, which snaps to
 * the nearest stop on release; the listener hears of each new stop. setThumbIndices always tells
 * the listener once.
 */
public class RangeBar extends View {

    public interface OnRangeBarChangeListener {
        void onIndexChangeListener(RangeBar rangeBar, int index);
    }

    private static final int TICK_COUNT = 5;
    private static final float TICK_HEIGHT_DP = 24;
    private static final float BAR_WEIGHT = 2;
    private static final float DEFAULT_HEIGHT_DP = 40;
    private static final int BAR_COLOR = Color.parseColor("#ffd6f1df");

    private final Thumb thumb;
    private Bar bar;
    private int index = 0;
    private OnRangeBarChangeListener listener;

    public RangeBar(Context context) {
        this(context, null);
    }

    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumb = new Thumb(context);
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        this.listener = listener;
    }

    public void setThumbIndices(int index) {
        // Clamped to 0..TICK_COUNT-1, so -1 becomes 0 and 9 becomes 4.
        this.index = Math.max(0, Math.min(index, TICK_COUNT - 1));
        placeThumb();
        invalidate();
        if (listener != null) {
            listener.onIndexChangeListener(this, this.index);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The larger of the thumb bitmap's height and 40dp, plus vertical padding.
        int wanted = (int) Math.max(thumb.getHalfHeight() * 2, TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, DEFAULT_HEIGHT_DP, getResources().getDisplayMetrics()));
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                resolveSize(wanted + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float x = getPaddingLeft() + thumb.getHalfWidth();
        // Inset by half the thumb on each side, so a thumb at either end is drawn inside the view:
        // width 500, no padding, half width 20 gives a bar from x 20 with length 460.
        float length = w - getPaddingRight() - thumb.getHalfWidth() - x;
        float y = getPaddingTop() + (h - getPaddingTop() - getPaddingBottom()) / 2f;
        bar = new Bar(getContext(), x, y, length, TICK_COUNT - 1, TICK_HEIGHT_DP, BAR_WEIGHT,
                BAR_COLOR);
        thumb.setY(y);
        // Re-placed on every size change so the thumb stays on its stop.
        placeThumb();
    }

    private void placeThumb() {
        if (bar != null) {
            // With getLeftX 20 and getRightX 480 the stops are 115 apart, so index 2 puts the
            // thumb at 250.
            float tick = (bar.getRightX() - bar.getLeftX()) / (TICK_COUNT - 1);
            thumb.setX(bar.getLeftX() + index * tick);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bar != null) {
            bar.draw(canvas);
            thumb.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || bar == null) {
            return false;
        }
        float x = event.getX();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if (thumb.isInTargetZone(x, event.getY())) {
                thumb.press();
                invalidate();
            }
            // The parent can't intercept for the whole gesture, even when the down misses the
            // thumb, so the later up can still move the thumb.
            getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        case MotionEvent.ACTION_MOVE:
            // Only a drag that started on the thumb follows the finger.
            if (thumb.isPressed()) {
                moveThumb(x);
            }
            return true;
        case MotionEvent.ACTION_UP:
            // A tap on the bar away from the thumb moves the thumb there.
            moveThumb(x);
            release();
            return true;
        case MotionEvent.ACTION_CANCEL:
            // A cancelled gesture snaps the thumb from where it is and doesn't jump to the touch
            // point.
            release();
            return true;
        default:
            return true;
        }
    }

    private void moveThumb(float x) {
        // A finger past either end leaves the thumb at that end.
        thumb.setX(Math.max(bar.getLeftX(), Math.min(x, bar.getRightX())));
        invalidate();
    }

    private void release() {
        thumb.release();
        getParent().requestDisallowInterceptTouchEvent(false);
        // The thumb snaps first, and the nearest index is then read from the snapped position; the
        // listener is only called when that index differs from the stored one.
        thumb.setX(bar.getNearestTickCoordinate(thumb));
        invalidate();
        int newIndex = bar.getNearestTickIndex(thumb);
        if (newIndex != index) {
            index = newIndex;
            if (listener != null) {
                listener.onIndexChangeListener(this, index);
            }
        }
    }
}
