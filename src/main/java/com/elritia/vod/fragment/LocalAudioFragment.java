/*
 * Lists the downloaded audio of one spId read from BaseData.cacheInfo. It keeps two index-aligned
 * lists: localDatas holds the download records, and list holds their MusicData for the player.
 * Tapping a row queues a message to playHandler, which hands list and the position to
 * Tools.switchPlayList. Player broadcasts update currentId, and that row is drawn bold with a
 * running wave animation. Rows can be removed by swiping, or, in edit mode, by checking them (or
 * using selectAll) and calling del. del runs startDel on the main handler and then handleMessage.
 * The host activity must be a SpecialGridActivity.
 */
package com.elritia.vod.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.elritia.fm.meiting.R;
import com.elritia.fm.meiting.VodApp;
import com.elritia.vod.SpecialGridActivity;
import com.elritia.vod.entity.LocalAudioData;
import com.elritia.vod.entity.MusicData;
import com.elritia.vod.media.MediaUtil;
import com.elritia.vod.media.PlayerEngine;
import com.elritia.vod.util.BaseData;
import com.elritia.vod.util.SharedPre;
import com.elritia.vod.util.Tools;
import com.elritia.vod.view.DialogTip;
import com.elritia.vod.view.Util;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/***
 * 
 * 类描述：已下载
 */
