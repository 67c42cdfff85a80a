/*
 * Adds downloads by starting DownloadService with the track and an auto-start flag. All queries
 * and deletes go to the DownloadProvider built in the constructor, which receives this manager.
 */
package com.elritia.vod.download;

import android.content.Context;
import android.content.Intent;

import com.elritia.vod.entity.MusicData;
import com.elritia.vod.service.DownloadService;

import java.util.ArrayList;

/**
 * Hands each track to DownloadService; the jobs are kept by a DownloadProviderDbImpl.
 */
public class DownloadManagerImpl implements DownloadManager {

	private Context mContext;
	private DownloadProvider mProvider;

	public DownloadManagerImpl(Context context) {
		mContext = context;
		mProvider = new DownloadProviderDbImpl(this);
	}

	/**
	 * @param auto whether the job starts downloading at once
	 */
	@Override
	public void download(MusicData music, boolean auto) {
		Intent intent = new Intent(mContext, DownloadService.class);
		intent.setAction(DownloadService.ACTION_ADD_TO_DOWNLOAD);
		intent.putExtra(DownloadService.EXTRA_PLAYLIST_ENTRY, music);
		intent.putExtra(DownloadService.EXTRA_AUTO, auto);
		// Adding happens only inside the service; the provider is not touched here.
		mContext.startService(intent);
	}

	@Override
	public ArrayList<DownloadJob> getQueuedDownloads() {
		return mProvider.getQueuedDownloads();
	}

	@Override
	public ArrayList<DownloadJob> getAllDownloads() {
		return mProvider.getAllDownloads();
	}

	@Override
	public ArrayList<DownloadJob> getCompletedDownloads() {
		return mProvider.getCompletedDownloads();
	}

	@Override
	public void deleteDownload(DownloadJob job) {
		// Deletion goes straight to the provider, without the service.
		mProvider.removeDownload(job);
	}

	@Override
	public DownloadProvider getProvider() {
		return mProvider;
	}
}
