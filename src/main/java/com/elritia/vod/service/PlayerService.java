/*
 * Runs audio playback in a foreground service and keeps a status-bar notification in step with it.
 * onCreate builds the player engine, hands it to VodApp, registers a receiver for the
 * notification's button broadcasts, and posts the notification before calling startForeground.
 * Engine events arrive at mLocalEngineListener. It swaps the play/pause icon, takes or releases a
 * Wi-Fi lock, and forwards each event to the listener fetched from VodApp. Track text and cover
 * art are written into the shared RemoteViews fields, and the notification is reposted under
 * notificationId after each change. Start intents and broadcasts both drive the engine, which
 * shares the playlist held by VodApp.
 */
package com.elritia.vod.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.elritia.fm.meiting.R;
import com.elritia.fm.meiting.VodApp;
import com.elritia.vod.BaseFragmentActivity;
import com.elritia.vod.api.Playlist;
import com.elritia.vod.entity.MusicData;
import com.elritia.vod.media.MediaUtil;
import com.elritia.vod.media.PlayerEngine;
import com.elritia.vod.media.PlayerEngineImpl;
import com.elritia.vod.media.PlayerEngineListener;
import com.elritia.vod.net.NetUtil;
import com.elritia.vod.net.Parmas;
import com.elritia.vod.util.AcMan;
import com.elritia.vod.util.SharedPre;
import com.elritia.vod.util.Tools;

public class PlayerService extends Service {
	private static final int PLAYING_NOTIFY_ID = 667667;
	public static final String ACTION_STOP = "stop";
	public static final String ACTION_BIND_LISTENER = "bind_listener";
	public static final String ACTION_PLAY = "play";
	public static final String ACTION_UPDATE_UI = "updata.ui";
	public static final String ACTION_PREV = "prev";
	public static final String ACTION_NEXT = "next";
	public static final String ACTION_SKIP = "skip";
	public static final String ACTION_PLAYING = "playing";
	public static final String ACTION_EXIT = "exit";
	public static final String ACTION_SUB = "subscribe";
	private TelephonyManager mTelephonyManager;
	private PhoneStateListener mPhoneStateListener;

	/**
	 * Public and static, so code outside this service can post or cancel through the same manager.
	 * It is set in onCreate.
	 */
	public static NotificationManager mNotificationManager;
	private WifiManager mWifiManager;
	/**
	 * Created non-reference-counted in onCreate, so the single release in onTrackStop frees it
	 * however many times onTrackStart acquired it.
	 */
	private WifiManager.WifiLock mWifiLock;
	private NotificationCompat.Builder mBuilder;

	private PlayerEngine mPlayerEngine;
	/**
	 * Supplied by VodApp and possibly null, so every forward below checks it first. It is fetched
	 * again on ACTION_BIND_LISTENER.
	 */
	private PlayerEngineListener mRemoteEngineListener;

	/**
	 * Engine callbacks land here first. Each one updates service-side state such as icons and the
	 * Wi-Fi lock, then passes the event on to mRemoteEngineListener when one is set.
	 */
	private PlayerEngineListener mLocalEngineListener = new PlayerEngineListener() {

		@Override
		public void onTrackBuffering(int percent) {
			if (mRemoteEngineListener != null) {
				mRemoteEngineListener.onTrackBuffering(percent);
			}
		}

		@Override
		public void onTrackChanged(final Playlist playlist, MusicData entry) {
			if (mRemoteEngineListener != null) {
				mRemoteEngineListener.onTrackChanged(playlist, entry);
			}

		}

		@Override
		public void onTrackProgress(int seconds) {
			if (mRemoteEngineListener != null) {
				mRemoteEngineListener.onTrackProgress(seconds);
			}
		}

		@Override
		public void onTrackStop() {

			// Below Honeycomb the notification uses normal_bar with no buttons, so there is no
			// icon to swap. On newer versions sviews's play button shows the play icon after a
			// stop, and from Jelly Bean so does the expanded view's backward button, the one wired
			// to ACTION_PLAY.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

				sviews.setImageViewResource(R.id.play,
						android.R.drawable.ic_media_play);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					views.setImageViewResource(R.id.backward,
							android.R.drawable.ic_media_play);
				}
				mNotificationManager.notify(notificationId, notification);
			}

			// Releases the lock taken in onTrackStart. Because the lock is not reference-counted,
			// one release is enough.
			mWifiLock.release();
			mNotificationManager.cancel(PLAYING_NOTIFY_ID);

