/*
 * Parcelable holder of four string fields, so it can travel inside Intents and Bundles. The Parcel
 * constructor and writeToParcel move the fields in the same order.
 */
package com.elritia.vod.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 兴趣标签，state为"1"表示选中
 */
public class LikeTag implements Parcelable {
	String id;
	String name;
	String img;
	String state;

	public LikeTag() {
	}

	/**
	 * Reads must follow the order in writeToParcel (id, name, img, state); a new field must be
	 * added to both at the same position.
	 */
	protected LikeTag(Parcel in) {
		id = in.readString();
		name = in.readString();
		img = in.readString();
		state = in.readString();
	}

	/**
	 * Parcelable requires this static CREATOR field to rebuild instances and arrays.
	 */
	public static final Creator<LikeTag> CREATOR = new Creator<LikeTag>() {
		@Override
		public LikeTag createFromParcel(Parcel in) {
			return new LikeTag(in);
		}

		@Override
		public LikeTag[] newArray(int size) {
			return new LikeTag[size];
		}
	};

	@Override
	public int describeContents() {
		// 0 means the parcel carries no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(img);
		dest.writeString(state);
	}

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

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}
}
