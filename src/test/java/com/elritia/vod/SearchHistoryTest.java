package com.elritia.vod;

import android.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.elritia.fm.meiting.LoginActivity;
import com.elritia.fm.meiting.R;
import com.elritia.fm.meiting.VodApp;
import com.elritia.vod.entity.HistoryData;
import com.elritia.vod.net.HttpCon;
import com.elritia.vod.util.BaseData;
import com.elritia.vod.media.MediaUtil;
import com.elritia.vod.net.Parmas;
import com.elritia.vod.util.SharedPre;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.LockSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Search (keyword history) and listening history (local, server, fallback, clear). */
@RunWith(RobolectricTestRunner.class)
public class SearchHistoryTest {

	private final TestPhone phone = new TestPhone();

	private HomeActivity home() {
		phone.launchApp();
		phone.idleUntil(() -> phone.top() instanceof HomeActivity && phone.screen().contains("江湖夜雨"));
		return phone.top();
	}

	private SearchActivity openSearch() {
		phone.tap(R.id.search_btn);
		phone.idleUntil(() -> phone.top() instanceof SearchActivity);
		return phone.top();
	}

	/** Types the keyword and presses the keyboard's search action. */
	/** Searches keyword and waits for its reply, as a user reads before typing the next. */
	private void search(String keyword) {
		ThreadPoolExecutor requests = (ThreadPoolExecutor) VodApp.getInstance().getAsyncHttpClient().getThreadPool();
		long done = requests.getCompletedTaskCount();
		EditText key = phone.top().findViewById(R.id.search_key);
		key.setText(keyword);
		key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		phone.idleUntil(() -> requests.getCompletedTaskCount() > done);
		phone.pump();
	}

