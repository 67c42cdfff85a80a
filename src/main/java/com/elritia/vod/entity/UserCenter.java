/*
 * Holds one shared, mutable static user id, starting at "-1".
 */
package com.elritia.vod.entity;

public class UserCenter {
	public static String userId = "-1";
}
