/*
 * Shows one album's audio list in a swipe-refresh list and lets the user play, download, subscribe
 * to or share it. The album and category ids come from the fragment arguments and are sent as
 * request parameters, along with the current page and a signature. Each response fills the album
 * header and appends one page of tracks to the shared list that the adapter draws. Pull-to-refresh
 * starts again at page 1 and scrolling to the bottom loads the next page. Taps on rows are
 * debounced before the player is switched. Broadcasts received while the fragment is resumed keep
 * the playing-row highlight and the subscribe icon current.
 */
package com.elritia.vod.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.alibaba.fastjson.JSONArray;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.elritia.fm.meiting.R;
import com.elritia.fm.meiting.VodApp;
import com.elritia.vod.BaseFragmentActivity;
import com.elritia.vod.download.DownloadHelper;
import com.elritia.vod.entity.MusicData;
import com.elritia.vod.media.MediaUtil;
import com.elritia.vod.media.PlayerEngine;
import com.elritia.vod.net.NetUtil;
import com.elritia.vod.net.Parmas;
import com.elritia.vod.util.AcMan;
import com.elritia.vod.util.BaseData;
import com.elritia.vod.util.JsonUtil;
import com.elritia.vod.util.SharedPre;
import com.elritia.vod.util.Tools;
import com.elritia.vod.view.MySwipeRefreshLayout;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the touch, click and refresh callbacks itself. The paging flags declared at the end of
 * the class decide whether a response replaces the list or appends to it.
 */
