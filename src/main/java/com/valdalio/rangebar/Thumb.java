/*
 * Holds the RangeBar thumb's two bitmaps, its centre and its pressed flag. RangeBar sets the
 * centre with setX and setY, switches the flag with press and release, and asks isInTargetZone
 * whether a touch hits the thumb. draw picks the bitmap by the flag and centres it on (mX, mY).
 */
package com.valdalio.rangebar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.TypedValue;

import com.elritia.fm.meiting.R;

/**
 * The RangeBar's thumb: a bitmap centred on (x, y), drawn pressed while the user drags it.
 */
class Thumb {
    private static final float MIN_TARGET_RADIUS_DP = 24;

    private final Bitmap normalBitmap;
    private final Bitmap pressedBitmap;
    private final float halfWidth;
    private final float halfHeight;
    private final float targetRadius;
    private float mX;
    private float mY;
    private boolean pressed;

    Thumb(Context ctx) {
        normalBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.seek_thumb_normal);
        pressedBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.seek_thumb_pressed);
        halfWidth = normalBitmap.getWidth() / 2f;
        // Both half sizes come from the normal bitmap; RangeBar uses them to inset the bar and
        // size its height, while draw centres each bitmap by its own size.
        halfHeight = normalBitmap.getHeight() / 2f;
        float minRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                MIN_TARGET_RADIUS_DP, ctx.getResources().getDisplayMetrics());
        // The touch radius is at least 24dp even for a small bitmap: at density 2 that is 48 px,
        // so a thumb 40 px wide is hit within 48 px of its centre.
        targetRadius = Math.max(minRadius, halfWidth);
    }

    float getX() {
        return mX;
    }

    void setX(float x) {
        mX = x;
    }

    void setY(float y) {
        mY = y;
    }

    float getHalfWidth() {
        return halfWidth;
    }

    float getHalfHeight() {
        return halfHeight;
    }

    boolean isInTargetZone(float x, float y) {
        // The hit zone is a square of side 2*targetRadius around the centre, not a circle.
        return Math.abs(x - mX) <= targetRadius && Math.abs(y - mY) <= targetRadius;
    }

    void press() {
        pressed = true;
    }

    void release() {
        pressed = false;
    }

    boolean isPressed() {
        return pressed;
    }

    void draw(Canvas canvas) {
        Bitmap bitmap = pressed ? pressedBitmap : normalBitmap;
        canvas.drawBitmap(bitmap, mX - bitmap.getWidth() / 2f, mY - bitmap.getHeight() / 2f, null);
    }
}
