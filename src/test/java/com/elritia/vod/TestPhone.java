package com.elritia.vod;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.elritia.fm.meiting.VodApp;
import com.elritia.stub.BackendStub;
import com.elritia.vod.download.DownloadHelper;
import com.elritia.vod.fragment.DownLoadFragment;
import com.elritia.vod.util.BaseData;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's part for the job tests and the start command: its App is the app in a new process
 * on a phone with a 100 MB free SD card, starts the backend stand-in once per JVM and gives
 * Robolectric's MediaPlayer a decoder; an instance plays the system's role of running the
 * activities and services the app starts (Robolectric only records those intents), while the main
 * looper is idled and background work finishes on real threads.
 */
public class TestPhone {

	/** The length the decoder reports for every audio source, in ms. */
	public static final int TRACK_MS = 60000;

	/** Intents the app started that no own component answers (share chooser, market, ...). */
	public final List<Intent> outside = new ArrayList<Intent>();

	private final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();

	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();

	private int startId;

	private Bitmap frame;

	/** The app as the phone starts it (robolectric.properties): an SD card, the backend, a decoder. */
	public static class App extends VodApp {

		@Override
		public void onCreate() {
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 25600, 25600, 25600);
			// A new process: the statics an earlier test in this JVM left behind start over.
			VodApp.currentPos = 0;
			VodApp.page = 1;
			VodApp.isPause = false;
			VodApp.isMyMusic = false;
			VodApp.isPagerBackground = true;
			VodApp.activities.clear();
			VodApp.downloadingList.clear();
			DownLoadFragment.downloadingEditable = DownLoadFragment.downloadedEditable = false;
			BaseData.hasStarted = false;
			// CacheInfo and ImageLoader keep the first context they are given; this process brings its own.
			BaseData.cacheInfo = null;
			if (ImageLoader.getInstance().isInited()) {
				ImageLoader.getInstance().destroy();
			}
			// Robolectric's FileObserver fails on a missing folder, where a phone's only stays silent.
			new File(DownloadHelper.getDownloadAudioPath()).mkdirs();
			BackendStub.start();
			ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {

				@Override
				public ShadowMediaPlayer.MediaInfo get(DataSource source) {
					return new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0);
				}
			});
			super.onCreate();
		}
	}

	/** Taps the launcher icon: the manifest's MAIN/LAUNCHER activity. */
	public void launchApp() {
		Application app = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		Intent intent = app.getPackageManager().queryIntentActivities(main, 0).isEmpty() ? null
				: main.setClassName(app, app.getPackageManager().queryIntentActivities(main, 0)
						.get(0).activityInfo.name);
		start(intent);
	}

	/** The activity on top, or null. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T top() {
		return activities.isEmpty() ? null : (T) activities.get(activities.size() - 1).get();
	}

	/** The texts of the TextViews under view that are shown, in layout order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view.isShown()) {
			if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				texts.add(((TextView) view).getText().toString().trim());
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
				}
			}
		}
		return texts;
	}

	/** The texts the top activity shows. */
	public List<String> screen() {
		return texts(top().getWindow().getDecorView());
	}

	/** The first shown TextView under root, in layout order, whose trimmed text is text. */
	public static View shown(View root, String text) {
		Deque<View> views = new ArrayDeque<View>();
		views.push(root);
		while (!views.isEmpty()) {
			View view = views.pop();
			if (!view.isShown()) {
				continue;
			}
			if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) {
				return view;
			}
			for (int i = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() - 1 : -1; i >= 0; i--) {
				views.push(((ViewGroup) view).getChildAt(i));
			}
		}
		throw new AssertionError(text + " not shown in " + texts(root));
	}

	/** The row of an AdapterView (its direct child) that holds shown(root, text). */
	public static View row(View root, String text) {
		View row = shown(root, text);
		while (!(row.getParent() instanceof AdapterView)) {
			row = (View) row.getParent();
		}
		return row;
	}

	/** A tap on row(root, text) as its AdapterView's item click. */
	public void tapItem(View root, String text) {
		View row = row(root, text);
		AdapterView<?> list = (AdapterView<?>) row.getParent();
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		pump();
	}

	/** Flings the list until its last row shows (at least once). */
	public void scrollToEnd(AbsListView list) {
		do {
			list.fling(50000);
			for (int i = 0; i < 3; i++) {
				pump();
			}
		} while (list.getLastVisiblePosition() < list.getCount() - 1);
	}

	/** Presses back on the top activity. */
	public void back() {
		top().onBackPressed();
		pump();
	}

	/** The running service of this class, or null. */
	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> c = services.get(type.getName());
		return c == null ? null : (T) c.get();
	}

	/** A tap on the view of this id in the top activity. */
	public void tap(int id) {
		top().findViewById(id).performClick();
		pump();
	}

	/** One round of the system: started and finished components, 100 ms of the main looper, a frame. */
	public void pump() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent intent;
		while ((intent = app.getNextStartedActivity()) != null) {
			start(intent);
		}
		while ((intent = app.getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> c = services.get(name);
			if (c == null) {
				c = Robolectric.buildService(classOf(intent.getComponent()), intent).create();
				services.put(name, c);
			}
			c.withIntent(intent).startCommand(0, ++startId);
		}
		while ((intent = app.getNextStoppedService()) != null) {
			stopService(intent.getComponent().getClassName());
		}
		for (String name : new ArrayList<String>(services.keySet())) {
			if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
				stopService(name);
			}
		}
		for (int i = activities.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = activities.get(i);
			if (c.get().isFinishing() || c.get().isDestroyed()) {
				activities.remove(i);
				if (!c.get().isDestroyed()) {
					c.pause().stop().destroy();
				}
				if (i == activities.size() && i > 0) {
					activities.get(i - 1).restart().resume();
				}
			}
		}
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		if (!activities.isEmpty()) {
			View decor = top().getWindow().getDecorView();
			if (frame == null || frame.getWidth() != decor.getWidth() || frame.getHeight() != decor.getHeight()) {
				frame = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
			}
			decor.draw(new Canvas(frame));
		}
	}

	/** Runs the phone until the condition holds, for 20 s at most. */
	public void idleUntil(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 20000;
		try {
			pump();
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting");
				}
				Thread.sleep(20);
				pump();
			}
		} catch (RuntimeException | AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private void stopService(String name) {
		ServiceController<? extends Service> c = services.remove(name);
		if (c != null) {
			c.destroy();
		}
	}

	private void start(Intent intent) {
		if (intent == null || intent.getComponent() == null
				|| !intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
			outside.add(intent);
			return;
		}
		if (!activities.isEmpty()) {
			activities.get(activities.size() - 1).pause().stop();
		}
		ActivityController<? extends Activity> c = Robolectric.buildActivity(classOf(intent.getComponent()).asSubclass(Activity.class), intent);
		activities.add(c);
		c.setup();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Class classOf(ComponentName component) {
		try {
			return Class.forName(component.getClassName());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
}
