/*
 * Downloads one DownloadJob's audio file as an AsyncTask. onPreExecute marks the job started and
 * downloading on the UI thread, doInBackground runs downloadFileHttp on a worker thread, and
 * onPostExecute reports the result. The job is shared state: each transfer loop reads its
 * downloading flag before every chunk, so clearing the flag elsewhere stops the transfer, and the
 * loop writes the downloaded size, total size and progress back into the job. Bytes go from the
 * URL into a partial file in the audio directory at the resume offset. That file is then renamed
 * to its final name and recorded as complete in BaseData.cacheInfo. downloadFile does the same
 * transfer through Apache HttpClient, and downloadCover saves a cover image named by Tools.MD5 of
 * its URL.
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

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;

/**
 * 
 * 下载文件 http
 * 
 * 
 */
public class DownloadTask2 extends AsyncTask<Void, Integer, Boolean> {

	/**
	 * Assigned only after a complete transfer; it holds the renamed file.
	 */
	private File finalFile;
	/**
	 * The cancel checks in both transfer loops read this field, not the job argument, so a stop
	 * takes effect only when they are the same job, as they are when doInBackground calls
	 * downloadFileHttp.
	 */
	DownloadJob mJob;

	public DownloadTask2(DownloadJob job) {
		mJob = job;
	}

	@Override
	public void onPreExecute() {
		mJob.notifyDownloadStarted();
		// The flag must be true before doInBackground starts, or the transfer loop returns false
		// before its first read.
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

			// A timeout or other IOException is only logged, and result stays false, so
			// onPostExecute marks the job stopped.
			result = downloadFileHttp(mJob);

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
	public Boolean downloadFileHttp(DownloadJob job) throws IOException {

		// Resumes from the bytes already in the partial file. Returns true only after the whole
		// stream is written and the file is renamed. Returns false on another status, an unknown
		// size, a short stream or a cancel.
		MusicData pl = job.getPlaylistEntry();

		String path = DownloadHelper.getDownloadAudioPath();
		File dirFile = new File(path);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		String fileName = DownloadHelper.getFileName(pl);
		File f = new File(path, fileName);
		// A non-empty partial file sets the resume offset. For example, 300000 bytes on disk later
		// gives the header "bytes=300000-".
		if (f.exists() && f.length() > 0) {
			job.setDownloadedSize(f.length());
		} else {
			f.createNewFile();
			job.setDownloadedSize(0);
		}

		HttpURLConnection c = (HttpURLConnection) NBSInstrumentation
				.openConnection(new URL(pl.getUrl()).openConnection());
		// Identity encoding keeps the server from compressing the body, so Content-Length and the
		// bytes read match the bytes written to disk.
		c.setRequestProperty("Accept-Encoding", "identity");
		// HTTP header names are case-insensitive. The open-ended range asks for everything from
		// the offset to the end.
		c.setRequestProperty("RANGE", "bytes=" + job.getDownloadedSize() + "-");
		c.setConnectTimeout(6 * 1000);
		c.setReadTimeout(6 * 1000);

		c.connect();
		int statusCode = c.getResponseCode();
		if (statusCode == HttpStatus.SC_OK
				|| statusCode == HttpStatus.SC_PARTIAL_CONTENT) {
			// 200 means the range was ignored and the whole file comes again from byte 0.
			if (statusCode == HttpStatus.SC_OK) {
				job.setDownloadedSize(0);
			}

			long contentLength = c.getContentLength();
			// The total is the remaining length plus the offset. With 300000 bytes on disk and a
			// 206 carrying 700000, the total is 1000000. After a 200 the offset is 0, so the total
			// is just the full length.
			job.setTotalSize(c.getContentLength() + job.getDownloadedSize());
			
			if(contentLength <= 0){
				System.out.println("==========="+contentLength+"  "+pl.getUrl());
			}

			// An unknown length (-1) abandons the download, also when resuming.
			if(contentLength <= 0){
				c.disconnect();
				return false;
			}
			
			InputStream in = c.getInputStream();
			if (in != null) {

				// Only a fresh start, including one forced by a 200, creates the cache record. A
				// resume keeps the record already saved.
				if (job.getDownloadedSize() == 0) {
					BaseData.cacheInfo.saveDownloadState(pl.getZjId(),
							pl.getId(), pl.getZj(), pl.getTitle(),
							f.getAbsolutePath(), job.getTotalSize(),
							pl.getImg(), pl.getZjImg(), false, pl.getUrl());
				}

				// "rw" opens the existing partial file. Seeking to the offset makes new bytes
				// follow the resumed part, and an offset of 0 writes from the start.
				RandomAccessFile outStream = new RandomAccessFile(f, "rw");
				if (job.getDownloadedSize() > 0) {
					outStream.seek(job.getDownloadedSize());
				}
				byte[] buffer = new byte[1024];
				int bytesRead = 0;
				long downloadCnt = job.getDownloadedSize();
				// The loop ends at end of stream, on a 0-byte read, or once the count passes the
				// total. A stop exits with false and leaves the partial file for the next resume.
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
					// The percentage is truncated. For example, 250000 of 1000000 gives 25.
					job.setProgress((int) ((downloadCnt*1.0) / job.getTotalSize() * 100));
				}
				in.close();
				outStream.close();
				
				c.disconnect();
				// A stream shorter than the total keeps the partial file under its temporary name,
				// ready to resume.
				if (downloadCnt < job.getTotalSize()) {
					return false;
				}

				// 取得文件名 从fileName中获得
				finalFile = new File(path, DownloadHelper.getFinalFileName(fileName));
				// The cache update that follows records the renamed path, not the partial one.
				f.renameTo(finalFile);
				
				

				BaseData.cacheInfo.updateDownLoadState(pl.getId(), true,
						finalFile.getAbsolutePath());

				return true;
			}
		}
		return false;
	}

