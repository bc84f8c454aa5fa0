/*
 * Collects the pictures for one piece of mobile-task work before it is previewed. The task fields
 * read in onCreate are passed on unchanged to the preview. mSelected is sent to the picker,
 * replaced by the picker's answer in onActivityResult, and then sent to the preview. The two
 * request codes tell the picker's answer from the preview's.
 */
package com.ralrano.model.mobiletask;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.modules.SDCardChildBean;
import com.ralrano.utils.GKUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * "Do the work" page of a mobile task: shows the task's title and description, lets the learner
 * pick the pictures of the work from the phone's camera folder (SDCardFileChoosePager) and hands
 * them to MPSMobileTaskPreviewPager, which builds, uploads and submits the work. When the preview
 * reports a successful submission (RESULT_OK) this page finishes with RESULT_OK too, which the
 * detail page waits for (request code 14).
 */
public class MobileTaskEditPager extends BaseActivity implements View.OnClickListener {

    private static final int REQUEST_PREVIEW = 1;
    private static final int REQUEST_PICTURES = 2;
    /** How many pictures one work may hold. */
    private static final int MAX_PICTURES = 9;

    private ImageView mBackBtn;
    private TextView mPickBtn;
    private TextView mNextBtn;

    private String mTitle;
    private String mDescription;
    private String mTaskId;
    private String mUserTask;
    private String mUserTaskId;
    private String mRatioTaskId;
    /**
     * Current picks; replaced whole by each accepted picker answer, never merged, since the picker
     * returns the full set including earlier picks.
     */
    private ArrayList<SDCardChildBean> mSelected = new ArrayList<SDCardChildBean>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.drawable.ic_v4_theme_default_main_bg);
        setContentView(R.layout.v4_mobile_task_edit_pager);

        // These extras are kept to be forwarded to the preview; only the title and description are
        // also shown here.
        mTitle = getIntent().getStringExtra("title");
        mDescription = getIntent().getStringExtra("description");
        mTaskId = getIntent().getStringExtra("taskId");
        mUserTask = getIntent().getStringExtra("usertask");
        mUserTaskId = getIntent().getStringExtra("usertaskId");
        mRatioTaskId = getIntent().getStringExtra("ratio_task_id");

        mBackBtn = (ImageView) findViewById(R.id.mobiletask_edit_back);
        mPickBtn = (TextView) findViewById(R.id.mobiletask_edit_pick);
        mNextBtn = (TextView) findViewById(R.id.mobiletask_edit_next);
        TextView title = (TextView) findViewById(R.id.mobiletask_edit_title);
        TextView description = (TextView) findViewById(R.id.mobiletask_edit_description);
        title.setText(mTitle == null ? "" : mTitle);
        // A missing description and the literal text "null" both show as blank.
        description.setText(mDescription == null || "null".equals(mDescription) ? "" : mDescription);
        mNextBtn.setText(R.string.model_mobiletask_edit_next);
        showPickedCount();

        mBackBtn.setOnClickListener(this);
        mPickBtn.setOnClickListener(this);
        mNextBtn.setOnClickListener(this);
    }

    private void showPickedCount() {
        // Fills the button label with the picked count and the limit, for example 3 and 9.
        mPickBtn.setText(getString(R.string.learn_mobiletask_pick_pictures, mSelected.size(), MAX_PICTURES));
    }

    @Override
    public void onClick(View v) {
        // Taps the helper judges as a fast double click are dropped, so one click opens only one
        // picker or preview.
        if (GKUtils.isFastDoubleClick()) {
            return;
        }
        if (v == mBackBtn) {
            finish();
        } else if (v == mPickBtn) {
            // The picker always opens the Camera folder under the public DCIM directory of
            // external storage.
            File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
            Intent intent = new Intent(this, SDCardFileChoosePager.class);
            intent.putExtra("folder_path", camera.getAbsolutePath());
            intent.putExtra("file_type", SDCardFileChoosePager.TYPE_IMAGE);
            intent.putExtra("max_count", MAX_PICTURES);
            // Earlier picks go along so they show ticked and count toward the nine.
            intent.putParcelableArrayListExtra("selected_media", mSelected);
            startActivityForResult(intent, REQUEST_PICTURES);
        } else if (v == mNextBtn) {
            // The preview gets the task fields and the picks; its RESULT_OK is handled in
            // onActivityResult.
            Intent intent = new Intent(this, MPSMobileTaskPreviewPager.class);
            intent.putExtra("title_res_id", ralrano.core.R.string.plantask_see_title);
            intent.putExtra("title", mTitle);
            intent.putExtra("description", mDescription);
            intent.putExtra("taskId", mTaskId);
            intent.putExtra("usertask", mUserTask);
            intent.putExtra("usertaskId", mUserTaskId);
            intent.putExtra("ratio_task_id", mRatioTaskId);
            intent.putParcelableArrayListExtra("selected_media", mSelected);
            startActivityForResult(intent, REQUEST_PREVIEW);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or missing data keeps the previous picks; a result without the list
        // clears them.
        if (requestCode == REQUEST_PICTURES && resultCode == RESULT_OK && data != null) {
            ArrayList<SDCardChildBean> picked = data.getParcelableArrayListExtra("selected_media");
            mSelected = picked == null ? new ArrayList<SDCardChildBean>() : picked;
            showPickedCount();
        } else if (requestCode == REQUEST_PREVIEW && resultCode == RESULT_OK) {
            // Passes the successful submission up to the page that opened this one.
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }
}
