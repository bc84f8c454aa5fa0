/*
 * Lets the learner tick media files of one folder under a total limit shared with earlier picks.
 * onCreate reads the extras, then lists and sorts the folder through loadFiles. It then splits the
 * earlier picks into positions in this folder and picks from elsewhere; this split must come after
 * loadFiles, since it searches mFiles. The adapter edits mFolderSelectedPos as ticks change and
 * reports through onSelectChanged, which refreshes the done label. Done joins both groups into the
 * answer.
 */
package com.ralrano.model.mobiletask;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.listeners.OnSDCardSelectChanged;
import com.ralrano.modules.SDCardChildBean;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Lists the pictures or the videos of one folder of the device storage as a grid of thumbnails
 * (SDCardChildAdapter) and lets the learner tick up to a number of them.
 * <p>
 * Extras: "folder_path" (the folder), "file_type" (0 pictures, 1 videos; default 0), "max_count"
 * (how many files may be ticked in all; default 1) and "selected_media" (ArrayList of
 * SDCardChildBean already picked, in this folder or in others; they count toward max_count and
 * those of this folder show ticked). The done button answers RESULT_OK with every picked file,
 * those of other folders first, under "selected_media"; back answers RESULT_CANCELED.
 */
public class SDCardFileChoosePager extends BaseActivity implements View.OnClickListener, OnSDCardSelectChanged {

    /**
     * Type codes stored in each bean and used by isMediaFile.
     */
    public static final int TYPE_IMAGE = 0;
    public static final int TYPE_VIDEO = 1;

    /**
     * Compared against lower-cased names, so these must stay lower case.
     */
    private static final String[] IMAGE_SUFFIXES = {".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp"};
    private static final String[] VIDEO_SUFFIXES = {".mp4", ".3gp", ".mov", ".avi", ".mkv", ".m4v", ".wmv", ".flv"};

    private ImageView mBackBtn;
    private TextView mTitle;
    private TextView mDoneBtn;
    private GridView mGridView;
    private TextView mEmptyView;

