/*
 * Shows the app's downloads as two pager tabs and runs bulk actions on them: an in-progress list
 * held in VodApp.downloadingList and a finished list held in the static spList. Broadcasts
 * carrying STOP_ALL, START_ALL or DEL_ALL are routed by the receiver to stopAll, startAll or
 * delAll. Edit mode is driven through the public setEditState, selectAll and del. Deletions are
 * posted to a Handler whose callback is this class, so handleMessage then closes the progress
 * dialog, refreshes the tab and ends edit mode. Code reaches the tabs by position, so index 0 must
 * be the downloading tab and index 1 the finished tab.
 */
package com.elritia.vod.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.elritia.fm.meiting.R;
import com.elritia.fm.meiting.VodApp;
import com.elritia.vod.HomeActivity;
import com.elritia.vod.entity.LocalSp;
import com.elritia.vod.util.BaseData;
import com.elritia.vod.util.Tools;
import com.elritia.vod.view.DialogTip;
import com.elritia.vod.view.PagerTabView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class DownLoadFragment extends BaseFragment implements OnTouchListener, Callback {

	private static final String TAG = DownLoadFragment.class.getSimpleName();
	private PagerTabView tabs;
	private ViewPager viewPager;
	private MyPagerAdapter adapter;
	private HomeActivity activity;
	public static List<LocalSp> spList = new ArrayList<LocalSp>();
	/**
	 * 0 is the downloading tab and 1 the finished tab; onPageSelected updates it, and every edit
	 * action uses it to pick which list to touch.
	 */
	public int currentTab = 0;// 当前显示的标签页
	/**
	 * downloadingDeleting is true only while delAll or startDel removes from the downloading list;
	 * all three flags are static, so every instance shares them.
	 */
	public static boolean downloadingEditable = false, downloadedEditable = false, downloadingDeleting = false;// 是否处于可编辑状态
	private Handler handler;
	/**
	 * Broadcast actions added to the filter in onCreate and dispatched by receiver.
	 */
	public final static String STOP_ALL= "download.stop", DEL_ALL = "download.DEL",START_ALL = "download.start";

	private IntentFilter filter;
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		// Each of the three actions goes to its bulk method; an intent with any other action does
		// nothing.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(STOP_ALL)) {

				stopAll();
			} else if (action.equals(DEL_ALL)) {

				delAll();
			}else if(action.equals(START_ALL)){
				
				startAll();
			}
		}
	};

	public static DownLoadFragment newInstance() {

		return new DownLoadFragment();
	}

	private LayoutInflater inflater;
	private View rootView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = ((HomeActivity) getActivity());
		// The Handler is built on the thread running onCreate, with this fragment as its callback,
		// so the work posted by del and delAll ends in handleMessage.
		handler = new Handler(this);
		filter = new IntentFilter();
		filter.addAction((DEL_ALL));
		filter.addAction(STOP_ALL);
		filter.addAction(START_ALL);
		// These three actions are taken only from inside the app.
		Tools.registerOwnReceiver(activity, receiver, filter);
	}

	@Override
	public void onDestroy() {
		if (activity != null && receiver != null) {
			// Undoes the registration made in onCreate, so the receiver lives as long as the
			// fragment rather than its view.
			activity.unregisterReceiver(receiver);
		}
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated and initView runs only the first time, which also keeps setFragment
		// from adding the two tab fragments again.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fr_download, container, false);
			this.inflater = inflater;
			initView(rootView);
		}
		// A cached view may still sit in the container from an earlier onCreateView, and Android
		// throws if a view that has a parent is added again, so it is detached first.
		ViewGroup parent = (ViewGroup) rootView.getParent();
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
	public boolean onTouch(View v, MotionEvent event) {
		// Consuming every touch on the root keeps taps on empty areas from reaching views behind
		// this fragment.
		return true;
	}

	private void initView(View rootView) {
		tabs = (PagerTabView) rootView.findViewById(R.id.d_tabs);
		tabs.setTabWidth(2, 2);
		viewPager = (ViewPager) rootView.findViewById(R.id.my_view_pager);
		setViewData();
	}

	List<BaseFragment> fragments = new ArrayList<BaseFragment>();

	private void setViewData() {
		setFragment();
		adapter = new MyPagerAdapter(activity.getSupportFragmentManager());
		viewPager.setAdapter(adapter);
		tabs.setViewPager(viewPager);
		tabs.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int index) {
				currentTab = index;
				activity.cancelEdit();// 切换标签页时退出编辑状态
				// Only the downloading tab needs its periodic refresh, so its timer is stopped
				// whenever the finished tab is shown.
				if (index == 0) {
					((DownloadingFr) fragments.get(0)).refreshUiTimer();

				} else {
					((DownloadingFr) fragments.get(0)).stopRefreshUiTimer();
				}

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

	}

	private void setFragment() {
		fragments.add(DownloadingFr.newInstance());
		fragments.add(DownloadedFr.newInstance());

	}

	public class MyPagerAdapter extends FragmentPagerAdapter {
		
		/**
		 * The number of titles sets getCount, so it must match the number of fragments added in
		 * setFragment.
		 */
		private final String[] TITLES = { "\u4E0B\u8F7D\u4E2D", "\u5DF2\u4E0B\u8F7D" };

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return TITLES[position];
		}

		@Override
		public int getCount() {
			return TITLES.length;
		}

		@Override
		public Fragment getItem(int position) {
			// Returns the instances built in setFragment instead of creating new ones.
			return fragments.get(position);
		}
	}

	/**
	 * Entering or leaving edit mode on the current tab also clears every selection there and the
	 * select-all toggle, so each edit session starts with nothing selected.
	 */
	public void setEditState(boolean isEdit) {
		if (currentTab == 0) {
			downloadingEditable = isEdit;
			((DownloadingFr) fragments.get(0)).refreshUi();
			for (int i = 0; i < VodApp.downloadingList.size(); i++) {
				VodApp.downloadingList.get(i).setDelSelect(false);
			}
			downloadingSelectAll = false;
		} else {
			downloadedEditable = isEdit;
			((DownloadedFr) fragments.get(1)).refreshUi();
			if (spList != null) {
				for (int i = 0; i < spList.size(); i++) {
					spList.get(i).setSelected(false);
				}
			}
			downloadedSelectAll = false;
		}
	}

	boolean downloadingSelectAll = false;
	boolean downloadedSelectAll = false;

	/**
	 * Toggles between selecting and deselecting every entry of the current tab's list and shows
	 * the matching image on btn; with an empty list it only shows a toast and leaves the toggle
	 * unchanged.
	 */
	public void selectAll(ImageButton btn) {
		if (currentTab == 0) {
			if (VodApp.downloadingList == null
					|| VodApp.downloadingList.size() <= 0) {
				Toast.makeText(activity, "没有下载内容", Toast.LENGTH_SHORT).show();
				return;
			}
			if (!downloadingSelectAll) {
				btn.setImageResource(R.drawable.btn_selected);
				for (int i = 0; i < VodApp.downloadingList.size(); i++) {
					VodApp.downloadingList.get(i).setDelSelect(true);
				}
				downloadingSelectAll = true;
			} else {
				btn.setImageResource(R.drawable.btn_unselect);
				for (int i = 0; i < VodApp.downloadingList.size(); i++) {
					VodApp.downloadingList.get(i).setDelSelect(false);
				}
				downloadingSelectAll = false;
			}
			((DownloadingFr) fragments.get(0)).refreshUi();
		} else {
			if (spList == null || spList.size() <= 0) {
				Toast.makeText(activity, "没有下载内容", Toast.LENGTH_SHORT).show();
				return;
			}
			if (!downloadedSelectAll) {
				btn.setImageResource(R.drawable.btn_selected);
				for (int i = 0; i < spList.size(); i++) {
					spList.get(i).setSelected(true);
				}
				downloadedSelectAll = true;
			} else {
				btn.setImageResource(R.drawable.btn_unselect);
				for (int i = 0; i < spList.size(); i++) {
					spList.get(i).setSelected(false);
				}
				downloadedSelectAll = false;
			}
			((DownloadedFr) fragments.get(1)).refreshUi();
		}
	}
	
	/**
	 * Removes every in-progress download. Each entry is flagged as not downloading, its stored
	 * state is deleted by audio id, and it is removed from the list. The executor is then shut
	 * down at once, so queued tasks never start, and message 1 refreshes the tab.
	 */
	private void delAll(){
		dialogTip = new DialogTip(activity,"正在删除...");
		dialogTip.showDialog();
		// Posted to the main thread, where the downloading tab's adapter reads the list.
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				((DownloadingFr) fragments.get(0)).stopRefreshUiTimer();
				downloadingDeleting = true;
				final int length = VodApp.downloadingList.size();
				// Removing index i and then decrementing it means every pass works on index 0,
				// while len counts the original size down; with 3 entries the first entry is
				// removed three times and the list ends empty.
				for (int i = 0,len=length; len>0; i++,len--) {	
						VodApp.downloadingList.get(i).setDownloading(false);
						BaseData.cacheInfo
								.deleteDownStateByAudioId(VodApp.downloadingList.get(i).getPlaylistEntry()
										.getId());
						VodApp.downloadingList
								.remove(i);
						i--;
						
				}
				if(BaseData.downloadExecutor!=null ){
					BaseData.downloadExecutor.shutdownNow();
				}
				downloadingDeleting = false;
				// A shut-down executor accepts no new tasks, so a fresh pool is needed for any
				// later download.
				BaseData.downloadExecutor = BaseData.newDownloadPool();
				handler.sendEmptyMessage(1);
			}
		});
	}

	/**
	 * Pauses all downloads by clearing each entry's downloading flag and shutting the executor
	 * down at once, then installs a new pool so downloads can be started again.
	 */
	private void stopAll() {
		if (VodApp.downloadingList != null) {
			final int length = VodApp.downloadingList.size();
			for (int i = 0; i < length; i++) {
				VodApp.downloadingList.get(i).setDownloading(false);
			}
		}
		if(BaseData.downloadExecutor!=null ){
			BaseData.downloadExecutor.shutdownNow();
		}
		((DownloadingFr) fragments.get(0)).refreshUi();
		BaseData.downloadExecutor = BaseData.newDownloadPool();
	}
	/**
	 * Flags every entry as downloading and calls start on it; length is read once, so the list
	 * must not change size during the loop.
	 */
	private void startAll() {
		if (VodApp.downloadingList != null) {
			final int length = VodApp.downloadingList.size();
			for (int i = 0; i < length; i++) {
				VodApp.downloadingList.get(i).setDownloading(true);
				VodApp.downloadingList.get(i).start();
			}
		}
		((DownloadingFr) fragments.get(0)).refreshUi();
	}

	public void startDel() {

		if (currentTab == 0) {
			((DownloadingFr) fragments.get(0)).stopRefreshUiTimer();
			downloadingDeleting = true;
			int length = VodApp.downloadingList.size();
			// After a removal, length and i both drop by one so the entry shifted into slot i is
			// checked next; for [A*, B, C*] A is removed, B is checked at 0, then C is removed at
			// 1.
			for (int i = 0; i < length; i++) {

				if (VodApp.downloadingList.get(i).isDelSelect()) {
					VodApp.downloadingList.get(i).setDownloading(false);
					BaseData.cacheInfo
							.deleteDownStateByAudioId(VodApp.downloadingList.get(i).getPlaylistEntry()
									.getId());
					VodApp.downloadingList
							.remove(i);
					length--;
					i--;
				}
			}
			downloadingDeleting = false;
		} else {
			// With no finished downloads spList is null, and there is nothing to delete.
			int length = spList == null ? 0 : spList.size();
			// Same index adjustment as in the downloading branch.
			for (int i = 0; i < length; i++) {
				if (spList.get(i).isSelected()) {
					BaseData.cacheInfo.deleteDownStateByZjId(spList.get(i).getId(),true);
					spList.remove(i);
					length--;
					i--;
				}
			}
		}

	}

	DialogTip dialogTip;

	/**
	 * Shows a progress dialog, then runs startDel through the handler and sends message 0 so that
	 * handleMessage closes the dialog.
	 */
	public void del() {
		 dialogTip = new DialogTip(activity,"正在删除...");
		dialogTip.showDialog();
		// Posted to the main thread, where the tabs' adapters read the lists startDel changes.
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				startDel();
				handler.sendEmptyMessage(0);
			}
		});
	}
	public void stopRefresh(){
		((DownloadingFr) fragments.get(0)).stopRefreshUiTimer();
	}
	/**
	 * The timer is restarted only while the downloading tab is showing, matching onPageSelected.
	 */
	public void startRefresh(){
		if(currentTab==0){
			((DownloadingFr) fragments.get(0)).refreshUiTimer();
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		if(dialogTip!=null){
			dialogTip.dissmissDia();
		}
		if(msg.what==0){
		if (currentTab == 0) {
			((DownloadingFr) fragments.get(0)).refreshUi();
			downloadingEditable = false;
		} else {
			((DownloadedFr) fragments.get(1)).refreshUi();
			downloadedEditable = false;

			if (spList == null || spList.size() == 0) {
				((DownloadedFr) fragments.get(1)).tvTip.setVisibility(View.VISIBLE);
			}
		}
		// setEditState also clears any leftover selections and the select-all toggle.
		setEditState(false);
		}else if(msg.what==1){
			((DownloadingFr) fragments.get(0)).refreshUi();
		}
		Toast.makeText(activity, "删除成功!", Toast.LENGTH_SHORT).show();
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause, so the analytics page timing covers the span while the
		// fragment is resumed.
		MobclickAgent.onPageStart(TAG);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
	}
}
