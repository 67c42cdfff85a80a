/*
 * Immutable name/value pair for one request parameter; both values are fixed by the constructor.
 */
package com.elritia.vod.net;

/**
 * 请求参数（名称/值）
 */
public class Parmas {
	private final String name;
	private final String value;

	public Parmas(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
