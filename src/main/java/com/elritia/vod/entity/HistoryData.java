/*
 * Plain data holder with eight package-private String fields: a zj id and name, an audio id and
 * name, a url, an img, a zjImg and a catId. Every setter stores its argument unchanged and every
 * getter returns the field, so null or empty values pass straight through.
 */
package com.elritia.vod.entity;

/**播放历史记录
 */
public class HistoryData {
	String zjId;
	String audioId;
	String zjName;
	String audioName;
	String url;
	String img;
	String zjImg;
	String catId;
	public String getZjId() {
		return    zjId;
	}
	public void setZjId(String zjId) {
		this. zjId = zjId;
	}
	public String getAudioId() {
		return audioId;
	}
	public void setAudioId(String audioId) {
		this.audioId = audioId;
	}
		
	public String getZjName() {
		return zjName;
	}
	public void setZjName(String zjName) {
		this.zjName = zjName;
	}
	public String getAudioName() {
		return audioName;
	}
	public void setAudioName(String audioName) {
		this.audioName = audioName;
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
	
	
	
	
}
