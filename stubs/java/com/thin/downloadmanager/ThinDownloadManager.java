/*
 * Stand-in for the thin download manager library (no registry serves it), written from the calls in
 * OTAUpdateService2: each request fetches its URI over HTTP into its destination on a thread of its
 * own, tries again as its DefaultRetryPolicy allows, and reports progress in percent, completion or
 * failure to its listener on the main thread. A failure gives the HTTP status, or ERROR_IO where no
 * answer came. A cancelled download reports nothing more and its partial file is deleted.
 */
package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ThinDownloadManager {

    public static final int ERROR_IO = 1008;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<Integer> running = ConcurrentHashMap.newKeySet();
    private int lastId;

    public synchronized int add(DownloadRequest request) {
        int id = ++lastId;
        running.add(id);
        new Thread(() -> download(id, request), "download-" + id).start();
        return id;
    }

    public void cancel(int id) {
        running.remove(id);
    }

    private void download(int id, DownloadRequest request) {
        File destination = new File(request.destination.getPath());
        DownloadStatusListenerV1 listener = request.listener;
        while (true) {
            try {
                int status = fetch(id, request, destination);
                finish(id, destination, status == HttpURLConnection.HTTP_OK
                        ? () -> listener.onDownloadComplete(request)
                        : () -> listener.onDownloadFailed(request, status, "HTTP status " + status));
                return;
            } catch (IOException e) {
                if (!running.contains(id) || !request.retryPolicy.retry()) {
                    finish(id, destination, () -> listener.onDownloadFailed(request, ERROR_IO, e.toString()));
                    return;
                }
            }
        }
    }

    /** Returns the HTTP status; stops reading once the download is cancelled. */
    private int fetch(int id, DownloadRequest request, File destination) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.uri.toString()).openConnection();
        connection.setConnectTimeout(request.retryPolicy.getCurrentTimeout());
        connection.setReadTimeout(request.retryPolicy.getCurrentTimeout());
        try {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                return status;
            }
            long total = connection.getContentLengthLong();
            long downloaded = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(destination)) {
                for (int n = in.read(buffer); n != -1 && running.contains(id); n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                    downloaded += n;
                    long bytes = downloaded;
                    int progress = total > 0 ? (int) (bytes * 100 / total) : 0;
                    mainHandler.post(() -> request.listener.onProgress(request, total, bytes, progress));
                }
            }
            return status;
        } finally {
            connection.disconnect();
        }
    }

    /** Posts the last report of a download that is still running, or deletes a cancelled one's file. */
    private void finish(int id, File destination, Runnable report) {
        if (running.remove(id)) {
            mainHandler.post(report);
        } else {
            destination.delete();
        }
    }
}
