/*
 * Plain data holder for one album's id, name and image text plus a selected flag, with unchecked
 * getters and setters.
 */
package com.elritia.vod.entity;

/**
 * 本地已下载的专辑
 */
public class LocalSp {
	/**
	 * Package-private, so entity-package code may bypass the setters.
	 */
	String id;
	String name;
	String img;
	boolean selected;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
