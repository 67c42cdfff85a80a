/*
 * Runs a keyword search screen with two panels: a saved search history list and a paged results
 * list, only one of them visible at a time. Starting a search, by typing or by tapping a history
 * entry, records the keyword, resets paging to page 1 and sends a request. Its response handler
 * unwraps nested JSON, appends the results and advances the page. Scrolling to the last row while
 * idle fetches the next page until totalPage is passed. A request counter makes sure only the
 * newest request's reply or failure changes any state. backPress switches from results back to
 * history and reports when the history is already showing.
 */
package com.elritia.vod.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.elritia.fm.meiting.R;
import com.elritia.vod.SearchActivity;
import com.elritia.vod.entity.SpecialData;
import com.elritia.vod.util.AcMan;
import com.elritia.vod.util.JsonUtil;
import com.elritia.vod.util.SharedPre;
import com.elritia.vod.util.Tools;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchListFragment extends BaseFragment  implements View.OnTouchListener{
	private static final String TAG = SearchListFragment.class.getSimpleName();
	/**
	 * Page size; it is sent as "size" and is also part of the "v" hash.
	 */
	private static final int ITEM_COUNT = 50;
	
	/**
	 * Number of the next page to request; it starts at 1 and rises only after a reply parses into
	 * a result array.
	 */
	private int page = 1;
	private List<SpecialData> list = new ArrayList<SpecialData>();
	private View rootView;
	private HistoryAdapter adapter;
	private TextView tvTip;
	private Activity activity;
	
	ListView listView;
	private View searchLl;
	private ListView searchHistoryListView;
	private View ll_search_history;
	private SearchHistoryAdapter historyAdapter;
	/**
	 * Most recent keyword first, capped at 10 entries by addSearchHistory.
	 */
	private ArrayList<String> searchHistoryList =  new ArrayList<String>();
	private TextView search_history_tv;
	
	String keyWord;
	
	/**
	 * Gate for loadMoreData: false while a load-more request is in flight, so repeated
	 * scroll-to-bottom events don't send duplicates.
	 */
	boolean   isLoadFinish = true ;
	private int totalPage = 0; //请求结果的总页数
	boolean isLoadMore = false;//是否加载更多
	private int requests = 0; // requests sent, the last one's reply is shown
	
	
	public static SearchListFragment newInstance() {
		return new SearchListFragment();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fr_search_list, container, false);
			activity = getActivity();
			initView(rootView);
		}
		
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		
		return rootView;
	}
	
	private void initView(View view) {
		// History is read before the views are set up, so its size can pick the header text below.
		int historySize = getSearchHistory();
		historyAdapter = new SearchHistoryAdapter();
		searchLl = view.findViewById(R.id.ll_search);
		
		searchHistoryListView = (ListView) view.findViewById(R.id.search_history_listView);
		searchHistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(searchHistoryList!=null && searchHistoryList.size()>position){
					String key = searchHistoryList.get(position);
					System.out.println("===="+"searchHistoryList=="+key);
					// The cast requires the host activity to be a SearchActivity; the tapped
					// keyword is also written into its search box.
					loadSearchData(key);//加载数据
					((SearchActivity)activity).setSearchEditText(key);
				}
			}
		});
		searchHistoryListView.setAdapter(historyAdapter);
		
		ll_search_history = view.findViewById(R.id.ll_search_history);
		search_history_tv = (TextView) view.findViewById(R.id.search_history_tv);
		
		search_history_tv.setText(historySize==0?"没有搜索记录":"搜索记录");
		
		// The screen opens on the history panel, with the results panel hidden.
		ll_search_history.setVisibility(View.VISIBLE);
		searchLl.setVisibility(View.GONE);
		
		tvTip = (TextView)view.findViewById(R.id.tv_tip);
		tvTip.setText("亲，再找找，最美的您就在这里哦!");
		
		listView = (ListView)view.findViewById(R.id.listView);
		adapter = new HistoryAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				AcMan.startSpecialGridlAc(activity,2,null, list.get(position).getId(), list.get(position).getTitle(), list.get(position).getCatId());
			}
		});
		listView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (activity != null) {
					// Hides the soft keyboard on touch down; returning false still lets the list
					// scroll and handle clicks.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						InputMethodManager inputMethodManager = (InputMethodManager) activity
								.getSystemService(Activity.INPUT_METHOD_SERVICE);
						if (activity.getCurrentFocus() != null
								&& activity.getCurrentFocus().getWindowToken() != null) {
							inputMethodManager.hideSoftInputFromWindow(
									activity.getCurrentFocus().getWindowToken(), 0);
						}
					}
				}
				return false;
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Image loading pauses during a fling and resumes on any other scroll state, to
				// keep fast scrolling smooth.
				if(scrollState == SCROLL_STATE_FLING){
					ImageLoader.getInstance().pause();
				}else{
					ImageLoader.getInstance().resume();
				}
				if(scrollState == SCROLL_STATE_IDLE){
					// Reaching the last row while idle asks for the next page, but only if the
					// previous load has finished.
					if(view.getLastVisiblePosition() == view.getCount() - 1){
						if(isLoadFinish)
						loadMoreData();
					}
				}
			}
			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	/**
	 * 加载更多数据
	 */
	private void loadMoreData() {
		// Example: with totalPage 3, a successful reply for page 3 leaves page at 4, so loading
		// stops. Before any reply, totalPage is 0 and nothing is requested.
		if(page <= totalPage){
			// Blocks further load-more calls until the response or its failure sets this back.
			isLoadFinish = false;
			// Tells the response handler to append the results instead of clearing the list first.
			isLoadMore = true;
			try {
				executeSample(getAsyncHttpClient(),"http://api.vod.example/wv.do?m=search", getParams(keyWord), getResponseHandler());
			} catch (Exception e) {}
		}
	}

	/**
	 * 获取搜索记录
	 */
	private int getSearchHistory() {
		// The stored history is cast to ArrayList; a null result is replaced by an empty list so
		// callers can use size().
		searchHistoryList = (ArrayList<String>) Tools.getSearchData(activity);
		if(searchHistoryList == null) 
			searchHistoryList = new ArrayList<String>();
		return searchHistoryList.size();
	}
	
	// 添加搜索记录
	private void addSearchHistory(String key) {
		try {
			// Removing by value moves a repeated keyword to the top instead of storing it twice;
			// for example, adding "b" to [a, b, c] gives [b, a, c].
			searchHistoryList.remove(key);
		}catch (Exception e) {}
		searchHistoryList.add(0,key);
		// Once the list holds 11 entries, the oldest one at the end is dropped, keeping at most
		// 10.
		if(searchHistoryList!=null && searchHistoryList.size()>10){
			searchHistoryList.remove(searchHistoryList.size()-1);
		}
		Tools.saveSearchData(activity,searchHistoryList);
	}
	
	/**
	 * Returns true only when the history panel is already visible, leaving the back press to the
	 * caller. Otherwise it swaps back to history, reloads the saved keywords, rebinds the adapter
	 * and returns false.
	 */
	public boolean backPress(){
		boolean flag = false;
		if(ll_search_history.getVisibility() == View.GONE){
			ll_search_history.setVisibility(View.VISIBLE);
			searchLl.setVisibility(View.GONE);
			getSearchHistory();
			searchHistoryListView.setAdapter(historyAdapter);
			search_history_tv.setText(searchHistoryList!=null && searchHistoryList.size()>0?"搜索记录":"没有搜索记录");
			historyAdapter.notifyDataSetChanged();
		}else{
			flag = true;
		}
		return flag;
	}
	
	public void loadSearchData(String condition){
		ll_search_history.setVisibility(View.GONE);
		searchLl.setVisibility(View.VISIBLE);
		addSearchHistory(condition);//添加搜索记录
		// A new search always restarts from page 1 with an empty result list and isLoadMore false,
		// so the reply replaces the old results.
		page = 1;
		keyWord = condition;
		isLoadMore = false;
		//清空listview
		if(list!=null){
			list.clear();
		}
		adapter = new HistoryAdapter();
		// Rebinding a fresh adapter redraws the now-empty list at once, before the reply arrives.
		listView.setAdapter(adapter);
		try {
			executeSample(getAsyncHttpClient(),"http://api.vod.example/wv.do?m=search", getParams(condition), getResponseHandler());
		} catch (Exception e) {}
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
		
		// Returning false leaves touches on the root view unconsumed.
		return false;
	}
	
	/**
	 * Binds the search results in list, not the keyword history.
	 */
	class HistoryAdapter extends BaseAdapter {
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				convertView = View.inflate(getActivity(), R.layout.history_item, null);
				holder = new ViewHolder(convertView);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.tv_title.setText(list.get(position).getTitle());
			// The name field is always hidden in this list.
			holder.tv_name.setVisibility(View.GONE);
			ImageLoader.getInstance().displayImage(list.get(position).getImg(), holder.iv_icon, options);

			return convertView;
		}

		class ViewHolder {
			TextView tv_name;
			TextView tv_title;
			ImageView iv_icon;

			public ViewHolder(View view) {
				tv_name = (TextView) view.findViewById(R.id.tv_name);
				tv_title = (TextView) view.findViewById(R.id.tv_title);
				iv_icon = (ImageView) view.findViewById(R.id.iv_icon);
				view.setTag(this);
			}
		}
	}
	
	// 搜索引擎-相关
	@Override
	public ResponseHandlerInterface getResponseHandler() {
		// Only the latest request's reply counts: a new search may overtake one still under way.
		final int request = ++requests;
		return new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				if (request != requests)
					return;
				isLoadFinish = true;
				// A fresh search clears the list again here, so only this reply's items are shown.
				if(!isLoadMore && list!=null)
					list.clear();
				if (response != null) {
					String str = new String(response);
					if(JsonUtil.isValidateJson(str)){
						try {
							// The body is expected to look like {"data": {"data": [...],
							// "totalPage": n}}; each level is checked with isValidateJson before
							// it is parsed.
							str =   new JSONObject(str).getString("data");
							if(JsonUtil.isValidateJson(str)){
								JSONObject pageObject = new JSONObject(str);
								str = pageObject.getString("data");
								totalPage = pageObject.getInt("totalPage");
								if(JsonUtil.isValidateJson(str)){ 
									List<SpecialData> temp = JSONArray.parseArray(str, SpecialData.class);
									if (temp != null) { 
										{
											// page advances once per parsed array, even an empty
											// one, so the next loadMoreData asks for the following
											// page.
											page++;
											for (SpecialData specialData : temp) {
												list.add(specialData);
											}
										}
									}
									System.out.println("=====44==" +  list.size() + " " + totalPage);
								}
								adapter.notifyDataSetChanged();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				// The tip appears only when no results are shown after the reply.
				if (list != null && list.size() > 0) {
					tvTip.setVisibility(View.GONE);
				} else {
					tvTip.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				// Only the current request's failure reopens the load-more gate; a stale failure
				// changes nothing.
				if (request == requests)
					isLoadFinish = true;
			}
			@Override
			public void onProgress(int bytesWritten, int totalSizes) {
				super.onProgress(bytesWritten, totalSizes);
			}
		};
	}

	
	public RequestParams getParams(String condition) {
		RequestParams param = new RequestParams();
		// A missing user id is sent as "-1".
		param.put("uId", SharedPre.getUserId(activity)==null?"-1":SharedPre.getUserId(activity)); 
		param.put("condition", condition); //关键字
		param.put("size", ITEM_COUNT);
		param.put("page", page);
		// The signature is the MD5 of a fixed prefix followed by uId, condition, page and size.
		// For uId "-1", condition "abc", page 1 and size 50, the text after the prefix is
		// "-1abc150".
		param.put("v", Tools.MD5("VOD_KEY_PLACEHOLDER" + (SharedPre.getUserId(activity)==null?"-1":SharedPre.getUserId(activity)) + condition + page +ITEM_COUNT));
		return param;
	}
	@Override
	public void onPause() {
		super.onPause();
		ImageLoader.getInstance().clearMemoryCache();
		MobclickAgent.onPageEnd(TAG);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
	} 
	
	/**
	 * Binds searchHistoryList; each row has a delete button.
	 */
	class SearchHistoryAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return searchHistoryList.size();
		}

		@Override
		public Object getItem(int position) {
			return searchHistoryList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				convertView = View.inflate(getActivity(), R.layout.seach_history_item, null);
				holder = new ViewHolder(convertView);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.tv_title.setText(searchHistoryList.get(position));
			
			// The row position rides in the button's tag, so the click removes the entry this
			// recycled row shows now, saves the shorter list and updates the header text.
			holder.iv_icon.setTag(position);
			holder.iv_icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					 try  {
						int row = Integer.parseInt(v.getTag().toString());
						searchHistoryList.remove(row);
						SearchHistoryAdapter.this.notifyDataSetChanged();
						search_history_tv.setText(searchHistoryList!=null && searchHistoryList.size()>0?"搜索记录":"没有搜索记录");
						Tools.saveSearchData(activity,searchHistoryList);
					}catch (Exception e) {
						
					}
				}
			});
			return convertView;
		}

		class ViewHolder {
			TextView tv_title;
			ImageButton iv_icon;
			public ViewHolder(View view) {
				tv_title = (TextView) view.findViewById(R.id.shi_name);
				iv_icon = (ImageButton) view.findViewById(R.id.shi_del);
				view.setTag(this);
			}
		}
	}
	
}
