/*
 * Finds, on a worker thread, every folder under the external storage root that holds files of the
 * chosen kind, and lists them by name with a file count and the newest file as cover. scanFolders
 * starts the walk, and scan recurses and collects folders into a private list. That list is copied
 * into mFolders on the main thread, and FolderAdapter shows mFolders directly. Tapping a row hands
 * the folder to SDCardFileChoosePager with a limit of one file; onActivityResult takes the first
 * file it returns and finishes with it. mDestroyed, set in onDestroy, stops both the walk and the
 * late list update.
 */
package com.ralrano.model.exam;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.model.mobiletask.SDCardFileChoosePager;
import com.ralrano.modules.SDCardChildBean;
import com.ralrano.utils.ThumbnailTools;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lets the learner pick one video (extra "isVideo" true; otherwise one picture) from the device
 * storage for an answer. It lists the folders of the external storage that hold such files, with
 * how many each holds; a tapped folder opens in SDCardFileChoosePager for one file. The picked
 * file goes back as RESULT_OK with the SDCardChildBean under "video"; back answers
 * RESULT_CANCELED.
 */
public class MPSSelectLocalResourcePager extends BaseActivity implements View.OnClickListener {

    /**
     * Request code for the chooser; onActivityResult passes results with any other code to the
     * superclass.
     */
    private static final int REQUEST_CHOOSE_FILE = 1;
    /** Folders deeper than this under the storage root are not searched. */
    private static final int MAX_SCAN_DEPTH = 6;

    private ImageView mBackBtn;
    private ListView mListView;
    private TextView mEmptyView;