    private String mFolderPath;
    private int mFileType;
    private int mMaxCount;
    private final List<SDCardChildBean> mFiles = new ArrayList<SDCardChildBean>();
    /** Picks made earlier in other folders; they only count toward the limit. */
    private final ArrayList<SDCardChildBean> mOtherSelected = new ArrayList<SDCardChildBean>();
    /**
     * Ticked positions in this folder. The adapter is handed this very list and adds or removes
     * positions in it as the learner taps.
     */
    private final List<Integer> mFolderSelectedPos = new ArrayList<Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_sdcard_file_choose_pager);

        Intent intent = getIntent();
        mFolderPath = intent.getStringExtra("folder_path");
        mFileType = intent.getIntExtra("file_type", TYPE_IMAGE);
        // A limit of zero or less becomes 1.
        mMaxCount = Math.max(1, intent.getIntExtra("max_count", 1));

        mBackBtn = (ImageView) findViewById(R.id.sdcard_choose_back);
        mTitle = (TextView) findViewById(R.id.sdcard_choose_title);
        mDoneBtn = (TextView) findViewById(R.id.sdcard_choose_done);
        mGridView = (GridView) findViewById(R.id.sdcard_choose_grid);
        mEmptyView = (TextView) findViewById(R.id.sdcard_choose_empty);
        mBackBtn.setOnClickListener(this);
        mDoneBtn.setOnClickListener(this);

        // With no folder path the title is blank and the grid shows its empty view.
        File folder = mFolderPath == null ? null : new File(mFolderPath);
        mTitle.setText(folder == null ? "" : folder.getName());
        loadFiles(folder);

        ArrayList<SDCardChildBean> selected = intent.getParcelableArrayListExtra("selected_media");
        if (selected != null) {
            for (SDCardChildBean bean : selected) {
                // For example, two earlier picks from this folder and one from another give two
                // positions here and one entry in mOtherSelected; a repeated path is ticked once.
                int pos = indexOfPath(bean.getRealPath());
                if (pos >= 0) {
                    if (!mFolderSelectedPos.contains(pos)) {
                        mFolderSelectedPos.add(pos);
                    }
                } else {
                    mOtherSelected.add(bean);
                }
            }
        }

        mGridView.setEmptyView(mEmptyView);
        // The adapter is given the limit, the folder and the file list, with this activity as its
        // change listener.
        mGridView.setAdapter(new SDCardChildAdapter(this, mMaxCount, mFolderPath, mFiles, this));
        // Shows the count carried in from earlier picks before any tap.
        updateDoneButton();
    }

    /** The folder's files of the wanted type, newest first; hidden files are left out. */
    private void loadFiles(File folder) {
        mFiles.clear();
        File[] files = folder == null ? null : folder.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Newer files sort first, and equal times fall back to name order; comparing the
                // sign of the long difference avoids the overflow of casting it to int. A file
                // changed at 200 sorts before one changed at 100.
                long diff = b.lastModified() - a.lastModified();
                return diff > 0 ? 1 : (diff < 0 ? -1 : a.getName().compareTo(b.getName()));
            }
        });
        for (File file : files) {
            // Subfolders are skipped, so the listing is not recursive.
            if (file.isFile() && isMediaFile(file.getName(), mFileType)) {
                SDCardChildBean bean = new SDCardChildBean();
                bean.setType(mFileType);
                bean.setFolder(mFolderPath);
                bean.setRealPath(file.getAbsolutePath());
                mFiles.add(bean);
            }
        }
    }

    /**
     * Position of a file by exact absolute path, or -1 when the path is null or not in this
     * folder.
     */
    private int indexOfPath(String path) {
        if (path == null) {
            return -1;
        }
        for (int i = 0; i < mFiles.size(); i++) {
            if (path.equals(mFiles.get(i).getRealPath())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Whether a file of this name is a picture (type 0) or a video (type 1), by its extension;
     * hidden files (a leading dot) are not.
     */
    public static boolean isMediaFile(String name, int type) {
        if (name == null || name.startsWith(".")) {
            return false;
        }
        String lower = name.toLowerCase(Locale.US);
        // Any type other than video is checked as pictures; "IMG_1.JPG" becomes "img_1.jpg" and
        // matches ".jpg".
        for (String suffix : type == TYPE_VIDEO ? VIDEO_SUFFIXES : IMAGE_SUFFIXES) {
            if (lower.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The ticked positions of the given folder (a live list the adapter updates), or null for a
     * folder this screen does not show.
     */
    public List<Integer> getHasSelectItemsPos(String folderPath) {
        // A null or different path gets null.
        if (mFolderPath != null && mFolderPath.equals(folderPath)) {
            return mFolderSelectedPos;
        }
        return null;
    }

    /** How many files are picked in all, in this folder and in others. */
    public int getHasSelectCount() {
        // Two picks elsewhere and three here give five.
        return mOtherSelected.size() + mFolderSelectedPos.size();
    }

    @Override
    public void onSelectChanged(String folder, List<Integer> positions, List<SDCardChildBean> items) {
        // The adapter has already updated mFolderSelectedPos in place.
        updateDoneButton();
    }

    private void updateDoneButton() {
        mDoneBtn.setText(getString(R.string.learn_sdcard_choose_done, getHasSelectCount(), mMaxCount));
    }

    @Override
    public void onClick(View v) {
        if (v == mBackBtn) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (v == mDoneBtn) {
            // Picks from other folders come first, then this folder's in tick order; positions
            // outside the list are dropped.
            ArrayList<Parcelable> result = new ArrayList<Parcelable>(mOtherSelected);
            for (Integer pos : mFolderSelectedPos) {
                if (pos >= 0 && pos < mFiles.size()) {
                    result.add(mFiles.get(pos));
                }
            }
            Intent data = new Intent();
            data.putParcelableArrayListExtra("selected_media", result);
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