	/**
	 * This transfer uses Apache HttpClient. A first GET probes the entity length, then a second
	 * GET asks for the range from the offset.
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
		if (f.exists() && f.length() > 0) {
			job.setDownloadedSize(f.length());
		} else {

			f.createNewFile();
			job.setDownloadedSize(0);
		}

		HttpClient client = new DefaultHttpClient();
		HttpClient probeClient = new DefaultHttpClient();
		client.getParams().setParameter("http.connection.timeout", 8000);// 设置连接超时时间
		client.getParams().setParameter("http.socket.timeout", 8000); // 设置请求超时时间

		probeClient.getParams().setParameter("http.connection.timeout", 8000);// 设置连接超时时间
		probeClient.getParams().setParameter("http.socket.timeout", 8000); // 设置请求超时时间
		HttpGet request = new HttpGet(pl.getUrl());
		HttpGet probeRequest = new HttpGet(pl.getUrl());

		HttpResponse probeResponse;
		HttpResponse response;

		if (!(probeClient instanceof HttpClient)) {
			probeResponse = probeClient.execute(probeRequest);
		} else {
			probeResponse = NBSInstrumentation.execute(
					probeClient, probeRequest);
		}
		long length = probeResponse.getEntity().getContentLength();
		probeClient.getConnectionManager().shutdown();
		// If the probed length equals the bytes on disk, it returns false without a transfer. For
		// example, 500000 on disk and a probe of 500000 end here.
		if (length != 0 && length == job.getDownloadedSize()) {
			return false;
		}

		Header rangeHeader = new BasicHeader("Range", "bytes="
				+ job.getDownloadedSize() + "-" + length);
		request.addHeader(rangeHeader);

		if (!(client instanceof HttpClient)) {
			response = client.execute(request);
		} else {
			response = NBSInstrumentation.execute(client,
					request);
		}
		// As in downloadFileHttp: 200 starts again from byte 0, any status but 200/206 fails.
		int status = response.getStatusLine().getStatusCode();
		if (status == HttpStatus.SC_OK) {
			job.setDownloadedSize(0);
		} else if (status != HttpStatus.SC_PARTIAL_CONTENT) {
			client.getConnectionManager().shutdown();
			return false;
		}

		// 开始接收数据
		InputStream in = response.getEntity().getContent();
		if (in == null) {
			// A RuntimeException is not caught by doInBackground's IOException handler.
			throw new RuntimeException("stream is null");
		}

		// The total comes from the probed full length only when the job has none yet. Unlike in
		// downloadFileHttp, it is not offset plus remaining bytes.
		if (job.getTotalSize() <= 0) {
			job.setTotalSize(length);
		}
		System.out.println("====" + length + "  " + pl.getTitle());
		// A total that is still zero or negative skips the transfer and returns false.
		if (job.getTotalSize() > 0) {

			if (job.getDownloadedSize() == 0) {
				BaseData.cacheInfo.saveDownloadState(pl.getZjId(), pl.getId(),
						pl.getZj(), pl.getTitle(), f.getAbsolutePath(),
						job.getTotalSize(), pl.getImg(), pl.getZjImg(), false,
						pl.getUrl());
			}

			RandomAccessFile outStream = new RandomAccessFile(f, "rw");
			if (job.getDownloadedSize() > 0) {
				outStream.seek(job.getDownloadedSize());
			}
			byte[] buffer = new byte[1024];
			int bytesRead = 0;
			long downloadCnt = job.getDownloadedSize();
			while (bytesRead != -1 && downloadCnt <= job.getTotalSize()) {
				// A stop closes the file and shuts down the client's connection manager, then
				// returns false with the partial file kept.
				if (mJob.isDownloading() == false) {
					outStream.close();
					client.getConnectionManager().shutdown();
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
			// A short stream leaves the partial file unrenamed and the cache state unchanged.
			if (downloadCnt < job.getTotalSize()) {
				return false;
			}

			// 取得文件名 从fileName中获得
			finalFile = new File(path, DownloadHelper.getFinalFileName(fileName));
			f.renameTo(finalFile);

			/**
			 * 下载完成 修改在 cacheInfo中的下载状态
			 * 
			 * 
			 */

			BaseData.cacheInfo.updateDownLoadState(pl.getId(), true,
					finalFile.getAbsolutePath());

			return true;
		}

		return false;
	}

	/**
	 * It creates the image directory first. It returns early on a null URL or when the file named
	 * by Tools.MD5 of the URL already exists, so each URL is saved at most once.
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
				// A failed fetch or decode leaves bmp null, so nothing is written.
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

				// Only a URL ending in ".png" or ".PNG" is saved as PNG. Any other URL is
				// re-encoded as JPEG at quality 100.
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
