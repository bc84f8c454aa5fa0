/*
 * Holds the task text and one attachment slot for the mobile-task flow. A gallery pick goes
 * through onActivityResult, then getLocalPath to find the file, getUploadToken for a token under
 * the wait dialog, and upload under the progress dialog. The upload ends in onCompletion, which
 * stores the served address and kind and shows a thumbnail, or in onUploadFailed. mIsUploading and
 * the text both feed refreshNextButton, so "Next" stays off while an upload runs. The host pager
 * reads the results back through the three public getters. Button clicks cast the host to drive
 * step switching and the give-up dialog.
 */
package com.ralrano.model.admin.create;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.oem.controller.AppHttpUrls;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.QiNiuUploadHelper;
import com.ralrano.utils.ThumbnailTools;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSProgressDialog;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.utils.EncryptUtil;

import org.json.JSONObject;

/**
 * First step of creating a mobile task: what the learners are asked to do, and optionally one
 * picture or video from the gallery showing it. The attachment is uploaded as soon as it is
 * picked (upload token from util/uptoken/, then QiNiuUploadHelper); its served address and kind
 * are what getAttachmentUrl and getAttachmentType give. "Next" needs the text and no upload
 * running. Must be hosted by SuperCreateMobileTaskPager.
 */
public class SuperCreateMobileTaskFragment1 extends Fragment implements View.OnClickListener {

	public static final String TAG = SuperCreateMobileTaskFragment1.class.getSimpleName();

	/**
	 * The picks are started through this fragment, so their results come back to its own
	 * onActivityResult even though the pager uses the same numbers 1 and 2 for its own pickers.
	 */
	private static final int PICK_IMAGE_CODE = 1;
	private static final int PICK_VIDEO_CODE = 2;

	private TextView mTitleLeftBtn;
	private TextView mTitleRightBtn;
	private EditText mContentEdit;
	private TextView mAddImageBtn;
	private TextView mAddVideoBtn;
	private RelativeLayout mAttachmentLayout;
	private ImageView mAttachmentThumb;
	private ImageView mAttachmentPlay;
	private ImageView mAttachmentDelete;

	private MPSWaitDialog mWaitDialog;
	private MPSProgressDialog mProgressDialog;
	private VolleyRequestHelper mRequestHelper;

	/**
	 * The address and mAttachmentType are set together on completion and cleared together on
	 * delete, so both are null or both are set.
	 */
	private String mAttachmentUrl;
	private ThumbnailTools.ThumbnailType mAttachmentType;
	/**
	 * Set from the start of an upload until its completion, error or cancellation.
	 */
	private boolean mIsUploading;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.v4_super_create_mobiletask_frg1, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		// The wait dialog covers the token request, and the progress dialog covers the upload. Its
		// maximum of 100 matches the percent values reported.
		mWaitDialog = new MPSWaitDialog(getActivity(), ralrano.core.R.string.aq_wait_msg, false, null);
		mProgressDialog = new MPSProgressDialog(getActivity(), false, null);
		mProgressDialog.setMax(100);

		mTitleLeftBtn = (TextView) view.findViewById(R.id.titlebar_left_btn);
		mTitleRightBtn = (TextView) view.findViewById(R.id.titlebar_right_btn);
		mContentEdit = (EditText) view.findViewById(R.id.create_content_edit);
		mAddImageBtn = (TextView) view.findViewById(R.id.mobiletask_add_image);
		mAddVideoBtn = (TextView) view.findViewById(R.id.mobiletask_add_video);
		mAttachmentLayout = (RelativeLayout) view.findViewById(R.id.mobiletask_attachment_layout);
		mAttachmentThumb = (ImageView) view.findViewById(R.id.mobiletask_attachment_thumb);
		mAttachmentPlay = (ImageView) view.findViewById(R.id.mobiletask_attachment_play);
		mAttachmentDelete = (ImageView) view.findViewById(R.id.mobiletask_attachment_delete);

