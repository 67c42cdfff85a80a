/*
 * Declares an empty public class in the download package, with no members.
 */
package com.elritia.vod.download;

public class DownloadJob1 {
}