	private List<String> keywords() {
		ListView list = phone.top().findViewById(R.id.search_history_listView);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			out.add((String) list.getItemAtPosition(i));
		}
		return out;
	}

	/** Plays the collapsed player's list (the recommend list, 江湖夜雨 first). */
	private void play() {
		phone.tap(R.id.acf_play_btn);
		phone.idleUntil(() -> MediaUtil.getPlayerEngine().isPlaying());
	}

	/** Opens the drawer's 收听历史 and waits until its list holds rows. */
	private ListView openHistory(HomeActivity home) {
		phone.tap(R.id.back_view);
		((ListView) home.findViewById(R.id.navdrawer)).performItemClick(null, 3, 3);
		ListView list = home.getSupportFragmentManager().findFragmentById(R.id.home_cat).getView().findViewById(R.id.listView);
		phone.idleUntil(() -> list.getCount() > 0);
		return list;
	}

	/** A tap on the first history row; returns the catId the album screen was opened with. */
	private String openFirst(HomeActivity home, ListView list, String zjId) {
		list.performItemClick(null, 0, 0);
		phone.idleUntil(() -> phone.top() instanceof SpecialGridActivity);
		assertEquals(2, phone.top().getIntent().getIntExtra("type", 0));
		assertEquals(zjId, phone.top().getIntent().getStringExtra("zjId"));
		String catId = phone.top().getIntent().getStringExtra("catId");
		phone.back();
		phone.idleUntil(() -> phone.top() == home);
		return catId;
	}

	private void confirmClear() {
		phone.tap(R.id.search_btn);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		phone.pump();
	}

	@Test
	public void searchListsPagesOpensAlbumAndPlays() {
		home();
		SearchActivity activity = openSearch();
		search("早间新闻");
		ListView list = activity.findViewById(R.id.listView);
		phone.idleUntil(() -> list.getCount() == 50);
		assertTrue(phone.screen().contains("早间新闻 5月1日"));
		// page 2's first request times out: the next scroll to the end asks again
		BrowseTest.nextReply("search", BrowseTest.TIMEOUT);
		phone.scrollToEnd(list);
		BrowseTest.settle(phone);
		phone.scrollToEnd(list);
		phone.idleUntil(() -> list.getCount() == 55);
		// totalPage 2 reached: the end of the list asks for nothing more
		phone.scrollToEnd(list);
		for (int i = 0; i < 10; i++) {
			phone.pump();
		}
		assertEquals(55, list.getCount());
		play();
		list.performItemClick(null, 0, 0);
		phone.idleUntil(() -> phone.top() instanceof SpecialGridActivity);
		assertEquals(2, phone.top().getIntent().getIntExtra("type", 0));
		assertEquals("40101", phone.top().getIntent().getStringExtra("zjId"));
	}

	@Test
	public void aLateReplyToAnEarlierSearchLeavesTheNewerResults() {
		home();
		SearchActivity activity = openSearch();
		BrowseTest.nextReply("search", (response, context) -> LockSupport.parkNanos(1000000000L));
		EditText key = activity.findViewById(R.id.search_key);
		key.setText("早间新闻");
		key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		search("江湖");
		BrowseTest.settle(phone);
		assertEquals(1, ((ListView) activity.findViewById(R.id.listView)).getCount());
		assertTrue(phone.screen().contains("江湖夜雨"));
	}

	@Test
	public void keywordHistoryKeepsTenNewestFirstAndCanBeCleared() {
		HomeActivity home = home();
		SearchActivity activity = openSearch();
		assertTrue(phone.screen().contains("没有搜索记录"));
		// an empty keyword: a hint, no request, no history entry
		phone.tap(R.id.title_search);
		assertEquals("请输入要搜索的内容!", ShadowToast.getTextOfLatestToast());
		assertTrue(keywords().isEmpty());
		for (int i = 1; i <= 11; i++) {
			search("词" + i);
		}
		search("词5");
		search("江湖");
		ListView results = activity.findViewById(R.id.listView);
		phone.idleUntil(() -> results.getCount() == 1);
		// back leaves the results for the keyword list; the 11th drops the oldest; a repeat moves up
		phone.back();
		assertEquals(Arrays.asList("江湖", "词5", "词11", "词10", "词9", "词8", "词7", "词6", "词4", "词3"), keywords());
		assertTrue(phone.screen().contains("搜索记录"));
		// a tap on a kept keyword searches it again
		((ListView) activity.findViewById(R.id.search_history_listView)).performItemClick(null, 1, 1);
		assertEquals("词5", ((EditText) activity.findViewById(R.id.search_key)).getText().toString());
		phone.back();
		assertEquals("词5", keywords().get(0));
		phone.back();
		phone.idleUntil(() -> phone.top() == home);
		// kept across visits; each row's delete button removes it for good
		activity = openSearch();
		ListView kept = activity.findViewById(R.id.search_history_listView);
		phone.idleUntil(() -> kept.getChildCount() > 0);
		assertEquals(10, keywords().size());
		kept.getChildAt(0).findViewById(R.id.shi_del).performClick();
		assertEquals(Arrays.asList("江湖", "词11", "词10", "词9", "词8", "词7", "词6", "词4", "词3"), keywords());
		phone.back();
		openSearch();
		assertEquals(9, keywords().size());
		assertEquals("江湖", keywords().get(0));
	}

	@Test
	public void historyListsLocalPlaysOpensAlbumAndClears() {
		HomeActivity home = home();
		play();
		phone.idleUntil(() -> !BaseData.cacheInfo.selectZJCount().isEmpty());
		ListView list = openHistory(home);
		assertEquals(1, list.getCount());
		assertTrue(phone.screen().contains("江湖夜雨 第1集"));
		// the category tab is detached, not left under the history
		assertFalse(phone.screen().contains("新闻资讯"));
		// local rows carry no catId
		assertNull(openFirst(home, list, "20101"));
		confirmClear();
		assertEquals(0, list.getCount());
		assertTrue(phone.screen().contains("还没有收听记录"));
		phone.idleUntil(() -> BaseData.cacheInfo.selectZJCount().isEmpty());
	}

	@Test
	public void signedInHistoryShowsServerLogAndClearsBoth() {
		HomeActivity home = home();
		phone.tap(R.id.back_view);
		phone.tap(R.id.user_photo);
		phone.idleUntil(() -> phone.top() instanceof LoginActivity);
		phone.tap(R.id.login_qq_btn);
		phone.idleUntil(() -> SharedPre.getUserId(home) != null && phone.top() instanceof RecommendActivity);
		phone.back();
		phone.idleUntil(() -> phone.top() == home);
		play();
		String uId = SharedPre.getUserId(home);
		phone.idleUntil(() -> !playLog(uId).isEmpty() && "20101001".equals(playLog(uId).getJSONObject(0).getString("audioId")));
		ListView list = openHistory(home);
		// the server's rows (they carry the album's sub-category)
		assertEquals("201", openFirst(home, list, "20101"));
		confirmClear();
		assertEquals(0, list.getCount());
		phone.idleUntil(() -> playLog(uId).isEmpty() && BaseData.cacheInfo.selectZJCount().isEmpty());
	}

	@Test
	public void signedInWithEmptyServerLogFallsBackToLocalRowsNewestFirst() throws Exception {
		HomeActivity home = home();
		played("20101", "20101001", "江湖夜雨", "江湖夜雨 第1集");
		played("30101", "30101001", "相声精选集", "相声精选集 第1集");
		played("20101", "20101002", "江湖夜雨", "江湖夜雨 第2集");
		// an album whose only episode was deleted is left out, its row kept with a count of 0
		played("30201", "30201001", "单集", "单集 第1集");
		assertEquals(1, BaseData.cacheInfo.deleteHistoryByAudioId("30201001"));
		signInAs(home, "history-fallback");
		assertTrue(playLog(SharedPre.getUserId(home)).isEmpty());
		ListView list = openHistory(home);
		assertEquals(2, list.getCount());
		HistoryData first = (HistoryData) list.getItemAtPosition(0);
		assertEquals("江湖夜雨 第2集", first.getAudioName());
		assertEquals("相声精选集", ((HistoryData) list.getItemAtPosition(1)).getZjName());
		assertNull(openFirst(home, list, "20101"));
	}

	@Test
	public void signedInPullThatTimesOutLeavesTheListEmptyWithItsTip() throws Exception {
		HomeActivity home = home();
		played("20101", "20101001", "江湖夜雨", "江湖夜雨 第1集");
		signInAs(home, "history-timeout");
		ListView list = openHistory(home);
		BrowseTest.nextReply("playLog", BrowseTest.TIMEOUT);
		BrowseTest.pull(phone, (View) list.getParent());
		BrowseTest.settle(phone);
		assertEquals(0, list.getCount());
		assertTrue(phone.screen().contains("还没有收听记录"));
	}

	/** A fresh account of its own, saved the way AcMan.startLikeAc does after the sync. */
	private static void signInAs(HomeActivity home, String snsId) {
		String result = new HttpCon().getHttpPostReponse("http://a.vod.fm-app.example/u.do?m=qqSync",
				new Parmas("name", "历史"), new Parmas("head", ""), new Parmas("snsId", snsId));
		SharedPre.saveUserId(home, JSON.parseObject(result).getJSONObject("data").getString("uId"));
	}

	/** A play as NetUtil.playAudio writes it to the local history, a moment after the last. */
	private static void played(String zjId, String audioId, String zjName, String audioName) throws InterruptedException {
		Thread.sleep(5);
		BaseData.cacheInfo.saveHistory(zjId, audioId, zjName, audioName, null, null,
				"http://api.media.example/img/zj" + zjId + ".png", null);
	}

	/** The backend's play log for the user, as the history screen asks for it. */
	private static JSONArray playLog(String uId) {
		String reply = new HttpCon().getHttpPostReponse("http://api.example/u.do?m=playLog", new Parmas("uId", uId));
		return JSON.parseObject(reply).getJSONArray("data");
	}
}
