/*
 * Shows a grid of tags passed in through the fragment arguments. Each cell shows the tag's image,
 * its name and a check mark. Tapping the image toggles the tag's state between "0" and "1" and
 * redraws the grid. getSelectIds then joins the ids of the tags in state "1". The inflated root
 * view and its adapter are built once and reused each time the view is recreated, and touches on
 * the root are consumed.
 */
package com.elritia.vod.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.elritia.fm.meiting.R;
import com.elritia.vod.entity.LikeTag;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class LikeFragment extends BaseFragment implements
		View.OnTouchListener {
	private static final String TAG = LikeFragment.class.getSimpleName();
	private View rootView;
	private GridView gridView;
	private LayoutInflater inflater;
	/** 控制item里图片的高和宽 */
	private int viewItemHeight = 100;
	private List<LikeTag> list;

	/**
	 * The cast means datas must really be an ArrayList, or it throws ClassCastException. onCreate
	 * reads both values back under the keys "list" and "height".
	 */
	public static LikeFragment newInstance(List<LikeTag> datas, int viewItemHeight) {

		LikeFragment f = new LikeFragment();

		Bundle args = new Bundle();

		args.putParcelableArrayList("list", (ArrayList<LikeTag>) datas);
		args.putInt("height", viewItemHeight);

		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With no arguments at all, the size becomes -1 and overrides the default of 100. If
		// arguments exist but have no "height" key, getInt gives 0.
		viewItemHeight = getArguments() != null ? getArguments().getInt(
				"height") : -1;

		Bundle bundle = this.getArguments();
		if (bundle != null) {
			list = bundle.getParcelableArrayList("list");

		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The view and its adapter are created only on the first call. Later calls return the same
		// view, which still holds the same adapter and list.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.three_column_gridview,
					container, false);
			this.inflater = inflater;

			gridView = (GridView) rootView.findViewById(R.id.gridView);

			gridView.setAdapter(new ImageAdapter(getActivity()));

		}

		// A reused view may still be attached to the previous container. Detaching it first avoids
		// the "child already has a parent" IllegalStateException when it is added again.
		final ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		view.setOnTouchListener(this);
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Returning true consumes every touch that reaches the root background, so it does not fall
	 * through to views behind the fragment.
	 */
	@Override
	public boolean onTouch(View arg0, MotionEvent arg1) {
		return true;

	}

	/**
	 * One holder field is shared and reassigned on each getView. The click listener reads the row
	 * from the view tag, not from this field.
	 */
	ViewHolder holder;

	private class ImageAdapter extends BaseAdapter {
		private final Context mContext;
		private int mItemHeight = 0;
		private int mNumColumns = 0;
		private RelativeLayout.LayoutParams p;
		private android.widget.AbsListView.LayoutParams mImageViewLayoutParams;

		public ImageAdapter(Context context) {

			mContext = context;
			// Built once, from viewItemHeight as it stands when onCreateView creates the adapter
			// (after onCreate has read it). Every cell gets the same square size.
			mImageViewLayoutParams = new android.widget.AbsListView.LayoutParams(
					viewItemHeight, viewItemHeight);

		}

		@Override
		public int getCount() {
			return list != null ? list.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// mNumColumns stays 0 in this adapter, so position < 0 is false for any real position,
			// and the item at position is returned.
			if (list != null && list.size() > position
					&& position < mNumColumns) {
				return null;

			} else {

				return list.get(position);
			}
		}

		@Override
		public long getItemId(int position) {

			// By the same test as getItem, the id returned is the position itself.
			if (list != null && list.size() > position
					&& position < mNumColumns) {
				return 0;
			} else {
				return position;
			}
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Rows scrolled off screen are reused. The holder travels with the view as its tag.
			if (convertView == null) {

				holder = new ViewHolder();

				convertView = inflater.inflate(R.layout.like_item, null);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			convertView.setLayoutParams(mImageViewLayoutParams);

			holder.like_item_image = (ImageView) convertView
					.findViewById(R.id.like_item_image);

			// The position is stored on the image, so the listener attached on this bind toggles
			// the row that was last bound to this recycled view.
			holder.like_item_image.setTag(position);
			holder.like_item_image.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					try {
						// The toggle turns null or "0" into "1", and any other value into "0". For
						// example, "1" becomes "0" and null becomes "1". Any exception, such as a
						// bad tag, is swallowed, and the tap does nothing.
						int row = Integer.parseInt(v.getTag().toString());
						list.get(row).setState(
								list.get(row).getState() != null
										&& !list.get(row).getState()
												.equals("0") ? "0" : "1");
						notifyDataSetChanged();
					} catch (Exception ex) {
					}

				}
			});

			holder.nameTv = (TextView) convertView
					.findViewById(R.id.like_item_name);
			holder.nameTv.setText(list.get(position).getName());

			holder.imageView=(ImageView) convertView
					.findViewById(R.id.like_item_state);
			holder.imageView.setBackgroundResource(R.drawable.btn_selected);

			// The check mark shows for any non-null state other than "0". getSelectIds, however,
			// counts only an exact "1".
			holder.imageView.setVisibility(list.get(position).getState()!=null&&!list.get(position).getState().equals("0")?View.VISIBLE:View.GONE);
			
			// image

			p = (RelativeLayout.LayoutParams)

			holder.like_item_image.getLayoutParams();

			// This cast needs the image's parent in like_item to be a RelativeLayout. Width and
			// height are both set to viewItemHeight, so the image is square.
			p.width = viewItemHeight;
			p.height = viewItemHeight;

			holder.like_item_image.setLayoutParams(p);

			// The image loader fetches getImg() into the view, using the options field.
			ImageLoader.getInstance().displayImage(
					list.get(position).getImg(),
					holder.like_item_image, options);

			return convertView;
		}
	}

	class ViewHolder {
		ImageView like_item_image;
		TextView nameTv;
		 ImageView imageView;
	}

	
	
	/**
	 * Ids are appended in list order, each followed by "_". For example, selected ids 3 and 7 give
	 * "3_7_", and no selection gives "". The list must already be set by onCreate.
	 */
	public String getSelectIds() {
		String tagIds = "";
		for (int i = 0; i < list.size(); i++) {

			if (list.get(i).getState()!=null && list.get(i).getState().equals("1")) {
				
				tagIds += list.get(i).getId() + "_";
			}

		}
		return tagIds;

	}
	
	/**
	 * Clears the memory cache of the shared ImageLoader instance, so its bitmaps are decoded again
	 * on return. onPageEnd pairs with the onPageStart in onResume.
	 */
	public void onPause() {
		super.onPause();
		ImageLoader.getInstance().clearMemoryCache();

		MobclickAgent.onPageEnd(TAG);
	}

	@Override
	public void onResume() {

		super.onResume();

		MobclickAgent.onPageStart(TAG);
	}

}