public class SpecialDetailFragment extends BaseFragment implements View.OnTouchListener, View.OnClickListener,
		MySwipeRefreshLayout.OnRefreshListener {

	private static final String TAG = SpecialDetailFragment.class.getName();

	// 专辑id
	private String zjId = "-1";

	// 目录id
	private String catId = null;

	// 播放器
	private PlayerEngine getPlayerEngine() {
		return VodApp.getInstance().getPlayerEngineInterface();
	}

	private BaseFragmentActivity activity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (BaseData.DEBUG) {
			System.out.println(TAG + "===onCreate===");
		}
		super.onCreate(savedInstanceState);
		activity = (BaseFragmentActivity) getActivity();
		// With no arguments both ids fall back to "-1". A missing key in a present bundle leaves
		// the field null.
		zjId = getArguments() != null ? getArguments().getString("zjId") : "-1";
		catId = getArguments() != null ? getArguments().getString("catId") : "-1";
	}

	public static SpecialDetailFragment newInstance(int type, String zjId, String catId) {
		SpecialDetailFragment f = new SpecialDetailFragment();
		Bundle args = new Bundle();
		args.putInt("type", type);
		args.putString("zjId", zjId);
		args.putString("catId", catId);
		f.setArguments(args);
		return f;
	}

	/**
	 * Id of the track to highlight. It is set from the player on resume, on a row tap, and on a
	 * play broadcast, and the adapter compares it against each row's id.
	 */
	String currentId = null; // 正在播放的Id
	private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (BaseData.DEBUG) {
			System.out.println(TAG + "===onCreateView===");
		}
		// The inflated view is cached and initView runs only on the first inflate. A recreated
		// view therefore keeps its list, adapter and listeners.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fr_detail_special, container, false);
			initView(rootView);
		}
		// The cached view may still belong to the previous container, and Android rejects adding a
		// view that already has a parent. It is detached before being returned.
		ViewGroup parent = ((ViewGroup) rootView.getParent());
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (BaseData.DEBUG) {
			System.out.println(TAG + "===onActivityCreated===");
		}
		if (!Tools.isNetworkAvailable(activity)) {
			Toast.makeText(activity, "亲，好像没有网络吧!", Toast.LENGTH_SHORT).show();
		} else {
			// The delayed check skips the request when data is already present. This covers a
			// cached view that was restored with its list, or a resetDatas call that came first.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					if (list == null || list.size() == 0) {
						try {
							executeSample(getAsyncHttpClient(), "http://api.audio.example/wv.do?m=zjInfo", getParams(), getResponseHandler());
						} catch (Exception e) {
						}
					}
				}
			}, 100);
		}

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Returning true from onTouch lets the root consume touches that no child handles, so they
		// do not reach views behind this fragment.
		view.setOnTouchListener(this);
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	private OnekeyShare onekeyShare;

	@Override
	public void onResume() {
		super.onResume();
		// Picks up the track chosen while this fragment was paused so that the right row is
		// highlighted again.
		if (getPlayerEngine().getPlaylist().getSelectedTrack() != null) {
			currentId = (getPlayerEngine().getPlaylist().getSelectedTrack().getId());
		}
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}

		// The receiver is registered here and unregistered in onPause, so the list and subscribe
		// icon only react to broadcasts while the fragment is resumed.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.elritia.vod.subscribe");
		intentFilter.addAction("com.elritia.void.PLAYER_PAUSE");
		intentFilter.addAction("com.elritia.void.PLAYER_PLAY");
		intentFilter.addAction("com.elritia.void.PLAYER_STOP");
		if (activity != null) {
			activity.registerReceiver(broadcastReceiver, intentFilter);
		}
		// 统计
		MobclickAgent.onPageStart(TAG); // 统计页面
		// The icon reflects the current subscription state from Tools.hasSub for this album id.
		dsp_sub.setCompoundDrawablesWithIntrinsicBounds(0, !Tools.hasSub(zjId) ? R.drawable.sp_subscribe_btn_default : R.drawable.sp_subscribe_btn_default_select,
				0, 0);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onPause() {
		// Mirrors the registration in onResume. This assumes the two calls stay paired, because
		// unregistering a receiver that was never registered throws.
		if (broadcastReceiver != null && activity != null) {
			activity.unregisterReceiver(broadcastReceiver);
		}
		super.onPause();
		// 统计
		MobclickAgent.onPageEnd(TAG); // 统计页面
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
		super.onInflate(activity, attrs, savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * Backs the adapter and is the only store of tracks. It is appended to by each page response
	 * and cleared by refresh or reset.
	 */
	@SuppressWarnings("unchecked")
	private ArrayList<MusicData> list = new ArrayList<MusicData>();
	private NetAudioAdapter mAdapter;

	private SwipeMenuListView mListView;
	private ImageView sp_photo;
	private TextView zjName;
	private TextView zjCount;
	private TextView zjSource;
	private TextView tvTip;
	MySwipeRefreshLayout swipeLayout;
	private TextView dsp_play;
	private TextView dsp_sub;
	private TextView dsp_download;
	private View dsp_play_view;
	private View dsp_sub_view;
	private View dsp_download_view;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return true;
	}

	private void initView(View view) {
		tvTip = (TextView) view.findViewById(R.id.tv_tip);
		zjName = (TextView) view.findViewById(R.id.zj_name);
		zjCount = (TextView) view.findViewById(R.id.zj_count);
		zjSource = (TextView) view.findViewById(R.id.source);

		swipeLayout = (MySwipeRefreshLayout) view.findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		// Scheme colors for animation
		swipeLayout.isRefreshing();
		// Sets the four colours that the refresh spinner cycles through.
		swipeLayout.setColorSchemeResources(R.color.holo_blue_bright, R.color.holo_green_light, R.color.holo_orange_light, R.color.holo_red_light);

		dsp_play = (TextView) view.findViewById(R.id.dsp_play);
		dsp_sub = (TextView) view.findViewById(R.id.dsp_sub);
		dsp_download = (TextView) view.findViewById(R.id.dsp_download);

		dsp_play_view = view.findViewById(R.id.dsp_play_view);
		dsp_play_view.setOnClickListener(this);
		dsp_sub_view = view.findViewById(R.id.dsp_sub_view);
		dsp_sub_view.setOnClickListener(this);
		dsp_download_view = view.findViewById(R.id.dsp_download_view);
		dsp_download_view.setOnClickListener(this);
		mListView = (SwipeMenuListView) view.findViewById(R.id.listView);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// Image loading is paused only during a fling and resumed for any other scroll
				// state, which avoids decoding thumbnails for rows that fly past.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					ImageLoader.getInstance().pause();
				} else {
					ImageLoader.getInstance().resume();
				}
				// Next-page loading needs three things: the scroll has stopped, the last row is
				// visible, and no page request is in flight (isLoadFinish).
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1 && isLoadFinish) {
					loadMoreData();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});
		sp_photo = (ImageView) view.findViewById(R.id.sp_photo);
		loadNetData();
	}

	private void createMenu(SwipeMenu menu) {
		// create "download" item
		SwipeMenuItem downloadItem = new SwipeMenuItem(getActivity());
		// Opaque green background for the swipe action, 70dp wide.
		downloadItem.setBackground(new ColorDrawable(Color.argb(0xFF, 0x5C, 0xBC, 0x7D)));
		downloadItem.setWidth(dp2px(70));
		downloadItem.setIcon(R.drawable.sp_item_download_default);
		menu.addMenuItem(downloadItem);
	}

	private int dp2px(int dp) {
		// Converts dp to pixels using the screen density. For example, 70dp at density 2.0 gives
		// 140px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}

	private void loadNetData() {
		// Runs once from initView. It binds the adapter to the shared list and installs every list
		// listener.
		mAdapter = new NetAudioAdapter();
		mListView.setAdapter(mAdapter);
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				// The adapter reports a single view type, 0, so every row gets the download menu.
				int viewType = menu.getViewType();
				switch (viewType) {
				case 0:
					createMenu(menu);
					break;
				case 1:
					break;
				}
			}
		};
		// set creator
		mListView.setMenuCreator(creator);
		mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(final int position, SwipeMenu menu, int index) {
				// The index is the menu item's position within the row's menu. Index 0 is the
				// single download item that createMenu adds.
				switch (index) {
				case 0:
					// download

					if (list != null && list.size() > position) {
						// 如果当前使用的是2g/3g/4g网络提示用户
						if (Tools.is3G(activity)) {
							// On a mobile network the download only starts after the user
							// confirms. Cancelling does nothing.
							AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
							dialog.setTitle(getResources().getString(R.string.dialog_tip_title));
							dialog.setMessage("您当前使用的是2G/3G/4G网络，确定要下载吗?");
							dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									Map<String, String> map_value = new HashMap<String, String>();
									map_value.put("音频", list.get(position).getTitle());
									MobclickAgent.onEvent(activity, "yp_xz", map_value);
									// Queues a download for the one swiped track, and the
									// analytics event is logged just before it.
									DownloadHelper.addDownloadTask(activity, list.get(position), true, true);
								}

							});
							dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

								}
							});
							dialog.show();
						} else {
							Map<String, String> map_value = new HashMap<String, String>();
							map_value.put("音频", list.get(position).getTitle());
							MobclickAgent.onEvent(activity, "yp_xz", map_value);
							DownloadHelper.addDownloadTask(activity, list.get(position), true, true);
						}
					}
					break;
				case 1:
					break;
				case 2:
					break;
				}
				return false;
			}
		});

		// set SwipeListener
		mListView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {

			@Override
			public void onSwipeStart(int position) {
			}

			@Override
			public void onSwipeEnd(int position) {
			}
		});

		// Any touch on the list stores the current version code. After that, the automatic
		// swipe-menu hint in onSuccess is no longer shown for this version.
		mListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				SharedPre.saveZJAudioTip(activity, Tools.getVersionCode(activity));
				return false;
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (list != null && list.size() > position) {
					System.out.println("=========index=======" + position);
					// The highlight is updated right away, even though playback starts only after
					// the delay below.
					currentId = list.get(position).getId();
					mAdapter.notifyDataSetChanged();
					Map<String, String> map_value = new HashMap<String, String>();
					map_value.put("音频", list.get(position).getTitle());
					MobclickAgent.onEvent(activity, "yp_bf", map_value);
					// Debounce: each tap drops any pending play message and posts a new one 500 ms
					// later. With rapid taps, only the last row tapped is played.
					playHandler.removeMessages(512);
					Message msg = new Message();
					msg.what = 512;
					msg.arg1 = position;
					playHandler.sendMessageDelayed(msg, 500);
				}
			}
		});
	}

	public RequestParams getParams() {
		RequestParams params = new RequestParams();
		// Users who are not logged in are sent as uId "-1". The same value feeds the signature
		// below, so the server can check the pair.
		params.put("uId", SharedPre.getUserId(activity) == null ? "-1" : SharedPre.getUserId(activity));
		params.put("zjId", zjId);

		params.put("catId", catId);
		System.out.println("======catId=====" + catId);
		// Asks for up to 100 tracks per page. The page number advances in onSuccess after each
		// page is parsed.
		params.put("size", 100);
		params.put("page", page);

		// The signature is the MD5 of the constant prefix followed by uId and zjId. Paging and
		// category values are not part of it.
		params.put("v", Tools.MD5(new StringBuilder("YOUR_SIGN_SALT").append(SharedPre.getUserId(activity) == null ? "-1" : SharedPre.getUserId(activity)).append(zjId)
				.toString()));
		return params;
	}

	/**
	 * Album metadata from the latest response. Title and image feed the header, and title is also
	 * used in analytics events and toasts.
	 */
	private String collectCount;
	private String viewCount;
	private String updateTime;
	private String img;
	private String title;
	private String src;

	/**
	 * Builds a fresh handler for every request. Each handler reads the shared paging flags at
	 * callback time, so whatever they hold when the response arrives decides whether it replaces
	 * or extends the list.
	 */
	@Override
	public ResponseHandlerInterface getResponseHandler() {
		return new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {

				// Marks the request as finished first, so scrolling can trigger the next page even
				// if parsing returns early below.
				isLoadFinish = true;
				if (!isLoadMore) {
					if (swipeLayout != null) {
						swipeLayout.setRefreshing(false);
					}
					// Only a refresh (isNew) clears the old rows, and only for a non-load-more
					// response. The clear happens before parsing, so a malformed reply leaves the
					// list empty.
					if (list != null && isNew) {
						list.clear();
					}
				}
				if (response != null) {
					String result = new String(response);
					System.out.println("========" + TAG + "=========" + result);
					try {
						// An invalid body returns before the empty-list tip is updated.
						if (!JsonUtil.isValidateJson(result)) {
							return;
						}
						JSONObject root = new JSONObject(result);
						// The outer object wraps the album under "data" as a nested JSON string,
						// which is parsed again below.
						result = root.getString("data");

						if (JsonUtil.isValidateJson(result)) {
							root = new JSONObject(result);
							collectCount = root.getString("collectCount");
							viewCount = root.getString("viewCount");
							updateTime = root.getString("updateTime");
							img = root.getString("img");
							title = root.getString("title");

							zjName.setText(title != null ? title : "专辑名称");
							try {
								src = root.getString("src");
								// The literal text "null", like an empty value, counts as no
								// source. A missing key throws and also hides the label.
								if (src != null && !src.equals("") && !src.equals("null")) {
									zjSource.setVisibility(View.VISIBLE);
									zjSource.setText("来源:" + src);
								} else {
									zjSource.setVisibility(View.GONE);
								}
							} catch (Exception e) {
								zjSource.setVisibility(View.GONE);
							}

							ImageLoader.getInstance().displayImage(img, sp_photo, options);
							// Paging info sits in a nested "pb" object. It carries totalPage,
							// totalCount and the track array under its own "data" key.
							root = new JSONObject(root.getString("pb"));
							// page
							totalPage = root.getInt("totalPage");
							// totalCount is shown as received, not computed from the list size.
							totalCount = root.getString("totalCount");
							zjCount.setText("共 " + totalCount + " 条");
							if (!JsonUtil.isValidateJson(root.getString("data"))) {
								return;
							}
							List<MusicData> temp = JSONArray
									.parseArray(root.getString("data"), MusicData.class);
							if (temp != null) {
								// The page advances only when the array parses. For example, with
								// totalPage 3, page goes 1→2→3→4, and loadMoreData stops once page
								// exceeds 3.
								page++;
								for (MusicData m : temp) {
									list.add(m);
								}
								mAdapter.notifyDataSetChanged();
								// On the first load after an app update (the version code is newer
								// than the stored one), row 0's swipe menu opens after a second as
								// a hint.
								if (list.size() > 0 && Tools.getVersionCode(activity) > SharedPre.getZJAudioTip(activity)) {
									new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											mListView.smoothOpenMenu(0);
											mListView.setOpenInterpolator(new AccelerateInterpolator(0.5f));
										}
									}, 1000);
								}
							}

						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// An empty list after parsing shows the "no audio" tip. Otherwise the tip is
					// hidden.
					if (list == null || list.size() <= 0) {
						tvTip.setText("没有音频数据!");
						tvTip.setVisibility(View.VISIBLE);
					} else {
						tvTip.setVisibility(View.GONE);
					}
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				// A failure only stops the spinner and re-enables paging. The page number and the
				// list are left as they were.
				isLoadFinish = true;
				if (swipeLayout != null) {
					swipeLayout.setRefreshing(false);
				}
			}

			@Override
			public void onStart() {
				super.onStart();
				// The spinner is shown for first loads and refreshes but not for next-page loads.
				if (!isLoadMore) {
					if (swipeLayout != null) {
						swipeLayout.setRefreshing(true);
					}
				}
			}

			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				super.onProgress(bytesWritten, totalSize);
			}

		};
	}

	/**
	 * True while no page request is pending. loadMoreData clears it and both response callbacks
	 * set it again.
	 */
	boolean isLoadFinish = true;
	private String totalCount = "0";

	/**
	 * 重置数据
	 * 
	 * @param zjId
	 * @param catId
	 */
	public void resetDatas(String zjId, String catId) {
		// Without a network the ids are left unchanged and only the tip is shown.
		if (!Tools.isNetworkAvailable(activity)) {
			tvTip.setText("亲，好像没有网络吧!");
			tvTip.setVisibility(View.VISIBLE);
		} else {
			this.zjId = zjId;
			this.catId = catId;
			page = 1;
			// Resetting hasSetPlayer makes the next tap hand the new album's list to the player
			// before switching track.
			hasSetPlayer = false;
			if (list == null) {
				list = new ArrayList<MusicData>();
			}
			list.clear();
			mAdapter.notifyDataSetChanged();
			System.out.println("=====resetDatas=====");
			try {
				executeSample(getAsyncHttpClient(), "http://api.audio.example/wv.do?m=zjInfo", getParams(), getResponseHandler());
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Despite its id, this view opens the share panel.
		if (v == dsp_play_view) {
			onekeyShare = Tools.initShare(getActivity());
			onekeyShare.show(getActivity());
		} else if (v == dsp_sub_view) {
			// 统计脚本
			if (title != null && !title.equals("")) {
				Map<String, String> map_value = new HashMap<String, String>();
				map_value.put("专辑", title);
				MobclickAgent.onEvent(activity, "zj_dy", map_value);
			}
			// The subscribe call receives the current subscription state, so it can toggle it. The
			// same signature scheme as getParams is used. The icon is refreshed by the "subscribe"
			// broadcast.
			if (AcMan.hasLogin(activity)) {
				String uId = SharedPre.getUserId(activity) == null ? "-1" : SharedPre.getUserId(activity);
				String vk = "YOUR_SIGN_SALT" + uId + zjId;
				NetUtil.subcribe(activity, Tools.hasSub(zjId), new Parmas("uId", uId), new Parmas("zjId", zjId),
						new Parmas("v", Tools.MD5(vk)));
			}
		} else if (v == dsp_download_view) {
			if (title != null && !title.equals("")) {
				Map<String, String> map_value = new HashMap<String, String>();
				map_value.put("专辑", title);
				MobclickAgent.onEvent(activity, "zj_xz", map_value);
			}
			if (AcMan.hasLogin(activity)) {
				// Whole-album download needs a parsed title, and the title is also used in the
				// toasts.
				if (list == null) {
					return;
				} else if (title == null) {
					return;
				}
				// 如果当前使用的是2g/3g/4g网络提示用户
				if (Tools.is3G(activity)) {
					// Same mobile-network confirmation as the single-track download.
					new AlertDialog.Builder(activity).setTitle(getResources().getString(R.string.dialog_tip_title)).setMessage("您当前使用的是2G/3G/4G网络，确定要下载吗?")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									Toast.makeText(activity, "开始下载" + title + "专辑", Toast.LENGTH_SHORT).show();
									addDownload();
								}
							}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {

								}
							}).show();
				} else {
					Toast.makeText(activity, "开始下载" + title + "专辑", Toast.LENGTH_SHORT).show();
					addDownload();
				}
			}
		}
	}

	private ProgressDialog dialog;
	/**
	 * Runs on the main thread and closes the progress dialog once the background download setup
	 * posts its message. It checks that the fragment is still attached first.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (getActivity() != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	};

	/**
	 * Flag set by the worker thread while addDownloadAll is running.
	 */
	boolean isadding = false;

	/**
	 * 添加下载
	 */
	private void addDownload() {
		// While a previous whole-album add is still running, the user is only told to try again.
		if (isadding) {
			Toast.makeText(activity, "正在添加" + title + "专辑,请稍后再试!", Toast.LENGTH_SHORT).show();
		} else {
			// The dialog cannot be cancelled, which keeps the user on this screen until the
			// handler dismisses it.
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage("正在为您添加下载数据，请稍后...");
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
			if (!dialog.isShowing()) {
				dialog.show();
			}

			// A copy taken here: a page that lands meanwhile adds to list on this thread.
			final ArrayList<MusicData> all = new ArrayList<MusicData>(list);
			new Thread(new Runnable() {

				@Override
				public void run() {
					// addDownloadAll runs off the main thread. When it returns, the empty message
					// to handler dismisses the dialog.
					isadding = true;
					DownloadHelper.addDownloadAll(all, true, false);
					isadding = false;
					handler.sendEmptyMessage(0);
				}
			}).start();
		}

	}

	@Override
	public void onRefresh() {
		// Stops the pull gesture's spinner at once. The request's onStart turns it back on,
		// because isLoadMore is cleared below.
		if (swipeLayout != null) {
			swipeLayout.setRefreshing(false);
		}
		if (!Tools.isNetworkAvailable(activity)) {
			Toast.makeText(activity, "亲，好像没有网络吧!", Toast.LENGTH_SHORT).show();
		} else {

			// Sets up a replacing reload: isNew makes onSuccess clear the list, page restarts at
			// 1, and clearing isLoadMore lets the spinner and clearing run.
			isNew = true;
			page = 1;
			isLoadMore = false;
			try {
				executeSample(getAsyncHttpClient(), "http://api.audio.example/wv.do?m=zjInfo", getParams(), getResponseHandler());
			} catch (Exception e) {
			}
		}
	}

	private void loadMoreData() {
		// totalPage starts at 0, so no next-page request goes out before a first response has set
		// it.
		if (page <= totalPage) {
			isLoadFinish = false;
			isLoadMore = true;
			try {
				executeSample(getAsyncHttpClient(), "http://api.audio.example/wv.do?m=zjInfo", getParams(), getResponseHandler());
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Audio list adapter
	 * 
	 */
	class NetAudioAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// The single view type matches the swipe creator's case 0, so every row gets the same
			// menu.
			return 1;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The new holder attaches itself as the view's tag, which is why the lookup below
			// works for both new and recycled views.
			if (convertView == null) {
				convertView = View.inflate(getActivity(), R.layout.special_detail_item, null);
				new ViewHolder(convertView);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.tv_name.setText(position + 1 + " " + list.get(position).getTitle());
			// Only the row whose id equals currentId is bolded and shows the wave icon. The icon
			// animates only while the player is playing.
			if (currentId != null && list.get(position).getId() != null && list.get(position).getId().equals(currentId)) {
				holder.tv_name.getPaint().setFakeBoldText(true);
				// The cast requires the play_wav image's drawable to be an AnimationDrawable, and
				// the other branch stops it so recycled rows do not keep animating.
				if (MediaUtil.getPlayerEngine().isPlaying()) {
					((AnimationDrawable) holder.imageView.getDrawable()).start();
				} else {
					((AnimationDrawable) holder.imageView.getDrawable()).stop();
				}
				holder.imageView.setVisibility(View.VISIBLE);
			} else {
				holder.tv_name.getPaint().setFakeBoldText(false);
				((AnimationDrawable) holder.imageView.getDrawable()).stop();
				holder.imageView.setVisibility(View.GONE);
			}
			return convertView;
		}

		class ViewHolder {
			TextView tv_name;
			TextView tv_time;
			ImageView imageView;

			/**
			 * Caches the row's child views and stores itself in the view's tag for reuse.
			 */
			public ViewHolder(View view) {
				tv_name = (TextView) view.findViewById(R.id.tv_name);
				tv_time = (TextView) view.findViewById(R.id.tv_time);
				imageView = (ImageView) view.findViewById(R.id.play_wav);
				view.setTag(this);
			}
		}
	}

	/**
	 * Handle playing music
	 */
	@SuppressWarnings("unchecked")
	private Handler playHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			// The whole list is handed to the player only on the first tap after load or reset,
			// and later taps just switch position within it.
			if (!hasSetPlayer) {
				MediaUtil.setMediaPlayerList(list);
				hasSetPlayer = true;
			}
			// Switches playback to the tapped row's index within the shared list, with the extra
			// arguments set to false and 0.
			Tools.switchPlayList(activity, false, 0, list, msg.arg1);
			super.handleMessage(msg);
		}
	};
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A subscription change re-reads the state and swaps the icon.
			if ("com.elritia.vod.subscribe".equals(action)) {
				dsp_sub.setCompoundDrawablesWithIntrinsicBounds(0, !Tools.hasSub(zjId) ? R.drawable.sp_subscribe_btn_default : R.drawable.sp_subscribe_btn_default_select,
						0, 0);
			} else if (action.equals("com.elritia.void.PLAYER_PLAY")) {
				// On play, the highlight follows the track the player reports as current, which
				// may differ from the last tapped row.
				currentId = MediaUtil.getCurrentMusicData().getId();
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
			} else if (action.equals("com.elritia.void.PLAYER_PAUSE")) {
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
			} else if (action.equals("com.elritia.void.PLAYER_STOP")) {
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	};
	/**
	 * Whether the playlist has been set up
	 */
	private boolean hasSetPlayer = false;
	/**
	 * Set only by onRefresh. It makes the next non-load-more response clear the list before
	 * appending.
	 */
	boolean isNew = false;
	/**
	 * The next page to request, starting at 1. It is reset by refresh and resetDatas and advanced
	 * after each parsed page.
	 */
	private int page = 1;
	/**
	 * Total page count from the last response. It bounds loadMoreData.
	 */
	private int totalPage = 0;
	/**
	 * Set by loadMoreData and cleared only by onRefresh. While set, responses append without
	 * stopping the spinner or clearing the list.
	 */
	boolean isLoadMore = false;
}
