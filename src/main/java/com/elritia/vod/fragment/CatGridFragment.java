/*
 * Shows the sub-entries of one category id in a grid of square image tiles with names. When the
 * activity is created with an empty list, it either parses a cached JSON string (offline) or sends
 * a signed request whose response handler clears the list, caches and parses data.subList, refills
 * the list and calls setDatas to bind the grid. Pull-to-refresh sends the same request again. The
 * list, the adapter and rootView are kept across view recreation, so data loads only once unless
 * refreshed. Tapping a tile logs an analytics event and opens another screen for that entry.
 */
package com.elritia.vod.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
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
import com.elritia.vod.entity.CatSubListData;
import com.elritia.vod.entity.ScreenInfo;
import com.elritia.vod.util.AcMan;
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

public class CatGridFragment extends BaseFragment implements AdapterView.OnItemClickListener,View.OnTouchListener,MySwipeRefreshLayout.OnRefreshListener {

    /**
     * Also used as the page name for the analytics page start and end calls.
     */
    private static final String TAG = CatGridFragment.class.getSimpleName();
    private Activity activity;
    private ImageAdapter mAdapter;
    /**
     * Shared by the offline load, the response handler and the adapter, which reads it directly,
     * so any change must be followed by notifyDataSetChanged.
     */
    private List<CatSubListData> list = new ArrayList<>();
    private GridView mGridView;
    private int index = 0;
    private String catId;
    private LayoutInflater inflater;
    /**
     * Pixel size of each square image tile, computed once in onCreate from the screen width.
     */
    private int mItemHeight = 0;
    private TextView tvTip;
    /**
     * Kept after the first inflation so the same view tree and its data are reused when the view
     * is recreated.
     */
    private View rootView;
    private ScreenInfo info;
    MySwipeRefreshLayout swipeLayout;
    /**
     * Puts the position and category id in the arguments bundle so that Android can restore them
     * when it recreates the fragment.
     */
    public static CatGridFragment newInstance(int position,String catId) {
        CatGridFragment fragment = new CatGridFragment();
        Bundle args = new Bundle();
        args.putInt("index",position);
        args.putString("catId",catId);
        fragment.setArguments(args);
        return fragment;
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
       // Kept as a field because the adapter's getView inflates tiles with it.
       inflater = getActivity().getLayoutInflater();
        // Assigned to options, which is declared outside this class and passed to every
        // displayImage call. The same placeholder covers loading, empty URIs and failures, and
        // RGB_565 uses 2 bytes per pixel instead of ARGB_8888's 4.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.cat_default_bg)
                .showImageForEmptyUri(R.drawable.cat_default_bg)
                .showImageOnFail(R.drawable.cat_default_bg)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        index = getArguments() != null ? getArguments().getInt("index"):0;
        // Without arguments, the category id falls back to "-1", which is then sent as cId.
        catId = getArguments() != null ? getArguments().getString("catId"):"-1";
        setHasOptionsMenu(true);
        activity = getActivity();
        info = Tools.getScreenInfo(activity);
        // Three columns share the width left after 40dp of spacing; for example, a 1080px screen
        // where 40dp is 120px gives (1080 - 120) / 3 = 320px per tile.
        mItemHeight  = (int) ((info.getWidth() - Util.dpToPx(getResources(), 40)) / 3);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflates and wires the views only once; later calls return the cached tree.
        if(rootView == null) {
            rootView = inflater.inflate(R.layout.fr_cat_grid, null);
            initViews();
        }
        // A view still attached to its old container cannot be added to a new one, so it is
        // detached before being returned.
        ViewGroup parent = (ViewGroup)rootView.getParent();
        if(parent!=null){
            parent.removeView(rootView);
        }
        return rootView;
    }

