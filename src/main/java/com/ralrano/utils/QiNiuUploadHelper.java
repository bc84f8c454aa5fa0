/*
 * Queues each upload as one task on a single daemon worker, so files are sent strictly in the
 * order upload was called. upload captures host and login token on the caller's thread. The
 * worker's send streams the file inside a hand-built multipart body and turns the reply into a url
 * or null. All callbacks go through one main-looper Handler, so for an upload onStart comes first,
 * then its onProgress values, then one final onCompletion, onError or onCancelled whenever send
 * returns or throws an IOException.
 */
package com.ralrano.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ralrano.oem.controller.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Uploads a local file (answer pictures, videos, recordings, avatars, task conf files) to the
 * backend's media store. The caller first fetches an upload token (GET util/uptoken/) and picks
 * the key the file is stored under; the file then goes as a multipart/form-data POST to
 * AppConfig.getHost() + "util/upload/" with the fields "token", "key" and "file", carrying the
 * login token as well. The reply is JSON whose "url" is where the stored file is served.
 * <p>
 * Uploads run one after the other off the main thread; every callback comes on the main thread.
 */
public class QiNiuUploadHelper {

    private static final String TAG = "QiNiuUploadHelper";

    /** The upload endpoint, under AppConfig.getHost(). */
    private static final String UPLOAD_PATH = "util/upload/";

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final int TIMEOUT_MS = 60 * 1000;
    private static final String LINE_END = "\r\n";

    /** What an upload reports. */
    public interface UploadCallback {
        void onStart();

        /** 0 to 100: the share of the file sent so far. */
        void onProgress(int percent);

        /** The upload is stored; refUrl is where it is served. */
        void onCompletion(String refUrl);

        void onError();

        /** The upload was interrupted before it finished. */
        void onCancelled();
    }

    /**
     * Created lazily under the class lock and never replaced, so every caller shares one executor
     * and therefore one queue of uploads.
     */
    private static QiNiuUploadHelper sInstance;

