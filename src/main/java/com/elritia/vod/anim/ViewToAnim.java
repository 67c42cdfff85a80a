/*
 * Wraps a View in an AnimatorProxy from NineOldAndroids for property animation.
 */
package com.elritia.vod.anim;

import android.view.View;

import com.nineoldandroids.view.animation.AnimatorProxy;

/**
 * 实现view 动画
 *
 */
public class ViewToAnim {
	
	public static AnimatorProxy getAnimProxy(View v) {
		return AnimatorProxy.wrap(v);
	}
}
