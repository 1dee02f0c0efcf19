/*
 * Runs queued video downloads on the IntentService worker thread, one step per loop pass, always
 * on the task that Utils.getFirstDownloadTask returns. Each task moves through states: 0 is new
 * and gets its size probed with getFileSize, 1 is downloading and gains one segment of about 1 MiB
 * per pass through downloadMediaSegment, 2 is completed and 3 is error. Every pass saves the task
 * with Utils.updateDownloadTaskInfo before asking for the first task again, and the loop runs
 * until that call returns null. Segments are written at the task's current offset into a file
 * under a "Videos" folder on external storage, or the app cache when none is mounted.
 */
package com.talvara.wxpx;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloadService extends IntentService {
    public FileDownloadService() {
        // Used to name the worker thread, important only for debugging.
        super("WSLHFileDownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent's contents are never read; all work comes from the task list that Utils
        // keeps.
        Utils.DownloadTaskInfo dti = Utils.getFirstDownloadTask(this);
        while (dti != null) {
            if (dti.downloadState == 0) {
                dti.totalSize = getFileSize(dti.data.videoUrl);
                // getFileSize gives -1 when no Content-Length arrived or the request failed, and
                // -2 for an HTTP error status, so any result of zero or less ends the task.
                if (dti.totalSize <= 0) { // got error
                    dti.downloadState = 3; // error
                }
                else {
                    dti.downloadState = 1; // downloading
                    dti.downloadedSize = 0;
                }
            }
            else if (dti.downloadState == 1) {
                // A task whose downloadedSize has already reached totalSize is marked completed
                // without another request.
                if (dti.downloadedSize >= dti.totalSize) {
                    dti.downloadState = 2;
                }
                else {
                    // Each pass moves at most one segment, so progress is saved after every
                    // segment; a 2,500,000-byte file takes three passes of roughly 1,048,576,
                    // 1,048,576 and 402,848 bytes.
                    long downLength = downloadMediaSegment(dti);
                    // downloadMediaSegment returns -1 when it fails before opening the file and 0
                    // when nothing was read; either ends the task as an error.
                    if (downLength <= 0) { // error
                        dti.downloadState = 3;
                    }
                    else {
                        dti.downloadedSize += downLength;
                        if (dti.downloadedSize >= dti.totalSize) {
                            dti.downloadState = 2; // completed
                        }
                    }
                }
            }
            
            // Saved on every pass, including the passes that move the task to completed or error.
            Utils.updateDownloadTaskInfo(this, dti);
            
            dti = Utils.getFirstDownloadTask(this);
        }
    }
    
    /**
     * Returns the Content-Length value, -2 for a status of 400 or above, or -1 when that header is
     * missing or the connection or number parsing fails.
     */
    public long getFileSize(String urlString) {
        long nFileLength = -1;
        HttpURLConnection httpConnection = null;
        
        try {
            URL url = new URL(urlString);
            httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setConnectTimeout(10000);
            httpConnection.setRequestProperty("User-Agent", "NetFox");
            int responseCode = httpConnection.getResponseCode();
            if (responseCode >= 400) {
                httpConnection.disconnect();
                return -2;  //-2 represent access is error
            }
            String sHeader;
            // Headers are walked by index; the status line has a null key but a non-null value, so
            // the walk ends only when both key and value are null.
            for (int i = 0;; i++) {
                sHeader = httpConnection.getHeaderFieldKey(i);
                if (sHeader != null) {
                    if (sHeader.equalsIgnoreCase("content-length")) {
                        nFileLength = Long.parseLong(httpConnection.getHeaderField(sHeader));
                        break;
                    }
                } else if (httpConnection.getHeaderField(i) == null) {
                    break; // no more header fields
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }
        
        if (httpConnection != null) {
            httpConnection.disconnect();
        }
        
        return nFileLength;
    }
    
    /**
     * Writes one segment of the task's file at offset downloadedSize and returns how many bytes
     * were written during this call; the caller adds that to downloadedSize.
     */
    public long downloadMediaSegment(Utils.DownloadTaskInfo dti) {
        long downLength = -1;
        HttpURLConnection http = null;
        InputStream inStream = null;
        RandomAccessFile threadfile = null;

        try {
            URL url = new URL(dti.data.videoUrl);
            http = (HttpURLConnection) url.openConnection();
            http.setConnectTimeout(10000);
            // A stalled transfer fails the segment instead of blocking the worker.
            http.setReadTimeout(10000);
            http.setRequestProperty("User-Agent", "NetFox");
            http.setRequestMethod("GET");
            
            // The segment is capped at the bytes still missing: with totalSize 3,000,000 and
            // downloadedSize 2,097,152 it becomes 902,848.
            long segmentSize = 1048576L;
            if (dti.totalSize - dti.downloadedSize < segmentSize) {
                segmentSize = dti.totalSize - dti.downloadedSize;
            }
            
            // With downloadedSize 1,048,576 this sends "bytes=1048576-2097152".
            http.setRequestProperty("Range", "bytes=" + dti.downloadedSize + "-" + (dti.downloadedSize + 1048576L));
            http.setRequestProperty("Connection","Keep-Alive");
            // A resumed segment must come back as 206; a server that ignores the range sends the
            // file from its start, which must not be written at this offset.
            if (dti.downloadedSize > 0 && http.getResponseCode() != HttpURLConnection.HTTP_PARTIAL)
                throw new IOException("range not served");
            inStream = http.getInputStream();
            byte[] buffer = new byte[1024];
            int offset = 0;
            File cacheDir;
            // Same root folder as the image cache, but with a "Videos" subfolder.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                cacheDir = new File(Environment.getExternalStorageDirectory(), "WSLHNetVideo/" + getPackageName().substring(getPackageName().lastIndexOf(".") + 1) + "/Videos");
            }
            else {
                cacheDir = getCacheDir();
            }
            
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            
            // Mode "rwd" writes each change to the file's content straight through to storage, so
            // bytes counted here are on disk when progress is saved.
            threadfile = new RandomAccessFile(new File(cacheDir, dti.fileName), "rwd");
            downLength = 0;
            // Seeking to the saved offset puts this segment right after the bytes from earlier
            // passes.
            threadfile.seek(dti.downloadedSize);
            // Reading stops at the end of the stream or once the segment size has been written;
            // the count check runs after each read.
            while ((offset = inStream.read(buffer, 0, 1024)) != -1 && downLength < segmentSize) {
                threadfile.write(buffer, 0, offset);
                downLength += offset;
            }
            
            // References are cleared after each close so the cleanup below only acts on whatever
            // an exception left open.
            threadfile.close();
            threadfile = null;
            inStream.close();
            inStream = null;
            http.disconnect();
            http = null;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // Reached after an exception; a partly written segment still returns its byte count.
        if (threadfile != null) {
            try {
                threadfile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        if (inStream != null) {
            try {
                inStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        if (http != null) {
            http.disconnect();
        }
        
        return downLength;
    }
}
