/*
 * Shows a paged list of album entries fetched over HTTP, with pull-to-refresh and automatic
 * loading of the next page when scrolling stops at the bottom. onActivityCreated, onRefresh and
 * loadMoreData each build parameters from the shared page counter and pass them to executeSample
 * together with the handler from getResponseHandler. That handler appends the parsed items to the
 * shared list, advances page, stores totalPage and redraws the adapter. The flags isLoadMore,
 * isNew and isLoadFinish tell it whether to clear the list and whether to drive the refresh
 * spinner. Tapping a row asks the hosting SpecialGridActivity to open that album.
 */
package com.elritia.vod.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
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
import com.nostra13.universalimageloader.core.ImageLoader;
import com.elritia.fm.meiting.R;
import com.elritia.vod.SpecialGridActivity;
import com.elritia.vod.entity.ScreenInfo;
import com.elritia.vod.entity.SpecialData;
import com.elritia.vod.util.JsonUtil;
import com.elritia.vod.util.SharedPre;
import com.elritia.vod.util.Tools;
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

public class SpecialGridFragment extends BaseFragment implements AdapterView.OnItemClickListener,MySwipeRefreshLayout.OnRefreshListener,View.OnTouchListener{
	private static final String TAG = "SpecialGridFragment";
	private Activity activity;
	private ListView listView;
	private TextView tvTip;
	private ImageAdapter mAdapter;
	/**
	 * initViews replaces this list with a new one, so the adapter and the response handler work on
	 * that later instance.
	 */
	private ArrayList<SpecialData> list = new ArrayList<SpecialData>();
	private static final int COUNT = 50;
	/**
	 * The 1-based page that the next request asks for; it rises after each parsed response and is
	 * reset to 1 on refresh.
	 */
	private int page = 1;
	int type = 1;
	/**
	 * True while a next-page request runs, so the handler neither clears the list nor touches the
	 * pull spinner.
	 */
	boolean isLoadMore = false;

	private View rootView;
	
	private int mItemHeight = 0;
	/**
	 * False while a next-page request is in flight, so repeated idle-at-bottom scrolls do not send
	 * duplicate requests; both success and failure set it back to true.
	 */
	boolean isLoadFinish = true;
	/**
	 * Once onRefresh sets this it is never reset, so every later non-load-more success clears the
	 * list before appending.
	 */
	boolean isNew = false;

	private LayoutInflater inflater;

	private String catId;

	/**
	 * The page count from the last response; loadMoreData requests only while page<=totalPage.
	 * With totalPage 3, page reaches 4 after three successes and nothing more is fetched; the
	 * initial 0 blocks load-more before the first response.
	 */
	private int totalPage = 0;
	Button fr_cat_back;
	MySwipeRefreshLayout swipeLayout;
	private ScreenInfo info;