			if (mRemoteEngineListener != null) {
				mRemoteEngineListener.onTrackStop();
			}
		}

		@Override
		public boolean onTrackStart() {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

				sviews.setImageViewResource(R.id.play,
						android.R.drawable.ic_media_pause);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					views.setImageViewResource(R.id.backward,
							android.R.drawable.ic_media_pause);
				}
				mNotificationManager.notify(notificationId, notification);
			}

			// Taken before the checks below decide whether playback may proceed.
			mWifiLock.acquire();

			// Playback may start only if the remote listener agrees and the
			// Wi-Fi-only and roaming preferences allow it.
			boolean ok = mRemoteEngineListener == null
					|| mRemoteEngineListener.onTrackStart();
			if (ok) {
				// wifi_only defaults to false. When it is set and Wi-Fi is disabled, start is
				// refused: wifi_only true with Wi-Fi off gives false.
				final boolean wifiOnly = PreferenceManager
						.getDefaultSharedPreferences(PlayerService.this)
						.getBoolean("wifi_only",
								false);
				if (wifiOnly && !mWifiManager.isWifiEnabled())
					ok = false;
			}
			if (ok) {
				// roaming_protection defaults to true. With no stored value, Wi-Fi off and the
				// phone roaming, playback is refused. With Wi-Fi on, roaming is never checked.
				final boolean roamingProtection = PreferenceManager
						.getDefaultSharedPreferences(PlayerService.this)
						.getBoolean("roaming_protection",
								true);
				if (!mWifiManager.isWifiEnabled() && roamingProtection
						&& mTelephonyManager.isNetworkRoaming())
					ok = false;
			}
			// The result goes back to the engine as its answer. With a null remote listener, only
			// the two preferences decide it.
			return ok;
		}

		@Override
		public void onTrackPause() {

			// Pausing shows the play icon as a stop does, but keeps the Wi-Fi lock and leaves the
			// notification in place.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

				sviews.setImageViewResource(R.id.play,
						android.R.drawable.ic_media_play);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					views.setImageViewResource(R.id.backward,
							android.R.drawable.ic_media_play);
				}
				mNotificationManager.notify(notificationId, notification);
			}

			if (mRemoteEngineListener != null) {
				mRemoteEngineListener.onTrackPause();
			}
		}

		@Override
		public void onTrackStreamError() {

			// A stream error resets the icon to play, informs the remote listener, then shows a
			// short error toast from the service context.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

				sviews.setImageViewResource(R.id.play,
						android.R.drawable.ic_media_play);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					views.setImageViewResource(R.id.backward,
							android.R.drawable.ic_media_play);
				}
				mNotificationManager.notify(notificationId, notification);
			}

			if (mRemoteEngineListener != null) {
				mRemoteEngineListener.onTrackStreamError();
			}

			Toast.makeText(PlayerService.this, "播放出错!", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onTotalDuration(int dur) {
			if (mRemoteEngineListener != null) {
				mRemoteEngineListener.onTotalDuration(dur);
			}
		}

		@Override
		public void onPlaying() {
			if (mRemoteEngineListener != null) {
				mRemoteEngineListener.onPlaying();
			}
		}

	};
	/**
	 * The base context, set in onCreate and passed to the notification builders and image
	 * callbacks.
	 */
	private Context context;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can be started but not bound. Callers reach it through
		// start intents and broadcasts.
		return null;
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate() {
		// These are the actions the notification buttons broadcast, plus ACTION_SKIP and
		// ACTION_UPDATE_UI. ACTION_STOP and ACTION_BIND_LISTENER arrive only through onStart.
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_EXIT);
		filter.addAction(ACTION_PLAY);
		filter.addAction(ACTION_PREV);
		filter.addAction(ACTION_NEXT);
		filter.addAction(ACTION_SKIP);
		filter.addAction(ACTION_UPDATE_UI);
		filter.addAction(ACTION_SUB);
		// The receiver takes only broadcasts from this app. The notification's PendingIntents are
		// this app's own.
		Tools.registerOwnReceiver(this, playBroadcastReceiver, filter);
		context = this.getBaseContext();
		mPlayerEngine = new PlayerEngineImpl();
		mPlayerEngine.setListener(mLocalEngineListener);
		mTelephonyManager = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Any non-idle call state, ringing or off-hook, pauses playback. Returning to idle does
		// not resume it.
		mPhoneStateListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				if (state != TelephonyManager.CALL_STATE_IDLE
						&& mPlayerEngine != null) {
					mPlayerEngine.pause();
				}
			}
		};
		mTelephonyManager.listen(mPhoneStateListener,
				PhoneStateListener.LISTEN_CALL_STATE);

		// Order matters here. mBuilder must exist before buildNotification reads it, and the views
		// and sviews it creates must exist before initNotify writes track text into them.
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mBuilder = buildNotificationBuilder(context);
		notification = buildNotification(context);
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		mWifiLock = mWifiManager.createWifiLock(VodApp.TAG);
		mWifiLock.setReferenceCounted(false);
		// Publishes the engine to VodApp and takes whatever listener VodApp holds now. That
		// listener may still be null.
		VodApp.getInstance().setConcretePlayerEngine(mPlayerEngine);
		mRemoteEngineListener = VodApp.getInstance()
				.fetchPlayerEngineListener();
		// Built before initNotify, which passes these options to the image loader. Loading,
		// empty-URI and failure states all show zj_default_bg, and RGB_565 uses two bytes per
		// pixel.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.zj_default_bg)
				.showImageForEmptyUri(R.drawable.zj_default_bg)
				.showImageOnFail(R.drawable.zj_default_bg).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		initNotify();
		mNotificationManager.notify(notificationId, notification);
		// The same id is used for the post and for startForeground, so the posted notification
		// becomes the foreground one.
		startForeground(notificationId, notification);
	}

	BroadcastReceiver playBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (ACTION_EXIT.equals(action)) {
				VodApp.exitApp();
			} else if (ACTION_PLAY.equals(action)) {
				System.out.println("=======mPlayerEngine.isPlaying()======="
						+ mPlayerEngine.isPlaying());
				// Toggles playback: a playing engine pauses, and any other state plays.
				if (mPlayerEngine.isPlaying()) {
					mPlayerEngine.pause();
				} else {
					mPlayerEngine.play();
				}
			} else if (ACTION_UPDATE_UI.equals(action)) {
				updateNotify();
			} else if (ACTION_PREV.equals(action)) {

				// While the pager UI is in front, the step is handed to it by broadcast. In the
				// background the service moves VodApp.currentPos itself, and at 0 nothing happens,
				// which keeps the index from going negative.
				if (!VodApp.isPagerBackground) {

					Intent it = new Intent("com.elritia.vod.PRE");
					sendBroadcast(it);
				} else {
					if (VodApp.currentPos > 0) {
						VodApp.currentPos--;
						mPlayerEngine.prev();
					}
				}
				// The notification is refreshed in both cases, from whatever track the engine now
				// has selected.
				updateNotify();
			} else if (ACTION_NEXT.equals(action)) {
				if (!VodApp.isPagerBackground) {
					Intent it = new Intent("com.elritia.vod.NEXT");
					sendBroadcast(it);
				} else {
					// Bounded by the list length: with 5 tracks and currentPos 4, the test 4 < 4
					// fails and the position stays.
					if (VodApp.currentPos < MediaUtil
							.getCurrentMusicDataListLength() - 1) {
						VodApp.currentPos++;
						mPlayerEngine.next();
					}
				}
				updateNotify();
			} else if (ACTION_SUB.equals(action)) {
				// zjId is read before the login check, so this branch needs a playlist with a
				// selected track even for a logged-out user.
				String zjId = mPlayerEngine.getPlaylist().getSelectedTrack()
						.getZjId();
				if (AcMan.hasLogin(context)) {
					// A logged-in user with no stored id falls back to "-1". The v parameter is
					// the MD5 of a fixed prefix followed by userId and zjId, so userId 7 and zjId
					// 12 hash the prefix plus "712".
					String userId = SharedPre.getUserId(context) == null ? "-1"
							: SharedPre.getUserId(context);
					String key = "SIGN_SALT_PLACEHOLDER" + userId
							+ zjId;
					NetUtil.subcribe(context, Tools.hasSub(zjId),
							new Parmas("uId", userId), new Parmas("zjId", zjId),
							new Parmas("v", Tools.MD5(key)));
				}
			} else if (ACTION_SKIP.equals(action)) {
				// A missing index extra defaults to 0, the first track.
				int index = intent.getIntExtra("index", 0);
				mPlayerEngine.skipTo(index);
			} 
		}
	};




	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				Log.i(VodApp.TAG, "Player Service onStart - " + action);
				if (action.equals(ACTION_STOP)) {
					// stopSelfResult stops the service only if startId is the newest start
					// request, so a later start keeps it alive.
					stopSelfResult(startId);
				} else if (action.equals(ACTION_BIND_LISTENER)) {
					mRemoteEngineListener = VodApp.getInstance()
							.fetchPlayerEngineListener();
				} else {
					// Any other action first syncs the engine with VodApp's playlist. An
					// unrecognised action does only that.
					updatePlaylist();
					if (action.equals(ACTION_PLAY)) {
						mPlayerEngine.play();
					} else if (action.equals(ACTION_NEXT)) {
						mPlayerEngine.next();
					} else if (action.equals(ACTION_PREV)) {
						mPlayerEngine.prev();
					}
				}

			}

		}
	}

	/**
	 * The comparison is by reference, so the engine reopens only when VodApp holds a different
	 * Playlist object, not when the same one has changed contents.
	 */
	private void updatePlaylist() {
		if (mPlayerEngine.getPlaylist() != VodApp.getInstance()
				.fetchPlaylist()) {
			mPlayerEngine.openPlaylist(VodApp.getInstance().fetchPlaylist());
		}
	}



	@Override
	public void onDestroy() {
		// The field is set at construction, so the receiver registered in onCreate is removed
		// here.
		if (playBroadcastReceiver != null) {
			unregisterReceiver(playBroadcastReceiver);
		}
		Log.i(VodApp.TAG, "Player Service onDestroy");
		// VodApp drops its engine reference before the engine stops. The field is then nulled, and
		// the call-state listener and updateNotify both check for null before using it.
		VodApp.getInstance().setConcretePlayerEngine(null);
		mPlayerEngine.stop();
		mPlayerEngine = null;
		mTelephonyManager.listen(mPhoneStateListener,
				PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}

	private NotificationCompat.Builder buildNotificationBuilder(Context context) {
		// Tapping the notification body opens BaseFragmentActivity. FLAG_ACTIVITY_NEW_TASK is
		// needed because the start comes from outside an activity.
		Intent i = new Intent();
		i.setClass(this, BaseFragmentActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i, 0);

		return new NotificationCompat.Builder(context).setAutoCancel(false)
				.setSmallIcon(R.drawable.ic_notify_flag)
				.setColor(Color.CYAN)
				.setContentIntent(contentIntent);
	}

	public static final int notificationId = 18;
	Notification notification ;
	
	RemoteViews views ;
	RemoteViews sviews ;
	@SuppressLint("NewApi")
	public Notification buildNotification(Context context) {
		Notification notification = mBuilder.build();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				views = 
						new RemoteViews(context.getPackageName(), 
								R.layout.notification_expanded);

				// Each button gets its own broadcast PendingIntent. They share request code 0 but
				// differ by action, so none replaces another.
				Intent it = new Intent(ACTION_EXIT);
				PendingIntent pi = PendingIntent.getBroadcast(context, 0, it, 0);
				views.setOnClickPendingIntent(R.id.close, pi);

				it = new Intent(ACTION_PLAY);
				pi = PendingIntent.getBroadcast(context, 0, it, 0);
				// backward carries the play/pause toggle, which is why the engine callbacks swap
				// its icon.
				views.setOnClickPendingIntent(R.id.backward, pi);

				it = new Intent(ACTION_PREV);
				pi = PendingIntent.getBroadcast(context, 0, it, 0);
				views.setOnClickPendingIntent(R.id.play_pre, pi);

				it = new Intent(ACTION_NEXT);
				pi = PendingIntent.getBroadcast(context, 0, it, 0);
				views.setOnClickPendingIntent(R.id.play_next, pi);

				it = new Intent(ACTION_SUB);
				pi = PendingIntent.getBroadcast(context, 0, it, 0);
				views.setOnClickPendingIntent(R.id.subscribe, pi);
				notification.bigContentView = views;
			}			
			sviews = new RemoteViews(context.getPackageName(),
					R.layout.statusbar);
			 Intent it  = new Intent(ACTION_EXIT);
			 PendingIntent pi = PendingIntent.getBroadcast(context, 0, it,
						0);
			sviews.setOnClickPendingIntent(R.id.close, pi);
			
			it = new Intent(ACTION_PLAY);
			pi = PendingIntent.getBroadcast(context, 0, it, 0);
			sviews.setOnClickPendingIntent(R.id.play, pi);
			
			it = new Intent(ACTION_NEXT);
			pi = PendingIntent.getBroadcast(context, 0, it, 0);
			// The compact layout's skip button sends ACTION_NEXT, the same action as the expanded
			// next button.
			sviews.setOnClickPendingIntent(R.id.skip, pi);
			notification.contentView = sviews;
			// FLAG_NO_CLEAR keeps the notification when the user clears all. Below Honeycomb it
			// cancels on tap instead.
			notification.flags = Notification.FLAG_NO_CLEAR;
		} else {
			views = new RemoteViews(context.getPackageName(),
					R.layout.normal_bar);
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			notification.contentView = views;
		}
		return notification;

	}
	private DisplayImageOptions options;
	/**
	 * Refreshes the notification from the engine's selected track. Text goes into whichever
	 * RemoteViews exist, then the cover is loaded asynchronously.
	 */
	private void updateNotify() {
		if (mPlayerEngine != null && mPlayerEngine.getPlaylist() != null) {
			MusicData entry = mPlayerEngine.getPlaylist().getSelectedTrack();

			if (entry != null) {

				// views holds the expanded layout, or normal_bar below Honeycomb, and also shows
				// the author. sviews shows only the title and zj.
				if (views != null) {
					views.setTextViewText(R.id.songName, entry.getTitle());
					views.setTextViewText(R.id.artist, entry.getZj());
					views.setTextViewText(R.id.album, entry.getAuthor());
				}
				if (sviews != null) {
					sviews.setTextViewText(R.id.songName, entry.getTitle());
					sviews.setTextViewText(R.id.artist, entry.getZj());
				}

				// The text set above reaches the status bar only when these callbacks repost the
				// notification with the cover or, when it fails to load, the default image.
				ImageLoader.getInstance().loadImage(entry.getZjImg(),options,new SimpleImageLoadingListener() {

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						
						
						if (views != null) {
							if (loadedImage != null)
								views.setImageViewBitmap(R.id.albumart, loadedImage);
							else
								views.setImageViewResource(R.id.albumart,
										R.drawable.zj_default_bg);
						}
						if (sviews != null) {
							if (loadedImage != null)
								sviews.setImageViewBitmap(R.id.albumart, loadedImage);
							else
								sviews.setImageViewResource(R.id.albumart,
										R.drawable.zj_default_bg);
						}
						mNotificationManager.notify(notificationId, notification);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						// A failed load reuses the completion path with a null bitmap, so the
						// default image is shown and the notification is still reposted.
						onLoadingComplete(imageUri, view, null);
					}
				});

			}
		}
	}

	/**
	 * Called once from onCreate. It opens a Playlist built from VodApp.myMusicDatas, then fills in
	 * the notification the way updateNotify does. With a null list nothing is opened and the
	 * layouts keep their empty text.
	 */
	private void initNotify() {
		if(VodApp.myMusicDatas!=null){
			 mPlayerEngine.openPlaylist(new Playlist(VodApp.myMusicDatas));
			 if (mPlayerEngine.getPlaylist() != null&&mPlayerEngine.getPlaylist().getSelectedTrack()!=null) {
				 MusicData entry = mPlayerEngine.getPlaylist().getSelectedTrack();

					if (entry != null) {

						if (views != null) {
							views.setTextViewText(R.id.songName, entry.getTitle());
							views.setTextViewText(R.id.artist, entry.getZj());
							views.setTextViewText(R.id.album, entry.getAuthor());
						}
						if (sviews != null) {
							sviews.setTextViewText(R.id.songName, entry.getTitle());
							sviews.setTextViewText(R.id.artist, entry.getZj());
						}

						// onCreate posts the notification with this text right after initNotify
						// returns. This callback reposts it once the cover has loaded.
						ImageLoader.getInstance().loadImage(entry.getZjImg(),options,new SimpleImageLoadingListener() {

							@Override
							public void onLoadingComplete(String imageUri, View view,
									Bitmap loadedImage) {
								if (views != null) {
									if (loadedImage != null)
										views.setImageViewBitmap(R.id.albumart, loadedImage);
									else
										views.setImageViewResource(R.id.albumart,
												R.drawable.zj_default_bg);
								}
								if (sviews != null) {
									if (loadedImage != null)
										sviews.setImageViewBitmap(R.id.albumart, loadedImage);
									else
										sviews.setImageViewResource(R.id.albumart,
												R.drawable.zj_default_bg);
								}
								mNotificationManager.notify(notificationId, notification);
							}
						});

					}
					
			 }
		}
	}

}
