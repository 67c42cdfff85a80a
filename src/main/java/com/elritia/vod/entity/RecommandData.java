/*
 * Carries one recommended album's id, title, image and state as a Parcelable, so a list of them
 * can travel in an Intent, as AcMan does when it passes the login result to RecommendActivity.
 */
package com.elritia.vod.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 推荐专辑，state为"1"表示选中
 */
public class RecommandData implements Parcelable {
	String id;
	String title;
	String img;
	String state;

	public RecommandData() {
	}

	/**
	 * Reads the four strings in the same order that writeToParcel writes them (id, title, img,
	 * state); if one order changes without the other, the fields get swapped on the receiving
	 * side.
	 */
	protected RecommandData(Parcel in) {
		id = in.readString();
		title = in.readString();
		img = in.readString();
		state = in.readString();
	}

	public static final Creator<RecommandData> CREATOR = new Creator<RecommandData>() {
		@Override
		public RecommandData createFromParcel(Parcel in) {
			return new RecommandData(in);
		}

		@Override
		public RecommandData[] newArray(int size) {
			return new RecommandData[size];
		}
	};

	@Override
	public int describeContents() {
		// None of the fields is a file descriptor, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(title);
		dest.writeString(img);
		dest.writeString(state);
	}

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
