/*
 * Draws a value from 0 to 100 as a thick reached line, then the "N%" label, then a thin unreached
 * line out to the right padding. setProgress clamps the value and redraws, onMeasure makes the
 * view one text line tall, and onDraw lays the three parts out along the padded width.
 */
package com.elritia.vod.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A horizontal progress line with the percentage written at its reached end.
 */
public class NumberProgressBar extends View {
    private static final int MAX = 100;

    private int progress;
    private final Paint reachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unreachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float textOffset;

    public NumberProgressBar(Context context) {
        this(context, null);
    }

    public NumberProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        reachedPaint.setColor(Color.parseColor("#ff62b681"));
        reachedPaint.setStrokeWidth(dp(2));
        unreachedPaint.setColor(Color.parseColor("#ffd6f1df"));
        unreachedPaint.setStrokeWidth(dp(1));
        textPaint.setColor(Color.parseColor("#ff62b681"));
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10,
                getResources().getDisplayMetrics()));
        textOffset = dp(3);
    }

    private float dp(float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                getResources().getDisplayMetrics());
    }

    public void setProgress(int progress) {
        // Out-of-range input is clamped, so -5 becomes 0 and 150 becomes 100.
        this.progress = Math.max(0, Math.min(progress, MAX));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // One text line plus vertical padding; resolveSize lets an exact or smaller parent size
        // win.
        int wanted = (int) (textPaint.descent() - textPaint.ascent()) + getPaddingTop()
                + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(wanted, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String text = progress + "%";
        float textWidth = textPaint.measureText(text);
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float centerY = getHeight() / 2f;
        // The label and a gap on each side are taken out of the track, so at 100 the label still
        // fits: width 200 without padding, label 30, gaps 6 each, progress 50 gives
        // (200-30-12)*50/100 = 79.
        float reachedEnd = left + (right - left - textWidth - 2 * textOffset) * progress / MAX;
        if (progress > 0) {
            canvas.drawLine(left, centerY, reachedEnd, centerY, reachedPaint);
        }
        // At zero no reached line is drawn and the label starts at the left edge without a gap.
        float textStart = progress > 0 ? reachedEnd + textOffset : left;
        canvas.drawText(text, textStart,
                centerY - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        float unreachedStart = textStart + textWidth + textOffset;
        // At 100 the label ends one gap before the right edge, so unreachedStart equals right and
        // no thin line is drawn.
        if (unreachedStart < right) {
            canvas.drawLine(unreachedStart, centerY, right, centerY, unreachedPaint);
        }
    }
}
