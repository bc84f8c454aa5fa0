/*
 * Records a video by sending ACTION_VIDEO_CAPTURE to the device's camera app, naming the file it
 * should write, and then checks that file when the camera answers. The chosen path is the only
 * state carried across that round trip. It is saved with the instance state, because the activity
 * may be recreated while the camera app is in front. Only RESULT_OK together with an existing file
 * ends this screen with the path; any other outcome leaves the learner here.
 */
package com.ralrano.model.media;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.utils.GeneralTools;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for the in-app video recorder. Recording video is the work of the device's camera, so
 * this plain screen hands it to the camera app the device has (MediaStore.ACTION_VIDEO_CAPTURE,
 * writing to a file under the external storage) and answers what the caller reads: RESULT_OK
 * with the recorded file's path under "video-path", or RESULT_CANCELED when nothing was recorded.
 */
public class MPSVideoCapturePager extends BaseActivity implements View.OnClickListener {

    /**
     * The request code that identifies the camera's answer in onActivityResult.
     */
    private static final int REQUEST_CAPTURE = 1;
    /** Longest recording the camera is asked for, in seconds. */
    private static final int MAX_DURATION_SECONDS = 120;

    private ImageView mBackBtn;
    private TextView mRecordBtn;
    private String mVideoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_video_capture_pager);

        if (savedInstanceState != null) {
            // Restores the path chosen before a recreation, so the answer can still find the file.
            mVideoPath = savedInstanceState.getString("video_path");
        }

        mBackBtn = (ImageView) findViewById(R.id.video_capture_back);
        mRecordBtn = (TextView) findViewById(R.id.video_capture_record);
        mBackBtn.setOnClickListener(this);
        mRecordBtn.setOnClickListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("video_path", mVideoPath);
    }

    @Override
    public void onClick(View v) {
        if (v == mBackBtn) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (v == mRecordBtn) {
            startCapture();
        }
    }

    private void startCapture() {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // When no app handles video capture, a toast is shown, nothing starts, and any earlier
        // path is kept.
        if (intent.resolveActivity(getPackageManager()) == null) {
            GeneralTools.showToast(this, R.string.learn_video_capture_no_camera);
            return;
        }
        // The name comes from the current time to the second. Locale.US keeps the digits ASCII
        // whatever the device language.
        String name = "gikoo_video_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".mp4";
        // The file is placed directly in the external storage's top directory.
        mVideoPath = new File(Environment.getExternalStorageDirectory(), name).getAbsolutePath();
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mVideoPath)));
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, MAX_DURATION_SECONDS);
        startActivityForResult(intent, REQUEST_CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Answers to any other request go to the base class.
        if (requestCode != REQUEST_CAPTURE) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // The file check also catches a camera that answers OK without writing the requested file.
        if (resultCode != RESULT_OK || mVideoPath == null || !new File(mVideoPath).isFile()) {
            // Nothing recorded: the learner stays here and may try again or go back.
            return;
        }
        Intent result = new Intent();
        // The result key is "video-path", with a hyphen, unlike the "video_path" key used in the
        // saved state.
        result.putExtra("video-path", mVideoPath);
        setResult(RESULT_OK, result);
        finish();
    }
}
