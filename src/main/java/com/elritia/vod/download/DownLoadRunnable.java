/*
 * Downloads one job's audio into a temporary .tm file on external storage, resumes from the bytes
 * already on disk, and renames the file when it is complete. run() marks the job as downloading
 * and clears that flag if downloadFile fails or throws. downloadFile checks free space and opens a
 * ranged connection. It then copies chunks while updating the job's size and progress, and records
 * state in BaseData.cacheInfo. The copy stops when the job stops downloading or the cancel flag is
 * set. A private helper saves an album cover image under an MD5 name.
 */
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
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Runs one DownloadJob. It resumes a partial .tm file with an HTTP Range request and renames the
 * file once all of it is written.
 */
public class DownLoadRunnable implements Runnable {
    /**
     * Volatile so that cancel(true) from another thread is seen by the copy loop on its next pass.
     * It only stops the loop and does not change the job's downloading flag.
     */
    volatile boolean cancel;
    DownloadJob mJob;
    /**
     * Set only after a complete download, to the temp name with its .tm suffix removed.
     */
    private File finalFile;

    public DownLoadRunnable(DownloadJob job) {
        this.mJob = job;
    }

    public void cancel(boolean flag) {
        this.cancel = flag;
    }

    public void run() {
        // The job is marked as downloading before the transfer starts. The copy loop quits as soon
        // as this flag turns false; a download that fails clears it.
        this.mJob.setDownloading(true);
        try {
            if (!downloadFile(this.mJob)) {
                this.mJob.setDownloading(false);
            }
        } catch (IOException e) {
            this.mJob.setDownloading(false);
            Log.e(VodApp.TAG, "Download file faild reason-> " + e.getMessage());
        }
    }

