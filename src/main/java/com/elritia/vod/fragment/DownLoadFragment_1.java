/*
 * Shows a list of download entries in one of two modes: a flat ListView kept in index order, or a
 * PinnedHeaderListView kept in label order and grouped under one-character section letters. When
 * the view is first created, an AsyncTask builds downloadList on a background thread. Back on the
 * UI thread it sorts the list, installs the flat adapter and starts a Timer that advances the
 * progress of entries marked as downloading. The public methods for mode switching, edit state,
 * select-all and deletion all change the shared downloadList. Each then notifies the adapter that
 * hasPinnedListView marks as active. The timer is cancelled in onDestroyView.
 */
package com.elritia.vod.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elritia.fm.meiting.R;
import com.elritia.vod.HomeActivity;
import com.elritia.vod.adapter.SectionListAdapter_1;
import com.elritia.vod.entity.AudioData;
import com.elritia.vod.entity.IndexData;
import com.elritia.vod.util.CompareForIndex;
import com.elritia.vod.util.CompareForLabel;
import com.elritia.vod.util.Tools;
import com.elritia.vod.view.NumberProgressBar;
import com.elritia.vod.view.PinnedHeaderListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * 我的下载列表
 * 
 */
public class DownLoadFragment_1 extends BaseFragment implements View.OnTouchListener{
	private PinnedHeaderListView pinnedListView;
	private ListView listView;
	private HomeActivity activity;
	private View rootView;
	private SectionListAdapter_1 pinnedListViewAdapter;
	private DownloadAdapter listViewAdapter;
	private LayoutInflater inflater;
	/**
	 * True while the pinned view is showing; every refresh path uses it to pick which adapter to
	 * notify.
	 */
	private boolean hasPinnedListView = false;// 标示是否是pinnedListView
	
	/**
	 * Toggle state for selectAll(); it flips only when the list has entries.
	 */
	boolean  selectAll = false;
	
	/**
	 * Shared by both adapters, the timer and the edit operations; adapters read it by position, so
	 * every re-sort changes which entry each row shows.
	 */
	public List<AudioData> downloadList = new ArrayList<AudioData>();// 实体数据
	/**
	 * One entry per distinct section letter, filled in setPinnedListViewDatas.
	 */
	private List<IndexData> downloadIndexList = new ArrayList<IndexData>();// 头实体类
	Comparator<AudioData> compLabel =new  CompareForLabel(); 
	Comparator<AudioData> compIndex =new  CompareForIndex(); 
	
	int counter = 0;
	public Timer timer;
	