    /**
     * One daemon worker: an upload queued while another is sending waits its turn, and the thread
     * does not keep the process alive by itself.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, TAG);
            thread.setDaemon(true);
            return thread;
        }
    });
    /**
     * Bound to the main looper, so posted callbacks run on the main thread in the order they were
     * posted.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private QiNiuUploadHelper() {
    }

    public static synchronized QiNiuUploadHelper getInstance() {
        if (sInstance == null) {
            sInstance = new QiNiuUploadHelper();
        }
        return sInstance;
    }

    /** Sends the file at localPath to be stored under key, with the upload token. */
    public void upload(final String localPath, final String key, final String token,
            final UploadCallback callback) {
        // Host and login token are read when upload is called, not when the worker reaches the
        // task, so a later change of either leaves an already queued upload unaffected.
        final String url = AppConfig.getHost() + UPLOAD_PATH;
        final String loginToken = AppConfig.getToken();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Posted before any byte is sent, so onStart always reaches the main thread ahead
                // of the same upload's onProgress calls.
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onStart();
                    }
                });
                try {
                    // A null result (refused status, unreadable reply or no usable url) becomes
                    // onError. Only a non-null url reaches onCompletion.
                    final String refUrl = send(url, loginToken, localPath, key, token, callback);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (refUrl != null) {
                                callback.onCompletion(refUrl);
                            } else {
                                callback.onError();
                            }
                        }
                    });
                } catch (InterruptedIOException e) {
                    // SocketTimeoutException extends InterruptedIOException, so a connect or read
                    // timeout after TIMEOUT_MS also lands here and is reported as onCancelled, not
                    // onError.
                    Log.w(TAG, "upload of " + key + " interrupted: " + e);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onCancelled();
                        }
                    });
                } catch (IOException e) {
                    Log.w(TAG, "upload of " + key + " failed: " + e);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError();
                        }
                    });
                }
            }
        });
    }

    /** The served url of the stored file, or null when the backend refused it. */
    private String send(String url, String loginToken, String localPath, String key,
            String uploadToken, final UploadCallback callback) throws IOException {
        // Checked before a connection is opened, so a missing path or a directory fails at once
        // without a request.
        File file = new File(localPath);
        if (!file.isFile()) {
            throw new IOException("no file " + localPath);
        }
        // A random 32-hex-digit suffix makes it very unlikely that the boundary line appears
        // inside the file's bytes.
        String boundary = "----MPSUpload" + UUID.randomUUID().toString().replace("-", "");
        // The filename sent is the storage key, while the content type is guessed from the local
        // file's name.
        byte[] head = formField(boundary, "token", uploadToken)
                .concat(formField(boundary, "key", key))
                .concat("--" + boundary + LINE_END
                        + "Content-Disposition: form-data; name=\"file\"; filename=\""
                        + quote(key) + "\"" + LINE_END
                        + "Content-Type: " + contentType(file.getName()) + LINE_END + LINE_END)
                .getBytes(UTF_8);
        byte[] tail = (LINE_END + "--" + boundary + "--" + LINE_END).getBytes(UTF_8);
        // The exact body length: the 53-byte tail plus head and file. For example, a 300-byte head
        // and a 40960-byte file give 41313.
        long total = head.length + file.length() + tail.length;

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.setRequestProperty("Accept", "application/json");
            if (!GeneralTools.isEmpty(loginToken)) {
                connection.setRequestProperty("Authorization", "Token " + loginToken);
            }
            // Fixed-length streaming sends the body without holding it all in memory, but exactly
            // total bytes must be written, so the file must not change size while it is sent.
            connection.setFixedLengthStreamingMode(total);

            OutputStream out = connection.getOutputStream();
            InputStream in = new FileInputStream(file);
            try {
                out.write(head);
                byte[] buffer = new byte[16 * 1024];
                // At least 1, so an empty file cannot divide by zero. For an empty file the loop
                // never runs and no onProgress is posted.
                long fileLength = Math.max(1, file.length());
                long sent = 0;
                int lastPercent = -1;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked once per 16 KB buffer, so an interrupt of the worker stops the
                    // upload within one buffer and ends in onCancelled.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedIOException("upload interrupted");
                    }
                    out.write(buffer, 0, n);
                    sent += n;
                    // Counts file bytes only, not head or tail. A 40960-byte file read in
                    // 16384-byte buffers gives 40, 80, then 100.
                    final int percent = (int) (sent * 100 / fileLength);
                    // Only changed values are posted, so even a large file posts at most 101
                    // progress messages.
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onProgress(percent);
                            }
                        });
                    }
                }
                out.write(tail);
                out.flush();
            } finally {
                in.close();
                out.close();
            }

            int status = connection.getResponseCode();
            // For a non-2xx status the reply comes from the error stream, which may be null, and
            // is read only so it can be logged.
            InputStream body = status >= 200 && status < 300 ? connection.getInputStream()
                    : connection.getErrorStream();
            String reply = body == null ? "" : readAll(body);
            if (status < 200 || status >= 300) {
                Log.w(TAG, "upload refused with " + status + ": " + reply);
                return null;
            }
            String refUrl = new JSONObject(reply).optString("url");
            // optString gives an empty string when "url" is missing and the text "null" when it is
            // JSON null, so both count as no url.
            return GeneralTools.isEmpty(refUrl) || "null".equals(refUrl) ? null : refUrl;
        } catch (JSONException e) {
            // Only the 2xx path parses JSON, so this catches a success reply that is not a JSON
            // object.
            Log.w(TAG, "unreadable upload reply: " + e);
            return null;
        } finally {
            connection.disconnect();
        }
    }

    private static String formField(String boundary, String name, String value) {
        return "--" + boundary + LINE_END
                + "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_END
                + "Content-Type: text/plain; charset=UTF-8" + LINE_END + LINE_END
                + (value == null ? "" : value) + LINE_END;
    }

    private static String quote(String value) {
        // The key goes inside the quoted filename of a header line. A double quote becomes %22 and
        // CR and LF are dropped so the value cannot close the quotes or the line; for example ab"c
        // becomes ab%22c.
        return value == null ? "" : value.replace("\"", "%22").replace("\r", "").replace("\n", "");
    }

    private static String contentType(String fileName) {
        // Guessed from the extension. The mp4 and mp3 branches cover names the platform's table
        // gives no type for, and anything else goes as application/octet-stream.
        String type = URLConnection.guessContentTypeFromName(fileName);
        if (type == null) {
            String lower = fileName.toLowerCase();
            if (lower.endsWith(".mp4")) {
                type = "video/mp4";
            } else if (lower.endsWith(".mp3")) {
                type = "audio/mpeg";
            } else {
                type = "application/octet-stream";
            }
        }
        return type;
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), UTF_8);
        } finally {
            in.close();
        }
    }

    private void post(Runnable runnable) {
        mMainHandler.post(runnable);
    }
}
