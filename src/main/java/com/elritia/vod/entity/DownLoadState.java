/*
 * Plain data holder with package-private fields for a zj id and name, an audio id and name, a file
 * size, a local URL string and a boolean state. Each field has a getter and a setter that store or
 * return the value unchanged, with no checks, so nulls and negative sizes are kept as given.
 */
package com.elritia.vod.entity;

public class DownLoadState {
	String zjId;
	String audioId;
	String zjName;
	String audioName;
	/**
	 * A long, so sizes past the int range fit.
	 */
	long fileSize;
	String localUrl;
    boolean state;

	public String getZjId() {
		return zjId;
	}
	public void setZjId(String zjId) {
		this.zjId = zjId;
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
	public void setLocalUrl(String localUrl){
		this.localUrl = localUrl;
	}
	public String getLocalUrl(){
		return this.localUrl;
	}
	public void setFileSize(long fileSize){
		this.fileSize = fileSize;
	}
	public long getFileSize(){
		return this.fileSize;
	}
	public void setState(boolean state){
		this.state = state;
	}
	public boolean getState(){
		return this.state;
	}
}
