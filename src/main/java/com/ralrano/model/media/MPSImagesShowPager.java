/*
 * Swipes through a working copy of an answer's picture list. The pager adapter reads that copy,
 * and a delete removes pictures only from it. The title follows the current page through the page
 * change listener and after every delete. Both the back button and the system back key end in
 * onBackPressed, which chooses the result. A delete that empties the list leaves the screen on its
 * own, handing back the empty list.
 */
package com.ralrano.model.media;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.QuestionEntity;

import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the pictures of an answer to an open question, one page each, with "n/total" in the title.
 * Extras: "question_entity" (QuestionEntity, whose getImageUrls are shown) and "isPreview" (true
 * for an answer that can no longer change: the delete button is hidden).
 * <p>
 * While editing, the learner may delete pictures. Leaving the screen always answers RESULT_OK
 * with the entity, its picture list as edited, under "image_refresh_data". A preview answers
 * RESULT_CANCELED, as nothing changed.
 */
public class MPSImagesShowPager extends BaseActivity implements View.OnClickListener {

    private ImageView mBackBtn;
    private TextView mTitle;
    private TextView mDeleteBtn;
    private ViewPager mViewPager;

    /**
     * The same entity goes back to the caller, carrying the edited list.
     */
    private QuestionEntity mEntity;
    /**
     * A copy of the entity's pictures. The entity's own list is replaced only when the screen is
     * left while editing.
     */
    private List<QuestionEntity.imageUrl> mImages;
    private boolean mIsPreview;
    private ImagesAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_images_show_pager);

        mEntity = (QuestionEntity) getIntent().getSerializableExtra("question_entity");
        mIsPreview = getIntent().getBooleanExtra("isPreview", false);
        if (mEntity == null) {
            // A missing entity becomes an empty one, so the screen opens on "0/0" and leaving
            // still has an entity to hand back.
            mEntity = new QuestionEntity();
        }
        mImages = new ArrayList<QuestionEntity.imageUrl>();
        if (mEntity.getImageUrls() != null) {
            mImages.addAll(mEntity.getImageUrls());
        }

        mBackBtn = (ImageView) findViewById(R.id.images_show_back);
        mTitle = (TextView) findViewById(R.id.images_show_title);
        mDeleteBtn = (TextView) findViewById(R.id.images_show_delete);
        mViewPager = (ViewPager) findViewById(R.id.images_show_viewpager);

        mBackBtn.setOnClickListener(this);
        mDeleteBtn.setOnClickListener(this);
        mDeleteBtn.setVisibility(mIsPreview ? View.GONE : View.VISIBLE);

        mAdapter = new ImagesAdapter();
        mViewPager.setAdapter(mAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTitle();
            }
        });
        updateTitle();
    }

    private void updateTitle() {
        // With no pictures there is nothing to delete, so the delete button is hidden and stays
        // hidden.
        if (mImages.isEmpty()) {
            mTitle.setText("0/0");
            mDeleteBtn.setVisibility(View.GONE);
        } else {
            // The pager index starts at 0, so the second of five pictures shows "2/5".
            mTitle.setText((mViewPager.getCurrentItem() + 1) + "/" + mImages.size());
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mBackBtn) {
            // The button goes through onBackPressed so that it sets the same result as the system
            // back key.
            onBackPressed();
        } else if (v == mDeleteBtn) {
            if (mImages.isEmpty()) {
                return;
            }
            MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(this);
            builder.setTitle(ralrano.core.R.string.dialog_general_title);
            builder.setMessage(R.string.learn_images_delete_confirm);
            builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm,
                    new MPSAlertInterface.PositiveClickListener() {
                        @Override
                        public void onPositiveClick(Dialog dialog) {
                            // The dialog is dismissed before deleting, because the delete may
                            // finish the activity.
                            dialog.dismiss();
                            deleteCurrent();
                        }
                    });
            builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
            builder.create().show();
        }
    }

    private void deleteCurrent() {
        int position = mViewPager.getCurrentItem();
        // An index outside the list deletes nothing.
        if (position < 0 || position >= mImages.size()) {
            return;
        }
        mImages.remove(position);
        // The pages are rebuilt, and the one after the deleted picture (or the new last one)
        // is shown.
        mViewPager.setAdapter(mAdapter);
        if (!mImages.isEmpty()) {
            // Deleting index 2 of 5 leaves 4 pictures and shows index 2, the picture that
            // followed. Deleting the last one, index 4, shows the new last, index 3.
            mViewPager.setCurrentItem(Math.min(position, mImages.size() - 1), false);
        }
        updateTitle();
        if (mImages.isEmpty()) {
            // Once the last picture is gone the screen closes at once. While editing, it returns
            // the empty list.
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        if (mIsPreview) {
            setResult(RESULT_CANCELED);
        } else {
            // The entity receives a new list built from the working copy, not the copy itself.
            mEntity.setImageUrls(new ArrayList<QuestionEntity.imageUrl>(mImages));
            Intent data = new Intent();
            data.putExtra("image_refresh_data", mEntity);
            setResult(RESULT_OK, data);
        }
        finish();
    }

    private class ImagesAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mImages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page is a new ImageView created in code, filling the page and fitting the
            // picture inside it.
            ImageView imageView = new ImageView(MPSImagesShowPager.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            MPSImageLoader.showHttpImage(mImages.get(position).getImageUrl(), imageView, true);
            container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE marks every existing page as stale. When the adapter is set again
            // after a delete, the pager builds every page anew from the shortened list.
            return POSITION_NONE;
        }
    }
}
