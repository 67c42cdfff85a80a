/*
 * Holds the app-wide state and the playback proxy. onCreate stores the static instance, configures
 * the image loader, builds the download manager, opens the cache and restores two saved lists from
 * JSON preferences; the static lists and flags are read and written by screens across the app.
 * getPlayerEngineInterface() hands out the IntentPlayerEngine, which forwards each call to the
 * engine stored through setConcretePlayerEngine, or starts PlayerService with an action while none
 * is stored. exitApp undoes this: it stops the engine and both services, replaces the download
 * pool, cancels all notices and finishes every activity on the stack.
 */
package com.elritia.fm.meiting;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.elritia.vod.api.Playlist;
import com.elritia.vod.cache.CacheInfo;
import com.elritia.vod.download.DownloadJob;
import com.elritia.vod.download.DownloadManager;
import com.elritia.vod.download.DownloadManagerImpl;
import com.elritia.vod.entity.MusicData;
import com.elritia.vod.media.PlayerEngine;
import com.elritia.vod.media.PlayerEngineListener;
import com.elritia.vod.service.DownloadService;
import com.elritia.vod.service.PlayerService;
import com.elritia.vod.util.BaseData;
import com.elritia.vod.util.SharedPre;
import com.loopj.android.http.AsyncHttpClient;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArrayList;

public class VodApp extends Application {
	public static final String TAG = "VodApp";

	/**
	 * Screens push themselves in onCreate and remove themselves in onDestroy (see AboutActivity
	 * and FeedBackActivity); exitApp finishes each entry and then clears the stack.
	 */
	public static Stack<Activity> activities = new Stack<Activity>();
	/**
	 * onCreate replaces this with the list parsed from SharedPre, so it is empty when nothing
	 * valid is saved.
	 */
	public static ArrayList<String> subZjIds = new ArrayList<String>();
	/**
	 * Replaced in onCreate from the saved recommend JSON, and again by the launcher's preload when
	 * it fetches a fresh recommend list.
	 */
	public static ArrayList<MusicData> myMusicDatas = new ArrayList<MusicData>();
	// Download threads change it while the UI iterates over it.
	public static List<DownloadJob> downloadingList = new CopyOnWriteArrayList<DownloadJob>();
	/**
	 * The launcher inserts a pushed track at this index of the list it plays.
	 */
	public static int currentPos = 0;
	public static int page = 1;
	public static boolean isPause = false;
	public static boolean isPagerBackground = true;
	public static boolean isMyMusic = false;
	public static boolean isNeedMovePage = false;

	/**
	 * Assigned in onCreate; getInstance() returns null before that.
	 */
	private static VodApp instance;

	/** The engine owned by PlayerService while it runs, else null. */
	private PlayerEngine mConcretePlayerEngine;
	/**
	 * Written by the proxy's setListener and read through fetchPlayerEngineListener, so a listener
	 * can be set before any concrete engine exists.
	 */
	private PlayerEngineListener mPlayerEngineListener;
	/** The playlist last opened through the proxy; PlayerService syncs to it. */
	private volatile Playlist mPlaylist;
	/**
	 * The single proxy handed out by getPlayerEngineInterface(), so all callers share one
	 * instance.
	 */
	private final PlayerEngine mIntentPlayerEngine = new IntentPlayerEngine();
	private DownloadManager mDownloadManager;
	/**
	 * Created lazily by getAsyncHttpClient().
	 */
	private AsyncHttpClient mAsyncHttpClient;

	public static VodApp getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first, before the steps that follow run.
		instance = this;
		initImageLoader();
		mDownloadManager = new DownloadManagerImpl(this);

		BaseData.cacheInfo = CacheInfo.newCacheUserInfo(this);
		// The cache is opened once per process here.
		BaseData.cacheInfo.open();

