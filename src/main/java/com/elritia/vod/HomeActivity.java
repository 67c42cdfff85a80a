/*
 * Runs the main screen: a left navigation drawer, a content area whose fragment changes with the
 * chosen drawer item, and a sliding-up panel that holds the player fragment. onCreate wires the
 * views and registers receivers for user-info, exit, logout, connectivity and headset-plug
 * broadcasts, then builds the UI through initView, initSliderUp and addCatFragmentToStack. Drawer
 * taps go to replaceFragment, which either starts another activity or creates the tab fragment
 * once and attaches it while detaching the rest. currentTab (the shown fragment) and
 * currentSelectTab (the highlighted row) are shared with the panel callbacks, the edit bar and the
 * back key. The edit bar, made of delView and nomalView, drives the download fragment's edit mode.
 */
package com.elritia.vod;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.ResponseHandlerInterface;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.elritia.fm.meiting.LoginActivity;
import com.elritia.fm.meiting.R;
import com.elritia.fm.meiting.VodApp;
import com.elritia.vod.download.DownloadJob;
import com.elritia.vod.entity.LocalSp;
import com.elritia.vod.fragment.CatFragment;
import com.elritia.vod.fragment.DownLoadFragment;
import com.elritia.vod.fragment.HistoryFragment;
import com.elritia.vod.fragment.MainPlayerFragment;
import com.elritia.vod.fragment.MainPlayerFragment.DrawLister;
import com.elritia.vod.fragment.SubscribeFragment;
import com.elritia.vod.media.MediaUtil;
import com.elritia.vod.net.NetUtil;
import com.elritia.vod.notification.VodNotification;
import com.elritia.vod.receiver.HeadsetPlugReceiver;
import com.elritia.vod.util.AcMan;
import com.elritia.vod.util.BaseData;
import com.elritia.vod.util.SharedPre;
import com.elritia.vod.util.Tools;
import com.elritia.vod.util.Utils;
import com.elritia.vod.view.MySlidingUpPanelLayout;
import com.elritia.vod.view.SleepDialog;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

@SuppressLint({ "NewApi" })
public class HomeActivity extends BaseFragmentActivity {
	// Log tag used by the response handler's failure branch.
	static String TAG=HomeActivity.class.getName();
	// Set by the my_channel click just before it expands the panel, so onPanelExpanded skips
	// resumeUi once; onPanelExpanded resets it to false.
	private boolean isClickLook = false;
	/* 为推送使用 */
	public   boolean isNotice = false;
	
	/** 当前侧滑的item位置 **/
	private int currentSelectTab = 0;

	/** 编辑栏目 **/
	private View delView, nomalView,menuImg;
	private ImageButton del_btn, sleep_btn;
	public ImageButton editBtn;
	private ImageView menu_dot,music_wave;
	private Button cancel_btn;
	//全选
	private ImageButton select_list;
	private ImageButton searchBtn;
	private View backView;
	private TextView fr_cat_back;
	private LayoutInflater inflater;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private View my_channel;
	private ActionBarDrawerToggle mDrawerToggle;
	// Indexed by drawer position in DrawerAdapter.getView, so the order must match the drawer_list
	// string array and the SliderType indexes.
	private int[] iconResDefault;
	private String[] items;
	private ImageView user_photo;
	private TextView user_name;
	private DisplayImageOptions options;
	private Activity activity;
	// The music_wave background animation, started and stopped as the drawer opens and closes.
	private AnimationDrawable animationDrawable;

