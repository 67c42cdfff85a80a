package com.elritia.vod.view;

/**
 * One dot of the ring drawn by TimeDotView.
 */
public class Point {
    public float x;
    public float y;
    /** Halfway between the ring centre and the dot. */
    public float x_c;
    public float y_c;
    /** Degrees, 270 is the top of the ring. */
    public int angle;
    /** Index of the dot on the ring. */
    public int flag;
    public boolean isCheck;
}
