/*
 * Draws thirty small dots evenly spaced on a ring and uses them either as a progress arc or as a
 * single moving loading dot. Dot positions are computed once in the constructor relative to a
 * centre of (0,0) and shifted to the view centre both when drawing and when hit-testing.
 * setTimePercent switches to progress mode and fills dots up to the given fraction, while
 * setLoading advances the one lit dot per call. When a touch is released, the dot under the finger
 * is marked and passed to an OnTurnplateListener.
 */
package com.elritia.vod.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.elritia.fm.meiting.R;

@SuppressLint("ViewConstructor")
public class TimeDotView extends View {

	private Paint mPaint = new Paint();;

	private int mPointX = 0;

	private int mPointY = 0;

	private int mDegreeDelta;

	private Point[] points;

	private static final int POINT_NUM = 30;
	
	static final String TAG = "OutDotView";
	
	private OnTurnplateListener onTurnplateListener;
	
	private int smallCircleD = 0;
	
	private int dis =0;

	public TimeDotView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStrokeWidth(2);
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.parseColor("#ffd6f1df"));
		smallCircleD = (int) context.getResources().getDimension(R.dimen.dimen_8);
		// The ring radius is half of dimen_160 minus one dot radius, so the outer edges of the
		// dots fit inside a circle of diameter dimen_160.
		dis = (int) context.getResources().getDimension(R.dimen.dimen_160)/2-smallCircleD/2;
		initPoints();
		computeCoordinates();
	}
	
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Returning true consumes every touch event, but only ACTION_UP acts: it hit-tests,
		// notifies the listener and redraws.
		int action = event.getAction();
		switch (action) {
		 case MotionEvent.ACTION_UP:
			 computeCurrentDistance(event.getX(),event.getY());
			 switchScreen(event);
	         invalidate();
			 break;
		}
		return true;
	}

	public boolean onTouch(View v, MotionEvent event) {	
         
		return false;
	}

	private void computeCurrentDistance(float rawX, float rawY) {
		// Points are drawn offset to the view centre, so compare in the same coordinates
		float centerX = getWidth() / 2;
		float centerY = getHeight() / 2;
		// Stops at the first dot whose centre lies within one dot radius of the touch and leaves
		// it checked; the dots before it are cleared, so it becomes the first checked dot, and a
		// miss clears them all.
		for (Point p : points) {
			float dx = rawX - (p.x + centerX);
			float dy = rawY - (p.y + centerY);
			float dc = (float) Math.sqrt((dx * dx)
					+ (dy * dy));
			System.out.println("========"+dc+"  "+smallCircleD/2);
			if (dc < smallCircleD/2) {
				p.isCheck = true;
				break;
			}
			p.isCheck = false;
		}
	}

	public void setOnTurnplateListener(OnTurnplateListener onTurnplateListener) {
		this.onTurnplateListener = onTurnplateListener;
	}
	boolean isPlaying = false;
	/**
	 * 执行切换界面
	 */
	private void switchScreen(MotionEvent event) {
			System.out.println("===event===");
			// Only the first checked dot is reported, and nothing is reported when the release
			// missed every dot.
			for (Point p : points) {
				System.out.println("===point==="+p.flag);
	        	if(p.isCheck){
	        		if(onTurnplateListener!=null){
	        			onTurnplateListener.onPointTouch(p);
	        		}
	        		break;
	        	}
			}
	}

	/**
	 * Angles start at 270 degrees, which with y pointing down is straight above the centre, and
	 * step by 360/30 = 12 degrees clockwise, so dot i sits at 270+12i and flag records i.
	 */
	private void initPoints() {
		points = new Point[POINT_NUM];
		int startDegrees = 270;
		mDegreeDelta = 360 / POINT_NUM;
		int degrees = startDegrees;
		for (int i = 0; i < POINT_NUM; i++) {
			Point p = new Point();
			p.angle = degrees;
			degrees += mDegreeDelta;
			p.flag = i;
			points[i] = p;
		}
	}

	private void computeCoordinates() {
		for (int i = 0; i < POINT_NUM; i++) {
			Point p = points[i];
			// 圆心坐标+半径*cos(角度*PI/180)
			p.x = mPointX + (float) (dis * Math.cos((p.angle * Math.PI) / 180));
			// 圆心坐标+半径*sin(角度*PI/180)
			p.y = mPointY+ (float) (dis * Math.sin((p.angle * Math.PI) / 180));
			// x_c and y_c hold the midpoint between the centre and the dot, at half the radius.
			p.x_c = mPointX + (p.x - mPointX) / 2;
			p.y_c = mPointY + (p.y - mPointY) / 2;
		}
	}
	@Override
	public void onDraw(Canvas canvas) {
		for (int i = 0; i < POINT_NUM; i++) {
			
			// In progress mode dots 0 through timeDotNum inclusive get the accent colour, so even
			// 0 percent lights dot 0; otherwise only the dot at loadingIndex does.
			if(isPlaying){
				if (i <= timeDotNum) {
					mPaint.setColor(Color.parseColor("#ff62b681"));
				} else {
					mPaint.setColor(Color.parseColor("#ffd6f1df"));
				}
			}else{
				if(i==loadingIndex){
					mPaint.setColor(Color.parseColor("#ff62b681"));
				}else{
					mPaint.setColor(Color.parseColor("#ffd6f1df"));
				}
			}
			
			canvas.drawCircle(points[i].x + getWidth() / 2, points[i].y + getHeight() / 2,
					smallCircleD / 2, mPaint);
		}
		
	}
	int currentBirdFrameIndex = 0;
	int timeDotNum = 0;

	public static interface OnTurnplateListener {
		public void onPointTouch(Point p);
	}
	
	/**
	 * The count truncates: a percent of 0.5 gives (int)(30*0.5) = 15 and lights dots 0 to 15,
	 * while values of 1 or more light every dot.
	 */
	public void setTimePercent(float percent,boolean isPlaying) {
		this.isPlaying = isPlaying;
		timeDotNum = (int) (POINT_NUM * percent);
		invalidate();
	}
	public boolean isStartPlay() {
		return isPlaying;
	}

	private int loadingIndex = 0;
	public void resetLoadingIndex() {
		loadingIndex = 0;
		invalidate();
	}
	/**
	 * invalidate only schedules a redraw, so the advanced index, which wraps to 0 after 29, is the
	 * one that gets drawn.
	 */
	public void setLoading(boolean isPlaying) {
		this.isPlaying = isPlaying;
		invalidate();
		loadingIndex++;
		if(loadingIndex>=POINT_NUM)loadingIndex=0;
	}
}
