/*
 * Builds the system settings screen by inflating a layout into this RelativeLayout and wiring its
 * title back button, two storage-clearing buttons and a mobile-download switch. Each constructor
 * chains to the three-argument one, so initComponents runs once. Back clicks go to the listener
 * set through setOnMoreComponentClickListener. The two clear buttons open confirm dialogs whose
 * positive actions delete folders on external storage and clear shared preference files. The
 * storage line is filled once, at construction.
 */
package com.ralrano.views;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.Preferences;

import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.UISwitchButton;

import java.io.File;
import java.text.DecimalFormat;

public class SettingMoreView extends RelativeLayout implements View.OnClickListener{
    public static final String TAG = SettingMoreView.class.getSimpleName( );

    /**
     * Callback the host implements to react to the title back button; onBackClick is its only
     * method.
     */
    public interface OnMoreComponentClickListener{
        void onBackClick();
    }

    /**
     * Null until the host sets it; onClick checks for null, so a back press with no listener does
     * nothing.
     */
    private OnMoreComponentClickListener mListener;

    public void setOnMoreComponentClickListener( OnMoreComponentClickListener listener ){
        mListener = listener;
    }

    private Context                     mContext;
    private ImageView                   mTitleLeftBtn;
    private TextView                    mTitleCenterText;

    private RelativeLayout              mInvitePasswordArea;

    private TextView mClearDownloadBtn;

    private TextView mClearCacheBtn;

    private TextView                    mSdcardStroage;

    private UISwitchButton     m2G3GSwitchBtn;

    public SettingMoreView( Context context ) {
        this( context, null);
    }

    public SettingMoreView( Context context, AttributeSet attrs ) {
        this( context, attrs, 0);
    }

    public SettingMoreView( Context context, AttributeSet attrs, int defStyle ) {
        super(context, attrs, defStyle);

        initComponents( context );
    }