    /**
     * Returns false whenever it stops short: low space, unknown length, no stream, pause, cancel
     * or a short stream. It returns true only after the rename and the state update. Network and
     * file errors reach run() as IOException.
     */
    public Boolean downloadFile(DownloadJob job) throws IOException {
        int i=0;
        // getLeftSize() reports KB, so 2048 means 2 MiB. With less left, or -1 when unmounted,
        // every job in downloadingList is paused, not only this one.
        if (SDCard.getLeftSize() < 2048){
        	// 剩余空间不足，暂停所有下载任务
            while (i < VodApp.downloadingList.size()) {
                VodApp.downloadingList.get(i).setDownloading(false);
                i++;
            }
            return false;
        }else {
        	long totalBytesRead = 0;
            String path = DownloadHelper.getDownloadAudioPath();
            File dirPath = new File(path);
            if (!dirPath.exists()) {
                dirPath.mkdirs();
            }
            MusicData entry = job.getPlaylistEntry();
            String fileName = DownloadHelper.getFileName(entry);
            File file = new File(path, fileName);
            // Any bytes already in the temp file become the resume offset; an empty or missing
            // file starts at 0.
            if (file.exists() && file.length() > 0) {
                job.setDownloadedSize(file.length());
            } else {
                file.createNewFile();
                job.setDownloadedSize(0);
            }
            URL url = new URL(entry.getUrl());
            HttpURLConnection connection = (HttpURLConnection) NBSInstrumentation.openConnection(url.openConnection());
            connection.setRequestProperty("Accept-Encoding", "identity");
            // Asks for everything from the resume offset on; for example, 300000 bytes on disk
            // sends bytes=300000-.
            connection.setRequestProperty("RANGE", "bytes=" + job.getDownloadedSize() + "-");
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.connect();
            // 200 means the range was ignored and the whole file comes again from byte 0.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                job.setDownloadedSize(0);
            }
            // A second, full GET is made only to read the entity's length, which is printed when
            // it is not positive. Its connection is shut down before the copy, and the copy uses
            // only the first connection.
            HttpClient client = new DefaultHttpClient();
            client.getParams().setParameter("http.connection.timeout",8000);
            client.getParams().setParameter("http.socket.timeout",8000);
            HttpGet get = new HttpGet(entry.getUrl());
            HttpResponse response =null;
            if(!(client instanceof HttpClient)){
                response = client.execute(get);
            }else{
                response = NBSInstrumentation.execute(client,get);
            }
            long totalsize = response.getEntity().getContentLength();
            client.getConnectionManager().shutdown();
            // The total is what this response will send plus what is already on disk. Resuming a
            // 1000000-byte file at 300000, a 206 reply of 700000 bytes gives 1000000. After a 200
            // reply the offset is 0, so the total is the full length.
            job.setTotalSize(connection.getContentLength() + job.getDownloadedSize());
            if(totalsize <= 0){
                System.out.println("==========="+totalsize+"  "+entry.getUrl());
            }
            // An unknown length (-1) gives up, also when resuming.
            if (connection.getContentLength() <= 0) {
                connection.disconnect();
                return false;
            }
            InputStream inputStream = connection.getInputStream();
            if (inputStream == null) {
                return false;
            } else {
                // A download that starts from byte 0 saves a not-finished state record with the
                // temp path and the total size.
                if (job.getDownloadedSize() == 0) {
                    BaseData.cacheInfo.saveDownloadState(entry.getZjId(), entry.getId(), entry.getZj(), entry.getTitle(), file.getAbsolutePath(), job.getTotalSize(), entry.getImg(), entry.getZjImg(), false, entry.getUrl());
                }
                RandomAccessFile fos = new RandomAccessFile(file, "rw");
                // With an offset of 0, including after a 200 reply, writes start at byte 0 and
                // overwrite what the file held.
                if (job.getDownloadedSize() > 0) {
                    fos.seek(job.getDownloadedSize());
                }
                totalBytesRead = job.getDownloadedSize();
                byte[] buffer = new byte[1024];
                // Reaching the total does not end this loop by itself; it runs until a read
                // returns no more bytes.
                while (totalBytesRead <= job.getTotalSize()) {
                    if (!this.mJob.isDownloading()) {
                        fos.close();
                        inputStream.close();
                        connection.disconnect();
                        return false;
                    } else if (this.cancel) {
                        fos.close();
                        inputStream.close();
                        connection.disconnect();
                        return false;
                    } else {
                        int bytesRead = inputStream.read(buffer);
                        // A read of -1 (end of stream) or 0 ends the loop. The file is complete
                        // only if the total was reached.
                        if (bytesRead != -1 && bytesRead != 0) {
                            fos.write(buffer, 0, bytesRead);
                            totalBytesRead += bytesRead;
                            job.setDownloadedSize(totalBytesRead);
                            // Progress is a whole percent; for example, 512000 of 1024000 bytes
                            // gives 50.
                            job.setProgress((int) (totalBytesRead * 1.0 / job.getTotalSize() * 100.0));
                        } else {
                            break;
                        }
                    }
                }
                inputStream.close();
                fos.close();
                connection.disconnect();
                // A short stream leaves the .tm file and its bytes in place for a later resume.
                if (totalBytesRead < job.getTotalSize()) {
                    return false;
                }
                this.finalFile = new File(path, DownloadHelper.getFinalFileName(fileName));
                file.renameTo(this.finalFile);
                // The state record is marked done with the final path, and then the entry id is
                // passed to NetUtil.downloadAudioReq.
                BaseData.cacheInfo.updateDownLoadState(entry.getId(), true, this.finalFile.getAbsolutePath());
                NetUtil.downloadAudioReq(entry.getId());
                return true;
            }
        }
		
    }

    /**
     * Saves a cover image in the image directory under the name MD5(url), and skips a null URL or
     * a file that already exists. Failures are logged and nothing is thrown.
     */
    private static void downloadCover(String imgUrl) {
        String filePath = DownloadHelper.getDownloadImagePath();
        File file = new File(filePath);
        if (!file.exists()) {
            file.mkdirs();
        }
        if (imgUrl == null) {
            Log.w(VodApp.TAG, "album Url = null. This should not happened");
            return;
        }
        File imageFile = new File(filePath, Tools.MD5(imgUrl));
        if (imageFile.exists()) {
            Log.v(VodApp.TAG, "File exists - nothing to do");
            return;
        }
        Bitmap thumbnail = null;
        try {
            URL imageUrl = new URL(imgUrl);
            try {
                thumbnail = BitmapFactory.decodeStream(imageUrl.openStream());
            } catch (IOException e) {
                Log.v(VodApp.TAG, "download Cover IOException");
                e.printStackTrace();
            }
        } catch (MalformedURLException e) {
            Log.v(VodApp.TAG, "download CoverMalformedURLException");
            e.printStackTrace();
        }
        if (thumbnail != null) {
            try {
                imageFile.createNewFile();
                FileOutputStream outStream = new FileOutputStream(imageFile);
                // Only a .png or .PNG URL suffix keeps PNG; every other image is re-encoded as
                // JPEG at quality 100.
                if (imgUrl.endsWith(".png") || imgUrl.endsWith(".PNG")) {
                    thumbnail.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                } else {
                    thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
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
