/*
 * Lists the finished downloads held in DownLoadFragment.spList and lets the user open an entry or
 * tick entries while DownLoadFragment.downloadedEditable is on. onResume and pull-to-refresh both
 * clear the shared list and run LoadZJAsyn, which reads fresh entries from BaseData.cacheInfo in
 * the background and swaps them in on the UI thread. ImageAdapter reads spList directly, so every
 * change to that list must be followed by notifyDataSetChanged. Image loading is paused during
 * flings and the memory cache is dropped on pause.
 */
package com.elritia.vod.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.elritia.fm.meiting.R;
import com.elritia.vod.HomeActivity;
import com.elritia.vod.entity.LocalSp;
import com.elritia.vod.entity.ScreenInfo;
import com.elritia.vod.util.AcMan;
import com.elritia.vod.util.BaseData;
import com.elritia.vod.util.Tools;
import com.elritia.vod.view.MySwipeRefreshLayout;
import com.elritia.vod.view.Util;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class DownloadedFr extends BaseFragment implements View.OnTouchListener, MySwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = DownloadedFr.class.getSimpleName();
    private HomeActivity activity;
    private ImageAdapter mAdapter;
    private ScreenInfo info;
    /**
     * One third of the screen width after removing 20dp, in pixels.
     */
    private int mItemHeight = 0;
    public TextView tvTip;
    View rootView;
    private ListView listView;
    LayoutInflater inflater;
    MySwipeRefreshLayout swipeLayout;
    public static DownloadedFr newInstance() {
        return new DownloadedFr();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       // The host must be a HomeActivity, or this cast throws ClassCastException.
       activity = (HomeActivity) getActivity();
        info = Tools.getScreenInfo(activity);
        // For example, a 1080px-wide screen at density 3 turns 20dp into 60px, giving (1080 - 60)
        // / 3 = 340.
        mItemHeight =  (int)((info.getWidth() -Util.dpToPx(getResources(), 20.0F))/3.0F);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view recreation, so the views and listeners are set up
        // only once.
        if (rootView == null) {
            this.inflater = inflater;
            rootView = inflater.inflate(R.layout.fr_downloaded, container, false);
            initViews(rootView);
        }
        // A reused rootView may still be attached to its old container, and a View with a parent
        // cannot be added to another one.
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

    /**
     * Returning true consumes every touch that reaches the root view, so it does not pass through
     * to views behind this fragment.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return true;
    }

    private void initViews(View v) {
        tvTip = (TextView) v.findViewById(R.id.tv_tip);
        swipeLayout = (MySwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        if(swipeLayout.isRefreshing()){}
        swipeLayout.setColorSchemeResources(R.color.holo_blue_bright, R.color.holo_green_light,
                R.color.holo_orange_light, R.color.holo_red_light);

        mAdapter = new ImageAdapter(getActivity());
        listView = (ListView) v.findViewById(R.id.listView);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                 // Any state other than fling (idle or touch scroll) lets the image loader resume.
                 if(scrollState== SCROLL_STATE_FLING){
                     ImageLoader.getInstance().pause();
                 }else{
                     ImageLoader.getInstance().resume();
                 }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps only open an entry outside edit mode; in edit mode the row's selection icon
                // handles clicks instead.
                if(!DownLoadFragment.downloadedEditable){
                    AcMan.startSpecialGridlAc(activity,3,null,DownLoadFragment.spList.get(position).getId(),DownLoadFragment.spList.get(position).getName(),null);
                }
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs 100ms later. The list is cleared and the adapter redrawn empty while the reload is
        // still running in the background.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (DownLoadFragment.spList != null )
                    DownLoadFragment.spList.clear();
                new LoadZJAsyn().execute();
                if(mAdapter!=null)
                    mAdapter.notifyDataSetChanged();
            }
        }, 100);
        MobclickAgent.onPageStart(TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Frees decoded images whenever the fragment leaves the screen; they are loaded again by
        // getView on return.
        ImageLoader.getInstance().clearMemoryCache();
        MobclickAgent.onPageEnd(TAG);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Lets other classes redraw the rows after they change spList.
     */
    public void refreshUi() {
        if(mAdapter!=null)
            mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRefresh() {
        // Clears the rows at once so stale entries are not shown while the background load runs.
        if (DownLoadFragment.spList != null)
            DownLoadFragment.spList.clear();
        if(mAdapter!=null)
            mAdapter.notifyDataSetChanged();
        new LoadZJAsyn().execute();
    }
    
    /**
     * doInBackground reads a new list, and onPostExecute swaps it in on the UI thread rather than
     * filling the old one. Its Boolean result is true when a list was read.
     */
    class LoadZJAsyn extends AsyncTask<Void,Void,Boolean>{
        private List<LocalSp> loaded;

        @Override
        protected void onPreExecute() {
            if(swipeLayout!=null) {
                swipeLayout.setRefreshing(true);
            }
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // If cacheInfo is null, nothing is read and the result is false, so onPostExecute
            // leaves spList as it was (already cleared by the caller).
            if(BaseData.cacheInfo!=null){
                loaded = BaseData.cacheInfo.selectStateGroupByZj();
                return true;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            if(swipeLayout!=null) {
                swipeLayout.setRefreshing(false);
            }
            // Replaces the shared list reference rather than filling the old list; the adapter
            // picks up the new list on its next getCount.
            if(aBoolean)
                DownLoadFragment.spList = loaded;
            if(mAdapter!=null)
                mAdapter.notifyDataSetChanged();
            // The tip shows when the list is null or empty, for example after a reload with no
            // cacheInfo.
            if (DownLoadFragment.spList == null || DownLoadFragment.spList.size() == 0) {
                tvTip.setVisibility(View.VISIBLE);
            } else {
                tvTip.setVisibility(View.GONE);
            }
            super.onPostExecute(aBoolean);
        }
    }

    private class ImageAdapter extends BaseAdapter {

        public ImageAdapter(Context context) {
        }

        private int mNumColumns = 0;
        private AbsListView.LayoutParams mImageViewLayoutParams =
                new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);

        @Override
        public int getCount() {
            // A null shared list counts as zero rows.
            return DownLoadFragment.spList != null ? DownLoadFragment.spList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return DownLoadFragment.spList != null && DownLoadFragment.spList.size() > position
                    && position < mNumColumns ? null : DownLoadFragment.spList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return DownLoadFragment.spList != null && DownLoadFragment.spList.size() > position
                    && position < mNumColumns ? 0 : position;
        }


        ViewHolder holder;
        LocalSp data;
        private RelativeLayout.LayoutParams p;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The holder is created once per row view and kept in its tag; the child views are
            // still looked up again on every bind.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = DownloadedFr.this.inflater.inflate(R.layout.download_zj_item, parent, false);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            data = DownLoadFragment.spList.get(position);
            holder.like_item_image = (ImageView)convertView.findViewById(R.id.like_item_image);
            holder.nameTv = (TextView)convertView.findViewById(R.id.like_item_name);
            holder.nameTv.setText(data.getName());
            holder.imageView = (ImageView)convertView.findViewById(R.id.like_item_state);
            holder.imageView.setVisibility(data.isSelected() ? View.VISIBLE : View.GONE);
            // Edit mode alone decides whether the selection icon is visible; its drawable reflects
            // the entry's selected flag.
            if(DownLoadFragment.downloadedEditable){
                holder.imageView.setVisibility(View.VISIBLE);
            }else{
                holder.imageView.setVisibility(View.GONE);
            }
            holder.imageView.setBackgroundResource(data.isSelected() ? R.drawable.btn_selected : R.drawable.ic_download_unselect);
            // The position goes in the tag because the recycled view can later show a different
            // row; the click reads it back from the tag.
            holder.imageView.setTag(position);
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        if(DownLoadFragment.downloadedEditable) {
                            // Flips the selected flag of the entry at the tagged position and lets
                            // the activity update its delete-all control before redrawing.
                            int index = Integer.parseInt(view.getTag().toString());
                            DownLoadFragment.spList.get(index).setSelected(!DownLoadFragment.spList.get(index).isSelected());
                            if (activity != null)
                                activity.setDelAllState();
                            notifyDataSetChanged();
                        }
                    }catch (Exception ex){}
                }
            });
            // Loads the entry's image asynchronously into the row, replacing whatever image a
            // recycled view was showing.
            ImageLoader.getInstance().displayImage(data.getImg(),holder.like_item_image,options);
            return convertView;
        }

        class ViewHolder{
            TextView nameTv;
            ImageView like_item_image;
            ImageView imageView;
        }
    }
}
