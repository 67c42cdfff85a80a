/*
 * Shows a list of albums with title, update time and round image, where the type argument chooses
 * how the first load works. Type 1 parses a JSON string stored in SharedPre when the activity is
 * created; other types request the top album list from the server. Pull-to-refresh always requests
 * from the server and sets isNew, so that response replaces the rows rather than appending to
 * them. The response handler parses data.zjList into HotSpData, adds it to the shared list and
 * notifies ImageAdapter, which reads list directly. Clicks log an analytics event and open the
 * album screen, and the root view consumes all touches.
 */
package com.elritia.vod.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.elritia.fm.meiting.R;
import com.elritia.vod.entity.HotSpData;
import com.elritia.vod.entity.ScreenInfo;
import com.elritia.vod.util.AcMan;
import com.elritia.vod.util.DateUtil;
import com.elritia.vod.util.JsonUtil;
import com.elritia.vod.util.SharedPre;
import com.elritia.vod.util.Tools;
import com.elritia.vod.view.CircleBitmapDisplayer;
import com.elritia.vod.view.MySwipeRefreshLayout;
import com.elritia.vod.view.Util;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class HotSpFragment extends BaseFragment implements AdapterView.OnItemClickListener,
		MySwipeRefreshLayout.OnRefreshListener, View.OnTouchListener {
	private ListView listView;

	private List<HotSpData> list = new ArrayList<HotSpData>();
	private LayoutInflater inflater;

	private int type = 1;
	private ImageAdapter mAdapter;

	MySwipeRefreshLayout swipeLayout;

	private View rootView;

	private static final String TAG = "HotSpFragment";

	private TextView tvTip;

	private int mItemHeight = 0;

	private Activity activity;

	private ScreenInfo info;

	Button fr_cat_back;

	private DisplayImageOptions options;

	public static HotSpFragment newInstance(int type) {
		HotSpFragment f = new HotSpFragment();
		Bundle args = new Bundle();
		args.putInt("type", type);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();

		// Every album image shows the default background while loading, for an empty URL and on
		// failure; it is cached in memory and on disk, scaled exactly, drawn by a circular
		// displayer and decoded as RGB_565, which uses two bytes per pixel.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.zj_default_bg)
				.showImageForEmptyUri(R.drawable.zj_default_bg)
				.showImageOnFail(R.drawable.zj_default_bg).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.displayer(new CircleBitmapDisplayer())
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		inflater = getActivity().getLayoutInflater();
		// With no arguments the fragment uses type 1, the stored-string mode.
		type = getArguments() != null ? getArguments().getInt("type") : 1;
		info = Tools.getScreenInfo(activity);
		// Screen width minus 20 dp, split into three. For example, a width of 1080 where dpToPx
		// returns 60 gives (1080 - 60) / 3 = 340.
		mItemHeight = (int) ((info.getWidth() - Util.dpToPx(getResources(), 20f)) / 3);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (rootView == null) {
			// With a null parent, the layout parameters declared on the root element in the XML
			// are not applied when it is inflated.
			rootView = inflater.inflate(R.layout.fr_special_grid, null);
			initViews();
		}
		// 缓存的rootView需要判断是否已经被加过parent，
		// 如果有parent需要从parent删除，要不然会发生这个rootview已经有parent的错误。
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loads only when nothing is shown yet, so a recreated view whose list already holds rows
		// does not load again.
		if (list == null || list.size() == 0) {
			if (type == 1) {
				// Type 1 makes no request here: a null string leaves the list empty, and a parse
				// failure returns before the adapter is notified.
				String re = SharedPre.getFirstCatStr(activity);
				if (re != null) {
					try {
						list = JSONArray.parseArray(re, HotSpData.class);
						// On a null or empty result, or a parse error, it returns without
						// notifying the adapter; a null result leaves an empty list to refresh.
						if (list == null) {
							list = new ArrayList<HotSpData>();
							return;
						}
						if (list.size() <= 0)
							return;
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}
					mAdapter.notifyDataSetChanged();
				}
			} else {
				// Without a network only a toast is shown, and the list stays empty until a
				// refresh.
				if (!Tools.isNetworkAvailable(activity)) {
					Toast.makeText(activity, "亲，好像没有网络吧!", Toast.LENGTH_SHORT)
							.show();
				} else {
					try {
						executeSample(getAsyncHttpClient(),
								"http://api.example/wv.do?m=topZjList", getParams(),
								getResponseHandler());
					} catch (Exception e) {
					}
				}
			}
		}
	}

	public void onViewCreated(View view, Bundle savedInstanceState) {
		view.setOnTouchListener(this);
		super.onViewCreated(view, savedInstanceState);
	}

	private void initViews() {
		tvTip = (TextView) rootView.findViewById(R.id.tv_tip);
		swipeLayout = (MySwipeRefreshLayout) rootView
				.findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.isRefreshing();
		swipeLayout.setColorSchemeResources(R.color.holo_blue_bright,
				R.color.holo_green_light, R.color.holo_orange_light,
				R.color.holo_red_light);

		listView = (ListView) rootView.findViewById(R.id.listView);
		// list is reset before the adapter is built on it, so the first view creation always
		// starts empty.
		list = new ArrayList<HotSpData>();
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});


		mAdapter = new ImageAdapter(getActivity());
		listView.setAdapter(mAdapter);

	}

	public RequestParams getParams() {
		RequestParams params = new RequestParams();
		// uId is the stored user id or "-1"; v is the MD5 of a fixed prefix, that uId and the type
		// joined as text, so uId -1 with type 2 hashes prefix + "-12".
		params.put("uId", SharedPre.getUserId(activity) == null ? "-1"
				: SharedPre.getUserId(activity));

		params.put("type", type);

		params.put("v", Tools.MD5("SIGN_SALT_PLACEHOLDER"
				+ (SharedPre.getUserId(activity) == null ? "-1" : SharedPre
						.getUserId(activity)) + type));

		return params;
	}

	/**
	 * Set by pull-to-refresh so the next successful response clears list before adding; the load
	 * from onActivityCreated leaves it false and appends to the empty list.
	 */
	boolean isNew = false;

	@Override
	public void onRefresh() {
		// The spinner is stopped at once; the request's onStart turns it back on while loading.
		if (swipeLayout != null)
			swipeLayout.setRefreshing(false);

		if (!Tools.isNetworkAvailable(activity)) {
			Toast.makeText(activity, "亲，好像没有网络吧!", Toast.LENGTH_SHORT).show();
		} else {
			isNew = true;
			try {
				executeSample(getAsyncHttpClient(), "http://api.example/wv.do?m=topZjList",
						getParams(), getResponseHandler());
			} catch (Exception e) {
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebinds visible rows on return, after onPause cleared the image memory cache.
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();

		MobclickAgent.onPageStart(TAG); // 统计页面
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {

			// The analytics event zj_l carries the album title under a single key before the album
			// screen opens with that row's id, title and category.
			if (list != null && list.size() > 0) {
				Map<String, String> map_value = new HashMap<String, String>();
				map_value.put("专辑", list.get(position).getTitle());
				MobclickAgent.onEvent(activity, "zj_l", map_value);
				AcMan.startSpecialGridlAc(activity, 2, null,
						list.get(position).getId(),
						list.get(position).getTitle(),
						list.get(position).getCatId());
			}

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return true;// 拦截事件，不给下层view
	}

	@Override
	public ResponseHandlerInterface getResponseHandler() {
		return new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] response) {
				if (swipeLayout != null)
					swipeLayout.setRefreshing(false);

				if (response != null) {
					String re = new String(response);

					if (JsonUtil.isValidateJson(re)) {
						try {
							JSONObject object = new JSONObject(re);
							re = object.getString("data");
							if (JsonUtil.isValidateJson(re)) {
								// data must hold a zjList member that is itself valid JSON;
								// otherwise the response is dropped without touching list or the
								// tip.
								if (!JsonUtil.isValidateJson(new JSONObject(re).getString("zjList")))
									return;
								List<HotSpData> temp = JSONArray.parseArray(
										new JSONObject(re).getString("zjList"),
										HotSpData.class);
								// A null parse result keeps the current rows untouched.
								if(temp != null) {
									if (list != null && isNew) {
										list.clear();
									}
									for (HotSpData data : temp) {
										list.add(data);
									}
									mAdapter.notifyDataSetChanged();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Runs for any valid outer JSON, even after a parse exception, and sets
						// the tip from whatever list now holds.
						if (list != null && list.size() > 0) {
							tvTip.setVisibility(View.GONE);
						} else {
							tvTip.setText("列表空空的，没有数据!");
							tvTip.setVisibility(View.VISIBLE);
						}
					}

				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
				// Failure only stops the spinner; rows and tip keep their current state.
				if (swipeLayout != null)
					swipeLayout.setRefreshing(false);
			}

			@Override
			public void onStart() {
				if (swipeLayout != null)
					swipeLayout.setRefreshing(true);
				super.onStart();
			}

			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				super.onProgress(bytesWritten, totalSize);
			}

		};
	}

	@Override
	public void onPause() {
		super.onPause();

		// Images are cached in memory and on disk, so after this clear they come back from the
		// disk cache where present.
		ImageLoader.getInstance().clearMemoryCache(); // 可以清除内存缓存
		MobclickAgent.onPageEnd(TAG);
	}

	/**
	 * Because mNumColumns stays 0, the test i < mNumColumns never holds: getItem returns
	 * list.get(i), getItemId returns i, and every row has view type 0 and uses hot_item.
	 */
	private class ImageAdapter extends BaseAdapter {

		private RelativeLayout.LayoutParams p;

		public ImageAdapter(Context context) {

		}

		private int mNumColumns = 0;

		@Override
		public int getCount() {

			return list != null ? list.size() : 0;
		}

		@Override
		public Object getItem(int i) {
			return list != null && list.size() > i
					&& i < mNumColumns ? null : list.get(i);
		}

		@Override
		public long getItemId(int i) {
			return list != null && list.size() > i
					&& i < mNumColumns ? 0 : i;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return position < mNumColumns ? 1 : 0;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			// No holder is cached, so each call finds the views by id and rebinds the text and
			// image fully, leaving nothing from the row's previous position.
			if (view == null) {

				view = inflater.inflate(R.layout.hot_item, viewGroup, false);

			}

			TextView title = (TextView) view
					.findViewById(R.id.create_time);

			TextView lastTime = (TextView) view.findViewById(R.id.last_time);
			title.setText(list.get(i).getTitle());
			// The fixed label is followed by the update time as formatted by
			// DateUtil.getFormatTime.
			lastTime.setText("更新时间:"+ DateUtil.getFormatTime(list.get(i).getUpdateTime()));

			ImageView imageView = (ImageView) view
					.findViewById(R.id.ph_item_image);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			// Uses the circular options built in onCreate, so the row shows the default background
			// until the image arrives.
			ImageLoader.getInstance().displayImage(list.get(i).getImg(),
					imageView, options);

			return view;
		}
	}

}
