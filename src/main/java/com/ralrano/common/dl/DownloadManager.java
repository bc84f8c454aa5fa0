/*
 * Runs each download on its own pool thread. addNewDownload checks the arguments and creates the
 * target's folder on the caller's thread. download then opens an HTTP connection, optionally asks
 * only for the missing tail of a partial file, and streams the body to disk. Every callback is
 * posted to mMainHandler, so progress, success and failure arrive on the main thread in the order
 * posted.
 */
package com.ralrano.common.dl;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Downloads files over HTTP into local paths, one background thread per download. Progress,
 * success (with the saved file) and failure reach the RequestCallBack on the main thread.
 * Get the shared instance from {@link DownloadService#getDownloadManager}.
 */
public class DownloadManager {

    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;
    private static final int BUFFER_SIZE = 8192;
    /** Progress is reported at most this often, and once more when the transfer ends. */
    private static final long PROGRESS_INTERVAL_MS = 300;

    /**
     * A cached pool reuses idle threads and starts new ones as needed, so downloads never wait for
     * each other; its threads are daemon threads.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "DownloadManager");
            t.setDaemon(true);
            return t;
        }
    });
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Package-private, so instances come only from code in this package.
     */
    DownloadManager() {
    }

    /**
     * Starts downloading url into target.
     *
     * @param url        the file's address
     * @param fileName   the download's name (kept for the failure message)
     * @param target     the local path the file is saved to; its folders are created
     * @param autoResume when a part of the file is already at target, ask the server for the rest
     *                   only (a server that sends the whole file again overwrites it)
     * @param autoRename save under the name the server gives in Content-Disposition, in target's
     *                   folder, when it gives one and the rest of a partial file is not being added
     * @param callback   told of progress, then of success or failure, on the main thread
     * @throws DbException when the download cannot be stored: no url or target, or the target's
     *                     folder cannot be created
     */
    public void addNewDownload(final String url, final String fileName, final String target,
            final boolean autoResume, final boolean autoRename, final RequestCallBack<File> callback)
            throws DbException {
        // Bad arguments throw here on the caller's thread instead of reaching the callback.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(target)) {
            throw new DbException("download needs a url and a target path");
        }
        File targetFile = new File(target);
        File parent = targetFile.getAbsoluteFile().getParentFile();
        // The folder must exist before download opens the file stream, so a missing parent is
        // created here, and failure to create it throws.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new DbException("cannot create the folder " + parent);
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                download(url, fileName, new File(target), autoResume, autoRename, callback);
            }
        });
    }

    private void download(String url, String fileName, File target, boolean autoResume,
            boolean autoRename, RequestCallBack<File> callback) {
        HttpURLConnection conn = null;
        try {
            // Resuming starts from the bytes already on disk, e.g. 1000 for a 1000-byte partial
            // file; without autoResume or an existing file this is 0 and no Range header is sent.
            long existing = autoResume && target.isFile() ? target.length() : 0;
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setInstanceFollowRedirects(true);
            if (existing > 0) {
                conn.setRequestProperty("Range", "bytes=" + existing + "-");
            }
            int code = conn.getResponseCode();
            // 416: nothing is left to fetch past the bytes already saved, so the file is whole.
            if (existing > 0 && code == 416) {
                postSuccess(callback, target);
                return;
            }
            // Any status outside 200 to 299 ends as a failure that names the status.
            if (code < 200 || code >= 300) {
                postFailure(callback, new HttpException("HTTP " + code + " for " + url),
                        fileName + ": HTTP " + code);
                return;
            }
            // Only a 206 answer continues the partial file; a 200 means the server sent the whole
            // file, so existing drops to 0 and the file is written from its start.
            boolean append = existing > 0 && code == HttpURLConnection.HTTP_PARTIAL;
            if (!append) {
                existing = 0;
            }
            File saveFile = target;
            // The server's name is used only on a fresh write, since appended bytes belong to the
            // file already at target.
            if (autoRename && !append) {
                String serverName = getServerFileName(conn.getHeaderField("Content-Disposition"));
                if (!TextUtils.isEmpty(serverName)) {
                    saveFile = new File(target.getAbsoluteFile().getParentFile(), serverName);
                }
            }
            long length = conn.getContentLength();
            // An unknown length (-1) gives total -1. Otherwise the total counts the saved bytes,
            // e.g. 1000 saved plus 500 sent is 1500, and current starts at 1000.
            long total = length < 0 ? -1 : length + existing;
            long current = existing;
            // Starting at 0 makes the first chunk report at once.
            long lastReport = 0;
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(saveFile, append);
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    current += read;
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                        lastReport = now;
                        postLoading(callback, total, current);
                    }
                }
            } finally {
                // The file is closed before success is posted, so the callback sees all bytes
                // written.
                out.close();
                in.close();
            }
            // This final report shows current at its end value, even when the last chunk came
            // within the interval.
            postLoading(callback, total, current);
            postSuccess(callback, saveFile);
        } catch (IOException e) {
            // Connection, status and stream errors all land here, with fileName leading the
            // message.
            postFailure(callback, new HttpException(e), fileName + ": " + e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** The filename="..." of a Content-Disposition header, without any folder part. */
    private static String getServerFileName(String disposition) {
        if (disposition == null) {
            return null;
        }
        // The search ignores case, but the name is cut from the original header text.
        int idx = disposition.toLowerCase().indexOf("filename=");
        if (idx < 0) {
            return null;
        }
        // For attachment; filename="docs/a.pdf"; size=3 the steps give "docs/a.pdf", then
        // docs/a.pdf, then a.pdf.
        String name = disposition.substring(idx + "filename=".length()).trim();
        int semicolon = name.indexOf(';');
        if (semicolon >= 0) {
            name = name.substring(0, semicolon).trim();
        }
        if (name.startsWith("\"") && name.endsWith("\"") && name.length() >= 2) {
            name = name.substring(1, name.length() - 1);
        }
        // Only the last path part is kept, with backslashes treated as slashes, so the saved file
        // stays in target's folder.
        name = new File(name.replace('\\', '/')).getName();
        // Empty, . and .. name no file, so the caller keeps target.
        if (name.length() == 0 || ".".equals(name) || "..".equals(name)) {
            return null;
        }
        return name;
    }

    private void postLoading(final RequestCallBack<File> callback, final long total, final long current) {
        // A null callback makes the download run silently.
        if (callback == null) {
            return;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onLoading(total, current, false);
            }
        });
    }

    private void postSuccess(final RequestCallBack<File> callback, final File file) {
        if (callback == null) {
            return;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(new ResponseInfo<File>(file));
            }
        });
    }

    private void postFailure(final RequestCallBack<File> callback, final HttpException error, final String msg) {
        if (callback == null) {
            return;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(error, msg);
            }
        });
    }
}
