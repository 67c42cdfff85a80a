/*
 * One callback that is handed the DownloadManager whose downloads changed.
 */
package com.elritia.vod.download;

public interface DownloadObserver {
	void onDownloadChanged(DownloadManager manager);
}
