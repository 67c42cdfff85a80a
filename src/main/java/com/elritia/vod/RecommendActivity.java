/*
 * Shows the recommended albums passed in under the intent extra "list", lets the user select or
 * deselect each one, and posts the chosen ids to a batch endpoint when the next button is pressed.
 * Each album's selected state lives in its own RecommandData state string, where "1" means
 * selected and null or "0" means not. The item click handler flips that string and refreshes
 * ImageAdapter, which draws a flag on selected rows. The next button builds zjIds and starts the
 * request. The response handler saves the returned playlist, loads it into VodApp and the player,
 * and closes the screen on both success and failure.
 */
package com.elritia.vod;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.elritia.fm.meiting.R;
import com.elritia.fm.meiting.VodApp;
import com.elritia.vod.entity.MusicData;
import com.elritia.vod.entity.RecommandData;
import com.elritia.vod.entity.ScreenInfo;
import com.elritia.vod.media.MediaUtil;
import com.elritia.vod.net.NetUtil;
import com.elritia.vod.util.JsonUtil;
import com.elritia.vod.util.SharedPre;
import com.elritia.vod.util.Tools;
import com.elritia.vod.view.CircleBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

/** 推荐专辑选择 **/
public class RecommendActivity extends BaseFragmentActivity {

	private ViewPager viewPager;
	LinearLayout.LayoutParams layoutParams;
	private View nextBtn;

