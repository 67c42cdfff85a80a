/*
 * Shows the user's play history as a list and reloads it each time the fragment resumes (after a
 * 100 ms delay) and on pull-to-refresh. When a user id is stored, it requests the play log from
 * the server, and the response handler parses the "data" array into list. Without a user id, or
 * when the server returns no rows, a worker thread queries the local cache and passes the rows
 * through handler to handleMessage on the main thread. HistoryAdapter reads the shared list field
 * directly, so every loader that replaces list also attaches a new adapter or notifies the
 * existing one.
 */
package com.elritia.vod.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.elritia.fm.meiting.R;
import com.elritia.vod.entity.HistoryData;
import com.elritia.vod.util.AcMan;
import com.elritia.vod.util.BaseData;
import com.elritia.vod.util.JsonUtil;
import com.elritia.vod.util.SharedPre;
import com.elritia.vod.util.Tools;
import com.elritia.vod.view.MySwipeRefreshLayout;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryFragment extends BaseFragment implements View.OnTouchListener,
		Handler.Callback {
	private static final String TAG = HistoryFragment.class.getSimpleName();
	/**
	 * Shared by the adapter, the click listener and every loader; loaders clear it or replace it
	 * outright, so any change must be followed by notifyDataSetChanged or a new adapter.
	 */
	List<HistoryData> list = new ArrayList<HistoryData>();
	/**
	 * Row limit for the cache query used only as a fallback after an empty server result; the
	 * refresh and resume cache queries pass no limit.
	 */
	private static final int MAX_SIZE = 50;
	ListView listView;
	MySwipeRefreshLayout swipeLayout;
	private View rootView;
	private TextView tvTip;
	private Activity activity;
	private HistoryAdapter adapter;

	private Handler handler;//刷新

	public static HistoryFragment newInstance() {
		return new HistoryFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
		// Created with no Looper argument, so it binds to the thread running onCreate. Worker
		// threads send message 0 with the rows they read, and handleMessage then takes them into
		// list and updates the views on that thread.
		this.handler = new Handler(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// rootView outlives view recreation, so initView and its listeners and adapter are set up
		// once per fragment instance.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fr_history, container, false);
			initView(rootView);
		}
		// 缓存的rootView需要判断是否已经被加过parent，
		// 如果有parent需要从parent删除，要不然会发生这个rootview已经有parent的错误。
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	private void initView(View view) {
		swipeLayout = (MySwipeRefreshLayout) view
				.findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(new MySwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Emptying the list first means the old rows disappear while the reload is in
				// flight.
				if (list != null) {
					list.clear();
					adapter.notifyDataSetChanged();
				}
				// A stored user id chooses the server log; without one the history comes only from
				// the local cache.
				if (SharedPre.getUserId(activity) != null) {
					try {
						executeSample(getAsyncHttpClient(),
								"http://api.example/u.do?m=playLog", getParams(),
								getResponseHandler());
					} catch (Exception e) {
					}

				} else {
					// When logged out, the cache query runs off the UI thread, and handleMessage
					// takes its rows, rebinds the list and stops the spinner.
					if (swipeLayout != null)
						swipeLayout.setRefreshing(true);
					new Thread(new Runnable() {
						@Override
						public void run() {
							handler.obtainMessage(0, BaseData.cacheInfo.selectZJCount()).sendToTarget();
						}
					}).start();
				}
			}
		});
		swipeLayout.isRefreshing();
		swipeLayout.setColorSchemeResources(R.color.holo_blue_bright,
				R.color.holo_green_light, R.color.holo_orange_light,
				R.color.holo_red_light);

		tvTip = (TextView) view.findViewById(R.id.tv_tip);

		listView = (ListView) view.findViewById(R.id.listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The size check covers a click on a row whose data was cleared or replaced by a
				// shorter list in the meantime.
				if (list != null && list.size() > position) {
					AcMan.startSpecialGridlAc(activity, 2, null,
							list.get(position).getZjId(), list.get(position)
									.getZjName(), list.get(position).getCatId());
				}
			}
		});

		adapter = new HistoryAdapter();
		listView.setAdapter(adapter);
	}

	/**
	 * Detaching the adapter blanks the list and shows the tip; the next handleMessage or
	 * successful response attaches a fresh adapter.
	 */
	public void delHistory() {
		list.clear();
		listView.setAdapter(null);
		tvTip.setVisibility(View.VISIBLE);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	public void onViewCreated(View view, Bundle savedInstanceState) {
		view.setOnTouchListener(this);
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return true;// 拦截事件，不给下层view
	}

	/**
	 * Both loaders send the same pair: uId, which is the stored user id or "-1" when none is
	 * stored, and v, the MD5 of a fixed prefix followed by that same uId text. For example, user
	 * id 42 gives uId=42 and v=MD5(prefix + "42").
	 */
	public RequestParams getParams() {
		RequestParams params = new RequestParams();
		params.put("uId", SharedPre.getUserId(activity) == null ? "-1"
				: SharedPre.getUserId(activity));
		params.put("v", Tools.MD5("SIGN_SALT_PLACEHOLDER"
				+ (SharedPre.getUserId(activity) == null ? "-1" : SharedPre
						.getUserId(activity))));

		return params;
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG); // 统计页面
		// This Handler binds to the thread running onResume, and the runnable runs 100 ms later,
		// after onResume has returned; the load repeats on every resume.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (SharedPre.getUserId(activity) != null) {//已经登陆
					try {
						executeSample(getAsyncHttpClient(),
								"http://api.example/u.do?m=playLog", getParams(),
								getResponseHandler());
					} catch (Exception e) {
					}

				} else {//未登录，从缓存获取历史记录
					if (swipeLayout != null)
						swipeLayout.setRefreshing(true);

					new Thread(new Runnable() {
						@Override
						public void run() {
							handler.obtainMessage(0, BaseData.cacheInfo.selectZJCount()).sendToTarget();
						}
					}).start();
				}
			}
		}, 100);

	}

	@Override
	public ResponseHandlerInterface getResponseHandler() {
		return new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] response) {
						if (swipeLayout != null)
							swipeLayout.setRefreshing(false);
						// The list is emptied before parsing, so a body that fails any JSON check
						// below leaves the screen empty.
						if (list != null) {
							list.clear();
							adapter.notifyDataSetChanged();
						}

						if (response != null) {
							String re = new String(response);
							System.out.println("========" + re);

							if (JsonUtil.isValidateJson(re)) {
								try {
									JSONObject object = new JSONObject(re);
									// getString throws JSONException when "data" is absent; the
									// catch prints the stack and leaves the list empty.
									re = object.getString("data");
									if (JsonUtil.isValidateJson(re)) {
										// parseArray builds a new list object rather than filling
										// the old one, which is why a new adapter is attached
										// instead of notifying.
										list = JSONArray.parseArray(re, HistoryData.class);
										if (list != null && list.size() > 0) {
											adapter = new HistoryAdapter();
											listView.setAdapter(adapter);
											tvTip.setVisibility(View.GONE);
										} else {
											activity.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													tvTip.setVisibility(View.VISIBLE);
												}
											});
										}

										// An empty or null server result falls back to at most
										// MAX_SIZE cached rows; handleMessage then rebinds the
										// list and sets the tip from those rows.
										if (list == null || list.size() == 0) {
										new Thread(new Runnable() {
											@Override
											public void run() {
												handler.obtainMessage(0, BaseData.cacheInfo.selectZJCount(MAX_SIZE)).sendToTarget();
											}
										}).start();
											}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] errorResponse, Throwable e) {
						if (swipeLayout != null)
							swipeLayout.setRefreshing(false);
						// On failure any rows already shown stay, and the tip appears only when
						// there are none.
						if (list == null || list.size() == 0)
							tvTip.setVisibility(View.VISIBLE);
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
	@SuppressWarnings("unchecked")
	public boolean handleMessage(Message msg) {
		// msg.obj replaces list wholesale, so a null cache result leaves list null, which getCount
		// treats as zero rows.
		list = (List<HistoryData>) msg.obj;
		if (list != null && list.size() > 0) {
			adapter = new HistoryAdapter();
			listView.setAdapter(adapter);
			tvTip.setVisibility(View.GONE);
		} else {
			tvTip.setVisibility(View.VISIBLE);
		}
		if (swipeLayout != null)
			swipeLayout.setRefreshing(false);
		// Returning false lets the Handler go on to its own handleMessage, which the plain Handler
		// leaves empty.
		return false;
	}

	class HistoryAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return list != null ? list.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return list != null && list.size() > position ? list.get(position)
					: null;
		}

		@Override
		public long getItemId(int position) {
			// Ids are simply positions, or 0 when the list is empty.
			return list == null || list.size() <= 0 ? 0 : position;
		}

		String imageUrl;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row's ViewHolder constructor stores itself as the view's tag, so the getTag
			// below returns a holder for both new and recycled rows.
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = View.inflate(getActivity(),
						R.layout.history_item, null);
				holder = new ViewHolder(convertView);
			}

			holder = (ViewHolder) convertView.getTag();
			holder.tv_name.setText(list.get(position).getAudioName() + "");
			holder.tv_title.setText(list.get(position).getZjName());

			imageUrl = list.get(position).getZjImg();
			// The album image is preferred; when it is null or empty the row falls back to getImg.
			if (imageUrl == null || imageUrl.equals("")) {
				imageUrl = list.get(position).getImg();
			}
			ImageLoader.getInstance().displayImage(imageUrl, holder.iv_icon,
					options);

			return convertView;
		}

		class ViewHolder {
			public ViewHolder(View v) {
				tv_name = (TextView) v.findViewById(R.id.tv_name);
				tv_title = (TextView) v.findViewById(R.id.tv_title);
				iv_icon = (ImageView) v.findViewById(R.id.iv_icon);
				v.setTag(this);
			}

			TextView tv_name, tv_title;
			ImageView iv_icon;
		}
	}


	@Override
	public void onPause() {
		super.onPause();
		// After the memory cache is cleared on each pause, images shown again after resume are
		// loaded anew.
		ImageLoader.getInstance().clearMemoryCache(); // 可以清除内存缓存
		MobclickAgent.onPageEnd(TAG);
	}

}