		// parseList never returns null, so callers can use these lists without a null check.
		subZjIds = parseList(SharedPre.getSubZjIds(this), String.class);
		myMusicDatas = parseList(SharedPre.getRecommandStr(this), MusicData.class);
	}

	private void initImageLoader() {
		// RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888, halving bitmap memory;
		// considerExifParams applies the EXIF orientation when decoding.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.defaultDisplayImageOptions(defaultOptions)
				.diskCache(new UnlimitedDiskCache(new File(getCacheDir(), "images")))
				.build();
		ImageLoader.getInstance().init(config);
	}

	/**
	 * Parses a JSON array into a new mutable ArrayList; a JSONException is printed and gives an
	 * empty list, as does a null result. For example, ["a","b"] with String.class gives [a, b].
	 */
	private static <T> ArrayList<T> parseList(String json, Class<T> clazz) {
		List<T> list = null;
		try {
			list = JSONArray.parseArray(json, clazz);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Copies into an ArrayList because parseArray declares only List, while the fields need
		// ArrayList.
		return list == null ? new ArrayList<T>() : new ArrayList<T>(list);
	}

	/**
	 * Stops playback and downloads, removes the notices and closes every screen. The process
	 * stays; the launcher starts the app again.
	 */
	public static void exitApp() {
		VodApp app = getInstance();
		// The engine is stopped first, then the service that owns it.
		if (app.mConcretePlayerEngine != null) {
			app.mConcretePlayerEngine.stop();
		}
		app.stopService(new Intent(app, PlayerService.class));

		// Each tracked job is flagged as not downloading before the pool's threads are
		// interrupted.
		for (DownloadJob job : downloadingList) {
			job.setDownloading(false);
		}
		// shutdownNow interrupts running tasks and drops queued ones; a shut-down executor accepts
		// no new tasks, so a fresh pool replaces it for later downloads.
		BaseData.downloadExecutor.shutdownNow();
		BaseData.downloadExecutor = BaseData.newDownloadPool();
		app.stopService(new Intent(app, DownloadService.class));

		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.cancelAll();

		for (Activity activity : activities) {
			activity.finish();
		}
		// clear() empties the stack at once instead of waiting for each screen's onDestroy.
		activities.clear();
		app.sendBroadcast(new Intent("com.elritia.vod.exit"));
		// The launcher sets this back to true on its next start.
		BaseData.hasStarted = false;
	}

	public PlayerEngine getPlayerEngineInterface() {
		return mIntentPlayerEngine;
	}

	public void setPlayerEngineListener(PlayerEngineListener listener) {
		// Goes through the proxy so the listener is always stored and a running engine is rebound.
		mIntentPlayerEngine.setListener(listener);
	}

	public PlayerEngineListener fetchPlayerEngineListener() {
		return mPlayerEngineListener;
	}

	public void setConcretePlayerEngine(PlayerEngine engine) {
		mConcretePlayerEngine = engine;
	}

	public Playlist fetchPlaylist() {
		return mPlaylist;
	}

	public DownloadManager getDownloadManager() {
		return mDownloadManager;
	}

	public AsyncHttpClient getAsyncHttpClient() {
		// Created on the first call and reused after that; BaseFragmentActivity hands out this
		// same client.
		if (mAsyncHttpClient == null) {
			mAsyncHttpClient = new AsyncHttpClient();
		}
		return mAsyncHttpClient;
	}

	/**
	 * Hands each call to PlayerService's engine when it runs. Before that, play, next, prev and
	 * skipTo start PlayerService with the matching action once a playlist is open; the service
	 * opens {@link #fetchPlaylist()} first.
	 */
	private class IntentPlayerEngine implements PlayerEngine {

		@Override
		public void openPlaylist(Playlist list) {
			// Only stores the list; a running engine receives it at the next play, next, prev or
			// skipTo, through syncPlaylist.
			mPlaylist = list;
		}

		@Override
		public Playlist getPlaylist() {
			return mPlaylist;
		}

		@Override
		public void play() {
			if (mConcretePlayerEngine != null) {
				syncPlaylist();
				mConcretePlayerEngine.play();
			} else if (mPlaylist != null) {
				// With no engine and no playlist, the call does nothing.
				startAction(PlayerService.ACTION_PLAY);
			}
		}

		@Override
		public void next() {
			if (mConcretePlayerEngine != null) {
				syncPlaylist();
				mConcretePlayerEngine.next();
			} else if (mPlaylist != null) {
				startAction(PlayerService.ACTION_NEXT);
			}
		}

		@Override
		public void prev() {
			if (mConcretePlayerEngine != null) {
				syncPlaylist();
				mConcretePlayerEngine.prev();
			} else if (mPlaylist != null) {
				startAction(PlayerService.ACTION_PREV);
			}
		}

		@Override
		public void skipTo(int index) {
			if (mConcretePlayerEngine != null) {
				syncPlaylist();
				mConcretePlayerEngine.skipTo(index);
			} else if (mPlaylist != null) {
				// select ignores an out-of-range index, so in that case the current selection
				// plays.
				mPlaylist.select(index);
				startAction(PlayerService.ACTION_PLAY);
			}
		}

		@Override
		public void pause() {
			// pause and stop never start the service; with no engine they do nothing.
			if (mConcretePlayerEngine != null) {
				mConcretePlayerEngine.pause();
			}
		}

		@Override
		public void stop() {
			if (mConcretePlayerEngine != null) {
				mConcretePlayerEngine.stop();
			}
		}

		@Override
		public int getDuration() {
			// Reports 0 while no engine is set.
			return mConcretePlayerEngine != null ? mConcretePlayerEngine
					.getDuration() : 0;
		}

		@Override
		public boolean isPlaying() {
			return mConcretePlayerEngine != null
					&& mConcretePlayerEngine.isPlaying();
		}

		@Override
		public boolean isPreparing() {
			return mConcretePlayerEngine != null
					&& mConcretePlayerEngine.isPreparing();
		}

		@Override
		public void forward(int time) {
			if (mConcretePlayerEngine != null) {
				mConcretePlayerEngine.forward(time);
			}
		}

		@Override
		public void rewind(int time) {
			if (mConcretePlayerEngine != null) {
				mConcretePlayerEngine.rewind(time);
			}
		}

		@Override
		public void setListener(PlayerEngineListener listener) {
			// Stored even with no engine; ACTION_BIND_LISTENER is sent only while an engine is
			// set.
			mPlayerEngineListener = listener;
			if (mConcretePlayerEngine != null) {
				startAction(PlayerService.ACTION_BIND_LISTENER);
			}
		}

		@Override
		public void onPlaying() {
			if (mConcretePlayerEngine != null) {
				mConcretePlayerEngine.onPlaying();
			}
		}

		/** Same rule as PlayerService.updatePlaylist: reopen only a different Playlist. */
		private void syncPlaylist() {
			// Compares by reference, so a distinct Playlist with equal tracks is still reopened; a
			// null mPlaylist leaves the engine's list as it is.
			if (mPlaylist != null
					&& mConcretePlayerEngine.getPlaylist() != mPlaylist) {
				mConcretePlayerEngine.openPlaylist(mPlaylist);
			}
		}

		private void startAction(String action) {
			Intent intent = new Intent(VodApp.this, PlayerService.class);
			intent.setAction(action);
			startService(intent);
		}
	}
}
