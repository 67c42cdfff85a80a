package com.elritia.vod.fragment;

import android.os.Bundle;

/**
 * SpecialGridActivity type 1: the albums of sub-category id, "最热" (SpecialGridFragment type 1)
 * and "最新" (type 2).
 */
public class SpTabFragment extends CatFragment {

	public static SpTabFragment newInstance(String id) {
		SpTabFragment f = new SpTabFragment();
		Bundle args = new Bundle();
		args.putString("id", id);
		f.setArguments(args);
		return f;
	}

	@Override
	protected void setFragments() {
		String id = getArguments().getString("id");
		titles.add("最热");
		fragments.add(SpecialGridFragment.newInstance(1, id));
		titles.add("最新");
		fragments.add(SpecialGridFragment.newInstance(2, id));
	}
}
