/*
 * Plain holder of an int id, which starts at 0, and a name, which starts null.
 */
package com.elritia.vod.entity;

/**
 * 下载列表的分组索引
 */
public class IndexData {
	int id;
	String name;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
