/*
 * Plain holder of four string fields, id, name, img and catId, with getters and setters. It has no
 * validation or defaults, so each field starts null.
 */
package com.elritia.vod.entity;

/**
 * 二级分类实体类
 */
public class CatSubListData {
	String id;
	String name;
	String img;
	String catId;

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

	public String getCatId() {
		return catId;
	}

	public void setCatId(String catId) {
		this.catId = catId;
	}
}
