/*
 * Runs one DownloadJob's resumable audio download as an AsyncTask: onPreExecute marks the job
 * started and downloading, doInBackground runs downloadFile, and onPostExecute reports the end or
 * clears the flag. downloadFile resumes from the partial file's length with a Range request,
 * writes chunks through a RandomAccessFile while updating the job's sizes and progress, and on a
 * full download renames the file and records it complete. Clearing mJob's flag stops the loop at
 * its next chunk.
 */
package com.elritia.vod.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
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

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadTask extends AsyncTask<Void, Integer, Boolean>{
    /**
     * The loop's stop check reads this job's flag, not the flag of downloadFile's job argument.
     */
    DownloadJob mJob;
    private File finalFile;

    public DownloadTask(DownloadJob job) {
        this.mJob = job;
    }

    @Override
    public void onPreExecute() {
        // The flag must be true before the background loop starts, or its first check would return
        // false at once; notifyDownloadStarted also resets progress to 0.
        mJob.notifyDownloadStarted();
        mJob.setDownloading(true);
        super.onPreExecute();
    }

    @Override
    public Boolean doInBackground(Void... params) {
        try {
            // Only IOException, which covers bad URLs, timeouts and failed streams, becomes false;
            // other exceptions are not caught here.
            return downloadFile(mJob);
        } catch (IOException e) {
            Log.e(VodApp.TAG, "Download file faild reason-> " + e.getMessage());
            return false;
        }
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
     * A 200 means the range was ignored, so the file is written again from byte 0. The total is the
     * ranged connection's content length plus the offset, e.g. 3000000 + 500000 gives 3500000. The
     * HttpClient length is only logged when it is non-positive.
     */
    public Boolean downloadFile(DownloadJob job) throws IOException {
        // getLeftSize is in KB: a 2 MiB threshold; stops every job in VodApp.downloadingList.
        if (SDCard.getLeftSize() < 2048L) {
            for (int i = 0; i < VodApp.downloadingList.size(); i++) {
                VodApp.downloadingList.get(i).setDownloading(false);
            }
            return false;
        }
        MusicData data = job.getPlaylistEntry();

        String path = DownloadHelper.getDownloadAudioPath();
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        String fileName = DownloadHelper.getFileName(data);

        File f = new File(path, fileName);
        // A non-empty file becomes the resume offset: 500000 bytes on disk gives a Range of
        // bytes=500000-. A missing or empty file is created and the offset is 0.
        if (f.exists() && f.length() > 0) {
            job.setDownloadedSize(f.length());
        } else {
            f.createNewFile();
            job.setDownloadedSize(0);
        }

        // Check if the online file is still there
        URL url = new URL(data.getUrl());
        HttpURLConnection c = (HttpURLConnection) NBSInstrumentation.openConnection(url.openConnection());
        c.setRequestProperty("Accept-Encoding", "identity");
        // HTTP header names are case-insensitive, so RANGE works as Range; a server honouring it
        // answers 206 with only the rest.
        c.setRequestProperty("RANGE", "bytes=" + job.getDownloadedSize() + "-");
        c.setConnectTimeout(8 * 1000);
        c.setReadTimeout(8 * 1000);
        c.connect();
        if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
            job.setDownloadedSize(0);
        }

        HttpClient client = new DefaultHttpClient();
        client.getParams().setParameter("http.connection.timeout", 8 * 1000);
        client.getParams().setParameter("http.socket.timeout", 8 * 1000);
        HttpGet request = new HttpGet(data.getUrl());
        HttpResponse response;
        // client is declared HttpClient, so this test is always false and the instrumented execute
        // branch runs.
        if (!(client instanceof HttpClient)) {
            response = client.execute(request);
        } else {
            response = NBSInstrumentation.execute(client, request);
        }

        HttpEntity entity = response.getEntity();
        long length = entity.getContentLength();
        client.getConnectionManager().shutdown();
        // getContentLength is the ranged body's length, or -1 when unknown, which would make the
        // total the offset minus 1 before the check below rejects it.
        job.setTotalSize(c.getContentLength() + job.getDownloadedSize());
        if (length <= 0) {
            System.out.println("===========" + length + "  " + data.getUrl());
        }
        // An unknown length (-1) gives up, also when resuming.
        if (c.getContentLength() <= 0) {
            c.disconnect();
            return false;
        }
        InputStream in = c.getInputStream();

        if (in != null) {
            // The state row is saved only when writing starts at byte 0, which includes a 200
            // restart; a resumed download saves none here.
            if (job.getDownloadedSize() == 0) {
                BaseData.cacheInfo.saveDownloadState(data.getZjId(), data.getId(), data.getZj(), data.getTitle(),
                        f.getAbsolutePath(), job.getTotalSize(), data.getImg(), data.getZjImg(), false, data.getUrl());
            }
            RandomAccessFile file = new RandomAccessFile(f, "rw");
            // The 206 body continues the partial file, so writing starts at the offset; mode rw
            // does not truncate the existing bytes.
            if (job.getDownloadedSize() > 0) {
                file.seek(job.getDownloadedSize());
            }

            byte[] buffer = new byte[1024];
            int bytesRead = 0;
            long downloadCnt = job.getDownloadedSize();
            // With <= the loop does not stop on reaching the total; it ends when read returns -1
            // or 0, or once the count passes the total.
            while (downloadCnt <= job.getTotalSize()) {
                // Checked before each read of up to 1024 bytes; a stop leaves the partial file for
                // a resume.
                if (!mJob.isDownloading()) {
                    file.close();
                    in.close();
                    c.disconnect();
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
                job.setDownloadedSize(downloadCnt);
                // Progress truncates toward zero: 1750000 of 3500000 gives 50, and 3499999 gives
                // 99.
                job.setProgress((int) ((downloadCnt * 1.0 / job.getTotalSize()) * 100));
            }
            in.close();
            file.close();
            c.disconnect();
            // A stream that ends short keeps the partial file; only the whole total is renamed and
            // marked complete.
            if (downloadCnt < job.getTotalSize()) {
                return false;
            }
            finalFile = new File(path, DownloadHelper.getFinalFileName(fileName));
            f.renameTo(finalFile);
            /** 下载结束 */
            BaseData.cacheInfo.updateDownLoadState(data.getId(), true, finalFile.getAbsolutePath());
            NetUtil.downloadAudioReq(data.getId());
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Caches a cover image, re-encoded at quality 100, in the image directory unless its file
     * already exists.
     */
    private static void downloadCover(String albumUrl) {
        String path = DownloadHelper.getDownloadImagePath();
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        if (albumUrl == null) {
            Log.w(VodApp.TAG, "album Url = null. This should not happened");
            return;
        }
        // The file name is the MD5 of the URL, so each URL maps to one file and its presence skips
        // the fetch.
        File file = new File(path, Tools.MD5(albumUrl));
        if (file.exists()) {
            Log.v(VodApp.TAG, "File exists - nothing to do");
            return;
        }
        Bitmap bmp = null;
        try {
            URL imageUrl = new URL(albumUrl);
            try {
                // decodeStream gives null for data it cannot decode, and then nothing is written.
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
                // Only a .png or .PNG suffix keeps PNG; any other URL, including .Png, is saved as
                // JPEG.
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
