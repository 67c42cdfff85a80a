/*
 * Robolectric tests of downloads: queuing tracks from an album's swipe menu, the mobile-network
 * question, jobs stopped by low storage, download-all behind login, the downloading and downloaded
 * tabs, file names, resuming partial ".tm" files, and every download engine. Expected bytes are
 * read by opening the same track URL the app uses, and reportDownload asks the backend for a
 * track's download count. freeSpace and wifi set the storage and network shadows the app reads,
 * and the ShadowMediaPlayer hook in freshPhone records each source the player opens so tests can
 * check that a local file was played.
 */
package com.elritia.vod;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.baoyz.swipemenulistview.SwipeMenuLayout;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.elritia.fm.meiting.LoginActivity;
import com.elritia.fm.meiting.R;
import com.elritia.fm.meiting.VodApp;
import com.elritia.vod.download.DownloadHelper;
import com.elritia.vod.download.DownLoadRunnable;
import com.elritia.vod.download.DownloadJob;
import com.elritia.vod.download.DownloadTask;
import com.elritia.vod.download.DownloadTask2;
import com.elritia.vod.download.DownloadTask3;
import com.elritia.vod.fragment.DownLoadFragment;
import com.elritia.vod.entity.MusicData;
import com.elritia.vod.util.BaseData;
import com.elritia.vod.util.Tools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Download a track or an album, manage downloads, play and delete the local files. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	/**
	 * Base of every track URL built by track(no).
	 */
	private static final String MEDIA = "http://api.media.example/audio/";
	/** 华语流行精选 (album 10101): its five tracks. */
	private static final String[] TRACKS = { "晴天的风", "夜空下的约定", "那年夏天", "慢慢走", "海边的歌" };

	private final TestPhone phone = new TestPhone();
	/**
	 * Every data source the player was asked to open, in order.
	 */
	private final List<DataSource> played = new ArrayList<DataSource>();

	@Before
	public void freshPhone() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			// Each opened source reports TestPhone.TRACK_MS of length with no preparation delay.
			return new ShadowMediaPlayer.MediaInfo(TestPhone.TRACK_MS, 0);
		});
	}

	@Test
	public void trackFromSwipeMenuIsDownloadedReportedAndPlaysFromDownloadedTab() throws Exception {
		// The count before the app downloads anything; the second call further down adds one more.
		int reported = reportDownload(track(2).getId());
		openAlbum();
		// Row 1 is track 2; with no Wi-Fi set, the app first asks about using mobile data.
		swipeMenu(1);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(ask).getMessage().toString().contains("2G/3G/4G"));
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		phone.pump();
		// Declining queues nothing and creates no partial file.
		assertTrue(VodApp.downloadingList.isEmpty() && !tm(2).exists());
		swipeMenu(1);
		confirm();
		assertEquals("添加到下载列表", ShadowToast.getTextOfLatestToast());
		// Waits for the queue to empty and for the background executor to finish its follow-up
		// work.
		phone.idleUntil(() -> VodApp.downloadingList.isEmpty() && idle(BaseData.backgroundExecutor));
		File file = local(2);
		assertArrayEquals(audio(2), Files.readAllBytes(file.toPath()));
		// The partial file is gone once the finished download has its final name.
		assertFalse(tm(2).exists());
		assertTrue(BaseData.cacheInfo.selectDownStateByAudioId(track(2).getId()));
		// One report from the app plus this second call: reported + 2.
		assertEquals(reported + 2, reportDownload(track(2).getId()));
		swipeMenu(1);
		confirm();
		// A track already on disk is not queued again; only the toast shows.
		assertEquals("已下载到本地", ShadowToast.getTextOfLatestToast());

		phone.back();
		openDownloads();
		// The downloading tab shows its empty message once the job has finished.
		assertTrue(TestPhone.texts(pager()).contains("亲，给您的美丽之旅添点足迹吧!"));
		tapText(pager(), "已下载");
		phone.idleUntil(() -> TestPhone.texts(pager()).contains("华语流行精选"));
		phone.tapItem(pager(), "华语流行精选");
		phone.idleUntil(() -> phone.top() instanceof SpecialGridActivity && TestPhone.texts(content()).contains(TRACKS[1]));
		// The track's size is shown in megabytes.
		assertTrue(TestPhone.texts(content()).contains("大小:0.02M"));
		phone.tapItem(content(), TRACKS[1]);
		// Playing from the downloaded tab opens the local file, not the track URL.
		phone.idleUntil(() -> played.contains(DataSource.toDataSource(file.getAbsolutePath())));
	}

	@Test
	public void lowStorageStopsEveryJobAndStartAllResumesThem() throws Exception {
		// 1 << 20 bytes is 1 MiB, which leaves queued jobs stopped.
		freeSpace(1 << 20);
		openAlbum();
		wifi();
		swipeMenu(0);
		swipeMenu(1);
		phone.idleUntil(() -> VodApp.downloadingList.size() == 2 && stopped());
		assertFalse(local(1).exists() || local(2).exists());
		phone.back();
		openDownloads();
		// Stopped jobs show no progress and the button reads "全部暂停".
		phone.idleUntil(() -> TestPhone.texts(pager()).containsAll(Arrays.asList(TRACKS[0], TRACKS[1], "0.0M/0.0M", "全部暂停")));

		freeSpace(100 << 20);
		// The first click switches the button to "全部开始"; the second one starts every job again,
		// now that 100 MiB are free.
		pager().findViewById(R.id.start_view).performClick();
		phone.pump();
		assertTrue(TestPhone.texts(pager()).contains("全部开始"));
		pager().findViewById(R.id.start_view).performClick();
		phone.idleUntil(() -> VodApp.downloadingList.isEmpty() && TestPhone.texts(pager()).contains("亲，给您的美丽之旅添点足迹吧!"));
		assertArrayEquals(audio(1), Files.readAllBytes(local(1).toPath()));
		assertArrayEquals(audio(2), Files.readAllBytes(local(2).toPath()));
	}

	@Test
	public void downloadAllOnWifiQueuesEveryTrackThoughOneIsListed() throws Exception {
		freeSpace(1 << 20);
		openAlbum();
		wifi();
		swipeMenu(1);
		// One track already sits stopped in the queue before download-all is tried.
		phone.idleUntil(() -> VodApp.downloadingList.size() == 1 && stopped());
		freeSpace(100 << 20);
		// Download-all first asks for a login; after it, back returns to the album and a second
		// tap starts.
		phone.tap(R.id.dsp_download_view);
		assertTrue(phone.top() instanceof LoginActivity);
		phone.tap(R.id.login_qq_btn);
		phone.idleUntil(() -> phone.top() instanceof RecommendActivity);
		phone.back();
		phone.idleUntil(() -> phone.top() instanceof SpecialGridActivity);
		phone.tap(R.id.dsp_download_view);
		assertEquals("开始下载华语流行精选专辑", ShadowToast.getTextOfLatestToast());
		// Waits for the queue to empty; then all five tracks must be on disk with the server's
		// bytes, including the one that was queued before.
		phone.idleUntil(() -> VodApp.downloadingList.isEmpty() && local(1).exists() && local(2).exists());
		for (int no = 1; no <= 5; no++) {
			assertArrayEquals(audio(no), Files.readAllBytes(local(no).toPath()));
		}
	}

	@Test
	public void downloadingTabStartsOneAndDeletesSelectedOrAll() throws Exception {
		freeSpace(1 << 20);
		openAlbum();
		wifi();
		for (int i = 0; i < 4; i++) {
			// Four rows, so four stopped jobs, tracks 1 to 4.
			swipeMenu(i);
		}
		phone.idleUntil(() -> VodApp.downloadingList.size() == 4 && stopped());
		phone.back();
		openDownloads();
		phone.idleUntil(() -> TestPhone.texts(pager()).containsAll(Arrays.asList(TRACKS[0], TRACKS[1], "全部删除")));

		freeSpace(100 << 20);
		// Starting one row runs only that job; it leaves the list and its file appears.
		TestPhone.row(pager(), TRACKS[0]).findViewById(R.id.download_start).performClick();
		phone.idleUntil(() -> VodApp.downloadingList.size() == 3 && !TestPhone.texts(pager()).contains(TRACKS[0]));
		assertTrue(local(1).exists());

		// Edit mode shows the delete bar; marking track 2 and deleting removes its job and its
		// partial file.
		phone.tap(R.id.edit_btn);
		assertEquals(View.VISIBLE, phone.top().findViewById(R.id.del_bar).getVisibility());
		TestPhone.row(pager(), TRACKS[1]).findViewById(R.id.download_del).performClick();
		phone.pump();
		phone.tap(R.id.del_btn);
		phone.idleUntil(() -> VodApp.downloadingList.size() == 2 && !tm(2).exists());
		assertEquals("删除成功!", ShadowToast.getTextOfLatestToast());
		assertFalse(local(2).exists());

		// "全部删除" removes the remaining jobs and their partial files.
		tapText(pager(), "全部删除");
		phone.idleUntil(() -> VodApp.downloadingList.isEmpty() && TestPhone.texts(pager()).contains("亲，给您的美丽之旅添点足迹吧!"));
		assertFalse(tm(3).exists() || tm(4).exists() || local(3).exists());
	}

	@Test
	public void resumedJobContinuesThePartialFileAndReportsItsLength() throws Exception {
		byte[] full = audio(3);
		// The first 5000 bytes stand for a download that stopped part way.
		try (OutputStream out = new FileOutputStream(tm(3))) {
			out.write(full, 0, 5000);
		}
		DownloadJob job = new DownloadJob(track(3), 0);
		assertTrue(job.downloadFile());
		assertArrayEquals(full, Files.readAllBytes(local(3).toPath()));
		assertFalse(tm(3).exists());
		// The total is the whole file's length, not the 5000 bytes that were left to fetch.
		assertEquals(full.length, job.getTotalSize());
	}

	@Test
	public void namesAreMd5OfUrlWithItsExtensionAndTmWhileIncomplete() {
		// For track 1 the URL ends in "10101001.wav", so names are its MD5 with ".wav", plus ".tm"
		// while incomplete.
		String url = track(1).getUrl();
		String md5 = Tools.MD5(url);
		assertEquals(md5 + ".wav.tm", DownloadHelper.getFileName(track(1)));
		assertEquals(md5 + ".wav", DownloadHelper.getFinalFileName(md5 + ".wav.tm"));
		assertEquals(md5 + ".wav", DownloadHelper.getLocalFileName(url));
		// A name without ".tm" has no final name.
		assertNull(DownloadHelper.getFinalFileName(md5 + ".wav"));
		MusicData noExtension = track(1);
		noExtension.setUrl("nodot");
		// A URL with no dot gives no file name and a length of 0.
		assertNull(DownloadHelper.getFileName(noExtension));
		assertEquals(0, DownloadHelper.breakFileLength("nodot"));
		String plain = MEDIA + track(1).getId();
		noExtension.setUrl(plain);
		// When the only dots are in the host name there is no extension, so the name is just the
		// MD5 with ".tm".
		assertEquals(Tools.MD5(plain) + ".tm", DownloadHelper.getFileName(noExtension));
		assertEquals(Tools.MD5(plain), DownloadHelper.getLocalFileName(plain));
	}

	@Test
	public void localTracksAreDeletedBySwipeOrSelectionAndAlbumsBySelectAll() throws Exception {
		openAlbum();
		wifi();
		for (int i = 0; i < 3; i++) {
			swipeMenu(i);
		}
		// On Wi-Fi there is no question, so three swipes queue three jobs that finish on their
		// own.
		phone.idleUntil(() -> VodApp.downloadingList.isEmpty() && local(1).exists() && local(2).exists() && local(3).exists());
		phone.back();
		openDownloads();
		tapText(pager(), "已下载");
		phone.idleUntil(() -> TestPhone.texts(pager()).contains("华语流行精选"));
		phone.tapItem(pager(), "华语流行精选");
		phone.idleUntil(() -> phone.top() instanceof SpecialGridActivity && TestPhone.texts(content()).contains(TRACKS[2]));

		phone.tap(R.id.edit_btn);
		// Deleting through edit mode removes track 1's file and its row.
		TestPhone.row(content(), TRACKS[0]).findViewById(R.id.download_del).performClick();
		phone.pump();
		phone.tap(R.id.del_btn);
		phone.idleUntil(() -> !local(1).exists() && !TestPhone.texts(content()).contains(TRACKS[0]));
		phone.tapItem(content(), TRACKS[1]);
		phone.idleUntil(() -> !played.isEmpty());
		assertEquals(DataSource.toDataSource(local(2).getAbsolutePath()), played.get(0));

		SwipeMenuListView list = (SwipeMenuListView) TestPhone.row(content(), TRACKS[2]).getParent();
		// With track 1 gone, track 3 sits at position 1, so that row's menu is opened.
		list.smoothOpenMenu(1);
		phone.pump();
		((SwipeMenuLayout) list.getChildAt(1 - list.getFirstVisiblePosition())).getMenuView().getChildAt(0).performClick();
		phone.idleUntil(() -> !local(3).exists() && !TestPhone.texts(content()).contains(TRACKS[2]));

		phone.back();
		phone.idleUntil(() -> phone.top() instanceof HomeActivity && TestPhone.texts(pager()).contains("华语流行精选"));
		// Selecting everything on the downloaded tab deletes the album and its last file, track 2.
		phone.tap(R.id.edit_btn);
		phone.tap(R.id.select_list);
		phone.tap(R.id.del_btn);
		phone.idleUntil(() -> !local(2).exists() && TestPhone.texts(pager()).contains("还没有下载完成的专辑"));
	}

	// --- the phone's side ---

	private void freeSpace(int bytes) {
		// Total, free and available blocks of 4096 bytes; 1 << 20 bytes gives 256 blocks.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), bytes / 4096, bytes / 4096, bytes / 4096);
	}

	private void wifi() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	private static boolean idle(java.util.concurrent.ExecutorService pool) {
		// No thread busy and nothing waiting in the queue.
		return ((ThreadPoolExecutor) pool).getActiveCount() == 0 && ((ThreadPoolExecutor) pool).getQueue().isEmpty();
	}

	/**
	 * True when no queued job is downloading, including when the queue is empty.
	 */
	private static boolean stopped() {
		for (DownloadJob job : VodApp.downloadingList) {
			if (job.isDownloading()) {
				return false;
			}
		}
		return true;
	}

	private static MusicData track(int no) {
		MusicData d = new MusicData();
		// Track 3, for example, gets id "10101003" and a URL ending in "10101003.wav", in album
		// 10101.
		d.setId("1010100" + no);
		d.setZjId("10101");
		d.setZj("华语流行精选");
		d.setTitle(TRACKS[no - 1]);
		d.setUrl(MEDIA + d.getId() + ".wav");
		return d;
	}

	private static File local(int no) {
		// Where a finished download ends up.
		return new File(DownloadHelper.getDownloadAudioPath(), DownloadHelper.getLocalFileName(track(no).getUrl()));
	}

	private static File tm(int no) {
		// Where an incomplete download is written.
		return new File(DownloadHelper.getDownloadAudioPath(), DownloadHelper.getFileName(track(no)));
	}

	private static byte[] audio(int no) throws Exception {
		// The bytes the server sends for the track, to compare files against.
		try (InputStream in = new URL(track(no).getUrl()).openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toByteArray();
		}
	}

	/** Reports one more download of the track to the backend; its count. */
	private static int reportDownload(String aId) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://api.media.example/wv.do?m=download").openConnection();
		c.setDoOutput(true);
		// uId -1 reports without a signed-in user; the request goes out when the reply is read.
		c.getOutputStream().write(("uId=-1&v=x&aId=" + aId).getBytes());
		try (InputStream in = c.getInputStream()) {
			return JSON.parseObject(new String(in.readAllBytes(), "UTF-8")).getJSONObject("data").getIntValue("count");
		}
	}

	private void openAlbum() {
		phone.launchApp();
		phone.idleUntil(() -> phone.top() instanceof HomeActivity && phone.screen().contains("华语流行精选"));
		phone.tapItem(phone.top().getWindow().getDecorView(), "华语流行精选");
		// The third row "3 那年夏天" shows once the album's tracks have loaded.
		phone.idleUntil(() -> phone.top() instanceof SpecialGridActivity && phone.screen().contains("3 " + TRACKS[2]));
	}

	private void openDownloads() {
		phone.tap(R.id.back_view);
		ListView drawer = phone.top().findViewById(R.id.navdrawer);
		// Position 2 in the drawer opens the download screen.
		drawer.performItemClick(drawer.getChildAt(2), 2, 2);
		phone.idleUntil(() -> phone.screen().containsAll(Arrays.asList("下载中", "已下载")));
	}

	/** Answers the mobile-network question with 确定. */
	private void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.pump();
	}

	/** Opens row position's swipe menu and taps its first item. */
	private void swipeMenu(int position) {
		SwipeMenuListView list = phone.top().findViewById(R.id.listView);
		list.setSelection(position);
		phone.pump();
		list.smoothOpenMenu(position);
		phone.pump();
		// Rows are reused, so the child index is the position minus the first visible position.
		SwipeMenuLayout row = (SwipeMenuLayout) list.getChildAt(position - list.getFirstVisiblePosition());
		row.getMenuView().getChildAt(0).performClick();
		phone.pump();
	}

	/** What the album screen (SpecialGridActivity) shows above its player. */
	private View content() {
		return phone.top().findViewById(R.id.home_cat);
	}

	/** The download screen's pages (both tabs). */
	private View pager() {
		// The first DownLoadFragment among the home activity's fragments.
		for (Fragment f : ((HomeActivity) phone.top()).getSupportFragmentManager().getFragments()) {
			if (f instanceof DownLoadFragment) {
				return f.getView();
			}
		}
		throw new AssertionError("no download screen");
	}

	private void tapText(View root, String text) {
		TestPhone.shown(root, text).performClick();
		phone.pump();
	}

	@Test
	public void deleteOnTheEmptyDownloadedTabEndsWithItsToast() {
		phone.launchApp();
		phone.idleUntil(() -> phone.top() instanceof HomeActivity);
		openDownloads();
		tapText(pager(), "已下载");
		// Deleting with nothing selected on the empty tab must still end with the success toast.
		phone.idleUntil(() -> TestPhone.texts(pager()).contains("还没有下载完成的专辑"));
		phone.tap(R.id.edit_btn);
		phone.tap(R.id.del_btn);
		phone.idleUntil(() -> "删除成功!".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void everyEngineRecordsOnlyWholeFilesWhenTheServerIgnoresRangeSendsNoLengthStopsEarlyOrLacksTheTrack() throws Exception {
		byte[] full = audio(3);
		for (int engine = 0; engine < 6; engine++) {
			// The query parameters name the server's behaviours from the test's title: it ignores
			// the range, sends no length, or stops early; "9.wav" is a track the server lacks.
			for (String url : new String[] { "10101003.wav?whole", "10101003.wav?chunked", "10101003.wav?cut", "9.wav" }) {
				MusicData d = track(3);
				d.setUrl(MEDIA + url);
				File tm = new File(DownloadHelper.getDownloadAudioPath(), DownloadHelper.getFileName(d));
				File file = new File(tm.getParent(), DownloadHelper.getFinalFileName(tm.getName()));
				// Every round starts from the same 5000-byte partial file.
				Files.write(tm.toPath(), Arrays.copyOf(full, 5000));
				// DownloadJob and DownloadTask2's HttpClient form (0 and 3) take the total from a whole-track request.
				boolean whole = url.endsWith("whole") || url.endsWith("chunked") && engine % 3 == 0;
				assertEquals(engine + url, whole, download(engine, d));
				// A finished file must hold exactly the full bytes; an unfinished run must leave
				// no final file.
				assertArrayEquals(engine + url, whole ? full : null, file.exists() ? Files.readAllBytes(file.toPath()) : null);
				// Clearing both files keeps one round from affecting the next.
				file.delete();
				tm.delete();
			}
		}
	}

	@Test
	public void cancellingOneJobStopsItAndLeavesThePoolForTheOthers() {
		DownloadJob job = new DownloadJob(track(1), 0);
		job.setDownloading(true);
		job.cancel();
		// Cancelling one job must not shut down the download pool that the other jobs share.
		assertFalse(job.isDownloading() || BaseData.downloadExecutor.isShutdown());
	}

	/** Downloads d with an engine as its caller runs it (0: DownloadJob, the app's); whether it reports a finished file. */
	private static boolean download(int engine, MusicData d) throws Exception {
		DownloadJob job = new DownloadJob(d, 0);
		job.setDownloading(true);
		DownloadTask task = new DownloadTask(job);
		DownloadTask2 task2 = new DownloadTask2(job);
		DownloadTask3 task3 = new DownloadTask3(job);
		// Engines 1, 2 and 4 run doInBackground and onPostExecute on the test thread, 3 calls
		// DownloadTask2's downloadFile, 5 runs the runnable, and 0 runs DownloadJob itself.
		if (engine == 0) {
			return job.downloadFile();
		} else if (engine == 1) {
			task.onPostExecute(task.doInBackground());
		} else if (engine == 2) {
			task2.onPostExecute(task2.doInBackground());
		} else if (engine == 3) {
			try {
				return task2.downloadFile(job);
			} catch (IOException e) {
				return false;
			}
		} else if (engine == 4) {
			task3.onPostExecute(task3.doInBackground());
		} else {
			new DownLoadRunnable(job).run();
		}
		// The tasks and the runnable leave a job that did not finish stopped.
		return job.isDownloading();
	}
}
