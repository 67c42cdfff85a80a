/*
 * Shows the active downloads in VodApp.downloadingList with their progress and keeps the rows
 * current by polling. A Timer fires every 200ms on a background thread and posts message 1 to a
 * main-thread Handler, whose callback runs refreshUi to update the tip, count and rows. Polling
 * stops during flings and in onPause and restarts when scrolling goes idle and in onResume. The
 * start-all, stop-all and delete-all controls only broadcast DownLoadFragment action intents
 * through the activity. Each row's button toggles its job between downloading and paused.
 */
package com.elritia.vod.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.elritia.fm.meiting.R;
import com.elritia.fm.meiting.VodApp;
import com.elritia.vod.HomeActivity;
import com.elritia.vod.download.DownloadJob;
import com.elritia.vod.util.Tools;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

public class DownloadingFr extends BaseFragment implements View.OnTouchListener, Handler.Callback {

    private static final String TAG = DownloadingFr.class.getSimpleName();
    private HomeActivity activity;
    LayoutInflater inflater;
    View rootView;
    private ListView listView;
    DownloadAdapter adapter;
    private TextView tvTip;
    private Handler handler;
    private Timer timer;
    private TextView d_del;
    private View startView;
    private TextView tv_count;
    private View fr_downloading_tab;
    private TextView d_start;
    public static DownloadingFr newInstance() {
        return new DownloadingFr();
    }

