/*
 * Robolectric tests drive ConcealUtil through its listener, checking what it writes to disk. Work
 * runs in the background and results come back through ConcealListener callbacks. Each test
 * therefore records the callbacks in a Recorder and polls with await until the expected number
 * have arrived. The test files are placed in the app's external "pdf" folder and its cache folder.
 */
package ralrano.core.conceal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.support.v4.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConcealUtilTest {

    /** Records the calls and the result file. */
    static class Recorder implements ConcealListener {
        final List<String> calls = new ArrayList<String>();
        /**
         * Set only by onCompleted, so it stays null when a run ends in error.
         */
        File file;

        @Override
        public void onStart() {
            calls.add("start");
        }

        @Override
        public void onError() {
            calls.add("error");
        }

        @Override
        public void onCompleted(File f) {
            calls.add("completed");
            file = f;
        }
    }

    private static void await(Recorder r, int calls) throws InterruptedException {
        // The wait is capped at ten seconds so a callback that never arrives fails the test
        // instead of hanging it.
        long end = System.currentTimeMillis() + 10000;
        while (r.calls.size() < calls && System.currentTimeMillis() < end) {
            // Runs anything queued on the main looper, which may deliver callbacks, while the
            // sleep gives background work time to progress.
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        // Passes only when exactly the expected count was recorded; the message lists the calls
        // for diagnosis.
        assertEquals(r.calls.toString(), calls, r.calls.size());
    }

    @Test
    public void encryptThenDecryptGivesTheDocumentBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(context.getExternalFilesDir(null), "pdf");
        assertTrue(dir.isDirectory() || dir.mkdirs());
        byte[] content = new byte[20000];
        for (int i = 0; i < content.length; i++) {
            // Multiplying by 31 and truncating gives varied bytes, for example i = 9 gives 279,
            // stored as 23, so the first 64 bytes are not one repeated value.
            content[i] = (byte) (i * 31);
        }
        File clear = new File(dir, "book.pdf");
        FileOutputStream out = new FileOutputStream(clear);
        out.write(content);
        out.close();

        Recorder enc = new Recorder();
        new ConcealUtil(context, enc).encryptFile(clear);
        await(enc, 2);
        assertEquals("[start, completed]", enc.calls.toString());
        assertEquals(new File(dir, "encrypt-book.pdf"), enc.file);
        assertFalse(clear.exists());
        byte[] cipher = Files.readAllBytes(enc.file.toPath());
        assertTrue(cipher.length > content.length);
        // ISO-8859-1 maps each byte to exactly one char, so this substring search is a byte search
        // for the plaintext's first 64 bytes.
        assertFalse(new String(cipher, "ISO-8859-1").contains(new String(content, 0, 64, "ISO-8859-1")));

        Recorder dec = new Recorder();
        new ConcealUtil(context, dec).decryptFile(enc.file);
        await(dec, 2);
        assertEquals("[start, completed]", dec.calls.toString());
        assertNotNull(dec.file);
        assertEquals("book.pdf", dec.file.getName());
        assertArrayEquals(content, Files.readAllBytes(dec.file.toPath()));
        // Decryption leaves the encrypted file in place, unlike encryption, which removed the
        // clear file.
        assertTrue(enc.file.exists());

        // The key belongs to this installation: once the app's data is cleared, the file no
        // longer opens.
        new File(ContextCompat.getNoBackupFilesDir(context), "conceal.key").delete();
        Recorder other = new Recorder();
        new ConcealUtil(context, other).decryptFile(enc.file);
        await(other, 2);
        // Passes whether decryption reports an error, leaving file null, or completes with bytes
        // that differ from the original.
        assertFalse(other.file != null && Arrays.equals(content, Files.readAllBytes(other.file.toPath())));
    }

    @Test
    public void aFileThatIsNotConcealedFails() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The file has the encrypted-name prefix but holds plain text, so only its content can
        // make decryption fail.
        File bogus = new File(context.getCacheDir(), "encrypt-bogus.pdf");
        FileOutputStream out = new FileOutputStream(bogus);
        out.write("%PDF-1.4 plain".getBytes("UTF-8"));
        out.close();
        Recorder dec = new Recorder();
        new ConcealUtil(context, dec).decryptFile(bogus);
        await(dec, 2);
        assertEquals("[start, error]", dec.calls.toString());

        Recorder enc = new Recorder();
        // A source file that was never created must also end in an error rather than in completed.
        new ConcealUtil(context, enc).encryptFile(new File(context.getCacheDir(), "missing.pdf"));
        await(enc, 2);
        assertEquals("[start, error]", enc.calls.toString());
    }
}
