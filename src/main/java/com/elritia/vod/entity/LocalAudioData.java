/*
 * Pairs one MusicData with a delete-selection flag; as a Serializable type, it needs a
 * serializable MusicData whenever data is non-null.
 */
package com.elritia.vod.entity;

import java.io.Serializable;

public class LocalAudioData implements Serializable {

	private static final long serialVersionUID = 1L;
	MusicData data;
	boolean isDelSelect;

	public MusicData getData() {
		return data;
	}

	public void setData(MusicData data) {
		this.data = data;
	}

	public boolean isDelSelect() {
		return isDelSelect;
	}

	public void setDelSelect(boolean isDelSelect) {
		this.isDelSelect = isDelSelect;
	}
}