    private void initComponents( Context context ){
        LayoutInflater layoutInflater = ( LayoutInflater )context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // Passing true attaches the inflated layout to this view, which must happen before the
        // findViewById calls below, because they search this view's children.
        layoutInflater.inflate( R.layout.v4_setting_more, this, true );

        mContext = context;
        mTitleLeftBtn = ( ImageView )findViewById( R.id.setting_more_title_leftbtn );
        mTitleCenterText = ( TextView )findViewById( R.id.setting_more_title_centertext );

        mInvitePasswordArea = ( RelativeLayout )findViewById( R.id.setting_invite_psd_layout );

        mClearDownloadBtn = ( TextView )findViewById( R.id.setting_clear_download_layout );
        mClearCacheBtn = ( TextView )findViewById( R.id.setting_clear_cache_layout );
        mSdcardStroage = ( TextView )findViewById( R.id.setting_sdcard_stroage );
        m2G3GSwitchBtn = (UISwitchButton) findViewById(R.id.setting_2g3g_download_switch);

        mTitleLeftBtn.setOnClickListener( this );
        mInvitePasswordArea.setOnClickListener( this );
        mClearDownloadBtn.setOnClickListener( this );
        mClearCacheBtn.setOnClickListener( this );

        mTitleCenterText.setText(ralrano.core.R.string.setting_system);

        // The switch starts from the stored can_download flag, which is false if it was never
        // saved. It is set before the listener is attached, so this initial setChecked does not
        // write the value back.
        boolean downableable = Preferences.getBoolean("can_download", false);
        m2G3GSwitchBtn.setChecked(downableable);
        m2G3GSwitchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Every toggle saves the new state at once.
                Preferences.putBoolean("can_download", isChecked);
            }
        });

        setSdcardStroageInfo( );
    }

    @Override
    public void onClick( View v ) {
        // Clicks are matched by reference against the child fields assigned in initComponents.
        if( v == mTitleLeftBtn ){
            if( mListener != null ){
                mListener.onBackClick( );
            }
        }else if( v == mInvitePasswordArea ){
        }else if( v == mClearDownloadBtn ){
            showClearDownloadDialog( );
        }else if( v == mClearCacheBtn ){
            showClearCacheDialog( );
        }
    }

    /**
     * Asks for confirmation, then removes the downloaded media and PDF folders and the saved media
     * progress.
     */
    private void showClearDownloadDialog(){
        MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(mContext);
        builder.setTitle( ralrano.core.R.string.dialog_general_title );
        builder.setMessage( ralrano.core.R.string.setting_clear_download_worn );
        builder.setOnPositiveClickListener( ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
            @Override
            public void onPositiveClick(Dialog dialog) {
                // Dismissing first closes the dialog even if a deletion below throws. An exception
                // is only printed, and the steps after the failing one are skipped.
                dialog.dismiss();

                try {
                    // The media folder and the second PDF folder are under the app's external
                    // files directory, built from AppConfig's package name. The first PDF folder
                    // is a gikoo folder at the storage root.
                    String MEDIA_SAVE_PATH = "Android/data/" + AppConfig.getPackage() + "/files/media/";
                    File file = new File(Environment.getExternalStorageDirectory(), MEDIA_SAVE_PATH);
                    deleteDir(file);

                    File pdfFile = new File(Environment.getExternalStorageDirectory(), "gikoo/pdf_cache/");
                    deleteDir(pdfFile);

                    String PDF_SAVE_PATH2 = "Android/data/" + AppConfig.getPackage() + "/files/pdf/";
                    pdfFile = new File(Environment.getExternalStorageDirectory(), PDF_SAVE_PATH2);
                    deleteDir(pdfFile);

                    SharedPreferences pref = mContext.getSharedPreferences("media_progress.pref", Context.MODE_PRIVATE);
                    // commit writes synchronously, removing every key in media_progress.pref.
                    pref.edit().clear().commit();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setOnNegativeClickListener( ralrano.core.R.string.dialog_btn_cancel, new MPSAlertInterface.NegativeClickListener() {
            @Override
            public void onNegativeClick(Dialog dialog) {
                dialog.dismiss();
            }
        });
        builder.create( ).show( );
    }

    /**
     * A broader clear: deletes the whole gikoo folder tree returned by getFile, then wipes both
     * the default shared preferences and media_progress.pref.
     */
    private void showClearCacheDialog(){
        MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder( mContext );
        builder.setTitle( ralrano.core.R.string.dialog_general_title );
        builder.setMessage( ralrano.core.R.string.setting_clear_cache_worn );
        builder.setOnPositiveClickListener( ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
            @Override
            public void onPositiveClick(Dialog dialog) {
                dialog.dismiss();

                try {
                    delete( getFile( ) );
                    // Every key in the app's default preferences file is removed.
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
                    pref.edit().clear().commit();

                    SharedPreferences pref2 = mContext.getSharedPreferences("media_progress.pref", Context.MODE_PRIVATE);
                    pref2.edit().clear().commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setOnNegativeClickListener( ralrano.core.R.string.dialog_btn_cancel, new MPSAlertInterface.NegativeClickListener() {
            @Override
            public void onNegativeClick(Dialog dialog) {
                dialog.dismiss();
            }
        });
        builder.create( ).show( );
    }

    /**
     * Recursively deletes a file or folder, children first, because a folder can only be removed
     * once it is empty. Each delete result is ignored, so a failed entry stays and the walk
     * continues. A path that is neither a file nor a folder is left untouched.
     */
    public void delete( File file ){
        if( file.isFile( ) ){
            file.delete( );
        }else if( file.isDirectory( ) ){
            File[] childFile = file.listFiles( );
            // listFiles gives null when the folder cannot be read; both null and empty go straight
            // to deleting the folder itself.
            if( childFile == null || childFile.length == 0 ){
                file.delete( );
            }else{
                for( File f : childFile ){
                    delete( f );
                }

                file.delete( );
            }
        }
    }

    /**
     * Returns the gikoo folder at the external storage root. If the root were /sdcard, this yields
     * /sdcard/gikoo. The File is built whether or not the folder exists.
     */
    public File getFile(){
        File sdCard = Environment.getExternalStorageDirectory( );
        String rootPath = sdCard.getPath( ) + "/gikoo";
        File file = new File( rootPath );

        return file;
    }

    /**
     * Depth-first delete that stops at the first child that fails and returns false, leaving the
     * rest in place. A plain file skips the loop and is deleted directly. A missing path reaches
     * delete and yields false.
     */
    private boolean deleteDir( File dir ) {
        if( dir.isDirectory( )) {
            String[] children = dir.list( );
            for( int i = 0; i < children.length; i++ ) {
                boolean success = deleteDir( new File(dir, children[ i ]));
                if( !success ){
                    return false;
                }
            }
        }

        return dir.delete( );
    }

    /**
     * Shows available over total external storage, for example 12.3G/30.5G, or the unmounted
     * string when storage is not mounted.
     */
    private void setSdcardStroageInfo(){
        if( Environment.getExternalStorageState( ).equals( Environment.MEDIA_MOUNTED ) ){
            File filePath = Environment.getExternalStorageDirectory( );
            StatFs stat = new StatFs( filePath.getPath( ) );
            // StatFs getBlockSize and getBlockCount return int; widening them to long and float
            // keeps their product from overflowing int.
            long blockSize = stat.getBlockSize( );
            long unit = 1024;
            float totalBlocks = stat.getBlockCount( );

            // totalBlocks is a float, so this is float math. For example, 8,000,000 blocks of 4096
            // bytes give 32,768,000,000 bytes; divided by 1024³ that is about 30.52, which the
            // #0.0 pattern shows as 30.5.
            float totalGbSize = ( float )( totalBlocks * blockSize / unit / unit / unit );
            DecimalFormat df = new DecimalFormat( "#0.0" );
            String totalGbSizeStr = df.format( totalGbSize );

            long availableBlocks = stat.getAvailableBlocks( );
            // Casting unit to float keeps the division fractional, and the long product of
            // available blocks and block size holds device-sized byte counts.
            String usedTotalGbSizeStr = df.format( availableBlocks * blockSize / ( float )unit / unit / unit );

            mSdcardStroage.setText( usedTotalGbSizeStr + "G/" + totalGbSizeStr + "G" );
        }else{
            mSdcardStroage.setText( ralrano.core.R.string.sd_unmount );
        }
    }
}
