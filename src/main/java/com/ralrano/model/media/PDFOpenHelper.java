/*
 * Opens one segment of a PDF in the MPSPDFPager activity, downloading and encrypting it on first
 * use. openDocument picks the segment file name from the params' manlist, checks that its paths
 * stay inside the app's pdf folder, and then takes one of two routes. If an "encrypt-" copy
 * already exists, it decrypts that copy; otherwise it downloads the plain file, and the chained
 * EncryptListener and DecryptListener encrypt it, decrypt it again and start the viewer. Reading
 * position is kept in the "pdf_cache.pref" preferences, and manlist JSON is kept in
 * "pdf_manlist.pref".
 */
package com.ralrano.model.media;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;

import com.ralrano.common.SDCardTools;
import com.ralrano.common.dl.DownloadManager;
import com.ralrano.common.dl.DownloadService;
import com.ralrano.oem.controller.AppConfig;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import ralrano.core.R;
import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.conceal.ConcealListener;
import ralrano.core.conceal.ConcealUtil;

import java.io.File;
import java.io.IOException;

import org.ebookdroid.ui.viewer.PDFConfig;

/**
 * 根据PDFParams打开一本PDF文件
 *
 */

public class PDFOpenHelper {
    /**
     * Shared static manager, fetched again from DownloadService on each call that needs a
     * download.
     */
    private static DownloadManager mDownloadManager;
    /**
     * Relative to the external storage root; both the plain download and its "encrypt-" copy are
     * stored here.
     */
    public static final String PDF_SAVE_PATH = "Android/data/" + AppConfig.getPackage() + "/files/pdf/";

    /**
     * Appended to the base URL to form keys in pdf_cache.pref; for example, base URL "u" gives the
     * key "u_suffix_index" for the segment index.
     */
    public static final String SUFFIX_INDEX = "_suffix_index";

    public static final String SUFFIX_PAGE  = "_suffix_page";

    /**
     * Passes a null listener, which makes openDocument restore the saved segment index and page
     * before opening.
     */
    public synchronized static void openDocument(final Context context, final PDFParams params, boolean closeBaseContext, Activity shouldCloseActicity, PDFConfig.Direct slide){
        openDocument(context, params, closeBaseContext, shouldCloseActicity, slide, null);
    }

