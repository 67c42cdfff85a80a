package com.elritia.vod.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.networkbench.agent.impl.instrumentation.NBSInstrumentation;
import com.elritia.fm.meiting.VodApp;
import com.elritia.vod.cache.SDCard;
import com.elritia.vod.entity.MusicData;
import com.elritia.vod.net.NetUtil;
import com.elritia.vod.util.BaseData;
import com.elritia.vod.util.Tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Future;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Tracks one audio download: bytes on disk, expected total, percent progress, the flag the
 * download loop polls to keep going, and the listener to notify.
 */
public class DownloadJob {
	private File finalFile;
	private long mDownloadedSize;
	private long mTotalSize;
	private int mProgress, mStartId;

	private boolean isDelSelect;
	boolean hasComplete;

	private volatile boolean isDownloading;
	private Future<?> mTask;
	public boolean isHasComplete() {
		return hasComplete;
	}

	public void setHasComplete(boolean hasComplete) {
		this.hasComplete = hasComplete;
	}

	private MusicData mPlaylistEntry;
	private DownloadJobListener mListener;

	/**
	 * @return the mPlaylistEntry
	 */
	public MusicData getPlaylistEntry() {
		return mPlaylistEntry;
	}

	/**
	 * @param playlistEntry
	 *            the mPlaylistEntry to set
	 */
	public void setPlaylistEntry(MusicData playlistEntry) {
		this.mPlaylistEntry = playlistEntry;
	}

	public DownloadJob(MusicData playlistEntry, int startId) {
		this.mPlaylistEntry = playlistEntry;
		mProgress = 0;
		mStartId = startId;
	}

	/**
	 * Does nothing unless the downloading flag is already set. Otherwise it queues downloadFile on
	 * the shared executor. A false result or any exception clears the flag so the job reads as
	 * stopped.
	 */
	public void start() {
		if (isDownloading()) {
			mTask = BaseData.downloadExecutor.submit(new Runnable() {
				@Override
				public void run() {
					try {
						if (!downloadFile()) {
							setDownloading(false);
						}
					} catch (Exception e) {
						setDownloading(false);
						e.printStackTrace();
						Log.e("=====", e.toString());
					}
				}
			});
		}
	}

	public void pause() {
	}

	public void resume() {
	}

	/**
	 * Stops this job only: a running download ends at its next flag check, a queued one never
	 * starts. The shared executor keeps running the other jobs.
	 */
	public void cancel() {
		setDownloading(false);
		if (mTask != null) {
			mTask.cancel(false);
		}
	}

	public void setListener(DownloadJobListener listener) {
		this.mListener = listener;
	}

	public int getProgress() {
		return mProgress;
	}

	public void setProgress(int progress) {
		this.mProgress = progress;
	}

	public void setTotalSize(long size) {
		this.mTotalSize = size;
	}

	public long getTotalSize() {
		return this.mTotalSize;
	}

	public void setDownloadedSize(long size) {
		this.mDownloadedSize = size;
	}

	public long getDownloadedSize() {
		return this.mDownloadedSize;
	}

	/**
	 * The listener runs before progress is reset to 0.
	 */
	public void notifyDownloadStarted() {
		if (this.mListener != null) {
			this.mListener.downloadStarted();
		}
		this.mProgress = 0;
	}

	/**
	 * Progress becomes 100 only after the listener returns, so the listener still sees the last
	 * computed value.
	 */
	public void notifyDownloadEnded() {
		if (this.mListener != null) {
			this.mListener.downloadEnded(this);
		}
		this.mProgress = 100;
	}

	public void setStartId(int startId) {
		this.mStartId = startId;
	}

	public int getStartId() {
		return mStartId;
	}

	public boolean isDownloading() {
		return isDownloading;
	}

	public void setDownloading(boolean isDownloading) {
		this.isDownloading = isDownloading;
	}

	public boolean isDelSelect() {
		return isDelSelect;
	}

	public void setDelSelect(boolean isDelSelect) {
		this.isDelSelect = isDelSelect;
	}

