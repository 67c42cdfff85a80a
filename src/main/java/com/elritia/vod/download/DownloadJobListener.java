/*
 * Callbacks a DownloadJob fires as its download starts and, passing itself, ends.
 */
package com.elritia.vod.download;

public interface DownloadJobListener {

	public void downloadStarted();

	public void downloadEnded(DownloadJob job);
}
