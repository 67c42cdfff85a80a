/*
 * Android started service that queues MusicData downloads sent as ACTION_ADD_TO_DOWNLOAD intents
 * onto the shared VodApp.downloadingList. onStart extracts the entry and auto flag, and
 * addToDownloadQueue restarts a job already listed under the same entry id or creates the target
 * file, saves a cache record, appends a new job and starts it. All jobs started here share one
 * listener that hands finished jobs to the provider obtained in onCreate. notifyScanCompleted
 * stops the service when that provider has nothing queued.
 */
package com.elritia.vod.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.elritia.fm.meiting.VodApp;
import com.elritia.vod.download.DownloadHelper;
import com.elritia.vod.download.DownloadJob;
import com.elritia.vod.download.DownloadJobListener;
import com.elritia.vod.download.DownloadProvider;
import com.elritia.vod.entity.MusicData;
import com.elritia.vod.util.BaseData;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

public class DownloadService extends Service{
	private static final int DOWNLOAD_NOTIFY_ID = 667668;
	public static final String ACTION_ADD_TO_DOWNLOAD = "add_to_download";
	public static final String EXTRA_PLAYLIST_ENTRY = "playlist_entry";
	public static final String EXTRA_AUTO = "auto";
	private static int position=0;
	//定义了一种存储当前下载列表的对象，可提供存储下载任务和执行下载的方法
	private DownloadProvider mDownloadProvider;
	private NotificationManager mNotificationManager = null;
	
	@Override
	public IBinder onBind(Intent intent) {
		// No interface is returned to binders; requests come in through start intents.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(VodApp.TAG, "DownloadService.onCreate");
		//初始化通知管理者，获取系统级服务 notification:全局通知服务
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		//此变量里一般存放有一些要下载的资源
		mDownloadProvider = VodApp.getInstance().getDownloadManager().getProvider();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// A null intent carries no request, so nothing is queued.
		if(intent == null) return;
		
		String action = intent.getAction();
		Log.i(VodApp.TAG, "DownloadService.onStart - " + action);
		//开始下载
		if(action.equals(ACTION_ADD_TO_DOWNLOAD)){
			MusicData entry = (MusicData)intent.getSerializableExtra(EXTRA_PLAYLIST_ENTRY);
			boolean auto = intent.getBooleanExtra(EXTRA_AUTO, false);
			addToDownloadQueue(entry, startId, auto);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopSelf();
		Log.i(VodApp.TAG, "DownloadService.onDestroy");
	}
	
	/**
	 * Synchronized so concurrent calls on this service cannot both miss the same id and append two
	 * jobs for it.
	 */
	public synchronized void addToDownloadQueue(MusicData entry, int startId, boolean auto){
		if(entry == null){
			return;
		}
		//下载任务类
		DownloadJob downloadJob = new DownloadJob(entry, startId);
		//遍历当前下载列表，判断此条MP3文件是否已经在列表中
		Iterator<DownloadJob> iterator = VodApp.downloadingList.iterator();
		DownloadJob job;
		while (iterator.hasNext()) {
			job = iterator.next();
			// On an id match the listed job keeps its downloading flag and cache record; only its
			// sizes, progress and listener are refreshed before it restarts, and the method
			// returns without adding anything.
			if(job.getPlaylistEntry().getId().equals(entry.getId())){
				job.setDownloadedSize(DownloadHelper.breakFileLength(entry.getUrl()));
				job.setTotalSize(entry.getFileSize());
				job.setProgress((int) ((job.getDownloadedSize()*1.0 / job.getTotalSize()) * 100));
				job.setListener(mDownloadJobListener);
				job.start();
				return;
			}
		}
		//如果下载列表中没有
		String downloadPath = DownloadHelper.getDownloadAudioPath();
		File downloadDir = new File(downloadPath);
		if (!downloadDir.exists()) {
			downloadDir.mkdirs();
		}
		String fileName = DownloadHelper.getFileName(entry);
		//得到文件地址
		File localFile = new File(downloadPath, fileName);
		if (!localFile.exists()) {
			try {
				localFile.createNewFile();
			} catch (IOException e) {
				// Failure is only printed; the job is still saved, listed and started.
				e.printStackTrace();
			}
		}
		downloadJob.setDownloading(auto);
		//获取已经下载的大小
		downloadJob.setDownloadedSize(DownloadHelper.breakFileLength(entry.getUrl()));
		downloadJob.setTotalSize(entry.getFileSize());
		// Example: 3000000 of 12000000 bytes gives 0.25 * 100 = 25. With a total of 0 the double
		// division yields NaN or Infinity, cast to 0 or Integer.MAX_VALUE.
		downloadJob.setProgress((int) ((downloadJob.getDownloadedSize() * 1.0 / downloadJob.getTotalSize()) * 100));
		
		//存储一个新的下载任务
		BaseData.cacheInfo.saveDownloadState(entry.getZjId(), entry.getId(),
				entry.getZj(), entry.getTitle(),
				localFile.getAbsolutePath(), downloadJob.getTotalSize(),
				entry.getImg(), entry.getZjImg(), false, entry.getUrl());
		//添加到下载列表中
		VodApp.downloadingList.add(downloadJob);
		downloadJob.setListener(mDownloadJobListener);
		// The record is saved and the job listed before it starts, so a restart lookup by id can
		// find it.
		downloadJob.start();
	}
	public void notifyScanCompleted(){
		int queuedCount = mDownloadProvider.getQueuedDownloads().size();
		
		if(queuedCount == 0){
			// Stops only when the provider's queue is empty, regardless of VodApp.downloadingList.
			stopSelf();
		}
	}
	//定义了一种接口对象，该对象的方法可以在不同状态调用和回调
	private DownloadJobListener mDownloadJobListener = new DownloadJobListener() {
		@Override
        public void downloadStarted() {
            
        }

        @Override
        public void downloadEnded(DownloadJob job) {
            // Depends on mDownloadProvider from onCreate, since this listener field is initialised
            // at construction.
            mDownloadProvider.downloadCompleted(job);
        }
	};
}
