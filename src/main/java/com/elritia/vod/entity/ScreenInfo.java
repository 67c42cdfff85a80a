/*
 * Immutable pixel width and height pair, filled by Tools.getScreenInfo from the default display's
 * metrics.
 */
package com.elritia.vod.entity;

/**
 * 屏幕尺寸（像素）
 */
public class ScreenInfo {
	int width;
	int height;

	public ScreenInfo(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
