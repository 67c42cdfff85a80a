/*
 * Posts a dismissable notice under the fixed id 11, so each new notice replaces the previous one.
 * The notice shows a title and text in the n_notice layout and plays the default sound. Where a
 * tap leads depends on BaseData.hasStarted: before start-up it opens VODLauncherActivity marked
 * with isNotice, and afterwards it sends a broadcast to NewProgramReceiver carrying the notice
 * type and MusicData. startNotice fills the contentIntent field before buildNotice attaches it.
 */
package com.elritia.vod.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.elritia.fm.meiting.R;
import com.elritia.vod.BaseActivity;
import com.elritia.vod.VODLauncherActivity;
import com.elritia.vod.entity.MusicData;
import com.elritia.vod.util.BaseData;

public class NoticeBar {

	static final String TAG = "NoticeBar";

	private Context context;
	public static NotificationManager nm;
	private Notification notification;
	private NotificationCompat.Builder builder;
	private RemoteViews views;
	private int notificationId = 11;
	PendingIntent contentIntent = null;
	Intent i;

	public NoticeBar(Context context) {
		this.context = context;
	}

	public void buildNotice(String title, String content, int type,
			MusicData data) {

		nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		builder = new NotificationCompat.Builder(context);
		views = new RemoteViews(context.getPackageName(), R.layout.n_notice);
		// Must run before setContentIntent below, since it fills contentIntent. Before start-up, a
		// type other than -1 or 1 sets nothing, and the field keeps its previous value.
		startNotice(title,content,type,data);

		builder.setSmallIcon(R.drawable.ic_notify_flag);
		builder.setLargeIcon(BitmapFactory.decodeResource(
				context.getResources(), R.drawable.ic_notify_flag));
		builder.setTicker(title);
		builder.setContentIntent(contentIntent);
		builder.setContentText(content);

		notification = builder.build();

		// The assignment replaces the builder's flags, so only auto-cancel remains and a tap
		// dismisses the notice.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.defaults = Notification.DEFAULT_SOUND;

		views.setTextViewText(R.id.songName, title);
		views.setTextViewText(R.id.artist, content);
		views.setImageViewResource(R.id.albumart, R.drawable.normal_no);

		// The same custom view serves as both the collapsed and the expanded layout.
		notification.contentView = views;
		notification.bigContentView = views;

		nm.notify(notificationId, notification);
	}
	
	private void startNotice(String title,String content,int type, MusicData data) {
		
		if(!BaseData.hasStarted){
			if (type == -1) {
				i = new Intent("android.intent.action.MAIN");
				i.putExtra("isNotice", true);
				i.setClass(context, VODLauncherActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				contentIntent = PendingIntent.getActivity(context, 0, i,
						PendingIntent.FLAG_UPDATE_CURRENT);
			}else if (type == 1) {
				i = new Intent("android.intent.action.MAIN");
				i.putExtra("isNotice", true);
				i.putExtra("data", data);
				i.setClass(context, VODLauncherActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				contentIntent = PendingIntent.getActivity(context, 0, i,
						PendingIntent.FLAG_UPDATE_CURRENT);
			}
		}else{
			i = new Intent();
			i.setClass(context, NewProgramReceiver.class);
			i.putExtra("type", type);
			i.putExtra("data", data);
			// ONE_SHOT lets a tap fire the broadcast once. Request code 0 with UPDATE_CURRENT
			// means a later notice rewrites the extras of an earlier pending intent for the same
			// target.
			contentIntent = PendingIntent.getBroadcast(context, 0, i,
					PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		}
		
	}

	@SuppressWarnings("unused")
	private void setContentIntentForMedia(final String title, final String content,
			final String mediaId, MusicData data) {

		if (mediaId != null) {
			try {
				// A non-numeric mediaId throws here, and the empty catch leaves contentIntent
				// unchanged.
				int tmpId = Integer.parseInt(mediaId);
				if (!BaseData.hasStarted) { // 没有启动
					i = new Intent();
					i.putExtra("id", mediaId);
					i.putExtra("auto", true);
					i.putExtra("title", title);
					i.setClass(context, VODLauncherActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					contentIntent = PendingIntent.getActivity(context, 0, i,
							PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
				} else {
					// After start-up, an id of -1 sets no intent.
					if (tmpId != -1) {
						i = new Intent(context, NewProgramReceiver.class);
						i.putExtra("id", mediaId);
						i.putExtra("auto", true);
						i.putExtra("title", title);
						contentIntent = PendingIntent.getBroadcast(context, 0,
								i, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
					}
				}

			} catch (Exception e) {
			}
		} else {
			// With no media id, the tap opens the launcher before start-up, or BaseActivity after
			// it.
			if (!BaseData.hasStarted) {
				i = new Intent("android.intent.action.MAIN");
				i.setClass(context, VODLauncherActivity.class);
				i.addCategory(Intent.CATEGORY_LAUNCHER);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				contentIntent = PendingIntent.getActivity(context, 0, i, 0);
			} else {
				i = new Intent();
				i.setClass(context, BaseActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				contentIntent = PendingIntent.getActivity(context, 0, i, 0);
			}

		}
	}

}
