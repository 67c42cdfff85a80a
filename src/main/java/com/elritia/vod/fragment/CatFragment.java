/*
 * Builds a tabbed pager once per fragment instance and hands back the same view on later
 * onCreateView calls. setFragments fills titles and fragments as parallel lists that TabAdapter
 * reads by position, so both must keep the same length and order; SpTabFragment swaps in its own
 * pages by overriding it. The first page shown comes from the "position" argument.
 */
package com.elritia.vod.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.elritia.fm.meiting.R;
import com.elritia.vod.view.PagerTabView;

import java.util.ArrayList;
import java.util.List;

/**
 * The home tab: "热门" (HotSpFragment type 1), then one CatGridFragment per first-level category
 * of the cat_names / cat_ids arrays. The pages live in the child fragment manager, so this pager
 * and DownLoadFragment's (same view id) never share fragments.
 */
public class CatFragment extends BaseFragment implements View.OnTouchListener {

	/**
	 * Cached root view: it outlives onDestroyView, so the pager and its pages are built only once
	 * per instance.
	 */
	private View rootView;

	/**
	 * Tab title i labels page fragments.get(i).
	 */
	protected List<String> titles = new ArrayList<String>();

	protected List<BaseFragment> fragments = new ArrayList<BaseFragment>();

	public static CatFragment newInstance(int position) {
		CatFragment f = new CatFragment();
		Bundle args = new Bundle();
		args.putInt("position", position);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflating and wiring happen only the first time; later calls return the cached view, so
		// setFragments never runs twice and the lists never gain duplicate pages.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fr_download, container, false);
			setFragments();
			ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.my_view_pager);
			// An id of its own: DownLoadFragment's pages find my_view_pager through the activity.
			viewPager.setId(R.id.cat_view_pager);
			viewPager.setAdapter(new TabAdapter(getChildFragmentManager()));
			PagerTabView tabs = (PagerTabView) rootView.findViewById(R.id.d_tabs);
			tabs.setViewPager(viewPager);
			// If the arguments have no "position" (SpTabFragment sets only "id"), getInt yields 0
			// and the first page is shown.
			viewPager.setCurrentItem(getArguments() != null ? getArguments().getInt("position") : 0);
		}
		// A reused rootView can still be attached to its old container; removing it first avoids
		// the "child already has a parent" error when the framework adds it again.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	/**
	 * Names and ids are paired by index, so cat_ids needs at least as many entries as cat_names,
	 * or ids[i] throws; for example, three names give four pages: 热门 plus grids 0, 1 and 2.
	 */
	protected void setFragments() {
		titles.add("热门");
		fragments.add(HotSpFragment.newInstance(1));
		String[] names = getResources().getStringArray(R.array.cat_names);
		String[] ids = getResources().getStringArray(R.array.cat_ids);
		for (int i = 0; i < names.length; i++) {
			titles.add(names[i]);
			fragments.add(CatGridFragment.newInstance(i, ids[i]));
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Consuming every touch on the root keeps taps from falling through to views beneath this
		// fragment.
		view.setOnTouchListener(this);
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return true;
	}

	/**
	 * FragmentPagerAdapter calls getItem only for positions not yet in the child manager, so the
	 * lists must be filled before setAdapter and must not be reordered afterwards.
	 */
	private class TabAdapter extends FragmentPagerAdapter {

		public TabAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}
	}
}
