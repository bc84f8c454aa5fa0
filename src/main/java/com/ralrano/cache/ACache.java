/*
 * Stores values as files named by the MD5 of their key, inside one directory under the app cache.
 * Each value type is turned into bytes (JSON as UTF-8 text, other objects through Java
 * serialization) and written by putBytes. Reads go through getBytes and are parsed back, and the
 * file is removed when parsing fails. The byte-level methods are synchronized on the instance, and
 * get hands out one instance per directory, so all access to a directory shares that lock.
 */
package com.ralrano.cache;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * A small key/value cache in files under the application's cache directory ("ACache"), so the
 * lists can show their last data before the network answers and keep unsent answers across
 * restarts. One file per key; JSON is kept as UTF-8 text, other objects serialized. A value that
 * cannot be read back is dropped and reads as null.
 */
public class ACache {

    private static final String TAG = "ACache";
    private static final String DIR_NAME = "ACache";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Keyed by the directory's absolute path and guarded by synchronizing on the map itself.
     */
    private static final Map<String, ACache> INSTANCES = new HashMap<String, ACache>();

    private final File mDir;

    private ACache(File dir) {
        mDir = dir;
    }

    /** The application's cache. */
    public static ACache get(Context context) {
        File dir = new File(context.getCacheDir(), DIR_NAME);
        synchronized (INSTANCES) {
            ACache cache = INSTANCES.get(dir.getAbsolutePath());
            if (cache == null) {
                cache = new ACache(dir);
                INSTANCES.put(dir.getAbsolutePath(), cache);
            }
            return cache;
        }
    }

    public void put(String key, JSONObject value) {
        // A null value removes the key, so a later read gives null.
        putBytes(key, value == null ? null : value.toString().getBytes(UTF_8));
    }

    public void put(String key, JSONArray value) {
        putBytes(key, value == null ? null : value.toString().getBytes(UTF_8));
    }

    public void put(String key, Serializable value) {
        if (value == null) {
            putBytes(key, null);
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            // Closing flushes the stream's buffered data into bytes before they are taken.
            out.close();
            putBytes(key, bytes.toByteArray());
        } catch (IOException e) {
            // On failure the old value, if there is one, stays in place.
            Log.w(TAG, "cannot serialize " + key + ": " + e);
        }
    }

    public JSONObject getAsJSONObject(String key) {
        String text = getAsText(key);
        if (text == null) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            // Text that no longer parses is deleted, so later reads return null at once.
            remove(key);
            return null;
        }
    }

    public JSONArray getAsJSONArray(String key) {
        String text = getAsText(key);
        if (text == null) {
            return null;
        }
        try {
            return new JSONArray(text);
        } catch (JSONException e) {
            remove(key);
            return null;
        }
    }

    public Object getAsObject(String key) {
        byte[] bytes = getBytes(key);
        if (bytes == null) {
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new ByteArrayInputStream(bytes));
            return in.readObject();
        } catch (Exception e) {
            remove(key);
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    private String getAsText(String key) {
        byte[] bytes = getBytes(key);
        return bytes == null ? null : new String(bytes, UTF_8);
    }

    /** Writes through a temporary file, so a reader never sees half a value. A null removes. */
    private synchronized void putBytes(String key, byte[] bytes) {
        if (bytes == null) {
            remove(key);
            return;
        }
        if (!mDir.exists() && !mDir.mkdirs()) {
            Log.w(TAG, "cannot create " + mDir);
            return;
        }
        File file = fileOf(key);
        // The temporary file sits beside the target as the hashed name plus .tmp, so the rename
        // stays within one directory.
        File temp = new File(mDir, file.getName() + ".tmp");
        OutputStream out = null;
        try {
            out = new FileOutputStream(temp);
            out.write(bytes);
            out.close();
            // Cleared after closing so the finally block does not close it twice.
            out = null;
            if (!temp.renameTo(file)) {
                // A rename onto an existing file can fail on some file systems, so the old file is
                // deleted and the rename is tried again.
                file.delete();
                if (!temp.renameTo(file)) {
                    Log.w(TAG, "cannot store " + key);
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "cannot store " + key + ": " + e);
        } finally {
            closeQuietly(out);
            // After a successful rename there is no temporary file left; after a failure this
            // removes the partial one.
            temp.delete();
        }
    }

    private synchronized byte[] getBytes(String key) {
        File file = fileOf(key);
        if (!file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // Presized to the file length; the loop still reads until the end of the stream.
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) file.length());
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            Log.w(TAG, "cannot read " + key + ": " + e);
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    private synchronized void remove(String key) {
        fileOf(key).delete();
    }

    /** Any key is a safe file name once hashed. */
    private File fileOf(String key) {
        // String.valueOf turns a null key into the text null, so a null key shares its file with
        // the key "null".
        return new File(mDir, md5(String.valueOf(key)));
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking makes each byte 0 to 255, so it prints as exactly two lowercase hex
                // digits, e.g. -1 gives ff, and the name has 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Without MD5, the key's decimal hash code, which may be negative, becomes the name.
            return String.valueOf(text.hashCode());
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // nothing left to do
            }
        }
    }
}
