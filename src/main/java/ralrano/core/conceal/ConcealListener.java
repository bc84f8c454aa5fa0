package ralrano.core.conceal;

import java.io.File;

/**
 * Progress of one {@link ConcealUtil} run. All calls arrive on the main thread.
 */
public interface ConcealListener {

    /** The run begins; called before any work is done. */
    void onStart();

    /** The run failed; no result file was produced. */
    void onError();

    /**
     * The run succeeded.
     *
     * @param file the cipher file after encryptFile, the clear file after decryptFile
     */
    void onCompleted(File file);
}
