/*
 * Checks a cold start: the launcher activity leads to the home screen, whose drawer and tabs show
 * the expected texts once the hot albums have loaded.
 */
package com.elritia.vod;

import android.widget.ListView;

import com.elritia.fm.meiting.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The launcher preloads, then the home screen shows the drawer, the tabs and the hot albums. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherOpensHomeWithDrawerTabsAndHotAlbums() {
		final TestPhone phone = new TestPhone();
		phone.launchApp();
		phone.idleUntil(() -> phone.top() instanceof HomeActivity && phone.screen().contains("江湖夜雨"));
		HomeActivity home = phone.top();
		phone.tap(R.id.back_view);
		phone.idleUntil(() -> phone.screen().contains("设置"));
		assertEquals(7, ((ListView) home.findViewById(R.id.navdrawer)).getCount());
		List<String> screen = phone.screen();
		assertTrue(screen.toString(), screen.containsAll(Arrays.asList("游客", "随便听听", "分类", "收藏",
				"下载管理", "收听历史", "意见反馈", "不错哦，支持一下！", "设置", "热门", "音乐", "有声小说",
				"相声小品", "新闻资讯", "相声精选集")));
		// texts() walks in layout order, so the entry after an album title is its update line.
		assertTrue(screen.get(screen.indexOf("江湖夜雨") + 1).startsWith("更新时间:"));
	}
}
