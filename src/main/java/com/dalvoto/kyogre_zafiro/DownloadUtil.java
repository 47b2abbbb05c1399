/*
 * Wraps one shared OkHttpClient behind a lazily made singleton and runs two kinds of asynchronous
 * GET: getJsonList hands a whole response body back as a string, while download streams a body to
 * a temporary file under external storage, reports percent progress, then renames the file into
 * its final folder. Every outcome reaches the caller only through OnDownloadListener, with any
 * onDownloading calls coming before success. The last Call started by download is kept in a field
 * so cancelDownload can stop it, and a cancel makes the callback fail, which removes the partial
 * file.
 */
package com.dalvoto.kyogre_zafiro;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Fetches the JSON lists and downloads ROMs. Listeners are called on an OkHttp worker thread.
 */
public class DownloadUtil {
    /**
     * Made on the first get() call and shared afterwards, so every caller uses the same client and
     * the same downloadCall slot.
     */
    private static DownloadUtil downloadUtil;
    /**
     * One client for all requests, so calls share its connection pool and dispatcher threads.
     */
    private final OkHttpClient okHttpClient = new OkHttpClient();
    /**
     * The running ROM download, the only call that cancelDownload stops.
     */
    private Call downloadCall;

    /**
     * Synchronized so two threads calling get() at once can't each create an instance.
     */
    public static synchronized DownloadUtil get() {
        if (downloadUtil == null) {
            downloadUtil = new DownloadUtil();
        }
        return downloadUtil;
    }

    /**
     * Hands the whole body to onDownloadSuccess; a failed connection or a non-2xx answer ends in
     * onDownloadFailed.
     */
    public void getJsonList(String url, final OnDownloadListener listener) {
        // enqueue returns immediately, so the listener has not run yet when getJsonList returns.
        okHttpClient.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onDownloadFailed();
            }

            @Override
            public void onResponse(Call call, Response response) {
                // A 404 or 500 still arrives here rather than in onFailure, so the status is
                // checked; closing the response releases its connection, since the body is never
                // read.
                if (!response.isSuccessful()) {
                    response.close();
                    listener.onDownloadFailed();
                    return;
                }
                // The whole body is read on the callback thread before the listener sees it.
                listener.onDownloadSuccess(Utils.convertStreamToString(response.body().byteStream()));
            }
        });
    }

    /**
     * Streams url to downloadDir/name under external storage, reporting 0-100, then moves the file
     * to destDir/name and hands its path to onDownloadSuccess. On failure or cancel the partial
     * file is removed and onDownloadFailed is called.
     */
    public void download(String url, String downloadDir, final String destDir, final String name,
            final OnDownloadListener listener) {
        // Paths are plain string joins, so downloadDir and destDir must start with a slash: root
        // plus "/ALL_FILES/downloads" plus "/" plus "sky_racer.gba" gives
        // root/ALL_FILES/downloads/sky_racer.gba.
        final String root = Environment.getExternalStorageDirectory().getPath();
        final File file = new File(root + downloadDir + "/" + name);
        // Overwrites the previous call reference, so cancelDownload reaches only the newest
        // download.
        downloadCall = okHttpClient.newCall(new Request.Builder().url(url).build());
        downloadCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Covers a refused connection and a cancel before the response arrives; deleting a
                // file that was never made just returns false.
                file.delete();
                listener.onDownloadFailed();
            }

            @Override
            public void onResponse(Call call, Response response) {
                // try-with-resources closes the body on every path, including the HTTP and move
                // errors thrown below.
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        // Turning a bad status into an IOException sends it through the same
                        // cleanup as a read error.
                        throw new IOException("HTTP " + response.code());
                    }
                    file.getParentFile().mkdirs();
                    // contentLength is -1 when the length is unknown, and then no progress is
                    // reported at all.
                    long total = body.contentLength();
                    long sum = 0;
                    InputStream is = body.byteStream();
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        byte[] buf = new byte[4096];
                        int len;
                        // read may return fewer than 4096 bytes, so progress counts len rather
                        // than the buffer size; a cancel during this loop makes read throw
                        // IOException, which lands in the catch below.
                        while ((len = is.read(buf)) != -1) {
                            fos.write(buf, 0, len);
                            sum += len;
                            if (total > 0) {
                                // Percent of bytes written so far, computed in long: with total
                                // 8192, the first full 4096-byte read gives 4096*100/8192 = 50.
                                listener.onDownloading((int) (sum * 100 / total));
                            }
                        }
                    }
                    File dest = new File(root + destDir + "/" + name);
                    dest.getParentFile().mkdirs();
                    // The move runs only after the output stream is closed, so the whole file is
                    // on disk before the rename; a failed rename becomes an IOException so the
                    // temporary copy is deleted.
                    if (!Utils.renameFile(file.getPath(), dest.getPath())) {
                        throw new IOException("cannot move " + file + " to " + dest);
                    }
                    listener.onDownloadSuccess(dest.getPath());
                } catch (IOException e) {
                    // Also reached when the folder can't be made, since FileOutputStream then
                    // throws FileNotFoundException, an IOException.
                    file.delete();
                    listener.onDownloadFailed();
                }
            }
        });
    }

    /**
     * Does nothing before the first download; otherwise it cancels the latest call, which then
     * fails through onFailure or the read loop's IOException, either way deleting the partial file
     * and calling onDownloadFailed.
     */
    public void cancelDownload() {
        if (downloadCall != null) {
            downloadCall.cancel();
        }
    }

    /**
     * onDownloadSuccess gets the body for getJsonList and the final file path for download;
     * onDownloading gets 0 to 100 and only from download.
     */
    public interface OnDownloadListener {
        void onDownloadSuccess(String result);

        void onDownloading(int progress);

        void onDownloadFailed();
    }
}