	public static SpecialGridFragment newInstance(int type,String catId) {
		SpecialGridFragment f = new SpecialGridFragment();
		Bundle args = new Bundle();
		args.putString("catId", catId);
		args.putInt("type", type);
		f.setArguments(args);
		return f;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
		inflater = getActivity().getLayoutInflater();
		catId = getArguments()!=null?getArguments().getString("catId"):null;
		type = getArguments()!=null?getArguments().getInt("type"):1;
		info = Tools.getScreenInfo(activity);
		// Screen width minus 20dp, split over three columns; e.g. 1080 px at density 3 gives
		// (1080-60)/3 = 340 px.
		mItemHeight = (int) ((info.getWidth()-Util.dpToPx(getResources(), 20.0f))/3.0f);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// rootView is cached so views and adapter are built once per fragment instance, even when
		// the view is re-created.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fr_special_grid, null);

			initViews();
		}
		// A view may have only one parent, so the cached root is detached from its old container
		// before it is returned; adding it again would throw.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(!Tools.isNetworkAvailable(activity)){
			Toast.makeText(activity, "亲，好像没有网络吧!", Toast.LENGTH_SHORT).show();
		}else{
			// Only the first load fetches; when the list already holds data, nothing is requested.
			if (list == null || list.size()==0) {
				try {
					isLoadMore = false;
					executeSample(getAsyncHttpClient(), "http://api.example/wv.do?m=zjList",getParams(),getResponseHandler());
				}catch(Exception e){
				
				}
			}
		}
	}

	private void initViews(){
		tvTip = (TextView) rootView.findViewById(R.id.tv_tip);
		swipeLayout = (MySwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);

		swipeLayout.setOnRefreshListener(this);
		swipeLayout.isRefreshing();
		swipeLayout.setColorSchemeResources(R.color.holo_blue_bright,
				R.color.holo_green_light, R.color.holo_orange_light,
				R.color.holo_red_light);
		
		listView = (ListView) rootView.findViewById(R.id.listView);

		// This empty list is the instance the adapter and handler share from here on.
		list = new ArrayList<SpecialData>();
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Image loading pauses during a fling to keep scrolling smooth and resumes in any
				// other scroll state.
				if (scrollState == SCROLL_STATE_FLING) {
					ImageLoader.getInstance().pause();
				}else{
					ImageLoader.getInstance().resume();
				}
				if (scrollState == SCROLL_STATE_IDLE) {
					// The last row is on screen when the last visible position equals count-1,
					// e.g. 49 for 50 rows.
					if (view.getLastVisiblePosition() == (view.getCount() -1)) {
						if(isLoadFinish){
							loadMoreData();
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		mAdapter = new ImageAdapter(getActivity());
		listView.setAdapter(mAdapter);
	}

	private void loadMoreData() {
		if(page<=totalPage){
			isLoadFinish = false;
			isLoadMore = true;
			try {
				executeSample(getAsyncHttpClient(), "http://api.example/wv.do?m=zjList",getParams(),getResponseHandler());
			}catch(Exception e){
			
			}
		}
	}

	private class ImageAdapter extends BaseAdapter {

		private RelativeLayout.LayoutParams p;
		/**
		 * Nothing here assigns mNumColumns, so it stays 0 and getItemViewType returns 0 for every
		 * row.
		 */
		private int mNumColumns = 0;

		public ImageAdapter(Context c) {
		}

		@Override
		public int getCount() {
			return list != null ? list.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// With mNumColumns at 0, position<mNumColumns is false for any valid position, so this
			// returns list.get(position).
			return list != null && list.size() > position && position < mNumColumns ? null : list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return list != null && list.size() > position && position < mNumColumns ? 0 : position;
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
		public View getView(int position, View convertView, ViewGroup container) {
			View view;
			// Rows are recycled; both text and image are set on every call, so a reused row shows
			// no stale content.
			if (convertView == null) {
				view = inflater.inflate(R.layout.zj_item, container, false);
			} else {
				view = convertView;
			}
			TextView tv_name = (TextView) view.findViewById(R.id.like_item_name);
			tv_name.setText(list.get(position).getTitle());
			ImageView imageView = (ImageView) view.findViewById(R.id.like_item_image);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			ImageLoader.getInstance().displayImage(list.get(position).getImg(),imageView,options);
			return view;
		}
		
	}

	public RequestParams getParams(){
		RequestParams params = new RequestParams();
		// A user without a stored id is sent as "-1"; the same value feeds the digest below.
		params.put("uId", SharedPre.getUserId(activity) == null ? "-1" :
			SharedPre.getUserId(activity));
		params.put("catId", catId);
		params.put("size", COUNT);
		params.put("page", page);
		params.put("type", type);
		// The digest covers the key, user id, catId, page and COUNT concatenated in that order, so
		// changing any of these inputs or their order changes v; type is not part of it.
		params.put("v", Tools.MD5("YOUR_SIGN_KEY"+(SharedPre.getUserId(activity) == null ? "-1" :
		SharedPre.getUserId(activity))+catId+page+COUNT));
		return params;
	}
	
	@Override
	public void onRefresh() {
		if (swipeLayout != null) {
			// The spinner is hidden at once; the handler's onStart shows it again for this
			// non-load-more request.
			swipeLayout.setRefreshing(false);
		}
		if(!Tools.isNetworkAvailable(activity)){
			Toast.makeText(activity, "亲，好像没有网络吧!", Toast.LENGTH_SHORT).show();
		}else{
			isNew = true;
			// A refresh restarts from the first page; the list is cleared only when the response
			// arrives, so old rows stay visible until then.
			page = 1;
			try {
				isLoadMore = false;
				executeSample(getAsyncHttpClient(), "http://api.example/wv.do?m=zjList",getParams(),getResponseHandler());
			}catch(Exception e){
			
			}
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		MobclickAgent.onPageStart(TAG); //统计页面
	}
	@Override
	public void onPause() {
		super.onPause();
		// Decoded images are dropped from memory while the page is not shown; the lists reload
		// them from the image loader's other caches or the network.
		ImageLoader.getInstance().clearMemoryCache();
		MobclickAgent.onPageEnd(TAG);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	class LoadAsyn extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			if (swipeLayout != null) {
				swipeLayout.setRefreshing(true);
			}
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Appends 30 empty SpecialData entries to the shared list; onPostExecute then
			// reattaches the adapter so they are drawn.
			for (int i = 0; i < 30; i++) {
				list.add(new SpecialData());
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (swipeLayout != null) {
				swipeLayout.setRefreshing(false);
			}
			listView.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		// 进行跳转
		if (list != null && list.size() > 0) {
			Map<String, String> map_value = new HashMap<String, String>();
			map_value.put("专辑", list.get(position).getTitle());
			MobclickAgent.onEvent(activity, "zj_l",map_value);
			((SpecialGridActivity) getActivity()).replaceContentFragmentToStack(
					list.get(position).getId(),list.get(position).getTitle(),list.get(position).getCatId());
		}
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	    // onTouch returns true, so touches on the root are consumed and do not reach views behind
	    // this fragment.
	    view.setOnTouchListener(this);
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		return true;
	}
	@Override
	public ResponseHandlerInterface getResponseHandler() {
		return new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] response) {
				// Reset first so later scrolls can load more even when parsing fails or returns
				// early.
				isLoadFinish = true;
				if (!isLoadMore) {
					if (swipeLayout != null) {
						swipeLayout.setRefreshing(false);
					}
					if (list != null && isNew) {
						list.clear();
					}
				}
				if (response != null) {
					String result = new String(response);
					if (JsonUtil.isValidateJson(result)) {
						try {
							// Expected shape: an outer object whose "data" is an object holding
							// totalPage and a "data" array of items.
							result = new JSONObject(result).getString("data");
							if (JsonUtil.isValidateJson(result)) {
								JSONObject object = new JSONObject(result);
								totalPage = object.getInt("totalPage");
								String items = object.getString("data");
								if (!JsonUtil.isValidateJson(items)) {
									// Returning here skips the tip update below, so the tip keeps
									// its previous state.
									return;
								}
								List<SpecialData> temp = JSONArray.parseArray(object.getString("data"), SpecialData.class);
								if(temp!=null){
									// page advances only after an array is parsed, so a failed
									// page is requested again on the next load.
									page++;
									for (SpecialData special : temp) {
										list.add(special);
									}
									
									mAdapter.notifyDataSetChanged();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// An empty list after parsing shows the "no data" tip; any rows hide it.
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
				// On failure page is unchanged and the list is not cleared, so the same page can
				// be retried.
				isLoadFinish = true;
				if (!isLoadMore) {
					if (swipeLayout != null) {
						swipeLayout.setRefreshing(false);
					}
				}
			}
			
			@Override
			public void onStart() {
				// Next-page loads do not show the top spinner; only first loads and refreshes do.
				if (!isLoadMore) {
					if (swipeLayout != null) {
						swipeLayout.setRefreshing(true);
					}
				}
				super.onStart();
			}
			
			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				super.onProgress(bytesWritten, totalSize);
			}
		};
	}
}
