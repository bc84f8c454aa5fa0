/*
 * Wires up a comment bar whose children come from its layout XML: a face button, an EditText and a
 * picker panel holding a grid of emoji. onFinishInflate looks up these children once; any of them
 * may be missing, and every use checks for null. The face button switches between the soft
 * keyboard and the panel, and tapping the input hides the panel. Picking a cell replaces the
 * input's selection with that emoji's code, shown as an image by FaceConversionUtil, so the text
 * sent stays the plain code.
 */
package com.ralrano.views.emoji;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.gikoomlp.phone.midh.R;

import java.util.List;

/**
 * The comment input with an emoji picker. Its children (see the news comment and news detail
 * layouts) are the face button R.id.btn_face, the input R.id.et_sendmessage and the picker panel
 * R.id.ll_facechoose holding the grid R.id.face_grid. The face button switches between the
 * keyboard and the picker; a picked emoji is typed into the input as its code (e.g. "[smile]")
 * and shown as its image.
 */
public class FaceRelativeLayout extends RelativeLayout {

    /**
     * Used for system services, resources and creating the grid's image views.
     */
    private Context mContext;
    private EditText mEditText;
    private View mFaceButton;
    private View mFacePanel;
    private GridView mFaceGrid;

    public FaceRelativeLayout(Context context) {
        super(context);
        mContext = context;
    }

    public FaceRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public FaceRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    @Override
    protected void onFinishInflate() {
        // Runs once the XML children exist, so findViewById can find them.
        super.onFinishInflate();
        mEditText = (EditText) findViewById(R.id.et_sendmessage);
        mFaceButton = findViewById(R.id.btn_face);
        mFacePanel = findViewById(R.id.ll_facechoose);
        mFaceGrid = (GridView) findViewById(R.id.face_grid);

        if (mFaceButton != null) {
            mFaceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The panel's visibility decides which way the button switches.
                    if (mFacePanel != null && mFacePanel.getVisibility() == View.VISIBLE) {
                        hideFaceView();
                        showSoftInputWindow();
                    } else {
                        hideSoftInputWindow();
                        showFaceView();
                    }
                }
            });
        }
        if (mEditText != null) {
            // Tapping the input brings the keyboard back in place of the picker.
            mEditText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideFaceView();
                }
            });
        }
        if (mFaceGrid != null) {
            // The adapter pulls its codes from FaceConversionUtil the first time the grid asks for
            // them.
            final FaceAdapter adapter = new FaceAdapter();
            mFaceGrid.setAdapter(adapter);
            mFaceGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    insertFace(adapter.getItem(position));
                }
            });
        }
    }

    /**
     * Types code into the input at the cursor, showing it as its image at the input's text size.
     */
    private void insertFace(String code) {
        if (mEditText == null || code == null) {
            return;
        }
        // getTextSize is in pixels, so the inserted emoji is as tall as the input's text.
        int size = (int) mEditText.getTextSize();
        SpannableString face = FaceConversionUtil.getInstace().getExpressionString(mContext, code, size);
        Editable text = mEditText.getText();
        // The selection is -1 when the input has no cursor; clamping then inserts at 0. With a
        // selection of 3 to 7, those four characters are replaced by the emoji code.
        int start = Math.max(0, mEditText.getSelectionStart());
        int end = Math.max(start, mEditText.getSelectionEnd());
        text.replace(start, end, face);
    }

    public void showSoftInputWindow() {
        if (mEditText == null) {
            return;
        }
        mEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // SHOW_IMPLICIT asks for the keyboard without forcing it.
            imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public void hideSoftInputWindow() {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Without an input, the layout's own window token is used, which still closes the keyboard
        // for the window.
        View target = mEditText != null ? mEditText : this;
        if (imm != null) {
            imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
        }
    }

    private void showFaceView() {
        if (mFacePanel != null) {
            mFacePanel.setVisibility(View.VISIBLE);
        }
    }

    public void hideFaceView() {
        if (mFacePanel != null) {
            mFacePanel.setVisibility(View.GONE);
        }
    }

    /** The emoji of the asset file, one image per grid cell. */
    private class FaceAdapter extends BaseAdapter {

        private List<String> mCodes;

        private List<String> codes() {
            // Loads again while the list is empty, so a failed first load of the asset is retried
            // on the grid's next query.
            if (mCodes == null || mCodes.isEmpty()) {
                mCodes = FaceConversionUtil.getInstace().getFaceCodes(mContext);
            }
            return mCodes;
        }

        @Override
        public int getCount() {
            return codes().size();
        }

        @Override
        public String getItem(int position) {
            return codes().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The grid only ever holds ImageViews, so a recycled view can be cast straight back.
            ImageView image = (ImageView) convertView;
            if (image == null) {
                image = new ImageView(mContext);
                // Every cell is a square of the emoji_pick_size dimension.
                int size = getResources().getDimensionPixelSize(R.dimen.emoji_pick_size);
                image.setLayoutParams(new GridView.LayoutParams(size, size));
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            String code = getItem(position);
            // Codes come from the loaded map, which only holds codes whose drawable was found, so
            // the id is non-zero.
            image.setImageResource(FaceConversionUtil.getInstace().getFaceResId(code));
            // The code doubles as the cell's accessibility text.
            image.setContentDescription(code);
            return image;
        }
    }
}
