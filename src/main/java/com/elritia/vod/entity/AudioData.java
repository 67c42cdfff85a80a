/*
 * Mutable holder for one download-list row. SectionListAdapter_1 groups rows by letter, treats a
 * percent of 100 or more as done, and flips delState and downloading on clicks.
 */
package com.elritia.vod.entity;

/**
 * 下载列表条目
 */
public class AudioData {
	int percent;
	int index;
	boolean delState;
	String nickName;
	/** 十进制整数字符串，作为分组字母的字符编码 **/
	String label;
	/**
	 * Compared with equals to find section starts, and null is allowed; the adapter expects rows
	 * with the same letter to be adjacent.
	 */
	String letter;
	boolean downloading;

	public int getPercent() {
		return percent;
	}

	public void setPercent(int percent) {
		this.percent = percent;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public boolean isDelState() {
		return delState;
	}

	public void setDelState(boolean delState) {
		this.delState = delState;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLetter() {
		return letter;
	}

	public void setLetter(String letter) {
		this.letter = letter;
	}

	public boolean isDownloading() {
		return downloading;
	}

	public void setDownloading(boolean downloading) {
		this.downloading = downloading;
	}
}
