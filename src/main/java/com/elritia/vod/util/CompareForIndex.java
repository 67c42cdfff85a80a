/*
 * Sorts ascending by index; comparing explicitly avoids the int overflow that l - r could produce
 * for far-apart values.
 */
package com.elritia.vod.util;

import com.elritia.vod.entity.AudioData;

import java.util.Comparator;

/** 按index排序 **/
public class CompareForIndex implements Comparator<AudioData> {

	@Override
	public int compare(AudioData lhs, AudioData rhs) {
		int l = lhs.getIndex();
		int r = rhs.getIndex();
		return l < r ? -1 : (l == r ? 0 : 1);
	}
}