		mTitleLeftBtn.setOnClickListener(this);
		mTitleRightBtn.setOnClickListener(this);
		mAddImageBtn.setOnClickListener(this);
		mAddVideoBtn.setOnClickListener(this);
		mAttachmentDelete.setOnClickListener(this);
		// The attachment area stays hidden until an upload completes.
		mAttachmentLayout.setVisibility(View.GONE);
		mContentEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				refreshNextButton();
			}
		});
		// This first call disables "Next", since the text is still empty.
		refreshNextButton();
	}

	private void refreshNextButton() {
		// Text of only spaces trims to empty and disables the button. Real text with an upload
		// running also disables it.
		mTitleRightBtn.setEnabled(!mIsUploading && !GeneralTools.isEmpty(getContent()));
	}

	/**
	 * The task text, trimmed; null before the view exists.
	 */
	public String getContent() {
		if (mContentEdit == null) {
			return null;
		}
		return mContentEdit.getText().toString().trim();
	}

	/**
	 * Where the uploaded attachment is served, or null without one.
	 */
	public String getAttachmentUrl() {
		return mAttachmentUrl;
	}

	/**
	 * Image or Video for the uploaded attachment, or null without one.
	 */
	public ThumbnailTools.ThumbnailType getAttachmentType() {
		return mAttachmentType;
	}

	@Override
	public void onClick(View v) {
		// A second tap in quick succession is dropped, so "Next" or a picker cannot fire twice.
		if (GKUtils.isFastDoubleClick()) {
			return;
		}
		// The host must be SuperCreateMobileTaskPager. After detaching, getActivity is null and
		// the click is ignored.
		SuperCreateMobileTaskPager pager = (SuperCreateMobileTaskPager) getActivity();
		if (pager == null) {
			return;
		}
		if (v == mTitleLeftBtn) {
			pager.showGiveupCreateDialog();
		} else if (v == mTitleRightBtn) {
			InputMethodManager imm = (InputMethodManager) pager.getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard is hidden before the switch so that it does not stay open over the
			// second step.
			imm.hideSoftInputFromWindow(mContentEdit.getWindowToken(), 0);
			pager.switchToFragment(1);
		} else if (v == mAddImageBtn) {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setType("image/*");
			startActivityForResult(intent, PICK_IMAGE_CODE);
		} else if (v == mAddVideoBtn) {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
			intent.setType("video/*");
			startActivityForResult(intent, PICK_VIDEO_CODE);
		} else if (v == mAttachmentDelete) {
			// Deleting only forgets the attachment here. No request is sent about the uploaded
			// file.
			mAttachmentUrl = null;
			mAttachmentType = null;
			mAttachmentThumb.setImageDrawable(null);
			mAttachmentLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, or one with no address, changes nothing.
		if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		ThumbnailTools.ThumbnailType type;
		if (requestCode == PICK_IMAGE_CODE) {
			type = ThumbnailTools.ThumbnailType.Image;
		} else if (requestCode == PICK_VIDEO_CODE) {
			type = ThumbnailTools.ThumbnailType.Video;
		} else {
			return;
		}
		// A later pick replaces the shown attachment only once its own upload completes.
		String localPath = getLocalPath(data.getData());
		// The stored name keeps the file's extension, so a path without one cannot be sent.
		if (GeneralTools.isEmpty(localPath) || localPath.lastIndexOf(".") < 0) {
			GeneralTools.showToast(getActivity(), R.string.super_pic_upload_error);
			return;
		}
		getUploadToken(localPath, type);
	}

	/**
	 * The file behind a picked item: a file:// address as it is, a content:// one through the
	 * media store.
	 */
	private String getLocalPath(Uri uri) {
		// A file address already carries the path.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = null;
		try {
			// The DATA column of the media store holds the file path. A missing row or a failed
			// query ends in null, which the caller reports as an upload error.
			cursor = getActivity().getContentResolver().query(uri,
					new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	private void getUploadToken(final String localPath, final ThumbnailTools.ThumbnailType type) {
		// The wait dialog stays up until one of the two callbacks dismisses it.
		mWaitDialog.show();
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mWaitDialog.dismiss();
				// The token must sit under "detail" as "token". Any other shape, or an empty
				// token, shows the failure toast and uploads nothing.
				JSONObject detail = response == null ? null : response.optJSONObject("detail");
				if (detail != null && !GeneralTools.isEmpty(detail.optString("token"))) {
					upload(detail.optString("token"), localPath, type);
				} else {
					GeneralTools.showToast(getActivity(), R.string.super_get_upload_failed);
				}
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mWaitDialog.dismiss();
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					// An authorization failure shows the expired-login alert instead of the
					// failure toast.
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
						return;
					}
				}
				GeneralTools.showToast(getActivity(), R.string.super_get_upload_failed);
			}
		};
		mRequestHelper.getJSONObject4Get(AppConfig.getHost() + AppHttpUrls.URL_QINIU_TOKEN,
				AppConfig.HTTP_TIMEOUT, true, success, error);
	}

	private void upload(String token, final String localPath, final ThumbnailTools.ThumbnailType type) {
		// A new name for every upload: the digest of the login token and the time, with the
		// file's extension.
		String keyName = EncryptUtil.getMD5String(AppConfig.getToken() + System.currentTimeMillis())
				+ localPath.substring(localPath.lastIndexOf("."));
		// The flag is set before the upload starts, so "Next" is off for the whole progress.
		mIsUploading = true;
		refreshNextButton();
		// The dialog is reset so that a second upload does not open at the previous percentage.
		mProgressDialog.setProgress(0);
		mProgressDialog.setProgressTip("0%");
		mProgressDialog.show();
		QiNiuUploadHelper.getInstance().upload(localPath, keyName, token, new QiNiuUploadHelper.UploadCallback() {
			@Override
			public void onStart() {
			}

			@Override
			public void onProgress(int percent) {
				mProgressDialog.setProgress(percent);
				mProgressDialog.setProgressTip(percent + "%");
			}

			@Override
			public void onCompletion(String refUrl) {
				mProgressDialog.dismiss();
				mIsUploading = false;
				// The address reported by the upload helper becomes the attachment address that
				// the second step reads.
				mAttachmentUrl = refUrl;
				mAttachmentType = type;
				// The thumbnail is made from the local file, not from the uploaded copy.
				showAttachment(localPath, type);
				refreshNextButton();
			}

			@Override
			public void onError() {
				onUploadFailed();
			}

			@Override
			public void onCancelled() {
				onUploadFailed();
			}
		});
	}

	/**
	 * Shared by error and cancellation. The attachment fields are left as they were, so an earlier
	 * completed upload is kept.
	 */
	private void onUploadFailed() {
		mProgressDialog.dismiss();
		mIsUploading = false;
		refreshNextButton();
		// After detaching there is no activity to show the toast in, so it is skipped.
		if (getActivity() != null) {
			GeneralTools.showToast(getActivity(), R.string.super_pic_upload_error);
		}
	}

	private void showAttachment(String localPath, ThumbnailTools.ThumbnailType type) {
		// The upload can finish after the view is gone, and then nothing is drawn.
		if (getView() == null) {
			return;
		}
		mAttachmentLayout.setVisibility(View.VISIBLE);
		mAttachmentPlay.setVisibility(type == ThumbnailTools.ThumbnailType.Video ? View.VISIBLE : View.GONE);
		// The thumbnail is requested as a 96 dp square, converted to pixels.
		int size = GeneralTools.dip2px(getActivity(), 96);
		Bitmap bitmap = ThumbnailTools.getInstance().loadImageThumbnail(type, localPath, size, size,
				new ThumbnailTools.LoadThumbnailCallBack() {
					@Override
					public void onLoad(Bitmap bitmap, String url) {
						if (bitmap != null && getView() != null) {
							mAttachmentThumb.setImageBitmap(bitmap);
						}
					}
				});
		// Both cases are handled: a bitmap returned at once here, and one delivered later through
		// onLoad.
		if (bitmap != null) {
			mAttachmentThumb.setImageBitmap(bitmap);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The pager also calls this by hand when it hides this step, which cancels a pending token
		// request. A running upload is not stopped here.
		if (mRequestHelper != null) {
			mRequestHelper.cancelRequest();
		}
		if (mWaitDialog != null) {
			mWaitDialog.dismiss();
		}
	}
}
