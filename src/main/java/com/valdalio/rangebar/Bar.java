/*
 * Draws a range bar's horizontal line with a bitmap centered at each tick, and maps a thumb's x
 * position to its nearest tick. The length is split into tickCount equal segments, giving
 * tickCount + 1 tick positions from mLeftX to mRightX.
 */
package com.valdalio.rangebar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;

import com.elritia.fm.meiting.R;

class Bar{
	float mBarWeight;
	private final float mY;
	private final float mTickStartY, mTickEndY;
	private final float mTickHeight;
	private final float mLeftX, mRightX;
	private float mTickDistance;
	private final Paint mPaint;
    private int mNumSegments;
    Bitmap tickBitmap;
	Bar(Context ctx,float x, float y, float length,int tickCount,float tickHeight, float mBarWeight,int barColor){
		tickBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.seek_thumb_pressed);
		mLeftX = x;
		mRightX = x + length;
		mY = y;
		this.mBarWeight = mBarWeight;
		mNumSegments = tickCount;
		mTickDistance = length/(mNumSegments);
		// The tick height is given in dp and converted to pixels, then centered on mY for the
		// start and end values.
		mTickHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, tickHeight, ctx.getResources()
				.getDisplayMetrics());
		mTickStartY = mY - mTickHeight/2;
		mTickEndY = mY + mTickHeight/2;
		mPaint = new Paint();
		mPaint.setColor(barColor);
		mPaint.setAntiAlias(true);
	}
	void draw(Canvas canvas){
		canvas.drawLine(mLeftX, mY, mRightX, mY, mPaint);
		drawTicks(canvas);
	}
	float getLeftX(){
		return mLeftX;
	}
	float getRightX(){
		return mRightX;
	}
	float getNearestTickCoordinate(Thumb thumb){
		final int nearestTickIndex = getNearestTickIndex(thumb);
		final float nearestTickCoordinate = mLeftX + (nearestTickIndex*mTickDistance);
		return nearestTickCoordinate;
	}
	int getNearestTickIndex(Thumb thumb){
		// Adds half a segment before truncating, so x rounds to the nearest tick. With left 0 and
		// distance 50, x 74 gives 1.98, which is tick 1, and x 76 gives 2.02, which is tick 2.
		final int nearestTickIndex = (int)((thumb.getX()-mLeftX + (mTickDistance/2))/mTickDistance);
		return nearestTickIndex;		
	}
	private void drawTicks(Canvas canvas) {
		int left;
		// Loops tickCount + 1 times so that both ends of the bar get a tick.
		for(int i=0;i<mNumSegments+1;i++){
          float x=i*mTickDistance+mLeftX;
          
          left=tickBitmap.getWidth() / 2;
          // Offsets by half the bitmap's width and height so each bitmap is centered on its tick
          // point.
          int top=(int) (mY-tickBitmap.getHeight()/2.0F);
          canvas.drawBitmap(tickBitmap, x - left, top, mPaint);
		}
	}
	
	
}