public class LocalAudioFragment extends BaseFragment implements
		View.OnTouchListener, Handler.Callback {
	private static final String TAG = LocalAudioFragment.class.getSimpleName();
	private View rootView;
	private SpecialGridActivity activity;
	private SwipeMenuListView mListView;
	private LayoutInflater inflater;
	/**
	 * Stays "-1" when the fragment was created without arguments.
	 */
	private String spId="-1";

	public static LocalAudioFragment newInstance(String spId) {

		LocalAudioFragment f = new LocalAudioFragment();

		Bundle args = new Bundle();

		args.putString("spId", spId);

		f.setArguments(args);

		return f;
	}

	private PlayerEngine getPlayerEngine() {
		return VodApp.getInstance().getPlayerEngineInterface();
	}

	/**
	 * Set after the first play, so MediaUtil.setMediaPlayerList receives list only once per
	 * fragment instance.
	 */
	private boolean hasSetPlayer = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created in onCreate, so it is tied to the main looper. Its callback is this fragment's
		// handleMessage, which finishes a bulk delete.
		handler = new Handler(this);
		// This cast throws ClassCastException if the fragment is hosted by any other activity.
		activity = (SpecialGridActivity) getActivity();

		spId = getArguments() != null ? getArguments().getString(
				"spId") : "-1";
		
	}

	@Override
	public void onResume() {
		super.onResume();

		// Picks up the track the player selected while this page was away, so the highlight is
		// correct on return.
		if (getPlayerEngine().getPlaylist().getSelectedTrack() != null) {
			currentId = getPlayerEngine().getPlaylist().getSelectedTrack()
					.getId();
		}
		// The receiver is registered here and unregistered in onPause. Player broadcasts are
		// therefore handled only while the page is resumed. The two calls must stay paired,
		// because unregistering a receiver that is not registered throws.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.elritia.void.PLAYER_PAUSE");
		filter.addAction("com.elritia.void.PLAYER_PLAY");
		filter.addAction("com.elritia.void.PLAYER_STOP");
		if (activity != null) {
			activity.registerReceiver(receiver, filter);
		}

		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		MobclickAgent.onPageStart(TAG);
	}

	@Override
	public void onPause() {
		if (activity != null && receiver != null) {
			activity.unregisterReceiver(receiver);
		}
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// As in the grid fragment, the view and initView run only once per instance. Later calls
		// reuse and detach the cached view.
		if (rootView == null) {
			this.inflater = inflater;
			rootView = inflater.inflate(R.layout.fr_local_audio, container,
					false);
			initView(rootView);
		}
		final ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		view.setOnTouchListener(this);
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public boolean onTouch(View arg0, MotionEvent arg1) {
		return true;
	}

	private void initView(View view) {
		mListView =

		(SwipeMenuListView) view.findViewById(R.id.listView);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				if (list != null && list.size() >= position) {
					currentId = list.get(position).getId();
					adapter.notifyDataSetChanged();
					Map<String, String> map_value = new HashMap<String, String>();
					map_value.put("音频", list.get(position).getTitle());
					MobclickAgent.onEvent(activity, "yp_bf", map_value);
					// Drops any play message still queued before queueing the new one, so a faster
					// second tap replaces the first.
					playHandler.removeMessages(768);
					Message msg = new Message();

					msg.what = 768;

					// arg1 carries the row index, which handleMessage passes to switchPlayList as
					// the start position.
					msg.arg1 = position;

					playHandler.sendMessageDelayed(msg, 0);
				}

			}
		});
		// step 1. create a MenuCreator
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				// create "open" item
				switch (menu.getViewType()) {
				// getItemViewType always returns 0, so every row gets the delete item. A type 1
				// row would get an empty menu.
				case 0:
					createOneMenu(menu);
					break;
				case 1:

					break;
				}
			}
		};
		mListView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View view, MotionEvent motionevent) {

				// Any touch on the list stores the current version code, which stops the swipe
				// hint in loadLocalData from showing again. Returning false lets the list still
				// handle the touch.
				SharedPre.saveLocalAudioTip(activity,
						Tools.getVersionCode(activity));

				return false;
			}

		});
		// set creator
		mListView.setMenuCreator(creator);

		// step 2. listener item click event
		mListView

		.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(int position,
							SwipeMenu menu, int index) {

						switch (index) {
						case 0:

							// del
							if (list != null) {
								
								// The id is read before removing anything. The same index is then
								// removed from both lists, keeping them aligned. Returning false
								// lets the library close the menu.
								String audioId=localDatas.get(position).getData().getId();

								BaseData.cacheInfo.deleteDownStateByAudioId(audioId);
								list.remove(position);
								localDatas.remove(position);
								adapter.notifyDataSetChanged();
							}
							break;

						}

						return false;
					}
				});

		loadLocalData();

	}

	// create 1 menu item.
	private void createOneMenu(SwipeMenu menu) {
		// One red delete item, 70 dp wide, with a white title.
		SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity());
		deleteItem
				.setBackground(new ColorDrawable(Color.rgb(0xf9, 0x3f, 0x25)));
		deleteItem.setWidth((int) Util.dpToPx(getResources(), 70));
		deleteItem.setTitle("删除");
		deleteItem.setTitleSize(18);
		deleteItem.setTitleColor(Color.WHITE);
		// add to menu
		menu.addMenuItem(deleteItem);
	}

	ArrayList<MusicData> list = new ArrayList<MusicData>();
	public List<LocalAudioData> localDatas  = new ArrayList<LocalAudioData>();

	/** 加载本地下载数据 */
	private void loadLocalData() {

		// localDatas is replaced by the cache result, and list is appended to in the same order.
		// Index i in both lists therefore refers to the same download.
		localDatas = BaseData.cacheInfo.selectStateByZjId(spId);
		if (localDatas != null) {

			for (LocalAudioData state : localDatas) {
				list.add(state.getData());

			}

		}

		adapter = new LocalAudioAdapter();

		mListView.setAdapter(adapter);

		// One-time swipe hint. If there is at least one row and the app's version code is above
		// the stored one, the first row's menu opens after 1000 ms. For example, version 12
		// against a stored 11 shows the hint. Once a touch saves 12, it does not show again until
		// the version rises.
		if (list.size() > 0
				&& Tools.getVersionCode(activity) > SharedPre
						.getLocalAudioTip(activity)) {

			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {

					mListView.smoothOpenMenu(0);

					mListView.setOpenInterpolator(new AccelerateInterpolator(
							0.5F));

				}
			}, 1000l);

		}
	}


	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// PLAY takes the id of the player's current track. PAUSE and STOP only redraw, so
			// getView starts or stops the wave according to isPlaying.
			String action = intent.getAction();

			// always the current media data
			if (action.equals("com.elritia.void.PLAYER_PLAY")) {

				currentId = MediaUtil.getCurrentMusicData().getId();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if (action.equals("com.elritia.void.PLAYER_PAUSE")) {

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if (action.equals("com.elritia.void.PLAYER_STOP")) {

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

		}

	};
	private Handler playHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (!hasSetPlayer) {
				// The player gets this page's list only on the first tap. Every tap, including the
				// first, then switches the playlist to list at the tapped row.
				MediaUtil.setMediaPlayerList(list);
				hasSetPlayer = true;
			}

			Tools.switchPlayList(activity, false, 0, list, msg.arg1);

			super.handleMessage(msg);
		}
	};

	LocalAudioAdapter adapter;

	class LocalAudioAdapter extends BaseAdapter {
		ViewHolder holder;

		@Override
		public int getCount() {
			// Rows come from localDatas. list is kept in step with it only for playback.
			return localDatas.size();
		}

		@Override
		public LocalAudioData getItem(int position) {
			return localDatas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {

				holder = new ViewHolder();

				convertView = inflater.inflate(R.layout.local_audio_item, null);
				convertView.setTag(holder);
			} else {

				holder = (ViewHolder) convertView.getTag();
			}
			LocalAudioData data = localDatas.get(position);
			if (data != null) {
				holder.imageView = (ImageView) convertView
						.findViewById(R.id.play_wav);

				holder.textView = (TextView) convertView
						.findViewById(R.id.section_name);
				holder.sizeTv = (TextView) convertView
						.findViewById(R.id.tv_count);

				// Only the row whose id matches currentId is bold and shows the wave, animated
				// while the player is playing. Every other row stops and hides it. The drawable in
				// play_wav must be an AnimationDrawable, or the casts throw.
				if (currentId != null && data.getData().getId() != null
						&& data.getData().getId().equals(currentId)) {
					holder.textView.getPaint().setFakeBoldText(true);
					if (MediaUtil.getPlayerEngine().isPlaying()) {
						((AnimationDrawable) holder.imageView.getDrawable())
								.start();
					} else {
						((AnimationDrawable) holder.imageView.getDrawable())
								.stop();
					}
					holder.imageView.setVisibility(View.VISIBLE);
				} else {
					((AnimationDrawable) holder.imageView.getDrawable()).stop();
					holder.imageView.setVisibility(View.GONE);

					holder.textView.getPaint().setFakeBoldText(false);
				}

				holder.download_del = (ImageButton) convertView
						.findViewById(R.id.download_del);

				// The checkbox appears only in edit mode. Its image shows whether the row is
				// selected for deletion.
				if (isEdit) {

					holder.download_del.setVisibility(View.VISIBLE);

				} else {

					holder.download_del.setVisibility(View.GONE);

				}

				holder.download_del
						.setBackgroundResource(data.isDelSelect() ? R.drawable.btn_selected
								: R.drawable.ic_download_unselect);
				holder.download_del.setTag(position);
				holder.download_del.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						try {
							int position = Integer
									.parseInt(v.getTag().toString());
							// Flips this row's delete flag. The host then updates its delete-all
							// control, and the list redraws.
							localDatas.get(position).setDelSelect(
									!localDatas.get(position).isDelSelect());
							if (activity != null)
								activity.setDelAllState();// 同步删除按钮状态
							LocalAudioAdapter.this.notifyDataSetChanged();
						} catch (Exception ex) {
						}
					}
				});

				if (holder.textView != null) {
					holder.textView.setText(data.getData().getTitle());
				}
				// The file size is formatted by Tools.getFormatSize after the "大小:" label.
				holder.sizeTv.setText("大小:"
						+ Tools.getFormatSize(data.getData().getFileSize()));

			}
			return convertView;
		}

		class ViewHolder {

			TextView textView;
			ImageView imageView;
			ImageButton download_del;
			TextView sizeTv;
		}
	}

	private boolean isEdit = false;

	/***
	 * 更新UI
	 */
	public void setEditable(boolean isEdit) {
		// Each change of edit mode also clears every row's selection and resets the select-all
		// flag.
		this.isEdit = isEdit;
		refreshUi();

		for (int i = 0; i < localDatas.size(); i++) {
			localDatas.get(i).setDelSelect(false);
		}
		isSelectAll = false;
	}

	/***
	 * 更新UI
	 */
	public void refreshUi() {

		// adapter must exist. It is created in loadLocalData, which runs from the first
		// onCreateView.
		adapter.notifyDataSetChanged();

	}

	/**
	 * Deletes selected entries from the cache, from localDatas and from list, so a row position
	 * still indexes both (as the swipe delete keeps them). After a removal, i and len step
	 * back so the entry shifted into slot i is also checked. For example, with rows 2 and 3
	 * selected, removing 2 moves 3 into slot 2, which is tested next.
	 */
	public void startDel() {

		int len = localDatas.size();
		for (int i = 0; i < len; i++) {

			if (localDatas.get(i).isDelSelect()) {

				
				BaseData.cacheInfo.deleteDownStateByAudioId(localDatas.get(i).getData().getId());

				localDatas.remove(i);
				list.remove(i);
				len--;
				i--;
			}

		}
	}

	private Handler handler;
	DialogTip dialogTip;

	public void del() {

		// The dialog stays up until handleMessage dismisses it after startDel finishes.
		dialogTip = new DialogTip(activity, "正在删除...");
		dialogTip.showDialog();

		handler.post(new Runnable() {

			@Override
			public void run() {
				startDel();
				// The handler was created in onCreate on the main thread, so the rows leave the
				// lists there, where the adapter reads them, and handleMessage redraws them there.
				handler.sendEmptyMessage(0);
			}
		});

	}

	@Override
	public boolean handleMessage(Message msg) {
		if (dialogTip != null) {
			dialogTip.dissmissDia();
		}
		// Finishing a delete also leaves edit mode, so the redraw hides the delete buttons.
		isEdit = false;
		refreshUi();

		Toast.makeText(activity, "删除成功!", Toast.LENGTH_SHORT).show();

		return false;
	}

	String currentId = null;
	/**
	 * isSelectAll is a flag flipped by selectAll and cleared by setEditable. Checking or
	 * unchecking single rows does not change it.
	 */
	boolean isSelectAll = false;

	/**
	 * If there are rows, selects or clears every row depending on isSelectAll, swaps the button
	 * image to match and redraws. With no rows, it only shows a toast.
	 */
	public void selectAll(ImageButton button) {
		if (localDatas != null && localDatas.size() > 0) {
			if (!isSelectAll) {
				// 全选
				button.setImageResource(R.drawable.btn_selected);
				for (int i = 0; i < localDatas.size(); i++) {
					localDatas.get(i).setDelSelect(true);
				}
				isSelectAll = true;
			} else {
				button.setImageResource(R.drawable.btn_unselect);
				// 不全选
				for (int i = 0; i < localDatas.size(); i++) {
					localDatas.get(i).setDelSelect(false);
				}
				isSelectAll = false;
			}
			refreshUi();
		} else {
			Toast.makeText(activity, "没有下载内容", Toast.LENGTH_SHORT).show();
		}

	}

}
