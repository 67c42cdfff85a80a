/*
 * Store of download jobs: queries for queued, completed and all jobs, and calls to queue, complete
 * or remove a single job.
 */
package com.elritia.vod.download;

import java.util.ArrayList;

/**
 * Keeps the download jobs of a DownloadManager.
 */
public interface DownloadProvider {

	public ArrayList<DownloadJob> getQueuedDownloads();

	public void downloadCompleted(DownloadJob job);

	public boolean queueDownload(DownloadJob downloadJob);

	public void removeDownload(DownloadJob job);

	public ArrayList<DownloadJob> getAllDownloads();

	public ArrayList<DownloadJob> getCompletedDownloads();
}