	public static DownLoadFragment_1 newInstance() {
		return new DownLoadFragment_1();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated hierarchy is cached, so inflation, initView and the data load run only on
		// the first call; later calls reuse the same views.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fr_download, container, false);
			activity = (HomeActivity) getActivity();
			this.inflater = inflater;
			initView(rootView);
		}
		// A view can have only one parent, so the cached root is detached from its old container
		// before it is returned to be added again.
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
       // onTouch returns true, so the root view consumes every touch event that reaches it.
       view.setOnTouchListener(this);  
       super.onViewCreated(view, savedInstanceState);  
    }
	
	@Override  
    public boolean onTouch(View v, MotionEvent event) {  
        return true;  
    }

	private void initView(View view) {
		pinnedListView = (PinnedHeaderListView) view
				.findViewById(R.id.pinnedlistView);
		listView = (ListView) view.findViewById(R.id.listView);
		// Placeholder listener; setPinnedListViewUi later replaces it with the section adapter.
		pinnedListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		// Load type 1 selects the flat list in onPostExecute; type 2 would select the pinned list.
		new LoadDataAsync().execute(1);
	}

	class LoadDataAsync extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... loadType) {
			// Runs off the UI thread; adapters are created only in onPostExecute, so no adapter
			// reads the list while it is being filled.
			setPinnedListViewDatas();
			return loadType[0];
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result == 1) {
				Collections.sort(downloadList, compIndex);
				setListViewUi();
			} else if (result == 2) {
				Collections.sort(downloadList, compLabel);
				setPinnedListViewUi();
			}
			// Starts the progress timer after the first load; if a timer already exists, the call
			// does nothing.
			refreshProgressBars();
			super.onPostExecute(result);
		}
	}
	
	/**
	 * 删除
	 */
	public void del(){
		// Removes marked entries in place: after remove(i) the next entry shifts down to i, so i
		// and len both step back. Example: [A*, B*, C] removes A at 0, then B at 0, then keeps C.
		for (int i = 0,len=downloadList.size(); i < len; i++) {
			if(downloadList.get(i).isDelState()){
				downloadList.remove(i);
				--len;
				--i;
			}
		}
		if (hasPinnedListView) {
			if (pinnedListViewAdapter != null){
				// An empty pinned list is hidden instead of showing only its pinned header.
				if(downloadList.size() == 0){
					pinnedListView.setVisibility(View.GONE);
				}
				pinnedListViewAdapter.notifyDataSetChanged();
			}
		} else {
			if (listViewAdapter != null){
				listViewAdapter.notifyDataSetChanged();
			}
		}
		//删除完成回到非编辑状态
		isEdit = false;
	}
	
	/**
	 * 全选/全不选
	 * @param button
	 */
	public void selectAll(ImageButton button){
		// With no entries the user only gets a toast, and the selectAll flag keeps its value.
		if(downloadList!=null && downloadList.size()>0){
			if(!selectAll){
				button.setImageResource(R.drawable.btn_selected);
				for (int i = 0; i < downloadList.size(); i++) {
					downloadList.get(i).setDelState(true);
				}
				selectAll = true;
			}else {
				button.setImageResource(R.drawable.btn_unselect);
				for (int i = 0; i < downloadList.size(); i++) {
					downloadList.get(i).setDelState(false);
				}
				selectAll = false;
			}
			if (hasPinnedListView) {
				if (pinnedListViewAdapter != null){
					pinnedListViewAdapter.notifyDataSetChanged();
				}
			} else {
				if (listViewAdapter != null){
					listViewAdapter.notifyDataSetChanged();
				}
			}
		}else{
			Toast.makeText(activity, "没有下载内容", Toast.LENGTH_SHORT).show();
		}
		
	}
	
	/**
	 * Read by DownloadAdapter.getView to show or hide each row's delete marker; set by
	 * setEditState and cleared by del.
	 */
	public boolean isEdit ;
	
	/**
	 * Re-sorts before showing a mode, because each adapter reads entries by position. Index order
	 * suits the flat list; label order keeps each letter's entries together for the pinned
	 * sections. The pinned adapter is created lazily on the first switch.
	 */
	public void setListSwitch() {
		if (hasPinnedListView) {
			Collections.sort(downloadList, compIndex);
			listView.setVisibility(View.VISIBLE);
			pinnedListView.setVisibility(View.GONE);
			listViewAdapter.notifyDataSetChanged();
			hasPinnedListView = false;
		} else {
			Collections.sort(downloadList, compLabel);
			listView.setVisibility(View.GONE);
			pinnedListView.setVisibility(View.VISIBLE);
			if(downloadList.size() == 0){
				pinnedListView.setVisibility(View.GONE);
			}
			hasPinnedListView = true;
			if (pinnedListViewAdapter == null)
				setPinnedListViewUi();
			else
				pinnedListViewAdapter.notifyDataSetChanged();
		}
	}

	public void setEditState(boolean edit){
		// Entering or leaving edit mode clears every delete mark, so a new edit session starts
		// with nothing selected.
		isEdit = edit;
		//设置没有选中
		for (int i = 0; i < downloadList.size(); i++) {
			downloadList.get(i).setDelState(false);
		}
		if (hasPinnedListView) {
			if (pinnedListViewAdapter != null){
				pinnedListViewAdapter.notifyDataSetChanged();
			}
		} else {
			if (listViewAdapter != null){
				listViewAdapter.notifyDataSetChanged();
			}
		}
	}
	
	private void setListViewUi() {
		// The adapter reads the list through the fragment reference, so later changes only need
		// notifyDataSetChanged.
		listViewAdapter = new DownloadAdapter(this, inflater);
		listView.setAdapter(listViewAdapter);
	}

	private void setPinnedListViewUi() {
		pinnedListViewAdapter = new SectionListAdapter_1(this, inflater);
		pinnedListView.setAdapter(pinnedListViewAdapter);
		// The section adapter also acts as the scroll listener and replaces the empty one set in
		// initView.
		pinnedListView.setOnScrollListener(pinnedListViewAdapter);
		pinnedListView.setPinnedHeaderView(inflater.inflate(
				R.layout.list_section, pinnedListView, false));
		pinnedListView.setSelection(0);
	}

	/**
	 * Builds 120 sample entries; i % 27 picks the label. Example: i = 28 gives case 1, label "66",
	 * percent 0; i = 26 falls to default, label "35", percent 100. Cases 0, 2, 8 and default start
	 * at 100, all others at 0.
	 */
	private void setPinnedListViewDatas() {
		for (int i = 0; i < 120; i++) {
			AudioData item = new AudioData();
			item.setPercent(0);
			item.setIndex(i);
			item.setDelState(false);
			item.setNickName("测试数据" + i);
			switch (i % 27) {
			case 0:
				item.setLabel("65");
				item.setPercent(100);
				break;
			case 1:
				item.setLabel("66");
				break;
			case 2:
				item.setLabel("67");
				item.setPercent(100);
				break;
			case 3:
				item.setLabel("68");
				break;
			case 4:
				item.setLabel("69");
				break;
			case 5:
				item.setLabel("70");
				break;
			case 6:
				item.setLabel("71");
				break;
			case 7:
				item.setLabel("72");
				break;
			case 8:
				item.setLabel("73");
				item.setPercent(100);
				break;
			case 9:
				item.setLabel("74");
				break;
			case 10:
				item.setLabel("75");
				break;
			case 11:
				item.setLabel("76");
				break;
			case 12:
				item.setLabel("77");
				break;
			case 13:
				item.setLabel("78");
				break;
			case 14:
				item.setLabel("79");
				break;
			case 15:
				item.setLabel("80");
				break;
			case 16:
				item.setLabel("81");
				break;
			case 17:
				item.setLabel("82");
				break;
			case 18:
				item.setLabel("83");
				break;
			case 19:
				item.setLabel("84");
				break;
			case 20:
				item.setLabel("85");
				break;
			case 21:
				item.setLabel("86");
				break;
			case 22:
				item.setLabel("87");
				break;
			case 23:
				item.setLabel("88");
				break;
			case 24:
				item.setLabel("89");
				break;
			case 25:
				item.setLabel("90");
				break;
			default:
				item.setLabel("35");
				item.setPercent(100);
				break;
			}
			downloadList.add(item);
			// After each add, the list is re-sorted by label and every entry's letter is
			// recomputed; the label's integer value becomes the character with that code.
			Collections.sort(downloadList, compLabel);
			int j = 0, label;
			for (int k = 0; k < downloadList.size(); k++) {
				label = Integer.parseInt(downloadList.get(k).getLabel());
				String letter = String.valueOf((char) label);
				downloadList.get(k).setLetter(letter);
				IndexData indexData = new IndexData();
				// isContain keeps downloadIndexList at one entry per letter, in the order each
				// letter is first met in the sorted list.
				if (!isContain(downloadIndexList, letter)) {
					indexData.setId(j++);
					indexData.setName(letter);
					downloadIndexList.add(indexData);
				}
			}
		}

	}

	/**
	 * Linear scan by name; entries whose name fails Tools.isNotNull never match.
	 */
	private boolean isContain(List<IndexData> list, String letter) {
		for (int i = 0; i < list.size(); i++) {
			String name = list.get(i).getName();
			if (Tools.isNotNull(name) && name.equals(letter))
				return true;
		}
		return false;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancels the timer so no more ticks post work to the activity after the view is gone.
		stopRefreshProgressBars();
	}

	public void refreshProgressBars() {
		if (timer == null) {
			timer = new Timer();
			// The first tick comes after 1000 ms, then one every 500 ms. A timer is created only
			// while timer is null; stopRefreshProgressBars clears it, so a later call starts anew.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// TimerTask runs on the timer's own thread, so the list and adapters are
					// touched only inside runOnUiThread.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The <= 100 check still allows one step past 100. Example: 99 becomes
							// 100 (the row shows as finished), the next tick makes it 101, and
							// then it stops.
							for (int i = 0; i < downloadList.size(); i++) {
								// 如果标志正在下载则每500毫秒进度条增加1%，
								// 直到超过100%为止，停止增加
								if (downloadList.get(i).isDownloading())
									if (downloadList.get(i).getPercent() <= 100)
										downloadList.get(i).setPercent(
												downloadList.get(i).getPercent() + 1);
							}

							// Only the visible mode's adapter is refreshed.
							if (hasPinnedListView) {
								if (pinnedListViewAdapter != null)
									pinnedListViewAdapter.notifyDataSetChanged();
							} else {
								if (listViewAdapter != null)
									listViewAdapter.notifyDataSetChanged();
							}
						}
					});
				}
			}, 1000, 500);
		}
	}

	public void stopRefreshProgressBars() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * 已下载内容的adapter
	 * 
	 */
	class DownloadAdapter extends BaseAdapter {
		/**
		 * Assigned only inside the delete click handler, from fragment.getActivity().
		 */
		private HomeActivity activity;
		private LayoutInflater inflater;
		private DownLoadFragment_1 fragment;
		ViewHolder holder;

		public DownloadAdapter(DownLoadFragment_1 fragment,
				LayoutInflater inflater) {
			this.fragment = fragment;
			this.inflater = inflater;
		}

		@Override
		public int getCount() {
			return fragment.downloadList.size();
		}

		@Override
		public Object getItem(int position) {
			return fragment.downloadList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The holder travels in the row's tag, but its views are still looked up on every
			// bind.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.download_list_item,
						null);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();

			final AudioData data = fragment.downloadList.get(position);
			if (data != null) {
				holder.textView = (TextView) convertView
						.findViewById(R.id.section_name);
				holder.tv_count = (TextView) convertView
						.findViewById(R.id.tv_count);
				holder.startBtn = (ImageButton) convertView
						.findViewById(R.id.download_start);
				holder.download_del = (ImageButton) convertView
						.findViewById(R.id.download_del);
				holder.bar = (NumberProgressBar) convertView
						.findViewById(R.id.numberbar);
				
				if(fragment.isEdit){
					holder.download_del.setVisibility(View.VISIBLE);
				}else{
					holder.download_del.setVisibility(View.GONE);
				}
				//控制选中与否
				holder.download_del.setBackgroundResource(
						data.isDelState() ? R.drawable.btn_selected : R.drawable.ic_download_unselect);
				// The tag is rewritten on every bind because rows are recycled, so a click reads
				// the position this row currently shows.
				holder.download_del.setTag(position);
				holder.download_del.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							int position = Integer.parseInt(v.getTag()
									.toString());
							// The entry at the tagged position gets the negation of the captured
							// entry's mark; both are the same entry while the list order is
							// unchanged.
							fragment.downloadList.get(position).setDelState(
									!data.isDelState());
							//判断是否全选
							DownloadAdapter.this.activity = (HomeActivity)fragment.getActivity();
							if(DownloadAdapter.this.activity != null){
								DownloadAdapter.this.activity.setDelAllState();
							}
							notifyDataSetChanged();
						} catch (Exception e) {
						}
					}
				});
				// At 100% or more the row shows the count view in place of the start button and
				// progress bar.
				if (data.getPercent() >= 100) {
					holder.tv_count.setVisibility(View.VISIBLE);
					holder.startBtn.setVisibility(View.GONE);
					holder.bar.setVisibility(View.GONE);
				} else {
					holder.tv_count.setVisibility(View.GONE);
					holder.startBtn.setVisibility(View.VISIBLE);
					holder.bar.setVisibility(View.VISIBLE);
				}

				// 设置下载进度
				holder.bar.setProgress(data.getPercent());
				// 是否显示下载按钮的图标
				holder.startBtn.setBackgroundResource(data.isDownloading() ? R.drawable.ic_download_pause 
																		   : R.drawable.ic_start_download);
				holder.startBtn.setTag(position);
				holder.startBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							int position = Integer.parseInt(v.getTag()
									.toString());
							// Flips the flag that the timer checks before advancing this entry's
							// percent.
							fragment.downloadList.get(position).setDownloading(
									!data.isDownloading());
							notifyDataSetChanged();
						} catch (Exception e) {
						}
					}
				});

				if (holder.textView != null)
					holder.textView.setText(data.getNickName());
			}
			return convertView;
		}

		class ViewHolder {
			TextView textView;
			TextView tv_count;
			NumberProgressBar bar;
			ImageButton startBtn;
			ImageButton download_del;
		}
	}

}
