/*
 * Converts a dp value to pixels using the display metrics of the given Resources.
 */
package com.elritia.vod.view;

import android.content.res.Resources;
import android.util.TypedValue;

public class Util {
	public static float dpToPx(Resources res, float dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dp, res.getDisplayMetrics());
	}
}
