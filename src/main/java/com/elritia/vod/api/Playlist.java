/*
 * Keeps its own copy of the given list, so later changes to the caller's list do not reach it. It
 * tracks a single selected index that only ever moves within the list's bounds.
 */
package com.elritia.vod.api;

import com.elritia.vod.entity.MusicData;

import java.util.ArrayList;

/**
 * 播放列表：保存传入的音频对象及当前选中的位置。非空时默认选中第0首，
 * 上一首/下一首在两端停住，不循环。
 */
public class Playlist {

	private final ArrayList<MusicData> tracks;
	private int selected;

	public Playlist(ArrayList<MusicData> list) {
		tracks = list == null ? new ArrayList<MusicData>()
				: new ArrayList<MusicData>(list);
		// -1 marks the empty list; getSelectedTrack then returns null.
		selected = tracks.isEmpty() ? -1 : 0;
	}

	public boolean isEmpty() {
		return tracks.isEmpty();
	}

	public int size() {
		return tracks.size();
	}

	public MusicData getSelectedTrack() {
		return selected >= 0 ? tracks.get(selected) : null;
	}

	public int getSelectedIndex() {
		return selected;
	}

	public void select(int index) {
		// An index outside 0..size-1 is ignored, and the selection stays where it was.
		if (index >= 0 && index < tracks.size()) {
			selected = index;
		}
	}

	public void selectNext() {
		if (selected < tracks.size() - 1) {
			selected++;
		}
	}

	public void selectPrev() {
		if (selected > 0) {
			selected--;
		}
	}

	public boolean isLastTrackOnList() {
		// On an empty list, -1 equals size-1, so this returns true.
		return selected == tracks.size() - 1;
	}

	public MusicData[] getAllTracks() {
		return tracks.toArray(new MusicData[tracks.size()]);
	}
}
