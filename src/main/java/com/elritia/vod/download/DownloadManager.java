package com.elritia.vod.download;

import com.elritia.vod.entity.MusicData;

import java.util.ArrayList;

/**
 * Queues MusicData downloads, lists DownloadJob sets and exposes the DownloadProvider behind them.
 */
public interface DownloadManager {
	public void download(MusicData music, boolean auto);

	// Get downloads that have started but not yet completed
	public ArrayList<DownloadJob> getQueuedDownloads();

	// Get all downloads that have been or are being downloaded.
	public ArrayList<DownloadJob> getAllDownloads();

	// Get all completed downloads
	public ArrayList<DownloadJob> getCompletedDownloads();

	public void deleteDownload(DownloadJob job);

	public DownloadProvider getProvider();
}
