/*
 * Holds process-wide static state: the build debug flag, a started flag, the local database
 * handle, a single-thread download pool and a three-thread background pool.
 */
package com.elritia.vod.util;

import com.elritia.fm.meiting.BuildConfig;
import com.elritia.vod.cache.CacheInfo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BaseData {

	public static boolean DEBUG = BuildConfig.DEBUG;

	/** 主界面是否已启动 **/
	public static boolean hasStarted = false;

	/** 本地数据库，由VodApp在启动时创建并打开 **/
	public static CacheInfo cacheInfo;

	/** 下载线程池，一次只执行一个任务 **/
	public static ExecutorService downloadExecutor = newDownloadPool();

	/** 新的单线程下载池，替换已关闭（shutdownNow）的线程池 **/
	public static ExecutorService newDownloadPool() {
		// One worker and an unbounded queue run downloads one at a time in submission order; the
		// pool rejects only after shutdown, and CallerRunsPolicy then discards the task, so a new
		// pool must be assigned before submitting again.
		return new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<Runnable>(),
				new ThreadPoolExecutor.CallerRunsPolicy());
	}

	/** 后台网络请求及历史记录写入 **/
	public static ExecutorService backgroundExecutor = Executors
			.newFixedThreadPool(3);
}
