/*
 * Adds one long timestamp field, with unchecked accessors, to SpecialData's state.
 */
package com.elritia.vod.entity;

/**
 * 热门专辑实体类
 */
public class HotSpData extends SpecialData{

	/**ui更新时间**/
	long updateTime;

	public long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}
}
