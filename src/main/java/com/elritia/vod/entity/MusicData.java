/*
 * Serializable track record, so it can be passed as an Intent extra; the launcher reads one from
 * the "data" extra. fastjson builds instances from saved and fetched JSON arrays through the
 * setters, so the field names must match the JSON keys.
 */
package com.elritia.vod.entity;

import java.io.Serializable;

/**
 * 音频实体类，属性名与服务端JSON一致
 */
public class MusicData implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized tracks readable after compatible changes to this
	 * class.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Every field except fileSize and state starts null until set, either by fastjson or by a
	 * caller.
	 */
	String id;
	String title;
	String zjId;
	String zj;
	String url;
	String img;
	String zjImg;
	String catId;
	String src;
	String author;
	long fileSize;
	/** 是否已下载完成 **/
	boolean state;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getZjId() {
		return zjId;
	}

	public void setZjId(String zjId) {
		this.zjId = zjId;
	}

	public String getZj() {
		return zj;
	}

	public void setZj(String zj) {
		this.zj = zj;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getZjImg() {
		return zjImg;
	}

	public void setZjImg(String zjImg) {
		this.zjImg = zjImg;
	}

	public String getCatId() {
		return catId;
	}

	public void setCatId(String catId) {
		this.catId = catId;
	}

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public boolean isState() {
		return state;
	}

	public void setState(boolean state) {
		this.state = state;
	}
}