    /**
     * Starts true, so the first tap on the start view sends STOP_ALL; each tap flips it and swaps
     * the label to the other action.
     */
    boolean startAll =true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in onCreate on the main thread, so messages sent from the Timer thread are handled
        // on the main thread where views can be touched.
        handler = new Handler(this);
        activity = (HomeActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and reused. On later calls it is detached from its old parent
        // before being returned.
        if (rootView == null) {
            this.inflater = inflater;
            rootView = inflater.inflate(R.layout.fr_downloading, container, false);
            initViews(rootView);
        }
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
    public boolean onTouch(View view, MotionEvent event) {
        return true;
    }

    private void initViews(View v) {
        fr_downloading_tab = v.findViewById(R.id.fr_downloading_tab);
        startView = v.findViewById(R.id.start_view);
        tv_count =  (TextView)v.findViewById(R.id.tv_count);
        d_start =  (TextView)v.findViewById(R.id.d_start);

        startView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                 // Broadcasts START_ALL or STOP_ALL depending on the current state, then records
                 // the new state and relabels the button.
                 if(!startAll){
                     if (activity != null){
                         Intent intent = new Intent(DownLoadFragment.START_ALL);
                         activity.sendBroadcast(intent);
                     }
                     startAll=true;
                     d_start.setText("全部暂停");
                 }else{
                     if(activity!=null){
                         Intent intent = new Intent(DownLoadFragment.STOP_ALL);
                         activity.sendBroadcast(intent);
                     }
                     startAll=false;
                     d_start.setText("全部开始");
                 }
            }
        });
        d_del = (TextView)v.findViewById(R.id.d_del);
        d_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only sends DEL_ALL; whatever receives the broadcast decides what to remove.
                if(activity!=null) {
                    Intent intent = new Intent(DownLoadFragment.DEL_ALL);
                    activity.sendBroadcast(intent);
                }
            }
        });
        listView = (ListView) v.findViewById(R.id.listView);
        tvTip = (TextView) v.findViewById(R.id.tv_tip);
        tvTip.setText("亲，给您的美丽之旅添点足迹吧!");
        // Sets the initial empty-state tip and hides the control bar when there is nothing
        // downloading.
        if (VodApp.downloadingList == null || VodApp.downloadingList.size() == 0) {
            tvTip.setVisibility(View.VISIBLE);
            fr_downloading_tab.setVisibility(View.GONE);
        } else {
            tvTip.setVisibility(View.GONE);
            fr_downloading_tab.setVisibility(View.VISIBLE);
        }
        adapter = new DownloadAdapter();
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Going idle resumes image loading and restarts polling. A fling pauses both, so
                // rows are not rebuilt five times a second while moving fast.
                switch (scrollState) {
                    //当停止滚动时
                    case SCROLL_STATE_IDLE:
                        System.out.println("....停止...");
                        ImageLoader.getInstance().resume();
                        refreshUiTimer();
                        break;
                    //当开始滚动时
                    case SCROLL_STATE_TOUCH_SCROLL:
                        System.out.println("....正在滑动...");
                        break;
                    //fling
                    case SCROLL_STATE_FLING:
                        System.out.println("....开始滚动...");
                        ImageLoader.getInstance().pause();
                        stopRefreshUiTimer();
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    @Override
    public void onResume() {
        refreshUiTimer();
        super.onResume();
        MobclickAgent.onPageStart(TAG);
    }

    @Override
    public void onPause() {
        // Stops polling while the fragment is not visible; onResume schedules a new timer.
        if (timer != null)
            timer.cancel();
        MobclickAgent.onPageEnd(TAG);
        super.onPause();
    }

    public void refreshUi() {
        // The count label is only updated when the list is non-empty; an empty list shows the tip
        // and hides the bar instead.
        if (VodApp.downloadingList == null || VodApp.downloadingList.size() == 0) {
            tvTip.setVisibility(View.VISIBLE);
            fr_downloading_tab.setVisibility(View.GONE);
        } else {
            tvTip.setVisibility(View.GONE);
            fr_downloading_tab.setVisibility(View.VISIBLE);
            tv_count.setText(" ("+VodApp.downloadingList.size()+")");
        }
        // Any exception thrown while redrawing the rows is ignored here.
        try{
            if (adapter != null)
            adapter.notifyDataSetChanged();
        }catch (Exception ex){}
    }

    /**
     * Cancels polling, then does one last redraw so the rows show the latest state.
     */
    public void stopRefreshUiTimer() {
        if (timer != null)
            timer.cancel();


        if (activity != null) {
            // May be called from a scroll callback or elsewhere, so the redraw is routed through
            // the activity's UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try{
                       if (adapter != null)
                           adapter.notifyDataSetChanged();
                    }catch (Exception ex){}
                }
            });
        }
    }

    public void refreshUiTimer() {
        // A cancelled Timer cannot be rescheduled, so a new one is created each time; cancelling
        // the old one first keeps a single timer running.
        if (timer != null)
            timer.cancel();
        timer = new Timer();
        // The first tick comes after 500ms and then every 200ms, so progress bars update about
        // five times a second.
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                // An empty or null list cancels polling, but this tick still sends its message so
                // the empty state gets drawn once.
                if (VodApp.downloadingList == null || VodApp.downloadingList.size() <= 0) {
                    if (timer != null) {
                        timer.cancel();
                    }
                }
                handler.sendEmptyMessage(1);
            }
        }, 500, 200);

    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false also lets the Handler's own handleMessage run after this callback.
        if (msg.what == 1) {
            refreshUi();
        }
        return false;
    }

    class DownloadAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Reads the shared list with no null check, so VodApp.downloadingList must exist
            // before the list view asks for its count.
            return VodApp.downloadingList.size();
        }

        @Override
        public DownloadJob getItem(int position) {
            return VodApp.downloadingList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        DownloadJob data;
        ViewHolder holder;

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The shared list can shrink between getCount and getView; when the position is past
            // the end, the row view is returned without being bound.
            data = null;
            if (VodApp.downloadingList.size() > position)
                data = VodApp.downloadingList.get(position);
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = DownloadingFr.this.inflater.inflate(R.layout.download_list_item, null);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (data != null) {
                holder.textView = (TextView) convertView.findViewById(R.id.section_name);
                holder.sizeTv = ((TextView) convertView.findViewById(R.id.tv_count));
                holder.startBtn = (ImageButton) convertView.findViewById(R.id.download_start);
                holder.download_del = (ImageButton) convertView.findViewById(R.id.download_del);
                holder.bar = ((ProgressBar) convertView.findViewById(R.id.pb));
                // The delete checkbox shows only in edit mode; its image reflects the job's
                // delete-selected flag.
                if(DownLoadFragment.downloadingEditable){
                    holder.download_del.setVisibility(View.VISIBLE);
                }else{
                    holder.download_del.setVisibility(View.GONE);
                }
                holder.download_del.setImageResource(data.isDelSelect() ? R.drawable.btn_selected : R.drawable.ic_download_unselect);
                // The position is stored on the button and read back on click, because recycled
                // views show different rows over time.
                holder.download_del.setTag(position);
                holder.download_del.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try{
                            // Flips the job's delete-selected flag, lets the activity update its
                            // delete-all control and redraws.
                            int index = Integer.parseInt(view.getTag().toString());
                            VodApp.downloadingList.get(index).setDelSelect(!VodApp.downloadingList.get(index).isDelSelect());
                            if(activity!=null)
                                activity.setDelAllState();
                            notifyDataSetChanged();

                        }catch (Exception ex){}
                    }
                });
                // Tools formats the total and downloaded sizes into the row's size text.
                holder.sizeTv.setText(Tools.downloadFormatSize(data.getTotalSize(), data.getDownloadedSize()));
                // A percentage truncated to an int, e.g. 512 of 2048 bytes gives 0.25 * 100 = 25.
                // A total of 0 with 0 downloaded gives NaN, which the cast turns into 0.
                int progress = (int) (data.getDownloadedSize() * 1.0 / data.getTotalSize() * 100);
               // At 100% a refreshUi is posted to run after this getView returns, so the tip and
               // count update as well as the row.
               if(progress==100){
                   new Handler().post(new Runnable() {
                       @Override
                       public void run() {
                           refreshUi();
                       }
                   });
               }
                holder.bar.setProgress(progress);
                holder.startBtn.setTag(position);
                // The button shows pause while the job is downloading and start otherwise.
                if (data.isDownloading())
                    holder.startBtn.setImageResource(R.drawable.ic_download_pause);
                else
                    holder.startBtn.setImageResource(R.drawable.ic_start_download);
                holder.startBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try{
                        // Pausing only clears the job's downloading flag. Resuming sets the flag
                        // and also calls start on the job; the row is then redrawn with the new
                        // icon.
                        int position = Integer.parseInt(v.getTag().toString());
                        DownloadJob job = VodApp.downloadingList.get(position);
                        if (job.isDownloading()) {
                            VodApp.downloadingList.get(position).setDownloading(false);
                        } else {
                            VodApp.downloadingList.get(position).setDownloading(true);
                            job.start();
                        }
                        notifyDataSetChanged();
                    }catch (Exception ex){}
                    };
                });
                // The title comes from the job's playlist entry.
                if (holder.textView != null)
                    holder.textView.setText(data.getPlaylistEntry().getTitle());
            }
            return convertView;
        }

        class ViewHolder {
            TextView textView;
            ProgressBar bar;
            ImageButton startBtn;
            ImageButton download_del;
            TextView sizeTv;
        }
    }
}
