/*
 * Keeps download jobs in an in-memory list that queueDownload appends to and downloadCompleted and
 * removeDownload remove from.
 */
package com.elritia.vod.download;

import java.util.ArrayList;

public class DownloadProviderDbImpl implements DownloadProvider {
    private ArrayList<DownloadJob> mQueuedJobs;

    public DownloadProviderDbImpl(DownloadManager downloadManager) {
        mQueuedJobs = new ArrayList<DownloadJob>();
        loadOldDownloads();
    }

    private void loadOldDownloads() {
    }

    @Override
    public ArrayList<DownloadJob> getQueuedDownloads() {
        // The live list is returned, not a copy.
        return mQueuedJobs;
    }

    @Override
    public void downloadCompleted(DownloadJob job) {
        mQueuedJobs.remove(job);
    }

    @Override
    public boolean queueDownload(DownloadJob downloadJob) {
        // Duplicates are appended too; the result is always true.
        mQueuedJobs.add(downloadJob);
        return true;
    }

    @Override
    public void removeDownload(DownloadJob job) {
        // Finished jobs (progress 100) stay listed; otherwise the first occurrence is removed.
        if (job.getProgress() < 100) {
            mQueuedJobs.remove(job);
        }
    }

    @Override
    public ArrayList<DownloadJob> getAllDownloads() {
        return null;
    }

    @Override
    public ArrayList<DownloadJob> getCompletedDownloads() {
        return null;
    }

}
