/*
 * Shows one open-ended question and either collects an answer or displays an answer already given.
 * The answer can be typed text, up to eight images, one video and one voice recording. onCreate
 * reads the arguments that choose the mode, builds the view once and fills it; onCreateView only
 * hands that view back. Each media item goes the same way: a picker or capture activity, then
 * onActivityResult, then getUploadToken, then uploadExamResouce, then uploadImage, uploadVideo or
 * uploadMP3, which store the remote URL in mQuestionEntity. The host reads the result back through
 * getQuestionHasDo and getAnswerObject. When the host activity implements
 * ExamOrSurveyActionListener, it is told to pause or resume its countdown in mode 0 and is told of
 * answer changes in mode 1.
 */
package com.ralrano.model.exam;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.adapters.TestTopicAdapter;
import com.ralrano.model.media.ActivityAudioPlayer;
import com.ralrano.model.media.ActivityVideoPlayer;
import com.ralrano.model.media.MPSImagesShowPager;
import com.ralrano.model.media.MPSVideoCapturePager;
import com.ralrano.modules.SDCardChildBean;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.persistence.Constants;
import com.ralrano.utils.GKImageUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.QiNiuUploadHelper;
import com.ralrano.utils.QuestionEntity;
import com.ralrano.utils.RecMicToMp3;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.R;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSCustom1BDialog;
import ralrano.core.component.MPSProgressDialog;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.RoundedImageView;
import ralrano.core.imgresizer.ImageResizer;
import ralrano.core.imgresizer.opers.ResizeMode;
import ralrano.core.utils.EncryptUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主管题主观体的片段【答卷页面展示&作答】
 */