    private void initViews() {
        tvTip = (TextView) rootView.findViewById(R.id.tv_tip);
        swipeLayout = (MySwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        // The pull gesture calls onRefresh, which sends the request again.
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.isRefreshing();
        swipeLayout.setColorSchemeResources(
                R.color.holo_blue_bright,
                R.color.holo_green_light,
                R.color.holo_orange_light,
                R.color.holo_red_light);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loads only while the list is empty, so recreating the view after a successful load sends
        // no new request.
        if (list == null || list.size() == 0) {
            if (!Tools.isNetworkAvailable(activity)) {
                // Reads the subList JSON saved by the last successful response for this catId; if
                // parsing gives null, the grid stays unbound.
                String catStr= SharedPre.getSecondCat(activity,catId);
                List<CatSubListData> temp =  JSONArray.parseArray(catStr,CatSubListData.class);
                if(temp != null) {
                    for (CatSubListData data : temp) {
                        list.add(data);
                    }
                    setDatas();
                }
                // The no-network toast appears even when cached data was shown.
                Toast.makeText(activity,"亲，好像没有网络吧!", Toast.LENGTH_SHORT).show();
            }else{
                try {
                    // Any exception thrown while sending is swallowed, so the grid stays empty
                    // with no message.
                    executeSample(getAsyncHttpClient(), "http://a.vod.example/wv.do?m=catList",getParams(),getResponseHandler());
                }catch (Exception e){}
            }
        }
    }

    /**
     * Binds the grid and attaches the adapter on the first call; later calls only notify it. Both
     * load paths call this after filling the list.
     */
    private void setDatas()
    {
        mGridView = (GridView) rootView.findViewById(R.id.gridView);
        mGridView.setOnItemClickListener(this);
        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Image loading is paused during a fling and resumed in every other scroll state,
                // so tiles that only pass by do not start downloads.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    ImageLoader.getInstance().pause();
                } else {
                    ImageLoader.getInstance().resume();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        // Creating the adapter only once keeps it bound to the same list object, which is cleared
        // and refilled in place.
        if(mAdapter==null) {
            mAdapter = new CatGridFragment.ImageAdapter(getActivity());
            mGridView.setAdapter(mAdapter);
        }else{
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Adapter over the outer list; every tile uses the same layout, and its image is sized to
     * mItemHeight.
     */
    private class ImageAdapter extends BaseAdapter {
        private int mNumColumns = 0;
        private RelativeLayout.LayoutParams params;
        ViewHolder holder ;

        public ImageAdapter(Context context)
        {

        }

        @Override
        public int getCount() {
            return  CatGridFragment.this.list != null ? CatGridFragment.this.list.size():0;
        }

        @Override
        public Object getItem(int position) {
            // mNumColumns stays 0, so position < mNumColumns is never true and this returns
            // list.get(position); getItemId likewise returns the position.
            return CatGridFragment.this.list != null && CatGridFragment.this.list.size() > position && position < mNumColumns ?
                    null : CatGridFragment.this.list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return CatGridFragment.this.list != null && CatGridFragment.this.list.size() > position && position < mNumColumns ? 0 : position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // With mNumColumns at 0, every position gets view type 0.
            return position < mNumColumns ? 1 : 0;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            // A recycled view brings back its holder through the tag, but the holder's views are
            // still looked up again on every bind.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.special_item, container, false);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.name = (TextView) convertView.findViewById(R.id.create_time);
            holder.name.setText(CatGridFragment.this.list.get(position).getName());
            holder.imageView = (ImageView) convertView.findViewById(R.id.ph_item_image);
            // The image is forced to a square of mItemHeight on every bind, because a recycled
            // view may carry any earlier size.
            params = (RelativeLayout.LayoutParams) holder.imageView.getLayoutParams();
            params.width = CatGridFragment.this.mItemHeight;
            params.height = CatGridFragment.this.mItemHeight;
            holder.imageView.setLayoutParams(params);
            // The image is loaded asynchronously with the shared options; the placeholder shows
            // until it arrives or fails.
            ImageLoader.getInstance().displayImage(CatGridFragment.this.list.get(position).getImg(), holder.imageView, CatGridFragment.this.options);
            return convertView;
        }

        class ViewHolder {
            ImageView imageView = null;
            TextView name;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mAdapter!=null){
            mAdapter.notifyDataSetChanged();
        }
        MobclickAgent.onPageStart(TAG); //统计页面
    }
    @Override
    public void onPause() {
        super.onPause();
        // The image memory cache is cleared when the fragment pauses; onResume notifies the
        // adapter so visible tiles request their images again.
        ImageLoader.getInstance().clearMemoryCache();
        MobclickAgent.onPageEnd(TAG);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Guards against a click arriving after a refresh has shrunk the list.
        if(list != null && list.size() > position){
            Map<String,String> map_value = new HashMap<String,String>();
            map_value.put("二级分类", list.get(position).getName());
            // Logs the clicked entry's name under the event key before the new screen opens.
            MobclickAgent.onEvent(activity, "ejfl_ll", map_value);
            AcMan.startSpecialGridlAc(activity, 1, list.get(position).getId(), null, list.get(position).getName(),list.get(position).getCatId());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Touches that reach the root view are sent to onTouch, which consumes them.
        view.setOnTouchListener(this);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Returning true consumes the event, so touches on empty areas stop here and do not pass
        // to views behind the fragment.
        return true;
    }

    @Override
    public void onRefresh() {
        // The indicator is cleared at once; when a request starts, the handler's onStart turns it
        // back on.
        if(swipeLayout != null){
            swipeLayout.setRefreshing(false);
        }
        if (!Tools.isNetworkAvailable(activity)) {
            Toast.makeText(activity,"亲，好像没有网络吧!", Toast.LENGTH_SHORT).show();
        }else{
            try {
                executeSample(getAsyncHttpClient(), "http://a.vod.example/wv.do?m=catList",getParams(),getResponseHandler());
            }catch (Exception e){}
        }
    }
    public RequestParams getParams()
    {
        RequestParams params = new RequestParams();
        // The same "-1" fallback for the user id must appear in the signature below, or v would be
        // computed over a different id than the uId sent.
        params.put("uId", SharedPre.getUserId(activity) == null ? "-1" : SharedPre.getUserId(activity));
        params.put("cId",catId);
        // request signature: MD5 of salt + user id + category id
        params.put("v",Tools.MD5("SIGN_SALT_PLACEHOLDER" + (SharedPre.getUserId(activity) == null ? "-1" : SharedPre.getUserId(activity)) + catId));
        return params;
    }
    @Override
    public ResponseHandlerInterface getResponseHandler() {
        // A new handler is built for each request; every callback reads the fragment's fields at
        // the time it runs.
        return new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                if(swipeLayout != null){
                    swipeLayout.setRefreshing(true);
                }
                super.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                if(swipeLayout != null){
                    swipeLayout.setRefreshing(false);
                }
                // The old entries are cleared before parsing, so a response that fails to parse
                // leaves an empty grid rather than stale tiles.
                if(list != null){
                    list.clear();
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                }
                if (response != null) {
                    String result = new String(response);
                    // The expected shape is a JSON object whose "data" value is itself a JSON
                    // object holding "subList". A missing key throws a JSONException, which is
                    // caught and printed.
                    if (JsonUtil.isValidateJson(result)) {
                        try {
                            JSONObject object = new JSONObject(result);
                            result = object.getString("data");
                            if (JsonUtil.isValidateJson(result)) {
                                object = new JSONObject(result);
                                // Returning here skips the empty-list tip below, so the tip keeps
                                // its earlier state.
                                if(!JsonUtil.isValidateJson(object.getString("subList"))) {
                                    return;
                                }
                                // Caching the subList string comes before parsing, so an offline
                                // start later reads this same response.
                                SharedPre.saveSecondCat(activity,catId,object.getString("subList"));
                                List<CatSubListData> temp =  JSONArray.parseArray(object.getString("subList"),CatSubListData.class);
                                if(temp != null) {
                                    for (CatSubListData data : temp) {
                                        list.add(data);
                                    }
                                    setDatas();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Runs whenever the outer response is valid JSON, including after a caught
                        // JSONException, so a bad inner payload shows the empty-list tip.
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
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // On failure, only the indicator is reset; the list and the tip keep whatever they
                // held.
                if(swipeLayout != null){
                    swipeLayout.setRefreshing(false);
                }
            }
            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                super.onProgress(bytesWritten, totalSize);
            }
        };
    }
}
