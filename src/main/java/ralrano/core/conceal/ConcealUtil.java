package ralrano.core.conceal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps downloaded documents encrypted at rest.
 *
 * <p>{@link #encryptFile} turns a clear file "name" into "encrypt-name" in the same folder and
 * deletes the clear file. {@link #decryptFile} turns "encrypt-name" back into a clear copy "name"
 * in the application's private cache folder (conceal/), leaving the cipher file in place.
 *
 * <p>Cipher: AES/CBC/PKCS5Padding. The 256-bit key is random, made once per installation and kept
 * in its private no-backup folder, so files stay readable by this installation across runs and by
 * no one who only knows the app. Each cipher file starts with the 4 bytes "CNCL" and a random
 * 16-byte IV.
 *
 * <p>The work runs on a background thread. onStart is called at once on the calling thread;
 * onCompleted or onError follow on the main thread.
 */
public class ConcealUtil {

    private static final String TAG = "ConcealUtil";
    private static final String ENCRYPT_PREFIX = "encrypt-";
    private static final byte[] MAGIC = "CNCL".getBytes(StandardCharsets.US_ASCII);
    private static final int IV_LENGTH = 16;

    private final Context mContext;
    private final ConcealListener mListener;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public ConcealUtil(Context context, ConcealListener listener) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mListener = listener;
    }

    /** Encrypts clearFile into "encrypt-" + its name beside it, then deletes clearFile. */
    public void encryptFile(final File clearFile) {
        start(new Job() {
            @Override
            public File run() throws Exception {
                File cipherFile = new File(clearFile.getParentFile(), ENCRYPT_PREFIX + clearFile.getName());
                File tmp = new File(cipherFile.getPath() + ".part");
                crypt(clearFile, tmp, true);
                if (cipherFile.exists() && !cipherFile.delete()) {
                    throw new IOException("cannot replace " + cipherFile);
                }
                if (!tmp.renameTo(cipherFile)) {
                    throw new IOException("cannot rename " + tmp);
                }
                if (!clearFile.delete()) {
                    Log.w(TAG, "clear file left behind: " + clearFile);
                }
                return cipherFile;
            }
        });
    }

    /**
     * Decrypts cipherFile into the private cache folder, under its name without the "encrypt-"
     * prefix.
     */
    public void decryptFile(final File cipherFile) {
        start(new Job() {
            @Override
            public File run() throws Exception {
                String name = cipherFile.getName();
                if (name.startsWith(ENCRYPT_PREFIX)) {
                    name = name.substring(ENCRYPT_PREFIX.length());
                }
                File dir = new File(mContext.getCacheDir(), "conceal");
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("cannot create " + dir);
                }
                File clearFile = new File(dir, name);
                crypt(cipherFile, clearFile, false);
                return clearFile;
            }
        });
    }

    private interface Job {
        File run() throws Exception;
    }

    private void start(final Job job) {
        if (mListener != null) {
            mListener.onStart();
        }
        new Thread("conceal") {
            @Override
            public void run() {
                File result = null;
                try {
                    result = job.run();
                } catch (Exception e) {
                    Log.e(TAG, "conceal failed", e);
                }
                final File done = result;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener == null) {
                            return;
                        }
                        if (done != null) {
                            mListener.onCompleted(done);
                        } else {
                            mListener.onError();
                        }
                    }
                });
            }
        }.start();
    }

    private void crypt(File in, File out, boolean encrypt) throws IOException, GeneralSecurityException {
        if (!in.isFile()) {
            throw new IOException("no such file " + in);
        }
        InputStream is = new BufferedInputStream(new FileInputStream(in));
        OutputStream os = null;
        boolean ok = false;
        try {
            os = new BufferedOutputStream(new FileOutputStream(out));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] iv = new byte[IV_LENGTH];
            if (encrypt) {
                new SecureRandom().nextBytes(iv);
                os.write(MAGIC);
                os.write(iv);
                cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
                OutputStream cos = new CipherOutputStream(os, cipher);
                copy(is, cos);
                cos.close();
            } else {
                byte[] magic = new byte[MAGIC.length];
                readFully(is, magic);
                for (int i = 0; i < MAGIC.length; i++) {
                    if (magic[i] != MAGIC[i]) {
                        throw new IOException("not a concealed file: " + in);
                    }
                }
                readFully(is, iv);
                cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(iv));
                // decrypted block by block so that a wrong key or a cut file fails in doFinal
                byte[] buf = new byte[8192];
                int n;
                while ((n = is.read(buf)) != -1) {
                    byte[] part = cipher.update(buf, 0, n);
                    if (part != null) {
                        os.write(part);
                    }
                }
                os.write(cipher.doFinal());
                os.close();
            }
            ok = true;
        } finally {
            try {
                is.close();
            } catch (IOException ignored) {
            }
            if (!ok) {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException ignored) {
                    }
                }
                out.delete();
            }
        }
    }

    /** Made at random on first use and kept in the private folder that backups leave out. */
    private SecretKeySpec key() throws IOException {
        synchronized (ConcealUtil.class) {
            File file = new File(ContextCompat.getNoBackupFilesDir(mContext), "conceal.key");
            byte[] k = new byte[32];
            if (file.length() == k.length) {
                InputStream in = new FileInputStream(file);
                try {
                    readFully(in, k);
                } finally {
                    in.close();
                }
            } else {
                new SecureRandom().nextBytes(k);
                OutputStream out = new FileOutputStream(file);
                try {
                    out.write(k);
                } finally {
                    out.close();
                }
            }
            return new SecretKeySpec(k, "AES");
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
    }

    private static void readFully(InputStream in, byte[] into) throws IOException {
        int off = 0;
        while (off < into.length) {
            int n = in.read(into, off, into.length - off);
            if (n < 0) {
                throw new IOException("file too short");
            }
            off += n;
        }
    }
}
