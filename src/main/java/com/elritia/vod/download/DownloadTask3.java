/*
 * Runs the same AsyncTask download cycle as DownloadTask2, but doInBackground calls downloadFile,
 * which fetches over HttpURLConnection with a range from the existing partial file. Its only
 * status test resets the offset on 200, so any other response goes on to the length check and the
 * stream read. The job's downloading flag, sizes and progress are shared with the caller, and a
 * finished file is renamed and marked complete in BaseData.cacheInfo.
 */
package com.elritia.vod.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.networkbench.agent.impl.instrumentation.NBSInstrumentation;
import com.elritia.fm.meiting.VodApp;
import com.elritia.vod.entity.MusicData;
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

/**
 * 
 * 下载文件 http
 * 
 * 
 */
public class DownloadTask3 extends AsyncTask<Void, Integer, Boolean> {

	private File finalFile;
	/**
	 * The loop's cancel check reads this field, so stopping needs this same job object.
	 */
	DownloadJob mJob;

	public DownloadTask3(DownloadJob job) {
		mJob = job;
	}

	@Override
	public void onPreExecute() {
		mJob.notifyDownloadStarted();
		// The flag must be set before the worker runs, or the loop stops on its first check.
		mJob.setDownloading(true);
		super.onPreExecute();
	}

	@Override
	public Boolean doInBackground(Void... params) {

		/**
		 * 开始下载
		 * 
		 */
		boolean result = false;
		try {

			// IOExceptions are logged and give false, which leaves the job stopped.
			result = downloadFile(mJob);

		} catch (IOException e) {
			Log.e(VodApp.TAG, "Download file faild reason-> " + e.getMessage());
		}

		return result;
	}

	@Override
	public void onPostExecute(Boolean result) {
		// Only a finished download is reported ended; a failed one leaves the job stopped.
		if (result) {
			mJob.notifyDownloadEnded();
		} else {
			mJob.setDownloading(false);
		}
		super.onPostExecute(result);
	}


	/**
	 * 下载文件
	 * 
	 * @param job
	 * @return
	 * @throws IOException
	 */
	public Boolean downloadFile(DownloadJob job) throws IOException {

		MusicData pl = job.getPlaylistEntry();

		String path = DownloadHelper.getDownloadAudioPath();
		File dirFile = new File(path);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		String fileName = DownloadHelper.getFileName(pl);
		File f = new File(path, fileName);
		// The length of a non-empty partial file is the resume offset, sent in the open-ended
		// range header.
		if (f.exists() && f.length() > 0) {
			job.setDownloadedSize(f.length());
		} else {
			f.createNewFile();
			job.setDownloadedSize(0);
		}

		HttpURLConnection c = (HttpURLConnection) NBSInstrumentation
				.openConnection(new URL(pl.getUrl()).openConnection());
		c.setRequestProperty("Accept-Encoding", "identity");
		c.setRequestProperty("RANGE", "bytes=" + job.getDownloadedSize() + "-");
		c.setConnectTimeout(6 * 1000);
		c.setReadTimeout(6 * 1000);

		// connect throws IOException when the host cannot be reached in 6 seconds. doInBackground
		// catches it.
		c.connect();
		// 200 means the range was ignored and the whole file comes again from byte 0.
		if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
			job.setDownloadedSize(0);
		}
		
			long contentLength = c.getContentLength();
			// With 300000 bytes on disk and a 206 carrying 700000, the total is 1000000. After a
			// 200 the offset is 0, so the total is the full length.
			job.setTotalSize(c.getContentLength() + job.getDownloadedSize());
			
			if(contentLength <= 0){
				System.out.println("==========="+contentLength+"  "+pl.getUrl());
			}

			// An unknown length (-1) abandons the download, also when resuming.
			if(contentLength <= 0){
				c.disconnect();
				return false;
			}
			
			// For error statuses of 400 and above, getInputStream throws IOException, which ends
			// the download as a failure.
			InputStream in = c.getInputStream();
			if (in != null) {

				// Only a download starting at byte 0 saves a new cache record. Resumes keep the
				// existing one.
				if (job.getDownloadedSize() == 0) {
					BaseData.cacheInfo.saveDownloadState(pl.getZjId(),
							pl.getId(), pl.getZj(), pl.getTitle(),
							f.getAbsolutePath(), job.getTotalSize(),
							pl.getImg(), pl.getZjImg(), false, pl.getUrl());
				}

				RandomAccessFile outStream = new RandomAccessFile(f, "rw");
				if (job.getDownloadedSize() > 0) {
					outStream.seek(job.getDownloadedSize());
				}
				byte[] buffer = new byte[1024];
				int bytesRead = 0;
				long downloadCnt = job.getDownloadedSize();
				// Each 1024-byte chunk first checks the downloading flag. A stop returns false and
				// keeps the partial file for the next resume.
				while (bytesRead != -1 && downloadCnt <= job.getTotalSize()) {
					if (mJob.isDownloading() == false) {
						outStream.close();
						in.close();
						c.disconnect();
						return false;
					}
					bytesRead = in.read(buffer);
					if (bytesRead == -1 || bytesRead == 0) {
						break;
					}
					outStream.write(buffer, 0, bytesRead);
					downloadCnt += bytesRead;
					job.setDownloadedSize(downloadCnt);
					job.setProgress((int) ((downloadCnt*1.0) / job.getTotalSize() * 100));
				}
				in.close();
				outStream.close();
				
				c.disconnect();
				// A short stream keeps the partial file under its temporary name.
				if (downloadCnt < job.getTotalSize()) {
					return false;
				}

				// 取得文件名 从fileName中获得
				finalFile = new File(path, DownloadHelper.getFinalFileName(fileName));
				f.renameTo(finalFile);
				
				BaseData.cacheInfo.updateDownLoadState(pl.getId(), true,
						finalFile.getAbsolutePath());

				return true;
			}

		return false;
	}


	/**
	 * It returns early on a null URL or an existing file named by Tools.MD5 of the URL. A failed
	 * fetch or decode writes nothing.
	 */
	private static void downloadCover(String albumUrl) {

		String path = DownloadHelper.getDownloadImagePath();

		File dirFile = new File(path);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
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
		URL imageUrl = null;

		Bitmap bmp = null;
		try {
			imageUrl = new URL(albumUrl);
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
			try {
				file.createNewFile();
				OutputStream outStream = new FileOutputStream(file);

				// The URL suffix picks PNG. Any other suffix is saved as JPEG.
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

	}

}
