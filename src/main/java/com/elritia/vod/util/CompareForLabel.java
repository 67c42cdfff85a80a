/*
 * Sorts ascending by the numeric value of each label, so "10" comes after "9" where string order
 * puts it first; a null or non-integer label throws NumberFormatException.
 */
package com.elritia.vod.util;

import com.elritia.vod.entity.AudioData;

import java.util.Comparator;

/** 按label（整数字符串）的数值排序 **/
public class CompareForLabel implements Comparator<AudioData> {

	@Override
	public int compare(AudioData lhs, AudioData rhs) {
		int l = Integer.parseInt(lhs.getLabel());
		int r = Integer.parseInt(rhs.getLabel());
		return l < r ? -1 : (l == r ? 0 : 1);
	}
}
