/*
 * Plain mutable holder for an album's id, title, category id and image URL string, with no logic
 * beyond getters and setters; all four fields are null until set.
 */
package com.elritia.vod.entity;

/**
 * 专辑实体类
 */
public class SpecialData {
	String id;
	String title;
	String catId;
	String img;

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

	public String getCatId() {
		return catId;
	}

	public void setCatId(String catId) {
		this.catId = catId;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}
}