    /**
     * Set once in onCreate from the extra, then read by the worker thread in scan, by the chooser
     * intent and by the adapter to pick the thumbnail kind.
     */
    private int mFileType;
    /**
     * Only touched on the main thread: the worker builds its own list and the posted runnable
     * copies it in, so the adapter never sees a half-filled list.
     */
    private final List<MediaFolder> mFolders = new ArrayList<MediaFolder>();
    private FolderAdapter mAdapter;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because onDestroy writes it on the main thread while scan reads it on the worker
     * thread.
     */
    private volatile boolean mDestroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_select_local_resource_pager);

        // A missing extra counts as false, so the default kind is a picture.
        boolean isVideo = getIntent().getBooleanExtra("isVideo", false);
        mFileType = isVideo ? SDCardFileChoosePager.TYPE_VIDEO : SDCardFileChoosePager.TYPE_IMAGE;

        mBackBtn = (ImageView) findViewById(R.id.local_resource_back);
        TextView title = (TextView) findViewById(R.id.local_resource_title);
        mListView = (ListView) findViewById(R.id.local_resource_list);
        mEmptyView = (TextView) findViewById(R.id.local_resource_empty);
        title.setText(isVideo ? R.string.learn_local_resource_video_title : R.string.learn_local_resource_image_title);
        mBackBtn.setOnClickListener(this);

        mAdapter = new FolderAdapter();
        mListView.setAdapter(mAdapter);
        // The empty view shows only while the adapter has no rows; its text says scanning at first
        // and switches to the empty message once a scan ends.
        mListView.setEmptyView(mEmptyView);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mFolders directly because the adapter shows that same list.
                MediaFolder folder = mFolders.get(position);
                Intent intent = new Intent(MPSSelectLocalResourcePager.this, SDCardFileChoosePager.class);
                intent.putExtra("folder_path", folder.path);
                intent.putExtra("file_type", mFileType);
                // A limit of one, which is why onActivityResult reads only the first returned
                // entry.
                intent.putExtra("max_count", 1);
                startActivityForResult(intent, REQUEST_CHOOSE_FILE);
            }
        });

        mEmptyView.setText(R.string.learn_local_resource_scanning);
        // Started after the adapter and empty view are set, since the posted result uses both.
        scanFolders();
    }

    @Override
    protected void onDestroy() {
        // Set before super.onDestroy so a running walk stops at its next folder and a result
        // posted later is dropped.
        mDestroyed = true;
        super.onDestroy();
    }

    /** Walks the external storage on a worker thread; the list is filled on the main thread. */
    private void scanFolders() {
        final File root = Environment.getExternalStorageDirectory();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<MediaFolder> found = new ArrayList<MediaFolder>();
                // Starts at depth 0 on the root; subfolders are added before their parent, because
                // scan recurses before it adds the folder itself, so the sort below sets the shown
                // order.
                scan(root, 0, found);
                Collections.sort(found, new Comparator<MediaFolder>() {
                    @Override
                    public int compare(MediaFolder a, MediaFolder b) {
                        // Case is ignored, so "camera" sorts before "Download".
                        return a.name.compareToIgnoreCase(b.name);
                    }
                });
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The activity may be gone by the time the walk ends; then the list and
                        // views are left alone.
                        if (mDestroyed) {
                            return;
                        }
                        mFolders.clear();
                        mFolders.addAll(found);
                        mAdapter.notifyDataSetChanged();
                        // From here on, an empty list means nothing was found rather than that the
                        // scan is still running.
                        mEmptyView.setText(R.string.learn_local_resource_empty);
                    }
                });
            }
        }, "MPSSelectLocalResource").start();
    }

    /**
     * Adds one MediaFolder for dir when dir directly holds at least one matching file, and
     * recurses into its subfolders. Matching files inside a subfolder count only for that
     * subfolder.
     */
    private void scan(File dir, int depth, List<MediaFolder> found) {
        // With MAX_SCAN_DEPTH 6, the root (depth 0) through depth 6 are read, seven levels in all;
        // a folder at depth 7 returns at once.
        if (mDestroyed || dir == null || depth > MAX_SCAN_DEPTH) {
            return;
        }
        File[] files = dir.listFiles();
        // listFiles gives null when dir cannot be read or is not a folder, so such a folder adds
        // no entry.
        if (files == null) {
            return;
        }
        int count = 0;
        String newest = null;
        // Starting at Long.MIN_VALUE lets the first matching file always win, even when
        // lastModified gives 0. When times are equal, the earlier listed file stays the cover.
        long newestTime = Long.MIN_VALUE;
        for (File file : files) {
            if (file.isDirectory()) {
                // Folders whose names start with a dot are not entered; files are judged only by
                // isMediaFile.
                if (!file.getName().startsWith(".")) {
                    scan(file, depth + 1, found);
                }
            } else if (SDCardFileChoosePager.isMediaFile(file.getName(), mFileType)) {
                count++;
                if (file.lastModified() > newestTime) {
                    newestTime = file.lastModified();
                    newest = file.getAbsolutePath();
                }
            }
        }
        // For example, a folder with 3 pictures and a subfolder holding 2 yields two entries, with
        // counts 3 and 2.
        if (count > 0) {
            found.add(new MediaFolder(dir.getAbsolutePath(), dir.getName(), count, newest));
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mBackBtn) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes go to the superclass.
        if (requestCode != REQUEST_CHOOSE_FILE) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // Backing out of the chooser, or getting no data, keeps the learner on the folder list.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        ArrayList<SDCardChildBean> selected = data.getParcelableArrayListExtra("selected_media");
        if (selected == null || selected.isEmpty()) {
            // Done without a tick: the learner stays on the folder list.
            return;
        }
        Intent result = new Intent();
        // The key is "video" whatever the kind, so the caller reads the same extra for a picture
        // too.
        result.putExtra("video", selected.get(0));
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * One row of the list: the folder's absolute path, its own name, the number of matching files
     * directly in it, and its cover file.
     */
    private static class MediaFolder {
        final String path;
        final String name;
        final int count;
        /** The folder's newest file, shown as its cover. */
        final String coverPath;

        MediaFolder(String path, String name, int count, String coverPath) {
            this.path = path;
            this.name = name;
            this.count = count;
            this.coverPath = coverPath;
        }
    }

    /**
     * An ArrayAdapter over mFolders itself, so calling notifyDataSetChanged after mFolders changes
     * is all a refresh needs. The layout id 0 is never inflated, because getView builds every row.
     */
    private class FolderAdapter extends ArrayAdapter<MediaFolder> {

        FolderAdapter() {
            super(MPSSelectLocalResourcePager.this, 0, mFolders);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated once and then reused by the ListView for other positions.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.v4_local_resource_folder_item, parent, false);
            }
            MediaFolder folder = getItem(position);
            final ImageView cover = (ImageView) convertView.findViewById(R.id.local_folder_cover);
            TextView name = (TextView) convertView.findViewById(R.id.local_folder_name);
            TextView count = (TextView) convertView.findViewById(R.id.local_folder_count);
            name.setText(folder.name);
            count.setText(getString(R.string.learn_local_resource_count, folder.count));

            // A recycled row may still wait for an older cover; the tag tells which one belongs.
            cover.setTag(folder.coverPath);
            // The thumbnail kind follows the file kind chosen in onCreate.
            ThumbnailTools.ThumbnailType type = mFileType == SDCardFileChoosePager.TYPE_VIDEO
                    ? ThumbnailTools.ThumbnailType.Video : ThumbnailTools.ThumbnailType.Image;
            Bitmap bitmap = ThumbnailTools.getInstance().loadImageThumbnail(type, folder.coverPath, 120, 120,
                    new ThumbnailTools.LoadThumbnailCallBack() {
                        @Override
                        public void onLoad(Bitmap bitmap, String url) {
                            // The callback may arrive after this row was reused for another
                            // folder, so a bitmap is set only while its url still equals the row's
                            // tag.
                            if (bitmap != null && url != null && url.equals(cover.getTag())) {
                                cover.setImageBitmap(bitmap);
                            }
                        }
                    });
            // A bitmap returned at once is shown now; otherwise the placeholder stays until the
            // callback sets the cover.
            if (bitmap != null) {
                cover.setImageBitmap(bitmap);
            } else {
                cover.setImageResource(R.drawable.display_image_onloading_small);
            }
            return convertView;
        }
    }
}
