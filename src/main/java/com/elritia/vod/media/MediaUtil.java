/*
 * Static helpers that hand a music list to the app-wide player engine and read back its selected
 * track, index, full track array and length. When the engine holds no playlist, each reader
 * returns null or 0.
 */
package com.elritia.vod.media;

import com.elritia.fm.meiting.VodApp;
import com.elritia.vod.api.Playlist;
import com.elritia.vod.entity.MusicData;

import java.util.ArrayList;

/**
 * @category 该类用于管理当前播放的信息
 */
public class MediaUtil {

	/**
	 * The list last passed to setMediaPlayerList, kept for getCurrentList; it stays null until
	 * that method first runs.
	 */
	private static ArrayList<MusicData> currentList = null;

	public static PlayerEngine getPlayerEngine() {
		return VodApp.getInstance().getPlayerEngineInterface();
	}

	/**
	 * 设置播放列表，该列表应该保留。
	 */
	public static void setMediaPlayerList(ArrayList<MusicData> list) {
		currentList = list;
		// A null argument becomes an empty list, so the engine always receives a non-null
		// Playlist.
		if (currentList == null) {
			currentList = new ArrayList<MusicData>();
		}
		// 保存列表到当前播放引擎
		VodApp.getInstance().getPlayerEngineInterface()
				.openPlaylist(new Playlist(currentList));
	}

	public static ArrayList<MusicData> getCurrentList() {
		return currentList;
	}

	/**
	 * 获取当前播放列表
	 */
	public static Playlist getCurrentPlaylist() {
		return MediaUtil.getPlayerEngine().getPlaylist();
	}

	/**
	 * 获取当前播放的音乐
	 */
	public static MusicData getCurrentMusicData() {
		return getCurrentPlaylist() != null ? getCurrentPlaylist()
				.getSelectedTrack() : null;
	}

	/**
	 * 获取当前播放列表的完整列表
	 */
	public static MusicData[] getCurrentMusicDataList() {
		return getCurrentPlaylist() != null ? getCurrentPlaylist()
				.getAllTracks() : null;
	}

	/**
	 * 获取当前播放的音乐在播放列表的位置
	 */
	public static int getCurrentPlayIndex() {
		// Returns 0 when there is no playlist, so callers cannot tell "no playlist" from the first
		// track.
		return getCurrentPlaylist() != null ? getCurrentPlaylist()
				.getSelectedIndex() : 0;
	}

	/**
	 * 获取当前播放列表的长度
	 */
	public static int getCurrentMusicDataListLength() {
		return getCurrentMusicDataList() != null ? getCurrentMusicDataList().length
				: 0;
	}
}
