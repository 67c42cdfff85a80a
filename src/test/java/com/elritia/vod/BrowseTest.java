/*
 * Robolectric tests that drive the app through a TestPhone: they launch the home screen, tap tabs
 * and rows, pull to refresh and scroll lists to their end, then check what the screen shows. setUp
 * fixes the default time zone and adds an interceptor to the app's shared HTTP client that logs
 * each request's method and form body into requests, which pages() later filters. nextReply and
 * TIMEOUT bend one reply of a given method, settle waits until the client's thread pool has
 * drained, and pull fakes a downward drag on a swipe layout. tearDown puts the time zone back.
 */
package com.elritia.vod;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elritia.fm.meiting.R;
import com.elritia.fm.meiting.VodApp;
import com.elritia.vod.fragment.SpecialDetailFragment;
import com.elritia.vod.media.MediaUtil;
import com.elritia.vod.view.MySwipeRefreshLayout;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Browse categories, the hot list, album detail. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

	/**
	 * Every helper reads the screen through this phone's top activity, so a check always refers to
	 * whatever activity is in front.
	 */
	private final TestPhone phone = new TestPhone();

	/** "m?form body" of each request the app's AsyncHttpClient sent. */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * The JVM's default zone before setUp; tearDown restores it so other tests see their usual
	 * zone.
	 */
	private TimeZone zone;

	@Before
	public void setUp() {
		zone = TimeZone.getDefault();
		// Update times are formatted in the default zone, so fixing it makes the hot tab's "更新时间"
		// text the same on every machine.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
		((AbstractHttpClient) VodApp.getInstance().getAsyncHttpClient().getHttpClient()).addRequestInterceptor((request, context) -> {
			// Added to the app's own client, so this runs for each request the app sends, on the
			// client's worker threads.
			String uri = request.getRequestLine().getUri();
			// Each entry is the URI text after "m=", then "?", then the form body; for example a
			// POST to "...m=zjList" with body "type=1&page=2" is logged as "zjList?type=1&page=2",
			// and a request without a body ends in "?".
			requests.add(uri.substring(uri.indexOf("m=") + 2) + "?" + (request instanceof HttpEntityEnclosingRequest
					? EntityUtils.toString(((HttpEntityEnclosingRequest) request).getEntity()) : ""));
		});
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	/**
	 * Goes from the "音乐" tab to its sub-category grid, re-sorts it, opens one album's detail, and
	 * checks that back unwinds one level at a time.
	 */
	@Test
	public void categoryTabOpensSubCategoryAlbumsAndTheirDetail() {
		home();
		tapText("音乐");
		phone.idleUntil(() -> phone.screen().contains("民谣"));
		assertEquals(Arrays.asList("流行金曲", "古典音乐", "民谣"), TestPhone.texts(page()));
		phone.tapItem(page(), "流行金曲");
		// The grid fills after the activity appears, so the wait needs both the new activity and
		// all three albums.
		phone.idleUntil(() -> phone.top() instanceof SpecialGridActivity && TestPhone.texts(page()).size() == 3);
		assertEquals("流行金曲", title());
		assertEquals(Arrays.asList("华语流行精选", "经典老歌回放", "夜听轻音乐"), TestPhone.texts(page()));
		tapText("最新");
		// The whole order is compared, so a partly loaded or still unsorted grid keeps the wait
		// going.
		phone.idleUntil(() -> TestPhone.texts(page()).equals(Arrays.asList("夜听轻音乐", "华语流行精选", "经典老歌回放")));
		phone.tapItem(page(), "华语流行精选");
		phone.idleUntil(() -> phone.screen().contains("共 5 条"));
		assertEquals("华语流行精选", title());
		assertEquals(5, list(detail()).getCount());
		assertTrue(phone.screen().toString(), phone.screen().containsAll(Arrays.asList("1 晴天的风", "2 夜空下的约定")));
		phone.back();
		assertTrue(phone.top() instanceof SpecialGridActivity);
		assertEquals("流行金曲", title());
		// Back removed the detail but left SpecialGridActivity on top, so the grid page must show
		// again without the track count.
		assertTrue(phone.screen().toString(), !phone.screen().contains("共 5 条") && phone.screen().contains("夜听轻音乐"));
		phone.back();
		assertTrue(phone.top() instanceof HomeActivity);
	}

	@Test
	public void hotTabListsUpdateTimesReloadsOnPullAndOpensTheAlbum() {
		home();
		List<String> rows = TestPhone.texts(page());
		// texts() keeps screen order, so the entry right after the album title is that album's
		// update time.
		assertEquals("更新时间:2024-06-20 12:00", rows.get(rows.indexOf("江湖夜雨") + 1));
		int count = list(page()).getCount();
		pull(phone, page());
		// Waits for a "topZjList" request in the log and for the spinner to stop; the reload gives
		// the same row count as the first load.
		phone.idleUntil(() -> requests.toString().contains("topZjList") && !refreshing(page()));
		assertEquals(count, list(page()).getCount());
		phone.tapItem(page(), "江湖夜雨");
		phone.idleUntil(() -> phone.top() instanceof SpecialGridActivity && phone.screen().contains("共 120 条"));
		assertEquals("江湖夜雨", title());
	}

	@Test
	public void albumDetailShowsCoverTitleSourceCountAndTracks() {
		home();
		phone.tapItem(page(), "江湖夜雨");
		phone.idleUntil(() -> phone.top() instanceof SpecialGridActivity && phone.screen().contains("共 120 条"));
		// Only the detail fragment's texts, so the player bar cannot satisfy the check.
		List<String> screen = TestPhone.texts(detail());
		assertTrue(screen.toString(), screen.containsAll(Arrays.asList("江湖夜雨", "来源:书声工作室",
				"1 江湖夜雨 第1集", "2 江湖夜雨 第2集")));
		// the stand-in's covers are 32 px squares, the placeholder is 96 px
		phone.idleUntil(() -> ((BitmapDrawable) ((ImageView) detail().findViewById(R.id.sp_photo)).getDrawable()).getBitmap().getWidth() == 32);
	}

	@Test
	public void sourceLineHiddenWhenTheAlbumHasNone() throws Exception {
		home();
		phone.tapItem(page(), "江湖夜雨");
		phone.idleUntil(() -> phone.top() instanceof SpecialGridActivity && TestPhone.texts(detail()).contains("来源:书声工作室"));
		Fragment detail = ((SpecialGridActivity) phone.top()).getSupportFragmentManager().findFragmentById(R.id.home_cat);
		// A reply with a null source and no tracks, handed straight to the fragment's response
		// handler instead of going over HTTP.
		String reply = "{\"data\":{\"collectCount\":0,\"viewCount\":1,\"updateTime\":0,\"img\":\"\",\"title\":\"无源专辑\","
				+ "\"src\":null,\"pb\":{\"totalPage\":1,\"totalCount\":0,\"data\":[]}}}";
		((AsyncHttpResponseHandler) ((SpecialDetailFragment) detail).getResponseHandler()).onSuccess(200, new Header[0], reply.getBytes("UTF-8"));
		// onSuccess ran on the test thread; pumping runs any UI work it posted before the screen
		// is read.
		phone.pump();
		assertTrue(TestPhone.texts(detail()).toString(), TestPhone.texts(detail()).contains("无源专辑"));
		// With no source the source line is removed from the layout, not just left blank.
		assertEquals(View.GONE, detail().findViewById(R.id.source).getVisibility());
	}

	@Test
	public void offlineGridShowsTheCachedSubCategoriesAndNoNetworkToast() {
		// The first visit loads the grid while online; after the network is cut and the app
		// relaunched, the same three sub-categories must still show, next to the no-network toast.
		home();
		tapText("音乐");
		phone.idleUntil(() -> TestPhone.texts(page()).contains("民谣"));
		networkOff();
		// Clears earlier toasts so the asserted text can only come from the offline visit.
		ShadowToast.reset();
		phone.launchApp();
		phone.idleUntil(() -> phone.top() instanceof HomeActivity && TestPhone.texts(page()).contains("江湖夜雨"));
		tapText("音乐");
		phone.idleUntil(() -> TestPhone.texts(page()).contains("民谣"));
		assertEquals(Arrays.asList("流行金曲", "古典音乐", "民谣"), TestPhone.texts(page()));
		assertEquals("亲，好像没有网络吧!", ShadowToast.getTextOfLatestToast());
	}

	/** A grid refresh the backend answers with an error leaves no stale sub-category behind. */
	@Test
	public void gridRefreshAnsweredWithAnErrorEmptiesTheGrid() {
		home();
		tapText("音乐");
		phone.idleUntil(() -> TestPhone.texts(page()).contains("民谣"));
		// Only the next "catList" reply gets this failing body; later replies are untouched.
		nextReply("catList", (response, context) -> response.setEntity(new StringEntity("{\"status\":false,\"msg\":\"服务器忙\"}", "UTF-8")));
		pull(phone, page());
		// The error reply must be handled before the page is read, or the old rows would still be
		// there.
		settle(phone);
		// Only the empty-list message remains; none of the three sub-categories survives.
		assertEquals(Arrays.asList("列表空空的，没有数据!"), TestPhone.texts(page()));
	}

	/** Over a sub-category, the player's album title opens the playing album, again after back. */
	@Test
	public void playerTitleOpensThePlayingAlbumAgainAfterBack() {
		home();
		// Starts playback from home, so the player bar holds an album when the grid is opened
		// later.
		phone.tap(R.id.acf_play_btn);
		phone.idleUntil(() -> MediaUtil.getPlayerEngine().isPlaying());
		tapText("音乐");
		phone.idleUntil(() -> TestPhone.texts(page()).contains("民谣"));
		phone.tapItem(page(), "流行金曲");
		phone.idleUntil(() -> phone.top() instanceof SpecialGridActivity);
		// Two rounds check that the title still opens the album after one back; "共 120 条" is the
		// playing album's track count.
		for (int i = 0; i < 2; i++) {
			phone.tap(R.id.fp_title);
			phone.idleUntil(() -> phone.screen().contains("共 120 条"));
			phone.back();
			// Back closes only the album detail and lands on the grid, not home.
			assertTrue(phone.top() instanceof SpecialGridActivity && !phone.screen().contains("共 120 条"));
		}
	}

	/** zjList and zjInfo: the end of the list loads the next page while one remains (again after a timeout); a pull reloads page 1. */
	@Test
	public void listsPageUpToTheLastPageAndPullReloadsTheFirst() {
		home();
		tapText("新闻资讯");
		phone.idleUntil(() -> phone.screen().contains("每日新闻"));
		phone.tapItem(page(), "每日新闻");
		// The first page of this list holds 50 rows.
		phone.idleUntil(() -> phone.top() instanceof SpecialGridActivity && list(page()).getCount() == 50);
		// The first page-2 request fails as a read timeout; the next scroll must ask for page 2
		// again.
		nextReply("zjList", TIMEOUT);
		phone.scrollToEnd(list(page()));
		settle(phone);
		phone.scrollToEnd(list(page()));
		// The retried page 2 adds 5 rows, 50 + 5 = 55.
		phone.idleUntil(() -> list(page()).getCount() == 55);
		// At the last page this scroll must send no request, so the log stays at three entries.
		phone.scrollToEnd(list(page()));
		// Page 1 on open, page 2 that timed out, page 2 retried.
		assertEquals(Arrays.asList(1, 2, 2), pages("zjList", "type=1"));
		// The pull starts at the top of the list, so the list is scrolled back first.
		list(page()).setSelection(0);
		pull(phone, page());
		// A fourth request, for page 1, replaces the rows instead of adding to them.
		phone.idleUntil(() -> pages("zjList", "type=1").size() == 4 && !refreshing(page()));
		assertEquals(50, list(page()).getCount());

		phone.back();
		// The same paging rules are checked for an album's tracks: 100 on page 1, 120 after page
		// 2.
		tapText("热门");
		phone.tapItem(page(), "江湖夜雨");
		phone.idleUntil(() -> phone.top() instanceof SpecialGridActivity && list(detail()).getCount() == 100);
		nextReply("zjInfo", TIMEOUT);
		phone.scrollToEnd(list(detail()));
		settle(phone);
		phone.scrollToEnd(list(detail()));
		phone.idleUntil(() -> list(detail()).getCount() == 120);
		phone.scrollToEnd(list(detail()));
		assertEquals(Arrays.asList(1, 2, 2), pages("zjInfo", "zjId=20101"));
		list(detail()).setSelection(0);
		pull(phone, detail());
		phone.idleUntil(() -> pages("zjInfo", "zjId=20101").size() == 4 && !refreshing(detail()));
		assertEquals(100, list(detail()).getCount());
		// The pull keeps the album's total, even though only page 1 is shown.
		assertTrue(phone.screen().contains("共 120 条"));
	}

	private void home() {
		phone.launchApp();
		// The hot list has loaded once "江湖夜雨" is on screen.
		phone.idleUntil(() -> phone.top() instanceof HomeActivity && phone.screen().contains("江湖夜雨"));
	}

	/** The text of the title bar's back button. */
	private String title() {
		return ((TextView) phone.top().findViewById(R.id.fr_cat_back)).getText().toString();
	}

	/** The album detail shown in the top activity. */
	private View detail() {
		return ((SpecialGridActivity) phone.top()).getSupportFragmentManager().findFragmentById(R.id.home_cat).getView();
	}

	private static boolean refreshing(View root) {
		return ((MySwipeRefreshLayout) root.findViewById(R.id.swipe_container)).isRefreshing();
	}

	/** The pages of the requests of method m whose form has the field filter. */
	private List<Integer> pages(String m, String filter) {
		List<Integer> pages = new ArrayList<Integer>();
		// The interceptor adds entries from HTTP threads, and iterating a synchronized list needs
		// its lock.
		synchronized (requests) {
			for (String r : requests) {
				// Wrapping the form in "&" on both ends matches only whole fields, so "type=1"
				// does not match "type=10" or "subtype=1".
				if (r.startsWith(m + "?") && ("&" + r.substring(m.length() + 1) + "&").contains("&" + filter + "&")) {
					Matcher page = Pattern.compile("[?&]page=(\\d+)").matcher(r);
					pages.add(page.find() ? Integer.parseInt(page.group(1)) : -1);
				}
			}
		}
		return pages;
	}

	/** The page the top activity's pager shows. */
	private View page() {
		// The first shown ViewPager in the top window.
		ViewPager pager = find(phone.top().getWindow().getDecorView(), ViewPager.class);
		for (int i = 0; i < pager.getChildCount(); i++) {
			// Pages are laid out side by side at index times width; with width 480 and current
			// item 2, the page in view starts at 960.
			if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth()) {
				return pager.getChildAt(i);
			}
		}
		throw new AssertionError("no page shown");
	}

	private static AbsListView list(View root) {
		return find(root, AbsListView.class);
	}

	/**
	 * Depth-first search in child order that returns the first shown view of type; a matching but
	 * hidden view is passed over and its children are still searched; null when nothing matches.
	 */
	private static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view) && view.isShown()) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private void tapText(String text) {
		TestPhone.shown(phone.top().getWindow().getDecorView(), text).performClick();
		// Runs the work the click posted before the caller reads the screen.
		phone.pump();
	}

	/** A read timeout, as the reply of nextReply. */
	static final HttpResponseInterceptor TIMEOUT = (response, context) -> {
		// Throwing from a response interceptor makes the request fail as a read timeout even
		// though a response arrived.
		throw new SocketTimeoutException("Read timed out");
	};

	/** The reply to the app's next request of method m goes through action. */
	static void nextReply(String m, HttpResponseInterceptor action) {
		// The flag lets action run for the first matching reply only; the interceptor stays on the
		// client afterwards and does nothing.
		AtomicBoolean done = new AtomicBoolean();
		((AbstractHttpClient) VodApp.getInstance().getAsyncHttpClient().getHttpClient()).addResponseInterceptor((response, context) -> {
			// Matches on the URI's end, so the method must be its last parameter; "...m=zjList"
			// matches and "...m=zjInfo" does not.
			if (((HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST)).getRequestLine().getUri().endsWith("m=" + m)
					&& !done.getAndSet(true)) {
				action.process(response, context);
			}
		});
	}

	/** Runs the phone until the app's requests in flight have landed. */
	static void settle(TestPhone phone) {
		ThreadPoolExecutor requests = (ThreadPoolExecutor) VodApp.getInstance().getAsyncHttpClient().getThreadPool();
		// All submitted tasks completed means no request is still in flight.
		phone.idleUntil(() -> requests.getCompletedTaskCount() == requests.getTaskCount());
		// Handlers post their results to the main looper, which this pump runs.
		phone.pump();
	}

	/** Drags the list of root down from its top and lets go. */
	static void pull(TestPhone phone, View root) {
		phone.pump();
		View swipe = root.findViewById(R.id.swipe_container);
		// The drag distance is given in dp and scaled to pixels, so the gesture crosses the
		// refresh threshold at any density.
		float density = swipe.getResources().getDisplayMetrics().density;
		long t = SystemClock.uptimeMillis();
		float x = swipe.getWidth() / 2f;
		// Down at y = 10 px, ten moves of 30 dp each over 100 ms, then up at 300 dp below the
		// start.
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
		for (int i = 1; i <= 10; i++) {
			swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, 10 + i * 30 * density, 0));
		}
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, 10 + 300 * density, 0));
		phone.pump();
		// The spinner's move ends in View.onAnimationEnd, which Robolectric's animation runner never calls.
		try {
			Method end = View.class.getDeclaredMethod("onAnimationEnd");
			end.setAccessible(true);
			// Ends the animation on each child except the list, which is left as it is.
			for (int i = 0; i < ((ViewGroup) swipe).getChildCount(); i++) {
				if (!(((ViewGroup) swipe).getChildAt(i) instanceof AbsListView)) {
					end.invoke(((ViewGroup) swipe).getChildAt(i));
				}
			}
		} catch (ReflectiveOperationException e) {
			// Reflection failing means the swipe layout cannot be driven, so the test fails at
			// once.
			throw new RuntimeException(e);
		}
		phone.pump();
	}

	private void networkOff() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network makes the app's connectivity checks report offline.
		shadowOf(cm).setActiveNetworkInfo(null);
	}
}