	/**
	 * Resumable download. Low storage, a non-200/206 status, a non-positive total, a null stream,
	 * a stream that ends short or a cleared flag all return false instead of throwing. True is
	 * returned only after the rename and the completed-state update.
	 */
	public Boolean downloadFile() throws Exception {
		notifyDownloadStarted();
		setDownloading(true);

		// getLeftSize is in KB: 2048 KB is 2 MiB. Below that, every job in VodApp.downloadingList
		// is stopped, not only this one.
		if (SDCard.getLeftSize() < 2048L) {
			for (int i = 0; i < VodApp.downloadingList.size(); i++) {
				VodApp.downloadingList.get(i).setDownloading(false);
			}
			Log.w("=========", "存储空间不够");
			return false;
		}

		MusicData data = getPlaylistEntry();

		String path = DownloadHelper.getDownloadAudioPath();
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		String fileName = DownloadHelper.getFileName(data);

		File f = new File(path, fileName);

		// A non-empty file from an earlier attempt supplies the resume offset. A missing or empty
		// file starts at 0.
		if (f.exists() && f.length() > 0) {
			setDownloadedSize(f.length());
		} else {
			f.createNewFile();
			setDownloadedSize(0);
		}

		// Check if the online file is still there
		URL url = new URL(data.getUrl());
		HttpURLConnection c = (HttpURLConnection) NBSInstrumentation.openConnection(url.openConnection());
		// Identity encoding keeps byte counts equal to the bytes written to disk. For example,
		// 500000 bytes already on disk sends "bytes=500000-".
		c.setRequestProperty("Accept-Encoding", "identity");
		c.setRequestProperty("RANGE", "bytes=" + getDownloadedSize() + "-");

		c.setConnectTimeout(8 * 1000);
		c.setReadTimeout(8 * 1000);

		c.setRequestMethod("GET");
		c.setDoInput(true);

		c.connect();

		int status = c.getResponseCode();

		if (status == HttpURLConnection.HTTP_OK
				|| status == HttpURLConnection.HTTP_PARTIAL) {
			// 200 means the range was ignored and the whole file comes again, so it is written from
			// byte 0.
			if (status == HttpURLConnection.HTTP_OK) {
				setDownloadedSize(0);
			}

			// A second, full GET is made only to read its content length; its body is never read and
			// the client is shut down. That length is the whole file, so it is the total whatever the
			// offset.
			HttpClient client = new DefaultHttpClient();
			client.getParams().setParameter("http.connection.timeout", 8 * 1000);
			client.getParams().setParameter("http.socket.timeout", 8 * 1000);

			HttpGet request = new HttpGet(data.getUrl());
			HttpResponse response;
			if(!(client instanceof HttpClient)) {
			    response  = client.execute(request);
			} else {
			    response  = NBSInstrumentation.execute(client, request);
			}

			HttpEntity entity = response.getEntity();
			long length = entity.getContentLength();
			client.getConnectionManager().shutdown();
			setTotalSize(length);
			// An unknown length is -1, so a download with no length ends here.
			if (getTotalSize() <= 0) {
				Log.w("=========", "文件长度为0");
				c.disconnect();
				return false;
			}
			InputStream in = c.getInputStream();

			if (in != null) {
				// The state row is written only on a fresh start, marked incomplete. Resumes rely
				// on the row already saved.
				if (getDownloadedSize() == 0) {
					BaseData.cacheInfo.saveDownloadState(data.getZjId(),
							data.getId(), data.getZj(), data.getTitle(),
							f.getAbsolutePath(), getTotalSize(),
							data.getImg(), data.getZjImg(), false, data.getUrl());
				}

				// "rw" keeps the existing bytes, and the seek makes new data continue after them.
				RandomAccessFile file = new RandomAccessFile(f, "rw");
				if (getDownloadedSize() > 0) {
					file.seek(getDownloadedSize());
				}

				byte[] buffer = new byte[1024];
				int bytesRead = 0;
				long downloadCnt = getDownloadedSize();
				// The flag check on each pass is how a stop takes effect. The partial file is kept
				// for a later resume.
				while (downloadCnt < getTotalSize()) {
					if (!isDownloading()) {
						file.close();
						in.close();
						c.disconnect();
						Log.w("=========", "中止下载");
						return false;
					}

					bytesRead = in.read(buffer);
					// 可以在此控制下载流的中断：是否退出（全部下载完成）
					if (bytesRead == -1)
						break;

					if (bytesRead == 0)
						break;

					file.write(buffer, 0, bytesRead);
					downloadCnt += bytesRead;

					setDownloadedSize(downloadCnt);
					// Truncating percent, e.g. 1750000 of 3500000 gives 50.
					setProgress((int) ((downloadCnt * 1.0 / getTotalSize()) * 100));

				}

				in.close();
				file.close();
				c.disconnect();

				// A stream that ends or reads 0 before the total keeps the partial file for a resume.
				if (downloadCnt < getTotalSize()) {
					return false;
				}
				finalFile = new File(path, DownloadHelper.getFinalFileName(fileName));
				f.renameTo(finalFile);

				/** 下载结束 */
				BaseData.cacheInfo.updateDownLoadState(data.getId(), true,
						finalFile.getAbsolutePath());
				NetUtil.downloadAudioReq(data.getId());

				notifyDownloadEnded();
				return true;
			} else {
				Log.w("=========", "流为空");
				return false;
			}
		} else {
			System.out.println("===========" + status + "  "
					+ getDownloadedSize() + "  " + data.getUrl());
			Log.w("=========", "下载连接失败");
			return false;
		}
	}

	/**
	 * Caches an album image under the MD5 of its URL and skips it if the file exists. URLs ending
	 * .png/.PNG are saved as PNG, all others as JPEG at quality 100. If the fetch or decode fails,
	 * nothing is written.
	 */
	private static void downloadCover(String albumUrl) {
		// 保存备份的公共路径
		String path = DownloadHelper.getDownloadImagePath();

		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		if (albumUrl == null) {
			Log.w(VodApp.TAG, "album Url = null. This should not happened");
			return;
		}

		File file = new File(path, Tools.MD5(albumUrl));
		if (file.exists()) {
			Log.v(VodApp.TAG, "File exists - nothing to do");
			return;
		}

		Bitmap bmp = null;
		try {
			URL imageUrl = new URL(albumUrl);
			try {
				bmp = BitmapFactory.decodeStream(imageUrl.openStream());
			} catch (IOException e) {
				Log.v(VodApp.TAG, "download Cover IOException");
				e.printStackTrace();
			}
		} catch (MalformedURLException e) {
			Log.v(VodApp.TAG, "download CoverMalformedURLException");
			e.printStackTrace();
		}

		if (bmp != null) {
			// Save Image on disk
			try {
				file.createNewFile();
				OutputStream outStream = new FileOutputStream(file);
				if (albumUrl.endsWith(".png") || albumUrl.endsWith(".PNG")) {
					bmp.compress(Bitmap.CompressFormat.PNG, 100, outStream);
				} else {
					bmp.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
				}
				outStream.flush();
				outStream.close();
				Log.v(VodApp.TAG, "Album cover saved to sd");
			} catch (FileNotFoundException e) {
				Log.w(VodApp.TAG, "FileNotFoundException");
			} catch (IOException e) {
				Log.w(VodApp.TAG, "IOException");
			}
		}
		return;
	}
}