    /**
     * Without a listener, the saved position overrides the params; with one, the segment index
     * already in params is used as given.
     */
    public static void openDocument(final Context context, final PDFParams params, boolean closeBaseContext, Activity shouldCloseActicity, PDFConfig.Direct slide, final OpenedListener listener){
        if(listener == null){
            SharedPreferences preference = context.getSharedPreferences("pdf_cache.pref", Context.MODE_PRIVATE);
            // Both default to 0 when nothing is stored, so a first open starts at the first
            // segment and first page.
            int cacheIndex = preference.getInt(params.getBaseUrl() + SUFFIX_INDEX, 0);
            int cachePage  = preference.getInt(params.getBaseUrl() + SUFFIX_PAGE, 0);
            params.setSegmentIndex(cacheIndex);
            params.setSegmentPage(cachePage);

            // Clears any pending slide direction so a fresh open does not animate as a page turn.
            PDFConfig.currentSlideMode = PDFConfig.Direct.None;
        }

        String name = null;
        try {
            // The segment's file name is the manlist detail entry at the segment index; if the
            // lookup throws, name stays null and the method carries on with it.
            name = (String) params.getManlist().getDetail().get(params.getSegmentIndex());
        }catch (Exception e){
            e.printStackTrace();
        }

        // An already downloaded segment is kept encrypted; decrypt it and open directly
        File hasEncryptedFile = new File(Environment.getExternalStorageDirectory(), PDF_SAVE_PATH + "encrypt-" + name);
        // Both candidate paths must resolve under the pdf folder, so a name such as "../x.pdf"
        // ends at the failure dialog before any file is read or written.
        if(!isInPdfFolder(hasEncryptedFile) || !isInPdfFolder(new File(Environment.getExternalStorageDirectory(), PDF_SAVE_PATH + name))){
            showDialog(context, R.string.pdf_download_failed);
            return;
        }
        if(hasEncryptedFile.exists()){
            DecryptListener decryptListener = new DecryptListener(context, params, closeBaseContext, shouldCloseActicity, slide, listener);
            ConcealUtil concealUtil = new ConcealUtil(context, decryptListener);
            concealUtil.decryptFile(hasEncryptedFile);
            return;
        }

        // The storage check happens only on the download route; an existing encrypted copy is
        // opened without it.
        if(!SDCardTools.isSDCardAvailable()){
            showDialog(context, R.string.pdf_sdcard_disable);
            return;
        }

        // The download URL is this prefix, a slash, then the file name.
        String host = params.getManlist().getPre();

        mDownloadManager = DownloadService.getDownloadManager(context);

        // The wait dialog stays up until one of the download callbacks dismisses it.
        final MPSWaitDialog dialog = new MPSWaitDialog(context, R.string.pdf_dialog_loading, false, null);
        dialog.show();
        try {
            final File target = new File(Environment.getExternalStorageDirectory(), PDF_SAVE_PATH + name);
            mDownloadManager.addNewDownload(host + "/" + name, name, target.getAbsolutePath(), true, false, new RequestCallBack<File>() {
                @Override
                public void onSuccess(ResponseInfo<File> responseInfo) {
                    dialog.dismiss();
                    // A fresh download is encrypted first; EncryptListener then decrypts the
                    // cipher file and that step opens the viewer.
                    EncryptListener decryptListener = new EncryptListener(context, params, closeBaseContext, shouldCloseActicity, slide, listener);
                    ConcealUtil concealUtil = new ConcealUtil(context, decryptListener);
                    concealUtil.encryptFile(target);
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    dialog.dismiss();
                    // Removes the manlist JSON stored for this pdfId by saveManlistContent before
                    // reporting the failure.
                    removeSavedManlistContent(context, params.getPdfId());
                    showDialog(context, R.string.pdf_download_failed);
                }

                @Override
                public void onLoading(long total, long current, boolean isUploading) {
                    super.onLoading(total, current, isUploading);
                }
            });
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    private static boolean isInPdfFolder(File file){
        try {
            // The trailing separator stops a sibling folder such as "pdfx" from passing the prefix
            // test; getCanonicalPath resolves "..", and any IOException counts as outside.
            String base = new File(Environment.getExternalStorageDirectory(), PDF_SAVE_PATH).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Finishes the activity, choosing the transition from the slide direction; any other direction
     * finishes with the default transition, and exceptions are only logged.
     */
    private static void closeBaseActivity(PDFConfig.Direct direct, Activity activity){
        try {
            // ToPrevious slides the new screen in from the left, and ToNext from the right.
            if (direct == PDFConfig.Direct.ToPrevious) {
                activity.overridePendingTransition(com.gikoomlp.phone.midh.R.anim.pdf_slide_left_in, com.gikoomlp.phone.midh.R.anim.pdf_slide_right_out);
            } else if (direct == PDFConfig.Direct.ToNext) {
                activity.overridePendingTransition(com.gikoomlp.phone.midh.R.anim.pdf_slide_right_in, com.gikoomlp.phone.midh.R.anim.pdf_slide_left_out);
            }
            activity.finish();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The key is the package name, a dot, then pdfId, so the same pdfId stays separate between
     * apps built from this code.
     */
    public static void saveManlistContent(Context context, String pdfId, String manlistContent){
        SharedPreferences preference = context.getSharedPreferences("pdf_manlist.pref", Context.MODE_PRIVATE);
        String key = AppConfig.getPackage() + "." + pdfId;
        // commit writes synchronously; its boolean result is not checked.
        preference.edit().putString(key, manlistContent).commit();
    }

    public static String getManlistContent(Context context, String pdfId){
        SharedPreferences preference = context.getSharedPreferences("pdf_manlist.pref", Context.MODE_PRIVATE);
        String key = AppConfig.getPackage() + "." + pdfId;
        // Returns null when nothing was saved for this pdfId.
        return preference.getString(key, null);
    }

    public static void removeSavedManlistContent(Context context, String pdfId){
        SharedPreferences preference = context.getSharedPreferences("pdf_manlist.pref", Context.MODE_PRIVATE);
        String key = AppConfig.getPackage() + "." + pdfId;
        preference.edit().remove(key).commit();
    }

    /**
     * Shows a one-button alert with the general title and the given message resource; the button
     * only dismisses it.
     */
    public static void showDialog(Context context, int msgId){
        MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(context);
        builder.setTitle(R.string.dialog_general_title);
        builder.setMessage(msgId);
        builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener(){
            @Override
            public void onPositiveClick(Dialog dialog) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Same as the resource variant, but the title is always the pdf_params_null string and the
     * message is free text.
     */
    public static void showDialog(Context context, String message){
        MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(context);
        builder.setTitle(R.string.pdf_params_null);
        builder.setMessage(message);
        builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener(){
            @Override
            public void onPositiveClick(Dialog dialog) {
                dialog.dismiss();
            }
        });
        builder.create().show();

    }

    /**
     * Continues the download route once encryption finishes, carrying the open arguments through
     * to DecryptListener unchanged.
     */
    static class EncryptListener implements ConcealListener{
        private Context   context;
        private PDFParams params;
        private boolean closeBaseContext;
        private Activity shouldCloseActicity;
        private PDFConfig.Direct direct;
        private OpenedListener listener;

        public EncryptListener(Context context, PDFParams params, boolean closeBaseContext, Activity shouldCloseActicity, PDFConfig.Direct direct, OpenedListener listener){
            this.context  = context;
            this.params   = params;
            this.closeBaseContext = closeBaseContext;
            this.shouldCloseActicity = shouldCloseActicity;
            this.direct = direct;
            this.listener = listener;
        }

        @Override
        public void onStart() {

        }

        @Override
        public void onError() {
        }

        @Override
        public void onCompleted(File cipherFile) {
            // The file is decrypted again straight away so the viewer gets a readable copy.
            DecryptListener decryptListener = new DecryptListener(context, params, closeBaseContext, shouldCloseActicity, direct, listener);
            ConcealUtil concealUtil = new ConcealUtil(context, decryptListener);
            concealUtil.decryptFile(cipherFile);
        }
    }

    /**
     * Last step of both routes: turns the decrypted file into a viewer launch and then runs the
     * optional follow-ups.
     */
    static class DecryptListener implements ConcealListener{
        private Context context;
        private PDFParams params;
        private boolean closeBaseContext;
        private Activity shouldCloseActicity;
        private PDFConfig.Direct direct;
        private OpenedListener listener;

        public DecryptListener(Context context, PDFParams params, boolean closeBaseContext, Activity shouldCloseActicity, PDFConfig.Direct direct, OpenedListener listener){
            this.context = context;
            this.params  = params;
            this.closeBaseContext = closeBaseContext;
            this.shouldCloseActicity = shouldCloseActicity;
            this.direct = direct;
            this.listener = listener;
        }

        @Override
        public void onStart() {

        }

        @Override
        public void onError() {
        }

        @Override
        public void onCompleted(File clearFile) {
            // The file Uri is the intent's data, and setClass pins the target to MPSPDFPager
            // instead of letting the system resolve ACTION_VIEW.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(clearFile));
            intent.setClass(context, MPSPDFPager.class);
            // The params travel as a Serializable extra under the key "pdf_params", the key
            // MPSPDFPager reads.
            intent.putExtra("pdf_params", params);
            context.startActivity(intent);
            // The calling activity is closed only when asked to and when one is supplied, after
            // the viewer has been started.
            if(closeBaseContext && shouldCloseActicity != null){
                closeBaseActivity(direct, shouldCloseActicity);
            }

            // The callback fires after startActivity has been called, not after the viewer is
            // visible.
            if(listener != null){
                listener.opened();
            }
        }
    }

    /**
     * Callback for callers that pass their own listener; passing one also skips restoring the
     * saved reading position.
     */
    public interface OpenedListener{
        public void opened();
    }
}