public class MPSExamOpenFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = MPSExamOpenFragment.class
            .getSimpleName();
    /**
     * Request codes for the activities this fragment starts. onActivityResult tells results apart
     * only by these values, so each one must differ from the others and from IMAGE_URL.
     */
    public final static int IMAGE_FRESH = 4;
    private final static int PHOTORESOULT = 10;             // 结果
    public static final String VIDEO_STRING_URL = "video_url";

    public final static int TYPE_IMAGE = 6;         // 照片的类型
    /**
     * A Handler message code, not a request code. The handler below adds the uploaded image URL
     * from the message bundle when it sees this value.
     */
    private final static int IMAGE_URL = 5;
    public final static int TYPE_VIDEO = 7;
    public final static int CHOSE_VIDEO = 8;             // 视频表标志
    public final static int PHOTOZOOM = 9;

    /**
     * True when the chooser dialog was opened for images, false when it was opened for video.
     * onClick reads it to decide what the shared camera and gallery buttons launch.
     */
    private boolean mIsChoseImge = false;
    private final String IMAGE_UNSPECIFIED = "image/*";    //    设定显示的文件类型为image文件

    private ImageView mVideoPlay;
    private ImageView mVideoDeleteBtn;
    private TextView mRecordTime;
    private ImageView mRecordDeleteBtn;

    private RelativeLayout mUploadLayout;   // 用户上传界面布局
    private ImageView mVideoShow;           // 视频缩略图
    private TextView mTitle;                // 题目
    private GridView mTitleGridView;
    private EditText mEditText;
    private ImageView mRecordingIcon;           // 按住说话时的动画动态条
    private TextView mCountDownTv;      // 显示用户录音时还有多长时间能够使用
    private ImageButton mImageUpload;
    private TextView mImgNum;
    private RoundedImageView mImageShow;
    private ImageButton mVideoUpload;
    private ImageButton mRecordUpload;

    private RelativeLayout mRootLayout;     // 根布局
    /**
     * The host activity, captured in onCreate. Toasts, dialogs, inflaters and intents are built
     * from it even before the view is attached.
     */
    private Activity mContent;
    /**
     * 显示正确答案
     */
    private boolean mIsShowAnswer;
    /**
     * The wait dialog covers the token request. The progress dialog shows upload percent.
     * Cancelling the wait dialog cancels the pending request and closes both dialogs.
     */
    private MPSWaitDialog mDialog;
    private MPSProgressDialog mProgressDialog;
    /**
     * The parsed "survey_answer" argument. It is set only in survey mode, and only when that
     * argument is not empty.
     */
    private JSONObject surveyAnswerObject;

    private View mImageChoseView;
    private Button mFromGallery;
    private Button mFromCamera;
    private RelativeLayout mAnswerLayout;   // 答题打分布局
    private TextView mAnswerTv;             // 答题得分
    private TextView mRightAnswerTv;        // 正确答案(考试专有)
    private ImageView mAnswerIcon;          // 答题状态的图标

    /**
     * Stays null when the host activity does not implement the interface. Every listener call in
     * this class checks for null first.
     */
    private ExamOrSurveyActionListener mListener;

    /**
     * Path of the crop output file. startPhotoZoom sets it, and the PHOTORESOULT branch rebuilds
     * the same path if it is still null when the result arrives.
     */
    private String IMAGE_FILE_LOCATION;
    private MPSCustom1BDialog mCustomDialog;
    /**
     * A "/" followed by a timestamp and ".jpg", set just before the camera starts. The TYPE_IMAGE
     * result joins it to the external storage root to find the photo.
     */
    private String mImageName;

    /**
     * Display modes passed in as "type". Mode 0 is the only one that pauses and resumes the host
     * countdown. Mode 1 is the only one that reports answer changes. Mode 2 shows a graded answer.
     * Mode 3 shows a survey answer read-only.
     */
    private static final int TYPE_SUBJECTIVE_NODO = 0;
    private static final int TYPE_SUBJECTIVE = 1;
    private static final int TYPE_EXAM_DONE = 2;
    private static final int TYPE_SURVEY = 3;

    private int mType;
    /**
     * 显示答题结果的后台数据
     */
    private JSONObject mJsonObject;
    /**
     * 添加用户答案存放对象
     */
    private QuestionEntity mQuestionEntity;

    /**
     * Images of the current answer, held in display order. The count badge, the eight-image cap in
     * onClick and the thumbnail all read this list.
     */
    private List<QuestionEntity.imageUrl> mImageList;   // 答题图片的list

    @Override
    public void onAttach(Activity activity) {
        // The instanceof check means a host that lacks the interface just leaves mListener null.
        // The fragment still works, without countdown or change callbacks.
        try {
            if (null != activity && activity instanceof ExamOrSurveyActionListener) {
                mListener = (ExamOrSurveyActionListener) activity;
            }
        } catch (Exception e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ExamOrSurveyActionListener");
        }
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContent = getActivity();
        Bundle args = getArguments();
        // Expected arguments are "question" (the question JSON), "type" (a mode constant),
        // "isShowAnswer", and, in survey mode, "survey_answer". Any parsing exception is
        // swallowed, which leaves the fields as they were.
        if (null != args) {
            String jsonString = args.getString("question");
            GeneralTools.dazhi("一道主管题的json--->" + jsonString);
            mType = args.getInt("type");
            mIsShowAnswer = args.getBoolean("isShowAnswer");
            try {
                mJsonObject = new JSONObject(jsonString);
                mQuestionEntity = GeneralTools.getJsontoQuestionEntity(mJsonObject);
                // In survey mode, the stored survey answer decides whether the question counts as
                // done. With no answer string, the entity is marked as not done.
                if (mType == MPSExamOpenFragment.TYPE_SURVEY) {
                    String answerString = args.getString("survey_answer");
                    if (!TextUtils.isEmpty(answerString)) {
                        surveyAnswerObject = new JSONObject(answerString);
                        putSurveyAnswerToQuestion();
                    } else {
                        mQuestionEntity.setIfHasDo(false);
                    }
                }
            } catch (Exception e) {
            }
        }

        // The whole layout is inflated here with no parent and kept in mRootLayout, so
        // onCreateView can return the same view each time. init must run before setAnswerData
        // because setAnswerData uses the views that init finds.
        mRootLayout = (RelativeLayout) LayoutInflater.from(mContent).inflate(com.gikoomlp.phone.midh.R.layout.v4_exam_open_fragment, null);
        init();
        setAnswerData();
    }

    /**
     * 将answer字段解析后，再putQuestionEntity
     */
    private void putSurveyAnswerToQuestion() {
        // Marks the question done, then scans every entry in "answers" and applies only the one
        // whose "question_id" equals this question's ID. Entries for other questions are skipped.
        mQuestionEntity.setIfHasDo(true);
        JSONArray answerJsonList = surveyAnswerObject.optJSONArray("answers");
        for (int j = 0; j < answerJsonList.length(); j++) {
            JSONObject answerJson = answerJsonList.optJSONObject(j);
            String jsonId = answerJson.optString("question_id");
            if (mQuestionEntity.get_QuesitonID().equals(jsonId)) {
                mQuestionEntity.setOpenAnswer(answerJson.optString("answers"));
                JSONArray materisls = answerJson.optJSONArray("materials");
                if (null != materisls && materisls.length() > 0) {
                    for (int k = 0; k < materisls.length(); k++) {
                        // Material categories used throughout this class: 1 is a video URL, 2 is a
                        // recording URL with its "duration", and 3 is an image URL. Other category
                        // values are ignored.
                        int category = materisls.optJSONObject(k).optInt("category");
                        String url = materisls.optJSONObject(k).optString("url");
                        int recordTime = materisls.optJSONObject(k).optInt("duration");
                        switch (category) {
                            case 1:
                                mQuestionEntity.setVideoUrl(url);
                                break;
                            case 2:
                                mQuestionEntity.setRecordUrl(url);
                                mQuestionEntity.setRecordTime(recordTime);
                                break;
                            case 3:
                                // Images build up across loop passes. The list is created on the
                                // first image, so three category-3 materials give three image
                                // entries.
                                if (null == mQuestionEntity.getImageUrls()) {
                                    mQuestionEntity.setImageUrls(new ArrayList<QuestionEntity.imageUrl>());
                                }
                                mQuestionEntity.getImageUrls().add(mQuestionEntity.new imageUrl(url));
                                break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        // Closes the image/video chooser so it does not stay open after the fragment pauses.
        if (null != mCustomDialog && mCustomDialog.isShowing()) {
            mCustomDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view built in onCreate may still be attached to a container from an earlier view
        // creation. A view can have only one parent, so it is detached before being returned
        // again.
        ViewGroup group = (ViewGroup) mRootLayout.getParent();
        if (group != null) {
            group.removeView(mRootLayout);
        }
        return mRootLayout;
    }

    private VolleyRequestHelper mRequestHelper;

    /**
     * Creates the dialogs and the request helper, finds the views, fills the question title and
     * image grid, and prepares the recorder. Every field it sets is read later by setAnswerData
     * and by the click and result handlers.
     */
    private void init() {
        mRequestHelper = AppConfig.getRequestHelper(MPSExamOpenFragment.TAG);
        // The cancel callback undoes what getUploadToken set up. It cancels the pending request,
        // hides the progress bar the caller showed, and resumes the countdown in mode 0.
        mDialog = new MPSWaitDialog(mContent, R.string.aq_wait_msg, true,
                new MPSWaitDialog.OnDialogCancelListener() {

                    @Override
                    public void onCancel() {
                        mRequestHelper.cancelRequest();
                        mProgressDialog.dismiss();
                        if (null != mListener && mType == MPSExamOpenFragment.TYPE_SUBJECTIVE_NODO)
                            mListener.resumeCountDown();
                    }
                });
        mProgressDialog = new MPSProgressDialog(mContent, false, null);
        mImageList = new ArrayList<QuestionEntity.imageUrl>();

        mRecordingIcon = (ImageView) mRootLayout.findViewById(com.gikoomlp.phone.midh.R.id.up_to_send_img);
        // The recording indicator's background is used as a frame animation. startAudioRecordAnim
        // and stopAudioRecordAnim drive it while the record button is held.
        mRecordAnimator = (AnimationDrawable) mRecordingIcon.getBackground();
        mCountDownTv = (TextView) mRootLayout.findViewById(com.gikoomlp.phone.midh.R.id.record_countdown_tv);             // 显示用户录音时还有多长时间能够使用

        mTitle = (TextView) mRootLayout.findViewById(com.gikoomlp.phone.midh.R.id.topic_content_open);
        mTitleGridView = (GridView) mRootLayout.findViewById(com.gikoomlp.phone.midh.R.id.topic_imgs_open);

        mEditText = (EditText) mRootLayout.findViewById(com.gikoomlp.phone.midh.R.id.answer_content);
        // Long-press is turned off on the answer field, so the usual long-press text menu does not
        // appear there.
        mEditText.setLongClickable(false);
        mImageUpload = (ImageButton) mRootLayout.findViewById(com.gikoomlp.phone.midh.R.id.image_upload);
        mImgNum = (TextView) mRootLayout.findViewById(com.gikoomlp.phone.midh.R.id.uploaded_img_num);
        mImageShow = (RoundedImageView) mRootLayout.findViewById(com.gikoomlp.phone.midh.R.id.image_show);
        mVideoUpload = (ImageButton) mRootLayout.findViewById(com.gikoomlp.phone.midh.R.id.video_upload);
        mVideoShow = (ImageView) mRootLayout.findViewById(com.gikoomlp.phone.midh.R.id.video_short);
        mVideoPlay = (ImageView) mRootLayout.findViewById(com.gikoomlp.phone.midh.R.id.play_video_btn);
        mVideoDeleteBtn = (ImageView) mRootLayout.findViewById(com.gikoomlp.phone.midh.R.id.delete_video_btn);

        mRecordUpload = (ImageButton) mRootLayout.findViewById(com.gikoomlp.phone.midh.R.id.record_upload);
        mRecordTime = (TextView) mRootLayout.findViewById(com.gikoomlp.phone.midh.R.id.record_duration);
        mRecordDeleteBtn = (ImageView) mRootLayout.findViewById(com.gikoomlp.phone.midh.R.id.delete_record_btn);

        mImageChoseView = LayoutInflater.from(mContent).inflate(com.gikoomlp.phone.midh.R.layout.head_dialog, null);
        mFromGallery = (Button) mImageChoseView.findViewById(com.gikoomlp.phone.midh.R.id.from_gallery);
        mFromCamera = (Button) mImageChoseView.findViewById(com.gikoomlp.phone.midh.R.id.from_camare);
        mFromGallery.setOnClickListener(this);
        mFromCamera.setOnClickListener(this);

        // Question images appear only when there are any. Tapping one hands its category, ID and
        // URL to ExamOrSurveyOpenMedia, which is given this fragment's wait dialog and request
        // helper.
        List<QuestionEntity.QuestionImage> questionImages = mQuestionEntity.getQuestionImages();
        if (null != questionImages && questionImages.size() > 0) {
            TestTopicAdapter adapter = new TestTopicAdapter(mContent, questionImages);
            mTitleGridView.setAdapter(adapter);

            mTitleGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    QuestionEntity.QuestionImage entity = (QuestionEntity.QuestionImage) parent.getItemAtPosition(position);
                    ExamOrSurveyOpenMedia mOpenTools = ExamOrSurveyOpenMedia.getInstance(mContent, mDialog, mRequestHelper);
                    mOpenTools.openMedia(entity.getImageCategory(), entity.getImageID(), entity.getImageUrl());
                }
            });
        }

        // Modes 0 and 2 show the title with the score formatted into the answer_single string.
        // Modes 1 and 3 show the title with a different prefix and no score.
        if (mType != MPSExamOpenFragment.TYPE_SUBJECTIVE && mType != MPSExamOpenFragment.TYPE_SURVEY) {
            mTitle.setText(mContent.getString(R.string.answer_subjective_other)
                    + " " + mQuestionEntity.get_Title() + String.format(mContent.getString(R.string.answer_single), mQuestionEntity.get_Score()));
        } else {
            mTitle.setText(mContent.getString(R.string.answer_subjective_other2) + " "
                    + mQuestionEntity.get_Title());
        }

        mUploadLayout = (RelativeLayout) mRootLayout.findViewById(com.gikoomlp.phone.midh.R.id.upload_layout);
        mAnswerLayout = (RelativeLayout) mRootLayout.findViewById(com.gikoomlp.phone.midh.R.id.exam_answer_layout);
        mAnswerTv = (TextView) mRootLayout.findViewById(com.gikoomlp.phone.midh.R.id.exam_answer_tv);
        mRightAnswerTv = (TextView) mRootLayout.findViewById(com.gikoomlp.phone.midh.R.id.exam_right_answer_tv);
        mAnswerIcon = (ImageView) mRootLayout.findViewById(com.gikoomlp.phone.midh.R.id.exam_answer_img);

        // The recorder writes to this single fixed file on external storage. playRecord reads the
        // same path, and the stop message uploads it. A new recording overwrites the previous
        // file.
        recordFilePath = Environment.getExternalStorageDirectory() + "/gikoo_exam_record.mp3";
        mRecMicToMp3 = new RecMicToMp3(recordFilePath, 8000);
        initRecord();
    }


    /**
     * 录音文件存放路径
     */
    private String recordFilePath;
    private RecMicToMp3 mRecMicToMp3;

    /**
     * Plays the local recording file, not the uploaded URL. The mIsPlayRecord flag stops a second
     * tap from restarting playback while a clip is playing. The player is created once and then
     * reset before each use.
     */
    private void playRecord() {
        if (!mIsPlayRecord) {
            if (null == mPlayer) {
                mPlayer = new MediaPlayer();
            }
            try {
                mPlayer.reset();
                mPlayer.setDataSource(Environment.getExternalStorageDirectory() + "/gikoo_exam_record.mp3");
                mPlayer.prepare();
                mPlayer.start();
                mIsPlayRecord = true;
                // The completion listener clears the flag, so after the clip ends the next tap on
                // the duration label plays it again.
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mIsPlayRecord = false;
                    }
                });
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 动态条动画
     */
    private AnimationDrawable mRecordAnimator;

    /**
     * 用户先进入答题界面的初始化
     */
    private void setAnswerData() {

        mImageShow.setOnClickListener(this);        // 图片缩略图
        mImageUpload.setOnClickListener(this);      // 图片上传按钮

        mVideoDeleteBtn.setOnClickListener(this);   // 删除视频按钮
        mVideoShow.setOnClickListener(this);        // 点击播放视频
        mVideoUpload.setOnClickListener(this);      // 视频上传按钮

        mRecordTime.setOnClickListener(this);       // 录音播放
        // The duration label and its delete button start hidden. They appear only when a recording
        // is uploaded or loaded from a saved answer.
        mRecordTime.setVisibility(View.GONE);
        mRecordDeleteBtn.setVisibility(View.GONE);
        mRecordDeleteBtn.setOnClickListener(this);  // 录音时间删除按钮

        // The record button image depends on the device language. The same check chooses the
        // pressed and released images in the touch listener.
        if (!GeneralTools.isZh(mContent)) {
            mRecordUpload.setImageResource(com.gikoomlp.phone.midh.R.drawable.ic_v4_do_voice_en);
        }
        // A long press starts recording. It also tells the host a recording is in progress, pauses
        // the countdown in mode 0 and starts the animation. Returning true keeps the press from
        // also counting as a click.
        mRecordUpload.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                mRecordingIcon.setVisibility(View.VISIBLE);
                if (null != mListener)
                    mListener.isLongClickRecord(true);
                mIsLongClickRecord = true;
                mRecMicToMp3.start();
                if (null != mListener && mType == MPSExamOpenFragment.TYPE_SUBJECTIVE_NODO)
                    mListener.pauseCountDown();
                startAudioRecordAnim();
                mIsCancelRecord = false;
                return true;
            }
        });

        // Only single-finger events are handled. For them the listener returns false, so the
        // button's own processing still runs and can detect the long press. With more than one
        // finger it returns true, which consumes the event.
        mRecordUpload.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean isChanged = true;
                // 是否只有是单点触控(!multi-touch)
                if (event.getPointerCount() == 1) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // ACTION_DOWN stops parent views from taking over the gesture, so
                            // scrolling cannot steal the touch while the button is held. ACTION_UP
                            // gives that control back.
                            mRecordUpload.getParent().requestDisallowInterceptTouchEvent(true);
                            if (!GeneralTools.isZh(mContent)) {
                                mRecordUpload.setImageResource(com.gikoomlp.phone.midh.R.drawable.ic_v4_do_voice_en_pre);
                            } else {
                                mRecordUpload.setImageResource(com.gikoomlp.phone.midh.R.drawable.ic_v4_do_voice_cn_pre);
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            // Releasing the finger ends the recording whether or not the long
                            // press fired. The recorder's stop message then leads to the upload in
                            // initRecord's handler.
                            mRecordUpload.getParent().requestDisallowInterceptTouchEvent(false);
                            mRecordingIcon.setVisibility(View.GONE);
                            mIsCancelRecord = false;
                            mIsLongClickRecord = false;
                            mRecMicToMp3.stop();
                            if (null != mListener)
                                mListener.isLongClickRecord(false);
                            stopAudioRecordAnim();
                            if (!GeneralTools.isZh(mContent)) {
                                mRecordUpload.setImageResource(com.gikoomlp.phone.midh.R.drawable.ic_v4_do_voice_en);
                            } else {
                                mRecordUpload.setImageResource(com.gikoomlp.phone.midh.R.drawable.ic_v4_do_voice_cn);
                            }
                            break;
                    }
                    isChanged = false;
                }
                return isChanged;
            }
        });

        // Caps the answer at 600 characters, stores the trimmed text in the entity, and notifies
        // the host on every edit.
        TextWatcher tw = new TextWatcher() {
            private CharSequence temp;
            private int endEdit;
            private int startEdit;

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                temp = s;
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text past 600 characters is cut first. For example, pasting to reach 650
                // characters deletes characters 600 to 649.
                if (s.length() > 600) {
                    s.delete(600, s.length());
                }
                try {
                    startEdit = mEditText.getSelectionStart();
                    endEdit = mEditText.getSelectionEnd();
                    // When the captured text is over 600 characters, the field shows a toast,
                    // deletes the character before the cursor, and resets the text and cursor.
                    // setText calls the watchers again, so this method runs again inside itself.
                    if (temp.length() > 600) {
                        Toast toast = Toast
                                .makeText(mContent, mContent.getString(R.string.answer_subjective_tips_limit), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        s.delete(startEdit - 1, endEdit);
                        int tempSelection = endEdit;
                        mEditText.setText(s);
                        mEditText.setSelection(tempSelection);
                    }

                    // The answer is stored trimmed, so text made only of spaces is saved as empty.
                    // getQuestionHasDo then counts it as no answer.
                    mQuestionEntity.setSubAnswer(s.toString().trim());
                } catch (StackOverflowError error) {
                    error.printStackTrace();
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }

                // Runs after the try block, so the host is notified even when one of the caught
                // errors occurred.
                notifyAnswerStatusChanged();
            }
        };
        mEditText.addTextChangedListener(tw);

        /** 已经做过的页面 **/
        try {
            // Mode 2 shows a graded answer: the score row is visible, the upload row is hidden,
            // and the text field is read-only.
            if (mType == MPSExamOpenFragment.TYPE_EXAM_DONE) { // 已做答
                mAnswerLayout.setVisibility(View.VISIBLE);
                mUploadLayout.setVisibility(View.GONE);

                mEditText.setText(mJsonObject.optString("my_answer"));
                mEditText.setEnabled(false);

                // A missing "my_score" reads as 0. For example, a score of 3 shows the
                // right-answer icon in the first colour with 3. A score of 0 or below shows the
                // error icon in red with 0.
                int myScore = mJsonObject.optInt("my_score");
                if (myScore > 0) {
                    mAnswerIcon.setImageResource(com.gikoomlp.phone.midh.R.drawable.ic_v4_exam_answer_right);
                    mAnswerTv.setTextColor(Color.parseColor("#1ca7c6"));
                    mAnswerTv.setText(getString(R.string.task_exam_socre_new, myScore));
                } else { // 答错
                    mAnswerIcon.setImageResource(com.gikoomlp.phone.midh.R.drawable.ic_v4_exam_answer_error);
                    mAnswerTv.setTextColor(Color.parseColor("#E70834"));
                    mAnswerTv.setText(getString(R.string.task_exam_socre_new, 0));
                }

                // The correct answer text is always filled in. The flag only decides whether it is
                // visible. INVISIBLE keeps its space in the layout.
                if (mIsShowAnswer) { // 显示正确答案
                    mRightAnswerTv.setVisibility(View.VISIBLE);
                } else {
                    mRightAnswerTv.setVisibility(View.INVISIBLE);
                }
                mRightAnswerTv.setText(getString(R.string.exam_the__open_right_answer)
                        + mJsonObject.optString("answer"));

                try {
                    // Rebuilds the media from "my_answer_material" using the same category numbers
                    // as the survey parser. If that array is missing, the inner catch ends the
                    // loop quietly, leaving no media shown.
                    JSONArray mArray = mJsonObject.optJSONArray("my_answer_material");
                    mImageList.clear();
                    for (int i = 0; i < mArray.length(); i++) { // 遍历答题素材
                        int category = mArray.getJSONObject(i).optInt("category");
                        String urlString = mArray.getJSONObject(i).optString("url");
                        if (category == 1) { // 是否是视频
                            mQuestionEntity.setVideoUrl(urlString);
                            // The video thumbnail view loads the video URL with a frame query
                            // appended. The same suffix is used when a video comes from a survey
                            // answer or a new upload.
                            MPSImageLoader.showHttpImage(urlString + "?vframe/jpg/offset/1/w/75/h/75", mVideoShow);
                            mVideoShow.setVisibility(View.VISIBLE);
                            mVideoPlay.setVisibility(View.VISIBLE);
                        } else if (category == 2) { // 是否是录音
                            int time_temp = mArray.getJSONObject(i).optInt("duration");
                            mRecordTime.setVisibility(View.VISIBLE);
                            mRecordTime.setText(time_temp + " \"");
                            mQuestionEntity.setRecordUrl(urlString);
                            mQuestionEntity.setRecordTime(time_temp);
                        } else if (category == 3) { // 是否是图片
                            QuestionEntity.imageUrl img = new QuestionEntity().new imageUrl();
                            img.setImageUrl(urlString);
                            mImageList.add(img);
                        }
                    }

                    // The first image becomes the thumbnail, and the badge shows the total count.
                    if (mImageList.size() > 0) {
                        mQuestionEntity.setImageUrls(mImageList);
                        MPSImageLoader.showHttpImage(mImageList.get(0).getImageUrl(), mImageShow);
                        mImgNum.setVisibility(View.VISIBLE);
                        mImgNum.setText("" + mImageList.size());
                        mImageShow.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                }
            } else if (mType == MPSExamOpenFragment.TYPE_SURVEY) {
                // 问卷
                mUploadLayout.setVisibility(View.GONE);
                // Survey mode shows the media that onCreate stored in the entity. The upload row
                // is hidden and the text is read-only, but the media views stay tappable for
                // playback and preview.
                mEditText.setText(mQuestionEntity.getOpenAnswer());
                mEditText.setEnabled(false);

                // Each media item is shown only when its URL is present. An empty string hides it,
                // as it does in getQuestionHasDo.
                if (!TextUtils.isEmpty(mQuestionEntity.getVideoUrl())) {
                    MPSImageLoader.showHttpImage(mQuestionEntity.getVideoUrl() + "?vframe/jpg/offset/1/w/75/h/75", mVideoShow);
                    mVideoShow.setVisibility(View.VISIBLE);
                    mVideoPlay.setVisibility(View.VISIBLE);
                }
                if (!TextUtils.isEmpty(mQuestionEntity.getRecordUrl())) {
                    mRecordTime.setVisibility(View.VISIBLE);
                    mRecordTime.setText(mQuestionEntity.getRecordTime() + " \"");
                }

                // The survey images are added to mImageList, so the badge, the eight-image cap and
                // the image preview all work from the same list.
                if (null != mQuestionEntity.getImageUrls() && mQuestionEntity.getImageUrls().size() > 0) {
                    mImageList.addAll(mQuestionEntity.getImageUrls());
                    MPSImageLoader.showHttpImage(mImageList.get(0).getImageUrl(), mImageShow);
                    mImgNum.setVisibility(View.VISIBLE);
                    mImgNum.setText("" + mImageList.size());
                    mImageShow.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * 返回用户是否有答题
     *
     * @return boolean
     */
    public boolean getQuestionHasDo() {
        // Returns true when any part of the answer exists: text, video URL, recording URL, or a
        // non-null image list. An empty image list still counts, so the IMAGE_FRESH result sets
        // the list to null when the last image is removed.
        return null != mQuestionEntity &&
                (!TextUtils.isEmpty(mQuestionEntity.getSubAnswer()) || !TextUtils.isEmpty(mQuestionEntity.getVideoUrl())
                        || !TextUtils.isEmpty(mQuestionEntity.getRecordUrl()) || null != mQuestionEntity.getImageUrls());
    }

    /**
     * Only mode 1 reports changes. In the other modes the text watcher and the upload paths call
     * this method without any effect.
     */
    private void notifyAnswerStatusChanged() {
        if (mType == MPSExamOpenFragment.TYPE_SUBJECTIVE) {
            if (null != mListener)
                mListener.questionAnswerChanged();
        }
    }

    private MediaPlayer mPlayer;                    // 录音播放器

    /**
     * Builds the submission object: "question" holds the ID, "answers" holds the text or "", and
     * "materials" holds one entry per video, recording and image. Each entry carries a fixed type,
     * its category and its URL, and the recording also carries its duration. With no media,
     * "materials" is an empty array.
     */
    public JSONObject getAnswerObject(JSONObject jsonObject) {
        JSONObject object = new JSONObject();
        try {
            // If the entity was never created, it is parsed from the passed question JSON. The
            // answer then has that question's ID and whatever answer fields the parse gives.
            if (null == mQuestionEntity) {
                mQuestionEntity = GeneralTools.getJsontoQuestionEntity(jsonObject);
            }
            object.put("question", mQuestionEntity.get_QuesitonID());
            // Null and empty text both become "", so "answers" is always present in the output.
            if (TextUtils.isEmpty((mQuestionEntity.getSubAnswer()))) {
                object.put("answers", "");
            } else {
                object.put("answers", mQuestionEntity.getSubAnswer());
            }
            JSONArray materJsonArray = new JSONArray();
            if (!TextUtils.isEmpty(mQuestionEntity.getVideoUrl())) {
                JSONObject videoObject = new JSONObject();
                videoObject.put("type", 2);
                videoObject.put("category", 1);
                videoObject.put("url", mQuestionEntity.getVideoUrl());
                materJsonArray.put(videoObject);
            }
            if (!TextUtils.isEmpty(mQuestionEntity.getRecordUrl())) {
                JSONObject recordObject = new JSONObject();
                recordObject.put("type", 6);
                recordObject.put("category", 2);
                recordObject.put("url", mQuestionEntity.getRecordUrl());
                recordObject.put("duration", mQuestionEntity.getRecordTime());
                materJsonArray.put(recordObject);
            }
            // Images keep their list order. For example, two uploaded images give two entries with
            // category 3, after the video and recording entries.
            if (null != mQuestionEntity.getImageUrls()) {
                List<QuestionEntity.imageUrl> urls = mQuestionEntity.getImageUrls();
                for (int j = 0; j < urls.size(); j++) {
                    JSONObject imageObject = new JSONObject();
                    imageObject.put("type", 7);
                    imageObject.put("category", 3);
                    imageObject.put("url", urls.get(j).getImageUrl());
                    materJsonArray.put(imageObject);
                }
            }
            object.put("materials", materJsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Runs on the main thread. An IMAGE_URL message with a bundle adds its "image_url" to the
     * image list and shows it as the thumbnail. It then updates the count, resumes the countdown
     * in mode 0 and notifies the host, even when the bundle is null.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case IMAGE_URL:
                    Bundle bundle = msg.getData();
                    if (bundle != null) {
                        Toast.makeText(mContent, R.string.upload_success, Toast.LENGTH_SHORT).show();
                        String url = bundle.getString("image_url");
                        QuestionEntity.imageUrl img = new QuestionEntity().new imageUrl();
                        img.setImageUrl(url);
                        mImageList.add(img);
                        mQuestionEntity.setImageUrls(mImageList);
                        MPSImageLoader.showHttpImage(url, mImageShow);

                        mImgNum.setVisibility(View.VISIBLE);
                        mImageShow.setVisibility(View.VISIBLE);
                    }

                    mImgNum.setText("" + mImageList.size());
                    if (null != mListener && mType == MPSExamOpenFragment.TYPE_SUBJECTIVE_NODO)
                        mListener.resumeCountDown();
                    notifyAnswerStatusChanged();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * 按屏幕尺寸缩放并校正旋转图片后保存
     *
     * @param path 原图路径
     * @return 保存后的图片路径，失败时为空串
     */
    private String reduceImage(String path) {

        // Returns "" when the source file is missing or when resizing produces no bitmap. The
        // TYPE_IMAGE caller checks for "" to skip the upload and resume the countdown.
        String mRealPath = "";

        File file = new File(path);
        if (!file.exists()) {
            GeneralTools.showToast(getActivity(), R.string.mps_qa_pic_not_exist);
            return mRealPath;
        }

        // The target box is the screen size in pixels, read from the current activity.
        int reqWidth = GeneralTools.getScreenWidth(getActivity());
        int reqHeight = GeneralTools.getScreenHeight(getActivity());

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Reading bounds only fills outWidth and outHeight without loading pixels. The full decode
        // happens inside the resizer.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int imgWidth = options.outWidth;
        int imgHeight = options.outHeight;

        Bitmap scaledBm;
        // Fits along whichever side is relatively larger. For example, a 4000 by 3000 photo on a
        // 1080 by 1920 screen gives about 3.70 against 1.56, so FIT_TO_WIDTH is used.
        double widthScale = (double) imgWidth / reqWidth;
        double heightScale = (double) imgHeight / reqHeight;
        if (widthScale > heightScale) {
            scaledBm = ImageResizer.resize(file, reqWidth, reqHeight,
                    ResizeMode.FIT_TO_WIDTH);
        } else {
            scaledBm = ImageResizer.resize(file, reqWidth, reqHeight,
                    ResizeMode.FIT_TO_HEIGHT);
        }

        // The rotation angle is read from the original file and applied to the scaled bitmap. A
        // photo stored sideways is then saved upright.
        int angle = GKImageUtils.getImageRoateDegree(path);
        if (null != scaledBm) {
            if (angle != 0) {
                scaledBm = GKImageUtils.rotateImage(angle, scaledBm);
            }
            // Saved into the app's private images folder under the original file name, and that
            // path is what gets uploaded.
            mRealPath = GKImageUtils.saveBitmap(scaledBm,
                    Constants.GIKOO_PRIVATE_DIR + "images/", file.getName());
        }

        return mRealPath;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result code of 0 is Activity.RESULT_CANCELED. Only the image flows paused the
        // countdown before launching, so only those request codes resume it here.
        if (resultCode == 0) {
            if ((requestCode == IMAGE_FRESH || requestCode == TYPE_IMAGE || requestCode == PHOTOZOOM
                    || requestCode == PHOTORESOULT)
                    && null != mListener && mType == MPSExamOpenFragment.TYPE_SUBJECTIVE_NODO)
                mListener.resumeCountDown();
            return;
        }

        // Image results end in an upload of type 0. Video results end in type 1. PHOTOZOOM goes on
        // to the cropper, whose PHOTORESOULT result is then uploaded.
        switch (requestCode) {
            case IMAGE_FRESH: {
                // The image preview returns the edited entity. Its image list replaces the local
                // one, so images removed in the preview disappear here too.
                QuestionEntity entity = (QuestionEntity) data.getSerializableExtra("image_refresh_data");

                mImageList.clear();
                mImageList.addAll(entity.getImageUrls());

                mQuestionEntity.setImageUrls(mImageList);

                mImgNum.setText("" + mImageList.size());

                // With no images left, the badge and thumbnail are hidden and the entity list is
                // set to null, so getQuestionHasDo no longer counts images. Otherwise the
                // thumbnail shows the last image.
                if (mImageList.size() == 0) {
                    mImgNum.setVisibility(View.INVISIBLE);
                    mImageShow.setVisibility(View.INVISIBLE);
                    mQuestionEntity.setImageUrls(null);
                } else {
                    MPSImageLoader.showHttpImage(mImageList.get(mImageList.size() - 1).getImageUrl(), mImageShow);
                }
                notifyAnswerStatusChanged();
                if (null != mListener && mType == MPSExamOpenFragment.TYPE_SUBJECTIVE_NODO)
                    mListener.resumeCountDown();
            }
            break;

            case TYPE_IMAGE: {

                // Finds the photo the camera wrote at the external storage root plus mImageName.
                // It is then reduced and the reduced copy is uploaded.
                String path = Environment.getExternalStorageDirectory()
                        + mImageName;
                path = reduceImage(path);
                if (TextUtils.isEmpty(path)) {
                    if (null != mListener && mType == MPSExamOpenFragment.TYPE_SUBJECTIVE_NODO)
                        mListener.resumeCountDown();
                    break;
                }
                // The progress dialog is shown with a range of 100 before the token request
                // starts. The upload callbacks move it by percent and close it.
                mProgressDialog.show();
                mProgressDialog.setMax(100);// 将下载进度按百进行分割
                mProgressDialog.setProgress(0);
                getUploadToken(path, 0);

            }
            break;

            // The capture screen returns its file path in "video-path". Nothing is uploaded when
            // that path is empty.
            case TYPE_VIDEO: {
                String urlString = data.getStringExtra("video-path");
                GeneralTools.dazhi("拍摄视频地址-->" + urlString);
                if (!TextUtils.isEmpty(urlString)) {
                    mProgressDialog.show();
                    mProgressDialog.setMax(100);// 将进度按百进行分割
                    mProgressDialog.setProgress(0);
                    getUploadToken(urlString, 1);
                }
                // This runs before the upload finishes. The host is notified again by uploadVideo
                // once the URL is stored.
                notifyAnswerStatusChanged();
            }
            break;
            case CHOSE_VIDEO: {

                // The local file picker returns the chosen file as a parcelable bean. Its real
                // path is uploaded as a video.
                SDCardChildBean bean = data.getParcelableExtra("video");
                if (null != bean) {
                    GeneralTools.dazhi("获取的本地视频地址-->" + bean.getRealPath());
                    mProgressDialog.show();
                    mProgressDialog.setMax(100);// 将进度按百进行分割
                    mProgressDialog.setProgress(0);
                    getUploadToken(bean.getRealPath(), 1);
                }
            }
            break;
            // A gallery pick goes on to the cropper. The content URI is resolved first by
            // GeneralTools.getImageContentUri.
            case PHOTOZOOM:
                startPhotoZoom(GeneralTools.getImageContentUri(mContent, data.getData()));
                break;
            case PHOTORESOULT:
                GeneralTools.dazhi("裁剪后返回---");
                // Uses the crop output path. When the field is null it is rebuilt to the same
                // fixed path that startPhotoZoom uses, and the file is uploaded only if the
                // cropper wrote it.
                if (IMAGE_FILE_LOCATION == null) {
                    IMAGE_FILE_LOCATION = Environment.getExternalStorageDirectory().getAbsolutePath() + "/gikoo_temp.jpg";
                }
                File file = new File(IMAGE_FILE_LOCATION);

                if (file.exists()) {
                    mProgressDialog.show();
                    mProgressDialog.setMax(100);// 将进度按百进行分割
                    mProgressDialog.setProgress(0);
                    getUploadToken(IMAGE_FILE_LOCATION, 0);
                } else {
                    GeneralTools.dazhi("image---null");
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }


    /**
     * 获取七牛token
     */
    private void getUploadToken(final String localPath, final int type) {
        // Step one of each upload. It pauses the countdown in mode 0, shows the wait dialog and
        // requests a token from "util/uptoken/" on the app host. Each failure path resumes the
        // countdown and closes both dialogs.
        if (null != mListener && mType == MPSExamOpenFragment.TYPE_SUBJECTIVE_NODO)
            mListener.pauseCountDown();
        mDialog.show();
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();

                // The token is read from the "detail" object. A response without "detail" is
                // treated like a network error.
                if (response != null && response.optJSONObject("detail") != null) {
                    String token = response.optJSONObject("detail").optString(
                            "token");
                    uploadExamResouce(token, localPath, type);
                } else {
                    if (null != mListener && mType == MPSExamOpenFragment.TYPE_SUBJECTIVE_NODO)
                        mListener.resumeCountDown();
                    mProgressDialog.dismiss();
                    GeneralTools.showToast(getActivity(), R.string.super_get_upload_failed);
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (null != mListener && mType == MPSExamOpenFragment.TYPE_SUBJECTIVE_NODO)
                    mListener.resumeCountDown();
                mDialog.dismiss();
                mProgressDialog.dismiss();
                GeneralTools.showToast(getActivity(), R.string.super_get_upload_failed);
            }
        };

        // The success listener hands the token, path and type through to uploadExamResouce. The
        // type picks the finishing step there: 0 for image, 1 for video, 2 for recording.
        mRequestHelper.getJSONObject4Get(AppConfig.getHost()
                + "util/uptoken/", AppConfig.HTTP_TIMEOUT, true,
                success, error);
    }


    /**
     * 将本地资源上传到七牛
     *
     * @param token     上传token
     * @param localPath 资源在手机本地的位置
     * @param type      0 图片, 1 视频, 2 录音
     */
    private void uploadExamResouce(String token, String localPath, final int type) {

        String userToken = AppConfig.getToken();
        String md5Token = EncryptUtil.getMD5String(userToken + System.currentTimeMillis());
        // The object key is the MD5 of the user token and the current time plus the extension
        // after the last "." of the local path, so keys do not repeat across uploads. For example,
        // "/sdcard/x/clip.mp4" gives "<md5>.mp4". A path with no "." makes lastIndexOf return -1,
        // and substring then throws. Every localPath must therefore carry an extension.
        final String keyName = md5Token + localPath.substring(localPath.lastIndexOf("."));
        QiNiuUploadHelper uploadHelper = QiNiuUploadHelper.getInstance();
        uploadHelper.upload(localPath, keyName, token,
                new QiNiuUploadHelper.UploadCallback() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onProgress(int percent) {
                        mProgressDialog.setProgress(percent);
                        // Multiplying by 100 and dividing by 100 gives back the same percent,
                        // rounded. For example, 42 shows "42%".
                        int totalProgressPercent = Math.round(1f * percent * 100 / 100f);
                        mProgressDialog.setProgressTip(totalProgressPercent + "%");
                    }

                    @Override
                    public void onError() {
                        // Errors and cancellations show the same toast for every media type.
                        mProgressDialog.dismiss();
                        if (null != mListener && mType == MPSExamOpenFragment.TYPE_SUBJECTIVE_NODO)
                            mListener.resumeCountDown();
                        Toast.makeText(mContent, R.string.upload_video_failed,
                                Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onCancelled() {
                        mProgressDialog.dismiss();
                        if (null != mListener && mType == MPSExamOpenFragment.TYPE_SUBJECTIVE_NODO)
                            mListener.resumeCountDown();
                        Toast.makeText(mContent, R.string.upload_video_failed,
                                Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onCompletion(String refUrl) {

                        mProgressDialog.dismiss();
                        if (null != mListener && mType == MPSExamOpenFragment.TYPE_SUBJECTIVE_NODO)
                            mListener.resumeCountDown();
                        // The numeric type set by the caller picks the finishing step that stores
                        // the remote URL. A type other than 0, 1 or 2 stores nothing.
                        if (type == 0) {
                            uploadImage(refUrl);
                        } else if (type == 1) {
                            uploadVideo(refUrl);
                        } else if (type == 2) {
                            uploadMP3(refUrl);
                        }
                    }

                });
    }

    /**
     * Adds the uploaded image to the list and entity, makes it the thumbnail and bumps the count
     * badge.
     */
    private void uploadImage(String refUrl) {
        GeneralTools.dazhi("图片返回地址--->" + refUrl);
        QuestionEntity.imageUrl img = new QuestionEntity().new imageUrl();
        img.setImageUrl(refUrl);
        mImageList.add(img);
        mQuestionEntity.setImageUrls(mImageList);
        MPSImageLoader.showHttpImage(refUrl, mImageShow);

        mImgNum.setVisibility(View.VISIBLE);
        mImgNum.setText("" + mImageList.size());
        mImageShow.setVisibility(View.VISIBLE);
        notifyAnswerStatusChanged();
    }

    /**
     * A new video replaces any earlier one, since the entity holds a single video URL. The delete
     * button appears only for videos uploaded here, not for ones loaded from a saved answer.
     */
    private void uploadVideo(String refUrl) {
        mQuestionEntity.setVideoUrl(refUrl);

        MPSImageLoader.showHttpImage(refUrl + "?vframe/jpg/offset/1/w/75/h/75", mVideoShow);
        mVideoShow.setVisibility(View.VISIBLE);

        mVideoDeleteBtn.setVisibility(View.VISIBLE);
        mVideoPlay.setVisibility(View.VISIBLE);
        notifyAnswerStatusChanged();
    }

    /**
     * Shows the duration label and delete button, then stores the URL and the duration counted by
     * mTimeTask.
     */
    private void uploadMP3(String refUrl) {

        mRecordTime.setVisibility(View.VISIBLE);
        mRecordDeleteBtn.setVisibility(View.VISIBLE);
        // A recording stopped before the first one-second tick would count 0, so it is raised to 1
        // second. For example, a half-second press is shown as 1.
        if (recordCountTime == 0) {
            recordCountTime = 1;
        }
        if (null != mListener && mType == MPSExamOpenFragment.TYPE_SUBJECTIVE_NODO)
            mListener.resumeCountDown();
        mRecordTime.setText(recordCountTime + " \"");
        mQuestionEntity.setRecordUrl(refUrl);
        mQuestionEntity.setRecordTime(recordCountTime);
        notifyAnswerStatusChanged();
    }

    /**
     * Connects recorder status messages to the UI. Message 0 means recording started, 1 means it
     * stopped, and any other value is a failure.
     */
    private void initRecord() {
        mRecMicToMp3.setHandle(new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Start resets both counters and schedules the first tick one second later.
                    // mTiming then keeps mTimeTask rescheduling itself.
                    case 0:
                        Toast.makeText(mContent, R.string.record_start_record,
                                Toast.LENGTH_SHORT).show();
                        recordCountTime = 0;
                        mTiming = true;
                        mSecond = 0;
                        // Recording may be stopped by releasing the button or by mTimeTask
                        // reaching the maximum. Either way, message 1 arrives here.
                        mTimeHandler.postDelayed(mTimeTask, 1000);
                        break;
                    case 1:
                        // When the flag is not set, the finished file is uploaded as type 2. The
                        // flag is reset to false on each press and release.
                        if (mIsCancelRecord) {
                            Toast.makeText(mContent, R.string.record_cancel_record,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mContent, R.string.record_stop_record,
                                    Toast.LENGTH_SHORT).show();

                            // If a recording is already shown, the user confirms replacing it
                            // first. Declining keeps the old recording and resumes the countdown
                            // in mode 0.
                            if (mRecordDeleteBtn.getVisibility() == View.VISIBLE
                                    && mRecordTime.getVisibility() == View.VISIBLE) {
                                MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(getActivity());
                                builder.setTitle(R.string.dialog_general_title);
                                builder.setMessage(R.string.exam_material_exist);
                                builder.setOnPositiveClickListener(R.string.dialog_btn_confirm,
                                        new MPSAlertInterface.PositiveClickListener() {
                                            @Override
                                            public void onPositiveClick(Dialog dialog) {
                                                dialog.dismiss();
                                                mProgressDialog.show();
                                                mProgressDialog.setMax(100);// 将下载进度按百进行分割
                                                getUploadToken(recordFilePath, 2);
                                            }
                                        });
                                builder.setOnNegativeClickListener(R.string.dialog_btn_cancel,
                                        new MPSAlertInterface.NegativeClickListener() {
                                            @Override
                                            public void onNegativeClick(Dialog dialog) {
                                                dialog.dismiss();
                                                if (null != mListener && mType == MPSExamOpenFragment.TYPE_SUBJECTIVE_NODO)
                                                    mListener.resumeCountDown();
                                            }
                                        });
                                builder.create().show();
                            } else {
                                mProgressDialog.show();
                                mProgressDialog.setMax(100);// 将下载进度按百进行分割
                                getUploadToken(recordFilePath, 2);
                            }

                        }
                        // Clearing mTiming ends the self-rescheduling timer at its next run. The
                        // countdown label is hidden for the next recording.
                        mTiming = false;
                        mCountDownTv.setVisibility(View.GONE);
                        mCountDownTv.setText(null);
                        break;

                    // Any other message value ends timing and hides the countdown without
                    // uploading.
                    default:
                        Toast.makeText(mContent, R.string.record_failed,
                                Toast.LENGTH_SHORT).show();
                        mTiming = false;
                        mCountDownTv.setVisibility(View.GONE);
                        mCountDownTv.setText(null);
                        break;
                }
            }
        });
    }

    /**
     * One chooser dialog is built on first use from the shared layout, and later calls toggle it.
     * Tapping a choice leaves it open until cancel, a repeat tap, or onPause.
     */
    protected void showChoseDialog() {
        if (null == mCustomDialog) {
            MPSCustom1BDialog.Builder mBuilder = new MPSCustom1BDialog.Builder(mContent);
            mBuilder.setCustomView(mImageChoseView);
            mBuilder.setOnPositiveClickListener(R.string.edit_user_photo_cancel, new MPSAlertInterface.PositiveClickListener() {
                @Override
                public void onPositiveClick(Dialog dialog) {
                    dialog.dismiss();
                }
            });
            mCustomDialog = mBuilder.create();
            mCustomDialog.show();
        } else if (mCustomDialog.isShowing()) {
            mCustomDialog.dismiss();
        } else {
            mCustomDialog.show();
        }
    }

    /**
     * 录音播放和录音的状态，以及录音时的动画和倒计时
     */

    private Handler mTimeHandler = new Handler();
    /**
     * True while a recording runs. mTimeTask checks it before doing anything.
     */
    private boolean mTiming;
    /**
     * Seconds elapsed in the current recording, compared against mMaxDuration for the countdown
     * and the stop.
     */
    private int mSecond;                        // 显示在textView上的秒数
    /**
     * Counts the same seconds as mSecond. uploadMP3 reads it as the recording duration.
     */
    private int recordCountTime = 0;
    /**
     * Longest recording, in seconds of timer ticks.
     */
    private int mMaxDuration = 120;

    /**
     * Runs once a second while recording. It schedules its own next run before counting, so it
     * keeps going until mTiming is cleared.
     */
    private Runnable mTimeTask = new Runnable() {

        @Override
        public void run() {
            if (mTiming) {
                mTimeHandler.postDelayed(this, 1000);
                mSecond += 1;
                recordCountTime++;
                // 最后10秒显示倒计时
                if (mSecond >= mMaxDuration - 10) {
                    // From 110 seconds on, the animation is replaced by the seconds left. For
                    // example, tick 110 shows 10 and tick 115 shows 5.
                    mRecordingIcon.setVisibility(View.GONE);
                    mCountDownTv.setVisibility(View.VISIBLE);
                    mCountDownTv.setText(mMaxDuration - mSecond + "");
                }

                // At 120 seconds the recorder is stopped, which sends message 1 and leads to the
                // upload as if the button had been released.
                if (mSecond == mMaxDuration) {
                    mRecMicToMp3.stop();
                    stopAudioRecordAnim();
                    mCountDownTv.setVisibility(View.GONE);
                    mCountDownTv.setText(null);
                }
            }
        }
    };

    /**
     * Checked when the recorder reports a stop: a set flag shows the cancel toast instead of
     * uploading. Every press and release in this class sets it to false.
     */
    private boolean mIsCancelRecord = false;                        // 此时是否是取消录音还是录音
    /**
     * Set by a long press and cleared on release. While set, onClick only shows a toast, so no
     * other action can start during recording.
     */
    private boolean mIsLongClickRecord = false;                     // 是否长按了后再录音
    /**
     * Guards playRecord from starting again while a clip is playing. The player's completion
     * listener clears it.
     */
    private boolean mIsPlayRecord = false;                          // 是否播放了录音

    /**
     * 跳转到系统裁剪页面
     *
     * @param uri uri
     */
    public void startPhotoZoom(Uri uri) {

        // The cropper writes its result to a fixed temp file, which the PHOTORESOULT branch reads.
        // Each crop overwrites the previous one.
        IMAGE_FILE_LOCATION = Environment.getExternalStorageDirectory()
                .getAbsolutePath()
                + "/gikoo_temp.jpg";// temp file
        File temp = new File(IMAGE_FILE_LOCATION);
        Uri mPhotoUri = Uri.fromFile(temp);

        // Asks the system crop activity for a square 1:1 crop scaled to 256 by 256 JPEG.
        // "return-data" is false so the image goes to the output file instead of the result
        // intent.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 256);
        intent.putExtra("outputY", 256);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection
        // The result comes back as PHOTORESOULT. The countdown paused by the gallery pick stays
        // paused until that upload finishes or is cancelled.
        startActivityForResult(intent, PHOTORESOULT);
    }

    @Override
    public void onClick(View v) {
        // All taps are ignored with a toast while the record button is held, so a second media
        // flow cannot start during recording.
        if (mIsLongClickRecord) {
            Toast.makeText(getActivity(), R.string.exam_is_recording, Toast.LENGTH_SHORT).show();
        } else if (v == mImageShow) {
            Intent intent = new Intent();
            intent.putExtra("question_entity", mQuestionEntity);
            intent.setClass(mContent, MPSImagesShowPager.class);
            // In modes 2 and 3 the preview opens in view-only mode. In the other modes it may edit
            // the list, which comes back as IMAGE_FRESH.
            if (mType == MPSExamOpenFragment.TYPE_EXAM_DONE || mType == MPSExamOpenFragment.TYPE_SURVEY) {
                intent.putExtra("isPreview", true);
                intent.putExtra("isCheckAnswer", true);
            }
            startActivityForResult(intent, IMAGE_FRESH);
            if (null != mListener && mType == MPSExamOpenFragment.TYPE_SUBJECTIVE_NODO)
                mListener.pauseCountDown();
        } else if (v == mImageUpload) {
            // Allows at most eight images. A tap with seven images opens the chooser, and a tap
            // with eight shows the limit toast.
            if (mImageList.size() > 7) {
                Toast.makeText(mContent, mContent.getString(R.string.super_course_pictures_max), Toast.LENGTH_SHORT).show();
                return;
            }
            // The chooser's camera button is relabelled to match the flow it will launch. The
            // image and video flows share the same two buttons.
            mIsChoseImge = true;
            mFromCamera.setText(R.string.edit_user_photo_camera);
            showChoseDialog();
        } else if (v == mVideoUpload) {
            // When a video is already shown, the user confirms replacing it before the chooser
            // opens. Cancelling does nothing.
            if (mVideoShow.getVisibility() == View.VISIBLE && mVideoPlay.getVisibility() == View.VISIBLE) {
                MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(getActivity());
                builder.setTitle(R.string.dialog_general_title);
                builder.setMessage(R.string.exam_material_exist);
                builder.setOnPositiveClickListener(R.string.dialog_btn_confirm,
                        new MPSAlertInterface.PositiveClickListener() {
                            @Override
                            public void onPositiveClick(Dialog dialog) {
                                dialog.dismiss();
                                mIsChoseImge = false;
                                mFromCamera.setText(R.string.image_video);
                                showChoseDialog();
                            }
                        });
                builder.setOnNegativeClickListener(R.string.dialog_btn_cancel, null);
                builder.create().show();
            } else {
                mIsChoseImge = false;
                mFromCamera.setText(R.string.image_video);
                showChoseDialog();
            }
        } else if (v == mVideoShow) {
            if (!TextUtils.isEmpty(mQuestionEntity.getVideoUrl())) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString(VIDEO_STRING_URL, mQuestionEntity.getVideoUrl());
                bundle.putString("play_type", "network");
                bundle.putBoolean("update_ratio_able", false);
                intent.putExtras(bundle);
                intent.setClass(mContent, ActivityVideoPlayer.class);
                startActivity(intent);
            }
        } else if (v == mVideoDeleteBtn) {
            // Deleting clears the URL to an empty string, which getQuestionHasDo and
            // getAnswerObject both treat as no video.
            mVideoShow.setVisibility(View.INVISIBLE);
            mVideoPlay.setVisibility(View.INVISIBLE);
            mVideoDeleteBtn.setVisibility(View.INVISIBLE);
            // Only the URL is cleared; the remote file is left as it is.
            mQuestionEntity.setVideoUrl("");
            notifyAnswerStatusChanged();
        } else if (v == mRecordTime) {
            // Review modes stream the saved recording URL in the audio player. Answer modes play
            // the local file through playRecord.
            if (mType == MPSExamOpenFragment.TYPE_EXAM_DONE || mType == MPSExamOpenFragment.TYPE_SURVEY) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString(VIDEO_STRING_URL, mQuestionEntity.getRecordUrl());
                bundle.putBoolean("update_ratio_able", false);
                bundle.putBoolean("save_history_play", false);
                bundle.putBoolean("only_mp3", true);
                intent.putExtras(bundle);
                intent.setClass(getActivity(), ActivityAudioPlayer.class);
                startActivity(intent);
            } else {
                // playRecord reads the local recording file. If the answer was loaded from a saved
                // survey or exam instead of recorded here, that file may not hold this answer's
                // recording.
                playRecord();
            }
        } else if (v == mRecordDeleteBtn) {
            // Playback is stopped before the recording is removed, and the URL is set to an empty
            // string so the recording no longer counts as answered.
            if (null != mPlayer && mPlayer.isPlaying()) {
                mPlayer.stop();
            }
            mRecordTime.setVisibility(View.GONE);
            mRecordDeleteBtn.setVisibility(View.GONE);
            mQuestionEntity.setRecordUrl("");
            notifyAnswerStatusChanged();
        } else if (v == mFromCamera) {
            if (mIsChoseImge) {
                // The timestamp makes the file name, so photos taken within the same second share
                // a path.
                mImageName = "/" + getStringToday() + ".jpg";
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), mImageName)));
                startActivityForResult(intent, TYPE_IMAGE);
                if (null != mListener && mType == MPSExamOpenFragment.TYPE_SUBJECTIVE_NODO)
                    mListener.pauseCountDown();
            } else {
                // Video capture does not pause the countdown here. getUploadToken pauses it once
                // the captured file comes back.
                Intent intent = new Intent(mContent, MPSVideoCapturePager.class);
                startActivityForResult(intent, TYPE_VIDEO);
            }
        } else if (v == mFromGallery) {
            if (mIsChoseImge) {
                Intent intent = new Intent(Intent.ACTION_PICK, null);
                // 如果限制上传到服务器的图片类型时可以直接写如："image/jpeg 、 image/png等的类型"
                intent.setDataAndType(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        IMAGE_UNSPECIFIED);
                // The gallery result arrives as PHOTOZOOM, which starts the cropper before
                // anything is uploaded.
                startActivityForResult(intent, PHOTOZOOM);
                if (null != mListener && mType == MPSExamOpenFragment.TYPE_SUBJECTIVE_NODO)
                    mListener.pauseCountDown();
            } else {
                // Video picking opens the local resource picker in video mode. Its result arrives
                // as CHOSE_VIDEO.
                Intent intent = new Intent(mContent, MPSSelectLocalResourcePager.class);
                intent.putExtra("isVideo", true);
                startActivityForResult(intent, CHOSE_VIDEO);
            }
        }
    }

    /**
     * Does nothing when the indicator background is not an animation. stopAudioRecordAnim makes
     * the same check.
     */
    private void startAudioRecordAnim() {
        if (null != mRecordAnimator) {
            mRecordAnimator.start();
        }
    }

    private void stopAudioRecordAnim() {
        if (null != mRecordAnimator && mRecordAnimator.isRunning()) {
            // Goes back to the first frame before stopping, so the indicator shows its starting
            // frame the next time it appears.
            mRecordAnimator.selectDrawable(0);
            mRecordAnimator.stop();
        }
    }


    /**
     * Formats the current time as year, month, day, 12-hour hour, minute and second, joined by
     * dashes. The camera flow uses it as the photo file name.
     */
    public String getStringToday() {
        SimpleDateFormat sDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd-hh-mm-ss");
        String date = sDateFormat.format(new Date());
        return date;
    }

}
