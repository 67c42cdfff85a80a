/*
 * Shows the app's persistent notification under the fixed id 18. Tapping it opens HomeActivity,
 * and from Jelly Bean on it has an expanded layout whose close button fires the exit intent from
 * PendingIntentUtils. The constructor prepares the builder and the static NotificationManager.
 * setNotify builds and posts the notification on each call, replacing the earlier one with the
 * same id.
 */
package com.elritia.vod.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.elritia.fm.meiting.R;
import com.elritia.vod.HomeActivity;
import com.elritia.vod.util.PendingIntentUtils;

public class VodNotification {
    private static final String TAG = VodNotification.class.getSimpleName();
	private Context context;
	private NotificationCompat.Builder mBuilder;
	/**
	 * Static and reassigned by each constructor that gets a non-null context, so all instances
	 * share the last one set.
	 */
	public static NotificationManager mNotificationManager;
    public static final int notificationId = 18;
	public VodNotification(Context context) {
		this.context = context;
		if (context!=null) {
			mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			mBuilder = buildNotificationBuilder(context);
		}
	}
	
	public void setNotify(){
		Notification notification;
		notification = buildNotification(context);
		mNotificationManager.notify(notificationId, notification);
	}
	
	private NotificationCompat.Builder buildNotificationBuilder(Context cxt) {
        PendingIntent contentIntent = PendingIntent.getActivity(cxt, 0, new Intent(cxt, HomeActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(cxt)
                .setAutoCancel(false)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(contentIntent);
    }
	private Notification buildNotification(Context cxt) {
		Notification notification = null;
        // Below Jelly Bean nothing is built and null is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        	notification = mBuilder.build();
        	RemoteViews expandedView = new RemoteViews(cxt.getPackageName(), R.layout.notification_expanded);
        	expandedView.setOnClickPendingIntent(R.id.close, PendingIntentUtils.exitIntent(cxt));
            notification.bigContentView = expandedView;
            // The assignment replaces any flags set by the builder, leaving only no-clear, so the
            // entry can't be swiped away.
            notification.flags = Notification.FLAG_NO_CLEAR;
        }
        return notification;
    }
}