	// Handles the four actions registered in onCreate by comparing action strings; any other
	// action is ignored.
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.elritia.vod.update.userinfo")) {
				String name = intent.getStringExtra("name");
				String img = intent.getStringExtra("img");
				if (name != null) {
					user_name.setText(name);
				}
				if (img != null && img.contains("http://")) {
					ImageLoader.getInstance().displayImage(img, user_photo,
							options);
				}

			} else if (action.equals("com.elritia.vod.exit")) {
				// 取消推送消息
				if (VodNotification.mNotificationManager != null) {
					VodNotification.mNotificationManager
							.cancel(VodNotification.notificationId);
				}
				// Ends the whole process right after the pending notification is cancelled.
				System.exit(0);
			} else if (intent.getAction().equals("com.elritia.vod.logout")) {
				// A logout puts back the guest label and the default avatar.
				user_name.setText("游客");
				user_photo.setImageResource(R.drawable.ic_default_user);
			} else if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {//监听网络变化
				Log.d("=======mark","网络状态已经改变");
				// The connectivity branch only logs the current network name; it caches the
				// manager and NetworkInfo in fields but changes no UI.
				connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				info = connectivityManager.getActiveNetworkInfo();
				if(info != null && info.isAvailable()) {
			        String name = info.getTypeName();
			        System.out.println("======当前网络名称======="+name);
			    } else {
			        System.out.println("======没有可用网络=======");
			    }
				
			}
		}
	};
	private ConnectivityManager connectivityManager;
	private NetworkInfo info;
	private HeadsetPlugReceiver headsetPlugReceiver;
	// One slot per SliderType, indexed by getIndex(); a slot stays null until replaceFragment or
	// addCatFragmentToStack fills it. For example, slot 2 holds the DownLoadFragment once Download
	// has been picked.
	private Fragment[] tabFragment = new Fragment[SliderType.values().length];
	// Starts at the category index 0, matching the CatFragment that addCatFragmentToStack puts in
	// slot 0, so picking Category first hits the early return in replaceFragment.
	int currentTab = SliderType.CAT.getIndex();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Keeps the screen on for as long as this window is shown.
		this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		activity = this;
		// When true, addPlayerFragmentToStack calls autoPlay on the new player fragment.
		this.isNotice = this.getIntent().getBooleanExtra("isNotice", false);
		// Set before setContentView so the inflated layout uses this theme.
		setTheme(R.style.AppTheme);

		// Avatar image options: the default user icon is shown while loading, for an empty URI and
		// on failure; RGB_565 stores 2 bytes per pixel instead of 4.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_default_user)
				.showImageForEmptyUri(R.drawable.ic_default_user)
				.showImageOnFail(R.drawable.ic_default_user)
				.cacheInMemory(true) // default为false
				.cacheOnDisk(true) // default为false
				.considerExifParams(true) // default为false
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		setContentView(R.layout.ac_home);
		// Matched by the pop in onDestroy.
		VodApp.activities.push(this);

		homeContent= (RelativeLayout) findViewById(R.id.home_content);
		inflater = this.getLayoutInflater();
		playerTip= (RelativeLayout) inflater.inflate(
				R.layout.player_tip, null);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.elritia.vod.update.userinfo");
		filter.addAction("com.elritia.vod.exit");
		filter.addAction("com.elritia.vod.logout");
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		// Both receivers are unregistered in onDestroy.
		this.registerReceiver(broadcastReceiver, filter);
		headsetPlugReceiver=new HeadsetPlugReceiver();
		IntentFilter headsetFilter = new IntentFilter();
		headsetFilter.addAction(Intent.ACTION_HEADSET_PLUG); 
		registerReceiver(headsetPlugReceiver, headsetFilter);
		// Seven icons in drawer order: category, subscribe, download, history, then feedback, rate
		// and settings.
		iconResDefault = new int[] { R.drawable.ic_fenlei_default, //分类
				R.drawable.ic_dingyue_default, //订阅
				R.drawable.ic_xiazai_default,//下载
				R.drawable.ic_lishi_default,//历史
				R.drawable.ic_fk_default,
				R.drawable.ic_zai_default,
				R.drawable.ic_shezhi_default,
				};

		items = getResources().getStringArray(R.array.drawer_list);
		user_name = (TextView) findViewById(R.id.user_name);
		user_photo = (ImageView) findViewById(R.id.user_photo);
		// The avatar opens login only when no user id is stored; for a signed-in user the tap does
		// nothing.
		user_photo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (SharedPre.getUserId(activity) == null) {
					Intent intent = new Intent(HomeActivity.this,
							LoginActivity.class);
					startActivity(intent);
					HomeActivity.this.overridePendingTransition(R.anim.stay, R.anim.stay);
				}

			}
		});
		sleep_btn = (ImageButton) findViewById(R.id.sleep_btn);
		sleep_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				MobclickAgent.onEvent(activity, "d_sleep");
				new SleepDialog(activity).show();
			}
		});
		my_channel=findViewById(R.id.my_channel);
		// The my_channel row closes the drawer, expands the player panel, shows the wave
		// animation, and then switches playback to VodApp.myMusicDatas.
		my_channel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Map<String, String> map_value = new HashMap<String, String>();
				map_value.put("功能模块", "随便听听");
				MobclickAgent.onEvent(HomeActivity.this, "main_fun", map_value);
				
				if (mDrawerLayout != null) {
					mDrawerLayout.closeDrawers();
				}
				isClickLook=true;
				if (mLayout != null)
					mLayout.expandPanel();
				// music_wave is looked up further down in onCreate; this listener only runs after
				// onCreate has returned, so the field is set by then.
				if (music_wave.getVisibility()!=View.VISIBLE) {
					music_wave.setVisibility(View.VISIBLE);
					if (animationDrawable!=null) {
						animationDrawable.start();
					}
				}
				// After 500 ms the list is swapped in and playback starts at index 0, but only
				// when the user's own list is not already playing and the list exists.
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						
						if (!VodApp.isMyMusic&&VodApp.myMusicDatas!=null) {
							MediaUtil.setMediaPlayerList(VodApp.myMusicDatas);
							Tools.switchPlayList(activity, true, 0, VodApp.myMusicDatas, 0);
						}
					}
				}, 500);
				
			}
		});
		music_wave=(ImageView)findViewById(R.id.music_wave);
		// The layout must give music_wave an AnimationDrawable background; any other drawable
		// makes this cast throw.
		animationDrawable = (AnimationDrawable) music_wave.getBackground();  
		animationDrawable.start(); 
		
		
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.navdrawer);
		mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
		mDrawerLayout, /* DrawerLayout object */
		R.drawable.ic_back_default, /* nav drawer icon to replace 'Up' caret */
		R.string.drawer_open, /* "open drawer" description */
		R.string.drawer_close /* "close drawer" description */
		);
		// The wave icon is shown on drawer open only while the user's own list is loaded, and it
		// animates only while the engine is playing; closing the drawer always hides it.
		mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerStateChanged(int arg0) {
			}

			@Override
			public void onDrawerSlide(View arg0, float arg1) {
			}

			/** Called when a drawer has settled in a completely open state. */
			@Override
			public void onDrawerOpened(View view) {
				
				if (VodApp.isMyMusic) {
					music_wave.setVisibility(View.VISIBLE);
					if (MediaUtil.getPlayerEngine().isPlaying()) {
						if (animationDrawable!=null) {
							animationDrawable.start();
						}
					}else {
						if (animationDrawable!=null) {
							animationDrawable.stop();
						}
					}
				}else{
					music_wave.setVisibility(View.GONE);
					if (animationDrawable!=null) {
						animationDrawable.stop();
					}
				}
			}

			/** Called when a drawer has settled in a completely closed state. */
			@Override
			public void onDrawerClosed(View view) {
				
				music_wave.setVisibility(View.GONE);
				if (animationDrawable!=null) {
					animationDrawable.stop();
				}
			}
		});
		// Called again in onPostCreate, after any restored state is in place.
		mDrawerToggle.syncState();
		adapter = new DrawerAdapter();
		mDrawerList.setAdapter(adapter);
		mDrawerList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				 // Analytics label per drawer row 0 to 6; any other position sends an empty map.
				 Map<String, String> map_value = new HashMap<String, String>();
				
				 switch (position) {
					case  0:  map_value.put("功能模块", "分类"); break;
					case  1:  map_value.put("功能模块", "收藏"); break;
					case  2:  map_value.put("功能模块", "下载管理"); break;
					case  3:  map_value.put("功能模块", "收听历史"); break;
					case  4:  map_value.put("功能模块", "意见反馈"); break;
					case  5:  map_value.put("功能模块", "不错哦，支持一下！"); break;
					case  6:  map_value.put("功能模块", "设置"); break;
					default:  break;  
				}
				MobclickAgent.onEvent(HomeActivity.this,"main_fun",map_value);
				
				// A guest who taps Subscribe is sent to login and replaceFragment is not called;
				// replaceFragment still checks login itself for other callers.
				if (SharedPre.getUserId(activity) == null
						&&  position==SliderType.SUBSCRIBE.getIndex()) {
					Intent intent = new Intent(activity, LoginActivity.class);
					activity.startActivity(intent);
					HomeActivity.this.overridePendingTransition(R.anim.stay, R.anim.stay);
				} else {
					replaceFragment(position);
				}
			}
		});

		// Order matters: initView sets fr_cat_back, searchBtn and the edit bar that
		// addCatFragmentToStack and the panel callbacks use, and initSliderUp sets mLayout.
		initView();
		initSliderUp();
		addCatFragmentToStack();

		/* 推送 */
		if (!Utils.hasBind(getApplicationContext())
				&& Tools.getNotifyState(this)) {
			// Push registration runs only when the app is not already bound and notifications are
			// enabled in the settings; the API key comes from manifest meta-data.
			PushManager.startWork(getApplicationContext(),
					0,
					Utils.getMetaValue(HomeActivity.this, "api_key"));
		}

		// Update results are not shown automatically; the listener passes them to Tools.updateTip,
		// and the check itself is delayed 3 seconds after creation.
		UmengUpdateAgent.setUpdateAutoPopup(false); //设为手动弹出升级对话框
		UmengUpdateAgent.setDeltaUpdate(true);
		UmengUpdateAgent.setUpdateListener(listener);
		new Handler().postDelayed(new Runnable() {
			public void run() {
				UmengUpdateAgent.update(activity);
			}
		}, 3000);

	}

	/**
	 * 监听升级操作
	 */
	final UmengUpdateListener listener = new UmengUpdateListener() {
		// Receives the update check's status and response and hands them to Tools.updateTip.
		@Override
		public void onUpdateReturned(int updateStatus,
				UpdateResponse updateInfo) {
			
			Tools.updateTip(activity, updateStatus, updateInfo,false);
			
		}
	};

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads the stored name (info[0]) and avatar URL (info[1]) on every resume, so changes
		// made in other screens appear here.
		MobclickAgent.onResume(this);
		String[] info = SharedPre.getUserInfo(HomeActivity.this);
		if (info[0] != null) {
			user_name.setText(info[0]);
		}
		if (info[1] != null && info[1].contains("http://")) {
			ImageLoader.getInstance().displayImage(info[1], user_photo,
					options);
		}
		// When the player's cover flow exists, it is made visible again and the panel layout is
		// redrawn.
		if (mainPlayerFragment!=null&&mainPlayerFragment.coverFlow!=null) {
			if (mLayout!=null) {
				mLayout.invalidate();
			}
			mainPlayerFragment.coverFlow.setVisibility(View.VISIBLE);
		}
	
	}

	private DrawerAdapter adapter;

	// One row per drawer_list entry; getItem returns null for a position past the end.
	class DrawerAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items != null ? items.length : 0;
		}

		@Override
		public Object getItem(int position) {
			return items != null && items.length > position ? items[position]
					: null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			OrderHolder holder;
			// Row views are reused through the OrderHolder tag, so each field below must be set on
			// every call, not only for new rows.
			if (convertView == null) {
				holder = new OrderHolder();
				convertView = inflater.inflate(R.layout.drawer_item, null);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.di_icon);
				holder.name = (TextView) convertView
						.findViewById(R.id.di_name);

				holder.dw_div = (TextView) convertView.findViewById(R.id.dw_div);
				convertView.setTag(holder);
			} else {
				holder = (OrderHolder) convertView.getTag();
			}
			holder.icon.setImageResource(iconResDefault[position]);
			
			// The divider is visible only on row 3 (History), separating the content tabs from the
			// feedback, rate and settings rows.
			if(position==3){
				holder.dw_div.setVisibility(View.VISIBLE);
			} else {
				holder.dw_div.setVisibility(View.GONE);
			}

			// The row matching currentSelectTab is tinted green; replaceFragment calls
			// notifyDataSetChanged after it changes that value.
			if (position==currentSelectTab) {
				holder.name.setTextColor(getResources().getColor(R.color.green));
			}else {
				holder.name.setTextColor(getResources().getColor(R.color.primary_textcolor_selector));
			}
			holder.name.setText(items[position]);
			
			return convertView;
		}
	}

	// Caches a drawer row's views so getView does not repeat findViewById on reused rows.
	class OrderHolder {
		ImageView icon;
		TextView name;
		TextView dw_div;
	}

	/** 初始化 */
	private void initView() {

		// Returning true consumes every touch on the drawer panel, so taps there do not reach the
		// views underneath.
		findViewById(R.id.left_view).setOnTouchListener(
				new OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
				});

		// 编辑栏目
		nomalView = findViewById(R.id.normal_bar);
		delView = findViewById(R.id.del_bar);
		cancel_btn = (Button) findViewById(R.id.cancel_btn);
		// Leaves edit mode: the delete bar is hidden, the normal bar shown, and the download
		// fragment told that editing is off.
		cancel_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				delView.setVisibility(View.GONE);
				nomalView.setVisibility(View.VISIBLE);
				((DownLoadFragment) tabFragment[SliderType.DOWNLOAD
						.getIndex()]).setEditState(delView.getVisibility() == View.VISIBLE);
			}
		});

		select_list = (ImageButton) findViewById(R.id.select_list);
		select_list.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				((DownLoadFragment) tabFragment[SliderType.DOWNLOAD
						.getIndex()]).selectAll(select_list);
			}
		});

		del_btn = (ImageButton) findViewById(R.id.del_btn);
		// Deletes the selected download items, then leaves edit mode and resets the select-all
		// icon.
		del_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				((DownLoadFragment) tabFragment[SliderType.DOWNLOAD
						.getIndex()]).del();
				MobclickAgent.onEvent(activity, "xz_sc");
				delView.setVisibility(View.GONE);
				nomalView.setVisibility(View.VISIBLE);
				select_list.setImageResource(R.drawable.btn_unselect);
			}
		});

		searchBtn = (ImageButton) findViewById(R.id.search_btn);
		// On the History tab this button clears history after a confirmation (replaceFragment
		// gives it the delete icon); on every other tab it opens search.
		searchBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				if (currentTab==SliderType.HISTORY.getIndex()) {
					mLayout.collapsePanel();
					MobclickAgent.onEvent(activity, "ll_qc");
					delTip();
				} else {
					MobclickAgent.onEvent(activity, "search");
					Intent intent = new Intent(HomeActivity.this,
							SearchActivity.class);
					startActivity(intent);
					HomeActivity.this.overridePendingTransition(R.anim.stay, R.anim.stay);
				}
				
			}
		});

		editBtn = (ImageButton) findViewById(R.id.edit_btn);
		
		menu_dot=(ImageView)findViewById(R.id.menu_dot);
		menu_dot.setVisibility(View.GONE);
		menuImg=findViewById(R.id.menu_img);
		// The menu dot and pulse show when the installed version code is newer than the one saved
		// when the menu was last opened. For example, installed 12 and saved 11 show the dot;
		// opening the menu saves 12 and hides it.
		int version=Tools.getVersionCode(this);
		if (version > SharedPre.getMenuTip(this)) {
			menu_dot.setVisibility(View.VISIBLE);
			scaleAnimation= AnimationUtils.loadAnimation(this, R.anim.button_scale);
			menuImg.startAnimation(scaleAnimation);
		
		}

		fr_cat_back=(TextView) this.findViewById(R.id.fr_cat_back);
		backView = this.findViewById(R.id.back_view);

		backView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// scaleAnimation is non-null only if the dot was shown in this run, so the version
				// is saved only then.
				if (scaleAnimation!=null) {
					menu_dot.setVisibility(View.GONE);
					menuImg.clearAnimation();
					SharedPre.saveMenuTip(activity, Tools.getVersionCode(activity));
				}
				mDrawerLayout.openDrawer(Gravity.LEFT);
			}
		});
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the toggle's indicator after the activity's state has been restored.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Lets the toggle update its drawer icon after the configuration change.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		// Undoes the push made in onCreate.
		if(!VodApp.activities.isEmpty()){
			VodApp.activities.pop();
		}
		
		if(broadcastReceiver!=null){
			unregisterReceiver(broadcastReceiver);
		}
		if(headsetPlugReceiver!=null){
			unregisterReceiver(headsetPlugReceiver);
		}

		// Closes the shared cache that delTip's background thread writes to.
		if (BaseData.cacheInfo != null) {
			BaseData.cacheInfo.close();
		}
		super.onDestroy();
		
	}

	/** 添加fragment 到 stack */
	public void replaceFragment(int index) {
		// Settings and Feedback close the drawer and start their activity 200 ms later, without
		// touching the fragments or currentTab.
		if (index == SliderType.SETTING.getIndex()) {
			mDrawerLayout.closeDrawers();
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					Intent intent = new Intent(HomeActivity.this,
							SettingActivity.class);
					startActivity(intent);
					HomeActivity.this.overridePendingTransition(R.anim.stay, R.anim.stay);
				}
			}, 200);
			
			return;
		}
		if (index == SliderType.FEEDBACK.getIndex()) {
			mDrawerLayout.closeDrawers();
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					Intent intent = new Intent(HomeActivity.this,
							FeedBackActivity.class);
					startActivity(intent);
					HomeActivity.this.overridePendingTransition(R.anim.stay, R.anim.stay);
				}
			}, 200);
			return;
		}
		// Rate opens the store page for this package; if no app handles the market URI, the
		// exception is swallowed and nothing happens.
		if (index == SliderType.SCORE.getIndex()) {
			
			try {
				Intent intent = new Intent("android.intent.action.VIEW");
			intent.setData(Uri.parse("market://details?id=" + this.getPackageName()));
			activity.startActivity(intent);
			}
			catch (Exception e)
			{
			}
			return;
		}
		// Subscribe does nothing unless AcMan reports a login.
		if (index == SliderType.SUBSCRIBE.getIndex()) {
			if (!AcMan.hasLogin(this))
				return;
		}
		mDrawerLayout.closeDrawers();
		mLayout.collapsePanel();
	
		
		// The search button is visible only on Category (search icon) and History (delete icon).
		if (index == SliderType.CAT.getIndex()
				|| index == SliderType.HISTORY.getIndex()) 
		{
			searchBtn.setVisibility(View.VISIBLE);
			if(index == SliderType.CAT.getIndex())
			searchBtn.setImageResource(R.drawable.ic_search_btn);
			else{
				searchBtn.setImageResource(R.drawable.btn_delete);
			}
			
		
		}else {
			searchBtn.setVisibility(View.GONE);
		}

		// The listener is replaced on every call and captures index, so the edit button toggles
		// the delete bar only while Download was the last item picked.
		editBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (index == SliderType.DOWNLOAD.getIndex()) {
					mLayout.collapsePanel();
					
					delView.setVisibility(delView.getVisibility() == View.GONE ? View.VISIBLE
							: View.GONE);
					nomalView.setVisibility(delView.getVisibility() == View.GONE ? View.VISIBLE
							: View.GONE);					
					((DownLoadFragment) tabFragment[index])
							.setEditState(delView.getVisibility() != View.GONE);
					
				}
			}
		});
		// The edit button is visible only on the Download tab.
		if (index == SliderType.DOWNLOAD.getIndex()) { // 下载页面
			editBtn.setVisibility(View.VISIBLE);
		} else {
			editBtn.setVisibility(View.GONE);
		}

		// The highlight is refreshed before the early return, so picking the current tab again
		// still closes the drawer and collapses the panel.
		currentSelectTab = index;
		adapter.notifyDataSetChanged();
		if (currentTab == index) {
			return;
		}
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		// The title bar shows the chosen item's drawer label, with a leading space.
		fr_cat_back.setText(" "+ getResources().getStringArray(R.array.drawer_list)[index]);

		if (index == SliderType.SETTING.getIndex() || //设置
				index == SliderType.FEEDBACK.getIndex() || //反馈
				index == SliderType.SCORE.getIndex()
		) {
			// 不替换到fragment
		} else if (index == SliderType.CAT.getIndex() //分类
				|| index == SliderType.SUBSCRIBE.getIndex() //订阅
				|| index == SliderType.DOWNLOAD.getIndex() //下载
				|| index == SliderType.HISTORY.getIndex() 
				) {
			// Each tab fragment is created and added once; later switches only attach and detach.
			// For example, Category to Download adds slot 2 and detaches slot 0, and going back
			// attaches slot 0 and detaches slot 2.
			if (tabFragment[index] == null) {
				if (index == SliderType.CAT.getIndex()) {
					tabFragment[index] = CatFragment.newInstance(0);
				} else if (index == SliderType.SUBSCRIBE.getIndex()) {
					tabFragment[index] = SubscribeFragment.newInstance();
				} else if (index == SliderType.DOWNLOAD.getIndex()) {
					tabFragment[index] = DownLoadFragment.newInstance();
				} else if (index == SliderType.HISTORY.getIndex()) {
					tabFragment[index] = HistoryFragment.newInstance();
				}

				ft.add(R.id.home_cat, tabFragment[index]);
			}
			for (int i = 0; i < tabFragment.length; i++) {
				if (i == index) {
					ft.attach(tabFragment[index]);
				} else if (tabFragment[i] != null) {
					ft.detach(tabFragment[i]);
				}
			}

			// If the previous tab was Settings, Feedback or Rate and it left a fragment in its
			// slot, that fragment is removed and the slot cleared.
			if (currentTab == SliderType.SETTING.getIndex() ||
					currentTab == SliderType.FEEDBACK.getIndex()
					|| currentTab == SliderType.SCORE.getIndex()) {
				if (tabFragment[currentTab] != null) {
					ft.remove(tabFragment[currentTab]);
					tabFragment[currentTab] = null;
				}
			}

		}

		currentTab = index;
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.commit();
		// Runs the commit at once so the attached fragment can be used as soon as this method
		// returns.
		fm.executePendingTransactions();
	}

	/** 返回到主页框 */
	public void addCatFragmentToStack() {
		// Puts a fresh CatFragment in slot 0 with replace, which clears whatever was in the
		// container, and shows the app name as the title.
		fr_cat_back.setText(" "+ getResources().getString(R.string.app_name));
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		tabFragment[0] = CatFragment.newInstance(0);
		ft.replace(R.id.home_cat, tabFragment[0]);

		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.commit();
		fm.executePendingTransactions();
	}

	/** 进入播放器框 */
	public void addPlayerFragmentToStack() {
		// Creates the player fragment inside the sliding panel's drag view; its drawer callbacks
		// open the left drawer or collapse the panel.
		mainPlayerFragment = MainPlayerFragment.newInstance(1);
		mainPlayerFragment.setDrawerListener(new DrawLister() {
			
			@Override
			public void openLeftDrawer() {
				if (mDrawerLayout != null) {
					mDrawerLayout.openDrawer(Gravity.LEFT);
				}
			}

			@Override
			public void closeDrawer() {
				if(mLayout!=null){
					mLayout.collapsePanel();
				}
			}
		});

		FragmentManager fm = this.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		ft.add(R.id.dragView, mainPlayerFragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.commit();
		// The transaction is executed before autoPlay, so the player fragment is already attached
		// when a push-opened launch starts playback.
		fm.executePendingTransactions();
		
		System.out.println("========isNotice======="+isNotice);
		if (isNotice) {// 如果是点推送消息进入主页
			mainPlayerFragment.autoPlay();
		}
	}

	private void initSliderUp() {

		// The player fragment is added before mLayout is looked up, which is why the DrawLister
		// callbacks check mLayout for null.
		addPlayerFragmentToStack();

		mLayout = (MySlidingUpPanelLayout) findViewById(R.id.sliding_layout);
		mLayout.setEnableDragViewTouchEvents(true);
		mLayout.setPanelSlideListener(new MySlidingUpPanelLayout.PanelSlideListener() {
			@Override
			public void onPanelSlide(View panel, float slideOffset) {
				if (mainPlayerFragment != null) {
					// Passes each slide offset to the player so its UI can follow the drag; a null
					// first argument is passed through as given.
					mainPlayerFragment.updatePlayerUi(null, slideOffset);
				}
			}

			@Override
			public void onPanelExpanded(View panel) {

				// resumeUi runs on every expand except the one started by the my_channel row.
				if (!isClickLook) {
					
					mainPlayerFragment.resumeUi();
				}
				isClickLook=false;
				// Expanding shows the app name as the title; on the Download tab it also leaves
				// edit mode and stops the list refresh.
				VodApp.isNeedMovePage=true;
				fr_cat_back.setText(" "+getResources().getString(R.string.app_name));
				if (currentTab == SliderType.DOWNLOAD.getIndex()) {
					delView.setVisibility(View.GONE);
					nomalView.setVisibility(View.VISIBLE);
					select_list.setImageResource(R.drawable.btn_unselect);
					
					cancelEdit();
				}
				if(currentTab == SliderType.DOWNLOAD.getIndex()){
					((DownLoadFragment) tabFragment[currentTab]).stopRefresh();
				}
				
			}

			@Override
			public void onPanelCollapsed(View panel) {
				// Collapsing restores the current tab's label and, on the Download tab, restarts
				// the list refresh stopped on expand.
				VodApp.isNeedMovePage=false;
				
				fr_cat_back.setText(" "+getResources().getStringArray(R.array.drawer_list)[currentTab]);
				if(currentTab == SliderType.DOWNLOAD.getIndex()){
					((DownLoadFragment) tabFragment[currentTab]).startRefresh();
				}
			}

			@Override
			public void onPanelAnchored(View panel) {
			}

			@Override
			public void onPanelHidden(View panel) {
			}
		});

	}

	// 编辑转态下取消
	public void cancelEdit() {
		// Resets the select-all icon and both bars, then tells the download fragment that editing
		// is off.
		select_list.setImageResource(R.drawable.btn_unselect);
		delView.setVisibility(View.GONE);
		nomalView.setVisibility(View.VISIBLE);
		((DownLoadFragment) tabFragment[SliderType.DOWNLOAD.getIndex()])
				.setEditState(delView.getVisibility() == View.VISIBLE);
	}

	@Override
	public void onBackPressed() {
		// 如果滑动条没有关闭侧滑菜单没有close 直接close侧菜单
		mDrawerLayout.closeDrawers();
		
		// Back closes the drawers first, then leaves download edit mode if it is showing, else
		// collapses an expanded panel, and only otherwise asks to exit.
		if (currentTab == SliderType.DOWNLOAD.getIndex() && delView.getVisibility() == View.VISIBLE) {
			((DownLoadFragment) tabFragment[SliderType.DOWNLOAD.getIndex()])
					.setEditState(false);
			// delView is visible here, so this toggle hides it and shows the normal bar.
			delView.setVisibility(delView.getVisibility() == View.GONE ? View.VISIBLE
					: View.GONE);
			nomalView.setVisibility(delView.getVisibility() == View.GONE ? View.VISIBLE
					: View.GONE);
		} else if (mLayout != null && mLayout.isPanelExpanded()) {
			mLayout.collapsePanel();
		} else {
			exitAppTip();
		}
	}

	// Exit ends the app through VodApp.exitApp; "continue playing" only moves the task to the
	// background, so playback can go on.
	private void exitAppTip() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getResources().getString(R.string.dialog_tip_title));
		dialog.setMessage(getResources().getString(R.string.exit_app));
		dialog.setPositiveButton(getResources().getString(R.string.exit), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				Map<String, String> map_value = new HashMap<String, String>();
				map_value.put("退出", "退出");
				MobclickAgent.onEvent(activity, "exit",map_value);
				VodApp.exitApp();
			}

		});

		dialog.setNegativeButton(getResources().getString(R.string.continue_play), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				Map<String, String> map_value = new HashMap<String, String>();
				map_value.put("退出", "继续播放");
				MobclickAgent.onEvent(activity, "exit",map_value);
				
				moveTaskToBack(true);
			}
		});
		dialog.show();
	}

	// 确认后清除收听历史
	private void delTip() {
		// After confirmation the History fragment's list is cleared on the UI thread, then
		// server-side and cached history are deleted on a background thread.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getResources().getString(R.string.dialog_tip_title));
		dialog.setMessage("您确定要清除历史记录吗?");
		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				((HistoryFragment) tabFragment[SliderType.HISTORY.getIndex()]).delHistory();
				new Thread(new Runnable() {

					@Override
					public void run() {
						NetUtil.delHistory(activity);
						BaseData.cacheInfo.clearHistory();
					}
				}).start();
			}
		});
		dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.show();
	}

	// Sets the select-all icon from the list the download fragment shows: downloading jobs when
	// its currentTab is 0, local items otherwise. The icon is "selected" only if the list is
	// non-empty and every item is marked; for example, 3 jobs with 2 marked give "unselected". A
	// null list leaves the icon unchanged.
	public void setDelAllState() {

		
		if(((DownLoadFragment) tabFragment[SliderType.DOWNLOAD.getIndex()]).currentTab==0){ //下载管理
			List<DownloadJob> list = VodApp.downloadingList;
			
			boolean isAll = true;
			if(list!=null){
				if(list.size()==0){
					select_list.setImageResource(R.drawable.btn_unselect);
				}else{
					for (int i = 0; i < list.size(); i++) {
						if (!list.get(i).isDelSelect()) {
							isAll = false;
							break;
						}
					}
					
					if(isAll){
						select_list.setImageResource(R.drawable.btn_selected);
					}else{
						select_list.setImageResource(R.drawable.btn_unselect);
					}
				}
			}
		}else{
			
			List<LocalSp> list = DownLoadFragment.spList;
			boolean isAll = true;
			if(list!=null){
				if(list.size()==0){
					select_list.setImageResource(R.drawable.btn_unselect);
				}else{
					for (int i = 0; i < list.size(); i++) {
						if (!list.get(i).isSelected()) {
							isAll = false;
							break;
						}
					}
					
					if(isAll){
						select_list.setImageResource(R.drawable.btn_selected);
					}else{
						select_list.setImageResource(R.drawable.btn_unselect);
					}
				}
			}
		}
		
		//全选结束
		select_list.invalidate();
	
		
	}
	
	// Set in initView only when the menu dot is shown; backView's click checks it to decide
	// whether to save the version.
	private Animation scaleAnimation;
	
	/** 侧滑Item */
	enum SliderType {
		/**
		 * Indexes equal drawer row positions, tabFragment slots and iconResDefault order, so
		 * reordering one requires reordering all of them.
		 */
		CAT(0),
		SUBSCRIBE(1),
		DOWNLOAD(2),
		HISTORY(3),
		FEEDBACK(4),
		SCORE(5),
		SETTING(6);

		private int index;

		SliderType(int index) {
			this.index = index;
		}

		public int getIndex() {
			return index;
		}

	}

	
	// Created in the response handler's onStart and dismissed in onSuccess and onFailure.
	ProgressDialog dialog;
	@Override
	public Header[] getRequestHeaders() {
		// Always returns an empty header array.
		ArrayList<Header> headers=new ArrayList<Header>();
		return headers.toArray(new Header[headers.size()]);
	}

	// Returns a new handler each call: onStart shows a progress dialog and a toast, success shows
	// a toast, and failure logs the headers, status, exception and body.
	@Override
	public ResponseHandlerInterface getResponseHandler() {
	
		// Initialized instance of AsyncHttpResponseHandler
	    return new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				Toast.makeText(HomeActivity.this, "success", Toast.LENGTH_SHORT).show();
				dialog.dismiss();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
				dialog.dismiss();
				Log.e(TAG, String.valueOf(headers));
	            Log.e(TAG, statusCode+"");
	            Log.e(TAG, e.toString());
	            // The error body is logged only when present and is decoded with the platform
	            // default charset.
	            if(errorResponse!=null)
	            Log.e(TAG, new String(errorResponse));
				
			}

			@Override
			public void onStart() {
				// called before request is started
				 dialog = new ProgressDialog(HomeActivity.this);
				 dialog.setCancelable(true);
				 dialog.setCanceledOnTouchOutside(false);
				 dialog.setMessage("加载中...");
				 dialog.show();
				 Toast.makeText(HomeActivity.this, "statrt", Toast.LENGTH_SHORT).show();
				super.onStart();
			}

			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				super.onProgress(bytesWritten, totalSize);
			}

	    };
	}
}
