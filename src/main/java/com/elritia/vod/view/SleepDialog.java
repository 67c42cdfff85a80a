/*
 * Shows a sleep-timer dialog pinned to the top of the screen, whose range bar picks either off or
 * an exit delay of 15, 30, 45 or 60 minutes. Picking an index computes an absolute exit time,
 * schedules an AlarmManager broadcast to ExitAppReceiver for it, and starts a one-second Timer
 * that posts message 0 so handleMessage redraws the mm:ss countdown. The index, exit time and
 * remaining time are static, so a dialog built later in the same process resumes the same
 * countdown and re-arms the alarm. A background polling thread posts message 1 each second, which
 * updates the countdown while the dialog is marked hidden and reopens it when ten seconds remain.
 */
package com.elritia.vod.view;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdalio.rangebar.RangeBar;
import com.elritia.fm.meiting.R;
import com.elritia.vod.entity.ScreenInfo;
import com.elritia.vod.receiver.ExitAppReceiver;
import com.elritia.vod.util.Tools;

import java.util.Timer;
import java.util.TimerTask;

public class SleepDialog extends Dialog implements Handler.Callback{
	private TextView []miniTv;
	private RangeBar rangeBar;
	Activity activity;
	private Handler handler;
	View layout;
	private ScreenInfo screenInfo;
	private Timer clock;
	private TextView exitTimeTv;
	private AlarmManager alarmManager;
	private PendingIntent pendingIntent;
	private Intent intent;
	/**
	 * These are static so a newly built dialog restores the chosen index and exit time. dialogs
	 * counts the dialogs built, so only the newest one's polling thread runs.
	 */
	private static volatile int dialogs = 0;
	private static long exitTime = -1;
	private TextView divLine;
	private View timeView;
	private static int currentIndex = 0;
	LinearLayout.LayoutParams params;
	private boolean isFirstIn = true;
	public boolean isShow = false;
	private boolean isOn = false;
	private ImageView switchImage;
	/**
	 * Position i in this array is range-bar index i, so the highlight loop and miniTv depend on it
	 * matching the indices 0 to 4 that alarmTime handles.
	 */
	private int[]res = {
			R.id.tip_1,R.id.tip_2,
			R.id.tip_3,R.id.tip_4,R.id.tip_5
	}
			;
	/**
	 * //剩余时间
	 */
	public static long leftTime = 0;
	int margin = 0;
	/**
	 * Handler(this) binds to the looper of the constructing thread, so handleMessage updates views
	 * there; the handler and alarm objects are created before initView because initView may start
	 * the Timer and set the alarm at once when a timer is already running.
	 */
	public SleepDialog(Activity context) {
		super(context, R.style.dialog_1);
		activity = context;
		screenInfo = Tools.getScreenInfo(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layout = inflater.inflate(R.layout.sleep_view, null);
		handler = new Handler(this);
		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		//设置退出时间
		intent = new Intent(context, ExitAppReceiver.class);
		// Request code 0 with an equal intent yields a matching PendingIntent each time, which
		// lets cancel() in setAlarm and alarmTime remove an alarm set by an earlier dialog.
		pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		initView(layout);
		setContentView(layout);
		setWindow(context);
		setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// Dismissing stops the Timer, so message 0 ceases, while the polling thread keeps
				// posting message 1, which acts only while isShow is false.
				if(clock!=null){
					clock.cancel();
				}
				isShow = false;
			}
		});
	}
	private void initView(View layout) {
		// The bar is inset from both sides by a tenth of the width left after two dimen_25
		// paddings, minus dimen_10; for example a 1080 px width with dimens of 50 and 20 px gives
		// (1080-100)/10-20 = 78 px.
		margin =  (int) ((screenInfo.getWidth()-activity.getResources().getDimension(R.dimen.dimen_25)*2)/10-activity.getResources().getDimension(R.dimen.dimen_10));
		isShow = true;
		rangeBar = (RangeBar) layout.findViewById(R.id.rangbar);
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = margin;
		params.rightMargin = margin;
		rangeBar.setLayoutParams(params);
		rangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {

			@Override
			public void onIndexChangeListener(RangeBar rangeBar, int index) {
				// The first index callback is skipped without changing state; each later one
				// recolours the tips, stores the index and recomputes the exit time, timer and
				// alarm.
				if(!isFirstIn){
					for (int i = 0; i < res.length; i++) {
						if(index==i){
							miniTv[i].setTextColor(Color.parseColor("#ff5cbc7d"));
						}else{
							miniTv[i].setTextColor(Color.parseColor("#ff404040"));
						}
					}
					currentIndex = index;
					// alarmTime must run before initClock and setAlarm because it writes the
					// static exitTime they read; index 0 leaves exitTime at 0, so the alarm is not
					// re-armed.
					alarmTime(index);
					// For index 0 this Timer still ticks, but handleMessage ignores every message
					// while currentIndex is 0.
					initClock(exitTime);
					if(exitTime>0){
						setAlarm(exitTime);
					}
				}else{
					isFirstIn = false;
				}
			
			}
		});
		final int dialog = ++dialogs;
		// This thread ends once a newer dialog is built or the activity closes. While a timer is set
		// it posts message 1 every second, so the countdown is still checked when the dialog is not
		// shown.
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (dialog == dialogs && !activity.isFinishing()) {
					if(currentIndex!=0){
						handler.sendEmptyMessage(1);
					}
					// Sleep every pass so an idle timer does not spin the CPU
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
		miniTv = new TextView[res.length];
		for (int i = 0; i < res.length; i++) {
			miniTv[i] = (TextView) layout.findViewById(res[i]);
		}
		exitTimeTv = (TextView) layout.findViewById(R.id.sleep_time);
		divLine = (TextView) layout.findViewById(R.id.div_line);
		timeView = layout.findViewById(R.id.tip_view);
		// A running timer is restored from static state: the stored thumb and tip highlight are
		// reapplied, and the countdown and alarm restart from the stored exitTime rather than a
		// new one, so reopening the dialog does not extend the delay.
		if(currentIndex!=0){
			rangeBar.setThumbIndices(currentIndex);
			divLine.setVisibility(View.VISIBLE);
			timeView.setVisibility(View.VISIBLE);
			exitTimeTv.setVisibility(View.VISIBLE);
			rangeBar.setVisibility(View.VISIBLE);
			miniTv[currentIndex].setTextColor(Color.parseColor("#ff5cbc7d"));
			initClock(exitTime);
			setAlarm(exitTime);
		}else{
			// With no timer chosen, any pending exit alarm left by an earlier dialog is cancelled
			// and the countdown text is hidden.
			rangeBar.setThumbIndices(currentIndex);
			if(alarmManager!=null){
				alarmManager.cancel(pendingIntent);
			}
			exitTimeTv.setVisibility(View.GONE);
		}
		
	}
	private void setWindow(Activity context) {
		// Stretches the dialog to full width, anchors it to the top offset down by dimen_60, and
		// turns off window animations.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		Window window = getWindow();

		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.gravity = Gravity.TOP;
		lp.y = (int) context.getResources().getDimension(R.dimen.dimen_60);
		window.setWindowAnimations(0);
		window.setAttributes(lp);
	}
	/**
	 * Synchronized, and cancels the previous Timer first, so at most one ticking Timer exists per
	 * dialog; its task posts message 0 immediately and then every 1000 ms, leaving view updates to
	 * the handler's thread.
	 */
	private synchronized void initClock(final long exitTime) {
		if(clock!=null){
			clock.cancel();
		}
		clock = new Timer();
		clock.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.sendEmptyMessage(0);
			}
		}, 0, 1000);
	}
	@Override
	public boolean handleMessage(Message msg) {
		// leftTime is recomputed from the wall clock on every message rather than decremented, so
		// missed ticks cause no drift; integer division counts 10999 ms as 10 s, which turns the
		// text red from then on.
		if(currentIndex!=0){
			if(msg.what==0){
				leftTime = (exitTime-System.currentTimeMillis());
				if(leftTime/1000<=10){
					exitTimeTv.setTextColor(Color.RED);
				}
				exitTimeTv.setText(getLeftTimeString(leftTime));
			}else if(msg.what==1){
				// Message 1 updates the text only while the dialog is marked not shown, and calls
				// show() when the remaining whole seconds equal exactly 10.
				if(!isShow){
					leftTime = (exitTime-System.currentTimeMillis());
					if(leftTime/1000<=10){
						exitTimeTv.setTextColor(Color.RED);
					}
					if(leftTime/1000==10&&!isShowing()){
						show();
					}
					exitTimeTv.setText(getLeftTimeString(leftTime));
				}
			}
		}
		// Returning false lets the Handler's own handleMessage run as well.
		return false;
	}
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}

	}
	/**
	 * 获得剩余时间字符串
	 */
	private String getLeftTimeString(long time) {
		// Splits milliseconds into whole minutes and leftover seconds, e.g. 125999 ms gives 2 and
		// 5 and returns "02:05"; negatives clamp to 0, so an overdue exit shows "00:00".
		int countTime = (int) (time / 1000 / 60);
		int secondCountTime = (int) (time / 1000 % 60);
		if (countTime < 0) {
			countTime = 0;
		}
		if (secondCountTime < 0) {
			secondCountTime = 0;
		}
		return  ((countTime < 10 ? "0" + countTime : countTime))
				+ ":" + (secondCountTime < 10 ? "0" + secondCountTime : secondCountTime);
	}
	/**
	 * RTC_WAKEUP fires at the wall-clock time even while the device sleeps. From API 19 set() may
	 * fire late and from API 23 idle defers it, so there the exact forms are used.
	 */
	private void setAlarm(long time) {
		// The earlier alarm for the same PendingIntent is cancelled first, so only one exit time
		// stays pending.
		if(alarmManager!=null){
			alarmManager.cancel(pendingIntent);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntent);
		} else {
			alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);  
		}
	}
	/**
	 * Maps a range-bar index to a wall-clock exit time truncated to a whole second; e.g. a current
	 * time of 5,432 ms with index 1 gives 5,000 + 900,000 = 905,000 ms, and the countdown text is
	 * shown unless index 0 hides it again.
	 */
	private void alarmTime(int index) {
		exitTimeTv.setVisibility(View.VISIBLE);
		switch (index) {
		// Index 0 means off: it stops the Timer, cancels the alarm and sets exitTime to 0.
		case 0:
			if(clock!=null){
				clock.cancel();
			}
			if(alarmManager!=null){
				alarmManager.cancel(pendingIntent);
			}
			exitTimeTv.setVisibility(View.GONE);
			exitTime = 0;
			break;
		case 1:
			exitTime = System.currentTimeMillis()/1000*1000+1000*60*15;
			break;
		case 2:
			exitTime = System.currentTimeMillis()/1000*1000+1000*60*30;
			break;
		case 3:
			exitTime = System.currentTimeMillis()/1000*1000+1000*60*45;
			break;
		case 4:
			exitTime = System.currentTimeMillis()/1000*1000+1000*60*60;
			break;

		// Any other index leaves exitTime unchanged, so the previous countdown carries on.
		default:
			break;
		}

	}
}