	private LayoutInflater inflater;
	private ImageAdapter imageAdapter ;
	private DisplayImageOptions options;
	private ListView listView;
	private Activity activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept so the anonymous listeners and the response handler have a Context to pass to
		// analytics, preferences and the dialog.
		activity = this;
		// Loading, empty-URI and failed images all show the same default background, and loaded
		// images go through CircleBitmapDisplayer and are cached in memory and on disk.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.zj_default_bg)
				.showImageForEmptyUri(R.drawable.zj_default_bg).showImageOnFail(R.drawable.zj_default_bg).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true).displayer(new CircleBitmapDisplayer()).bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		setTheme(R.style.AppTheme);
		setContentView(R.layout.ac_recommend);
		// Pushed onto the shared VodApp.activities stack here and removed again in onDestroy, so
		// these two calls must stay paired.
		VodApp.activities.push(this);
		initViews();
	}

	@Override
	protected void onDestroy() {
		VodApp.activities.remove(this);
		super.onDestroy();
	}
	
	/** 推荐专辑的列表数据 **/
	List<RecommandData> recommandDatas;

	/** 初始化设置推荐页面的一些控件参数数据 **/
	private void initViews() {
		// This can be null when the extra is absent, so the adapter methods, the click handler and
		// getSelectIds all check for null first.
		recommandDatas = getIntent().getParcelableArrayListExtra("list");
		inflater = getLayoutInflater();
		listView = (ListView) findViewById(R.id.listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (recommandDatas != null && recommandDatas.size() > position) {
					// The analytics event fires only when a row goes from unselected to selected,
					// so deselecting is not counted.
					if(recommandDatas.get(position).getState() == null || recommandDatas.get(position).getState().equals("0")){
						Map<String, String> map_value = new HashMap<String, String>();  
						map_value.put("选择专辑", recommandDatas.get(position).getTitle());  
						MobclickAgent.onEvent(activity, "select_zj", map_value);  
					}
					
					// Toggles the state: null or "0" becomes "1", and any other value becomes "0",
					// so "1" becomes "0".
					recommandDatas.get(position).setState(recommandDatas.get(position).getState() == null ? "1" : (recommandDatas.get(position).getState().equals("0") ? "1" : "0"));
					// Redraws the rows so the flag icon follows the new state.
					imageAdapter.notifyDataSetChanged();
				}
				
			}
		});
		nextBtn = findViewById(R.id.next_btn);
		nextBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Stored in the zjIds field because getBatchSubParams reads the field, so this
				// must happen before executeSample.
				zjIds = getSelectIds();
				if(zjIds != null){
					// getSelectIds ends every id with "_", so cutting at the last underscore turns
					// "12_34_" into "12_34".
					int index = zjIds.lastIndexOf("_");
					if(index != -1){
						zjIds = zjIds.substring(0,index);
					}
					
					// With nothing selected, the first album's id is sent instead; with an empty
					// list, zjIds stays "" and the request is still sent.
					if(zjIds.equals("") && recommandDatas != null && recommandDatas.size() > 0){
						zjIds = recommandDatas.get(0).getId();
					}
					
					try {
						// An exception thrown while starting the request is dropped, and the
						// activity stays open.
						executeSample(getAsyncHttpClient(), getDefaultURL(), getBatchSubParams(), getResponseHandler());
					} catch (Exception e) {
					}
				}
			}
		});
		imageAdapter = new ImageAdapter();
		listView.setAdapter(imageAdapter);
	}
	

	class ViewHolder {
		ImageView like_item_image;
		TextView nameTv;
		ImageView imageView=null;
	}
	
    private class ImageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return recommandDatas != null ? recommandDatas.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return recommandDatas != null && recommandDatas.size() > position ? recommandDatas.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// The position is used as the id, and 0 is returned for a position outside the list.
			return (recommandDatas == null || recommandDatas.size() <= position) ? 0 : position;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row is inflated only when there is no recycled view; otherwise the holder
			// stored in its tag is reused.
			if(convertView == null){
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.recommend_item, null);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			holder.like_item_image = (ImageView) convertView.findViewById(R.id.like_item_image);
			holder.like_item_image.setTag(Integer.valueOf(position));
			
			holder.nameTv = (TextView)convertView.findViewById(R.id.like_item_name);
			holder.nameTv.setText(recommandDatas.get(position).getTitle());
			
			holder.imageView = (ImageView) convertView.findViewById(R.id.like_item_flag);
			// The flag is shown only when the state is non-null and not "0", which matches the
			// toggle in the click handler.
			holder.imageView.setVisibility(recommandDatas.get(position).getState() == null ? View.GONE
					: (recommandDatas.get(position).getState().equals("0") ? View.GONE : View.VISIBLE));
			
			// ImageLoader loads the image asynchronously into the row's view using the circular
			// options built in onCreate.
			ImageLoader.getInstance().displayImage(recommandDatas.get(position).getImg(),
					holder.like_item_image, options);
			return convertView;
		}
    	
    }
	

	 ViewHolder holder;

	private int pageCount = 1;
	private int viewPageHight = 0;
	private int viewPageWidth = 0;
	private int imageWidth = 0;
	/**
	 * getDimension returns pixels. With width 1080 and dimens 110/30/40: imageWidth = (1080-110)/2
	 * = 485, width = 485*2+30 = 1000, height = 485*3+40 = 1495.
	 */
	private void calcSize(){
		ScreenInfo screenInfo = Tools.getScreenInfo(this);
		imageWidth = (int)((screenInfo.getWidth() - getResources().getDimension(R.dimen.dimen_110)) / 2);
		viewPageWidth = (int) (imageWidth*2+ getResources().getDimension(R.dimen.dimen_30));
		viewPageHight = (int) (imageWidth*3+ getResources().getDimension(R.dimen.dimen_40));
	}


	/**
	 * Sizes the pager to the width and height from calcSize, which fits two columns and three rows
	 * of images.
	 */
	private void initView() {
		recommandDatas = getIntent().getParcelableArrayListExtra("list");
    	calcSize();
		viewPager = (ViewPager) findViewById(R.id.viewpage);
		viewPager.setPageMargin((int) getResources().getDimension(R.dimen.dimen_10));
		layoutParams = (LinearLayout.LayoutParams) viewPager.getLayoutParams();
		layoutParams.height = viewPageHight;
		layoutParams.width = viewPageWidth;
		viewPager.setLayoutParams(layoutParams);
	}
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	   @Override
	    public void onPause() {
	    	super.onPause(); 
	    	MobclickAgent.onPause(this);
		}
	/** 选中专辑的ID，以下划线分隔 **/
	String zjIds = "";


	/** 请求参数，v 为盐值+用户ID+专辑ID的MD5签名 **/
	public RequestParams getBatchSubParams() {
		RequestParams params = new RequestParams();
		params.put("uId", SharedPre.getUserId(activity) == null ? "-1" : SharedPre.getUserId(activity));
		params.put("zjIds", zjIds);
		// The signature input is the salt, then the user id, then zjIds, so any change to the uId
		// or zjIds parameters has to be repeated here.
		String v = new StringBuffer("YOUR_SIGN_SALT").append(SharedPre.getUserId(activity) == null ? "-1" : SharedPre.getUserId(activity)).append(zjIds).toString();
		params.put("v", Tools.MD5(v));
		return params;
	}

	@Override
	public String getDefaultURL() {
		return "http://vod.example/u.do?m=batchSub";
	}

	ProgressDialog dialog;

	@Override
	public ResponseHandlerInterface getResponseHandler() {
		return new AsyncHttpResponseHandler() {

			@Override
			public void onStart() {
				// A new dialog is created for each request and kept in a field so that onSuccess
				// and onFailure can dismiss it.
				dialog = new ProgressDialog(activity);
				// Back can cancel the dialog, but a touch outside it cannot.
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(false);
				dialog.setMessage("加载中...");
				dialog.show();
				super.onStart();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				if(responseBody != null){
					String jsonString = new String(responseBody);
					boolean saved = saveRecommand(jsonString);

					// The playlist is read back from preferences once saveRecommand saved it, not
					// taken from the response text; a reply without one leaves playback alone.
					String recommandStr = saved ? SharedPre.getRecommandStr(activity) : null;
					if (recommandStr != null) {
						// Replaces the global playlist and sets the position to 0 before handing
						// the list to MediaUtil and switching playback to index 0.
						VodApp.myMusicDatas = (ArrayList<MusicData>) JSONArray.parseArray(recommandStr, MusicData.class);
						VodApp.currentPos = 0;
						VodApp.isMyMusic = true;
						MediaUtil.setMediaPlayerList(VodApp.myMusicDatas);
						
						Tools.switchPlayList(activity, true, 0, VodApp.myMusicDatas, 0);
						NetUtil.getZjIds(activity);
					}

				}
				// The dialog is dismissed only while the activity is still alive and the dialog is
				// showing, which avoids dismissing it from a finishing window.
				if (activity != null && !activity.isFinishing() && dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				// The screen closes whether or not the reply could be parsed.
				finish();
				overridePendingTransition(R.anim.stay, R.anim.stay);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// On failure nothing is saved and the screen closes the same way as on success.
				if (activity != null && !activity.isFinishing() && dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				finish();
				overridePendingTransition(R.anim.stay, R.anim.stay);
			}

			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				super.onProgress(bytesWritten, totalSize);
			}

		};
	}

	/**
	 * Expected shape is {"data": {"pb": {"data": [...]}, "subZjIds": [...]}}. A missing key throws
	 * and is caught. A missing "pb" therefore also skips saving subZjIds. Returns whether the
	 * playlist was saved.
	 */
	private boolean saveRecommand(String jsonString) {
		boolean saved = false;
		if (jsonString != null && !jsonString.equals("")) {
			try {
				JSONObject resultObj = new JSONObject(jsonString);
				// getString throws a JSONException when the key is absent, and the catch below
				// handles it.
				String dataStr = resultObj.getString("data");
				if (dataStr != null && !dataStr.equals("")) {
					JSONObject dataObj = new JSONObject(dataStr);
					String pb = dataObj.getString("pb");
					if (JsonUtil.isValidateJson(pb)) {
						JSONObject pbObj = new JSONObject(pb);
						String result = pbObj.getString("data");
						SharedPre.saveRecommandStr(this, result);
						saved = true;
					}
					String subZjIds = dataObj.getString("subZjIds");
					if (JsonUtil.isValidateJson(subZjIds)) {
						SharedPre.saveSubZjIds(this, subZjIds);
						// VodApp.subZjIds is parsed back from preferences right after saving, so
						// the memory copy matches what was stored.
						VodApp.subZjIds = (ArrayList<String>) JSONArray.parseArray(SharedPre.getSubZjIds(activity), String.class);
					}

				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return saved;
	}
	

    @Override
    public void onBackPressed() {
    	// Records the back event in analytics before the screen closes.
    	MobclickAgent.onEvent(activity, "zj_back");
    	finish();
    	overridePendingTransition(R.anim.stay, R.anim.stay);
    	super.onBackPressed();
    }
	/**
	 * Joins the id of each row whose state is "1", each followed by "_": selecting "12" and "34"
	 * gives "12_34_", and selecting nothing gives "".
	 */
	public String getSelectIds() {
		String zjIds = "";
		for (int i = 0; recommandDatas != null && i < recommandDatas.size(); i++) {
			if(recommandDatas.get(i).getState() != null && recommandDatas.get(i).getState().equals("1")){
				zjIds += recommandDatas.get(i).getId() + "_";
			}
		}
		return zjIds;
	}
}
