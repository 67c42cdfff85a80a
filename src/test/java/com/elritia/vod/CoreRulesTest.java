/*
 * Robolectric unit tests of the rules below the screens: Playlist selection at its ends, which
 * text JsonUtil.isValidateJson accepts, and how sign-out and subscribing change the user id and
 * subscription ids kept in SharedPre, Tools and VodApp.subZjIds.
 */
package com.elritia.vod;

import android.content.Context;

import com.elritia.fm.meiting.VodApp;
import com.elritia.vod.api.Playlist;
import com.elritia.vod.entity.MusicData;
import com.elritia.vod.util.JsonUtil;
import com.elritia.vod.util.SharedPre;
import com.elritia.vod.util.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The rules under every job: the playlist's selection, what counts as JSON, the signed-in state. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

	@Test
	public void playlistStartsOnFirstTrackAndStopsAtItsEnds() {
		MusicData a = new MusicData(), b = new MusicData();
		// Two tracks: selectPrev at index 0 stays there, two selectNext calls stop at index 1, and
		// select(5) ends at the last index, 1.
		Playlist list = new Playlist(new ArrayList<MusicData>(Arrays.asList(a, b)));
		assertSame(a, list.getSelectedTrack());
		list.selectPrev();
		assertSame(a, list.getSelectedTrack());
		list.selectNext();
		list.selectNext();
		assertSame(b, list.getSelectedTrack());
		assertTrue(list.isLastTrackOnList());
		list.select(5);
		assertEquals(1, list.getSelectedIndex());
		// An empty playlist has no selected track.
		assertNull(new Playlist(new ArrayList<MusicData>()).getSelectedTrack());
	}

	@Test
	public void onlyObjectsAndArraysAreJson() {
		// Only whole objects and arrays pass; null, the literal "null" and a cut-off object fail.
		assertTrue(JsonUtil.isValidateJson("[]"));
		assertTrue(JsonUtil.isValidateJson("{\"data\":1}"));
		assertFalse(JsonUtil.isValidateJson(null));
		assertFalse(JsonUtil.isValidateJson("null"));
		assertFalse(JsonUtil.isValidateJson("{\"data\":"));
	}

	@Test
	public void signOutForgetsTheUserAndTheSubscriptions() {
		Context context = RuntimeEnvironment.getApplication();
		SharedPre.saveUserId(context, "1001");
		// With false the ids in the JSON array are added.
		Tools.resetIds(false, "[\"10101\",\"20101\"]");
		assertTrue(Tools.hasSub("20101"));
		// Sign-out clears the user id, the saved id list and the in-memory subscriptions together.
		SharedPre.clearUserInfo(context);
		assertNull(SharedPre.getUserId(context));
		assertFalse(Tools.hasSub("20101"));
		assertNull(SharedPre.getSubZjIds(context));
		assertEquals(0, VodApp.subZjIds.size());
	}

	@Test
	public void subscribingTogglesOneAlbumAndIsSaved() {
		Context context = RuntimeEnvironment.getApplication();
		// A bare id is accepted and saved as a one-element JSON array; passing true removes it
		// again.
		Tools.resetIds(false, "10101");
		assertTrue(Tools.hasSub("10101"));
		assertEquals("[\"10101\"]", SharedPre.getSubZjIds(context));
		Tools.resetIds(true, "10101");
		assertFalse(Tools.hasSub("10101"));
	}
}
