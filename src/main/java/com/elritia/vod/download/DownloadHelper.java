package com.elritia.vod.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.elritia.fm.meiting.VodApp;
import com.elritia.vod.cache.SDCard;
import com.elritia.vod.entity.MusicData;
import com.elritia.vod.entity.UserCenter;
import com.elritia.vod.util.BaseData;
import com.elritia.vod.util.SharedPre;
import com.elritia.vod.util.Tools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Naming and queueing helpers. While in progress a download is named MD5(url) + extension + .tm,
 * and the .tm is removed once it is complete.
 */
public class DownloadHelper {

	/**
	 * Shared by every queued job. A finished job leaves the downloading list on the main thread,
	 * where the downloading tab's adapter reads it, and is handed to the download manager's provider.
	 */
	private static DownloadJobListener mDownloadJobListener = new DownloadJobListener() {
		public void downloadStarted() {
		}

		public void downloadEnded(final DownloadJob job) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					VodApp.downloadingList.remove(job);
				}
			});
			VodApp.getInstance().getDownloadManager().getProvider().downloadCompleted(job);
		}
	};
	
	/**
	 * 下载音频文件名 ：MD5歌曲URL.格式.tm (m4a/mp3/mid) 以 .tm结尾
	 * @param data
	 * @return
	 */
	public static String getFileName(MusicData data) {
		if(data == null || data.getUrl() == null)
			return null;
		String fileName = null;
		// The extension is taken from the last dot in the URL's last path segment. For example,
		// ".../a.mp3" gives MD5(url) + ".mp3.tm", and ".../a" (a dot only in the host or a folder)
		// gives MD5(url) + ".tm". A string with neither a dot nor a "/" gives a null name.
		int last = extensionStart(data.getUrl());
		if(last != -1){
			fileName = Tools.MD5(data.getUrl()) + data.getUrl().substring(last, data.getUrl().length());
			fileName = fileName + ".tm";
		}
		return fileName;
	}
	
	/**
	 * Where the extension starts: the last dot in the URL's last path segment, the URL's end when
	 * that segment has none (a dot only in the host or a folder), or -1 with neither a dot nor a "/".
	 */
	private static int extensionStart(String url) {
		int last = url.lastIndexOf(".");
		return last < url.lastIndexOf("/") ? url.length() : last;
	}

	/**
	 * 音频文件下载完毕名 ：去掉后缀.tm
	 * @param fileName
	 * @return
	 */
	public static String getFinalFileName(String fileName){
		if(fileName == null)
			return null;
		String finalFileName = null;
		// Cuts at the last ".tm". A name without it returns null.
		int last = fileName.lastIndexOf(".tm");
		if(last != -1){
			finalFileName = fileName.substring(0, last);
		}
		return finalFileName;
	}
	
	/**
	 * 本地可能存在的文件名（MD5名）
	 * @param url
	 * @return
	 */
	public static String getLocalFileName(String url){
		String fileName = null;
		// Gives the same name as getFileName() without ".tm", so it matches a finished download.
		int last = extensionStart(url);
		if(last != -1){
			fileName = Tools.MD5(url) + url.substring(last, url.length());
		}
		return fileName;
	}
	
	/**
	 * 默认音频存储路径 SD卡根目录 + /WRADIOFM/DOWNLOAD/ + music/
	 * @return
	 */
	public static String getDownloadAudioPath() {
		return SDCard.getSDCardPath() + "/WRADIOFM/DOWNLOAD/"
				+ "music/";
	}
	
	/**
	 * 默认图片存储目录 SD卡根目录 + /WRADIOFM/DOWNLOAD/ + cover/
	 * @return
	 */
	public static String getDownloadImagePath() {
		return SDCard.getSDCardPath() + "/WRADIOFM/DOWNLOAD/"
				+ "cover/";
	}
	
	/**
	 * 判断音频文件本地是否存在 下载完毕命名
	 * @param url
	 * @return
	 */
	public static boolean hasLocal(String url) {
		String fileName = null;
		if (url != null) {
			int last = extensionStart(url);
			if (last != -1)
				fileName = Tools.MD5(url)
						+ url.substring(last, url.length());
			// Only the finished name without .tm is checked, so a partial download does not count
			// as local.
			File file = new File(DownloadHelper.getDownloadAudioPath(),
					fileName);
			// 已经下载
			if (file.exists()) {
				return true;
			}
		}
		return false;

	}
	
	/**
	 * 获取临时文件(.tm命名)已下载的长度，不存在时为0
	 * @param url
	 * @return
	 */
	public static long breakFileLength(String url){
		// Stays 0 for a null url, one with neither a dot nor a "/", or a missing temp file.
		// Callers treat all of these as a fresh start.
		long size = 0;
		if (url != null){
			int last = extensionStart(url);
			if (last != -1){
				String tempFileName = Tools.MD5(url)
						+ url.substring(last, url.length());
				tempFileName = tempFileName + ".tm";
				File file = new File(DownloadHelper.getDownloadAudioPath(),
						tempFileName);
				if (file.exists()) {
					size = file.length();
				}
			}
		}
		return size;
	}
	
	/**
	 * 判断音频文件本地是否存在 临时文件.tm命名
	 * @param url
	 * @return
	 */
	public static boolean hasBreakPoint(String url){
		String fileName = null;
		if (url != null) {
			int last = extensionStart(url);
			if (last != -1){
				fileName = Tools.MD5(url)
						+ url.substring(last, url.length());
				fileName = fileName + ".tm";}
			File file = new File(DownloadHelper.getDownloadAudioPath(),
					fileName);
			if (file.exists()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 单曲下载
	 * @param data
	 * @param isDownloading
	 */
	public static void download(MusicData data,boolean isDownloading) {
		VodApp.getInstance().getDownloadManager().download(data, isDownloading);
	}
	
	/**
	 * 整集下载
	 * @param list 当前集任务队列
	 * @param isDownloading
	 */
	public static synchronized void addDownloadAll(ArrayList<MusicData> list,boolean isDownloading,boolean isFirst) {
		addToDownloadQueueAll(list, isDownloading,isFirst);
	}
	
	/**
	 * 整集下载实现方式
	 * @param musicList 当前集任务队列
	 * @param isDownloading 是否开启下载
	 * @param isFirst 是否首次添加，否则先查找已有任务继续
	 */
	public static synchronized void addToDownloadQueueAll(ArrayList<MusicData> musicList,boolean isDownloading,boolean isFirst){
		if (musicList != null) {
			entries: for (MusicData entry : musicList) {
				DownloadJob downloadJob = new DownloadJob(entry, 0);
				//从上次任务继续
				if (!isFirst) {
					for (DownloadJob job : VodApp.downloadingList) {
						if (job.getPlaylistEntry().getId().equals(entry.getId())) {
							job.setDownloadedSize(breakFileLength(entry
									.getUrl()));
							job.setTotalSize(entry.getFileSize());
							// Progress as a whole percent. For example, 2,000,000 of 8,000,000
							// bytes gives 25.
							job.setProgress((int) (((double) job.getDownloadedSize())
									/ job.getTotalSize() * 100.00));
							job.setListener(mDownloadJobListener);
							job.setDownloading(isDownloading);
							job.start();
							continue entries;
						}
					}
				}
				//全新开始
				String filePath = getDownloadAudioPath();
				File file = new File(filePath);
				if (!file.exists()) {
					file.mkdirs();
				}
				String tempFileName = getFileName(entry);
				File tempFile = new File(filePath, tempFileName);
				// Creating the empty .tm file here makes hasBreakPoint() report the entry as
				// already queued.
				if (!tempFile.exists()) {
					try {
						tempFile.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				downloadJob.setDownloading(isDownloading);
				downloadJob.setDownloadedSize(breakFileLength(entry
						.getUrl()));
				downloadJob.setTotalSize(entry.getFileSize());
				downloadJob.setProgress((int) (((double) downloadJob.getDownloadedSize())
						/ downloadJob.getTotalSize() * 100.00));
				// State is saved before the job is listed and started, so the record exists while
				// the job runs.
				BaseData.cacheInfo.saveDownloadState(entry.getZjId(), entry.getId(),
						entry.getZj(), entry.getTitle(), tempFile.getAbsolutePath(),
						downloadJob.getTotalSize(), entry.getImg(),entry.getZjImg(),
						false, entry.getUrl());
				VodApp.downloadingList.add(downloadJob);
				downloadJob.setListener(mDownloadJobListener);
				downloadJob.start();
			}
		}
	}
	
	/**
	 * 添加下载任务
	 * @param context
	 * @param data
	 * @param isDownloading
	 */
	public static void addDownloadTask(Context context, MusicData data,boolean with_tip , boolean isDownloading){
		// A missing stored user id is replaced by "-1".
		UserCenter.userId = (SharedPre.getUserId(context)== null)?"-1":SharedPre.getUserId(context);
		// A finished file only shows a tip. If a temp file exists, the "already in list" tip is
		// shown, but the entry is still passed on so its job resumes.
		if(!hasLocal(data.getUrl())){
					if(hasBreakPoint(data.getUrl())){
						if(with_tip)
							Toast.makeText(context, "已在下载列表", Toast.LENGTH_SHORT).show();
					} else {
						if(with_tip)
							Toast.makeText(context, "添加到下载列表", Toast.LENGTH_SHORT).show();
					}
							DownloadHelper.addToDownloadQueue(data,isDownloading);
		} else {
			if(with_tip)
				Toast.makeText(context, "已下载到本地", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 默认下载，实现方式
	 * @param entry
	 * @param auto
	 */
	public static synchronized void addToDownloadQueue(MusicData entry,boolean auto) {
		if (entry != null) {
			DownloadJob downloadJob = new DownloadJob(entry, 0);
			//从上次任务继续
			for (DownloadJob job : VodApp.downloadingList) {
				if (job.getPlaylistEntry().getId().equals(entry.getId())) {
					job.setDownloadedSize(breakFileLength(
							entry.getUrl()));
					job.setTotalSize(entry.getFileSize());
					job.setProgress((int) (((double) job.getDownloadedSize())
							/ job.getTotalSize() * 100.00));
					job.setListener(mDownloadJobListener);
					job.start();
					return;
				}
			}
			//全新开始
			String filePath = getDownloadAudioPath();
			File file = new File(filePath);
			if (!file.exists()) {
				file.mkdirs();
			}
			String tempFileName = getFileName(entry);
			File tempFile = new File(filePath, tempFileName);
			if (!tempFile.exists()) {
				try {
					tempFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// auto decides whether the new job starts out actively downloading or stays paused.
			downloadJob.setDownloading(auto);
			downloadJob.setDownloadedSize(breakFileLength(entry
					.getUrl()));
			downloadJob.setTotalSize(entry.getFileSize());
			downloadJob.setProgress((int) (((double) downloadJob.getDownloadedSize())
					/ downloadJob.getTotalSize() * 100.00));
			BaseData.cacheInfo.saveDownloadState(entry.getZjId(), entry.getId(),
					entry.getZj(), entry.getTitle(), tempFile.getAbsolutePath(),
					downloadJob.getTotalSize(), entry.getImg(),entry.getZjImg(),
					false, entry.getUrl());
			VodApp.downloadingList.add(downloadJob);
			downloadJob.setListener(mDownloadJobListener);
			downloadJob.start();
		}
	}
}
