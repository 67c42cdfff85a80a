package com.elritia.vod.fragment;

import android.os.Bundle;

/** The 收藏 tab: the HotSpFragment list over topZjList type 2, the signed-in user's subscriptions. */
public class SubscribeFragment extends HotSpFragment {

	public static SubscribeFragment newInstance() {
		SubscribeFragment f = new SubscribeFragment();
		Bundle args = new Bundle();
		args.putInt("type", 2);
		f.setArguments(args);
		return f;
	}
}
