/*
 * Mutable holder for a third-party account's id, display name and avatar string; every field is
 * null until its setter runs.
 */
package com.elritia.vod.entity;

/**
 * 第三方登录的用户信息
 */
public class VodUserInfo {
	String snsId;
	String name;
	String head;

	public String getSnsId() {
		return snsId;
	}

	public void setSnsId(String snsId) {
		this.snsId = snsId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHead() {
		return head;
	}

	public void setHead(String head) {
		this.head = head;
	}
}
