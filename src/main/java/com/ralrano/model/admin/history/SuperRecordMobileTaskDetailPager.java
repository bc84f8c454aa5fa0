/*
 * An Android screen that lets a reviewer score, comment on and mark as standout one submitted
 * mobile task work, then sends that review to the server. onCreate reads the work from the
 * "edit_json_detail" extra, or from "mobiletask_detail" when the "isFromeJpush" flag is true. That
 * flag decides which of two JSON layouts every later read uses. initViews fills the name, cover,
 * rating, comment and standout state from that JSON and must run before initListeners, which wires
 * the length-limiting watcher, the clicks and the keyboard scrolling. The play icon fetches a
 * config and opens a preview. The complete button creates or updates the review, guarded by
 * mSubmiting, and onPause cancels any request in flight.
 */
package com.ralrano.model.admin.history;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.model.mobiletask.MPSMobileTaskPreviewPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.appmsg.AppMsg;
import ralrano.core.appmsg.MsgHelper;
import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class SuperRecordMobileTaskDetailPager extends BaseActivity implements View.OnClickListener{
	/**
	 * Passed to AppConfig.getRequestHelper to obtain the helper that sends and cancels this
	 * screen's requests.
	 */
	private static final String TAG = "RichTaskMark4Manager";

	private VolleyRequestHelper mRequestHelper;
	
	private ScrollView mRootView;
	/**
	 * Last root height seen by the global layout listener; it starts at 0, so the first layout
	 * counts as growth and scrolls to the top.
	 */
	private int mOldRootViewHeight;

	private ImageView mBack;
	private ImageView mPicture;
	private ImageView mPlayIcon;
	private ImageView mAddGoodBtn;
	private TextView mUsername;
	private TextView mGoodTv;
	private LinearLayout mGoodLayout;

	private TextView mMarking;
	private TextView mCompletedBtn;
	private RatingBar mRatingBar;
	private EditText mComment;
	private TextView mInputCountTip;

	private JSONObject mJsonObj;
	private String mJsonStr;
	private JSONObject mJpushObj;

	/**
	 * Limit in weighted units from calculateLength, where ASCII weighs half, so it allows up to
	 * 600 ASCII characters or 300 others.
	 */
	private static final int MAX_COUNT = 300;
	private MPSWaitDialog mDialog = null;
	/**
	 * True while a review request is in flight; cleared by either response callback and by onPause
	 * so the button works again.
	 */
	private boolean mSubmiting = false;

	/**
	 * Loaded from is_standout, flipped by taps on the standout layout, and sent as "1" or "0" on
	 * submit.
	 */
	private boolean mIsStandOut;
	private boolean mIsfromJpush;
	
	/**
	 * 计算edit中的字符长度，ASCII字符算半个，其他字符算一个.
	 *
	 * @param c
	 *            要计算的 CharSequence
	 * @return long 计算得到的长度值
	 */
	private long calculateLength(CharSequence c) {
		// Sums weights, then floors. For example "ab中" gives 0.5+0.5+1 = 2, while "abc" gives 1.5,
		// which floors to 1. Code 0 and anything from 127 up weigh one.
		double len = 0;
		for (int i = 0; i < c.length(); i++) {
			int tmp = (int) c.charAt(i);
			if (tmp > 0 && tmp < 127) {
				len += 0.5;
			} else {
				len++;
			}
		}
		return (long) Math.floor(len);
	}

	/**
	 * 计算剩余可输入字符数(每一个汉字算一个字符).
	 */
	private void calculateLeftCount() {
		mInputCountTip.setText(String.valueOf(MAX_COUNT - calculateInputCount()));
	}

	/**
	 * 计算当前已经输入的字符数(每一个汉字算一个字符).
	 *
	 * @return 计算得到的长度值
	 */
	private long calculateInputCount() {
		long result = calculateLength(mComment.getText().toString());
		return result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plantask_comment_manager);
		// When the flag is absent it defaults to false, and the edit-detail extra is used.
		mIsfromJpush = getIntent().getBooleanExtra("isFromeJpush", false);
		if(!mIsfromJpush){
			mJsonStr = getIntent().getStringExtra("edit_json_detail");
			if (!GeneralTools.isEmpty(mJsonStr)) {
				try {
					mJsonObj = new JSONObject(mJsonStr);
				} catch (JSONException e) {
					// A malformed string leaves mJsonObj null, so the detail display, play and
					// submit all do nothing.
					mJsonObj = null;
				}
			}
		}else{
			String detail = getIntent().getStringExtra("mobiletask_detail");
			if(!TextUtils.isEmpty(detail)){
				try {
					mJpushObj = new JSONObject(detail);
				} catch (JSONException e) {
					// Here too mJpushObj stays null on bad JSON, and every later use checks for
					// that.
					e.printStackTrace();
				}
			}
		}
		initViews();
		initListeners();
	}

	private TextWatcher mTextWatcher = new TextWatcher() {
		private int editStart;
		private int editEnd;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		@Override
		public void afterTextChanged(Editable s) {
			// The selection is captured first so that trimming can delete backwards from the
			// cursor.
			editStart = mComment.getSelectionStart();
			editEnd = mComment.getSelectionEnd();
			// The watcher detaches itself so its own deletions do not re-enter afterTextChanged.
			mComment.removeTextChangedListener(mTextWatcher);
			// Removes one character before the cursor per pass until the weight fits. For example,
			// at weight 300.0 typing "中" gives 301, so that character is deleted; typing "a" gives
			// 300.5, which floors to 300 and is kept.
			while (calculateLength(s.toString()) > MAX_COUNT) {
				s.delete(editStart - 1, editEnd);
				editStart--;
				editEnd--;
			}
			mComment.setSelection(editStart);
			mComment.addTextChangedListener(mTextWatcher);
			calculateLeftCount();
		}
	};

	protected void initViews() {
		// The helper is fetched before the wait dialog is built because the dialog's cancel
		// callback calls cancelRequest on it.
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, false,
				new MPSWaitDialog.OnDialogCancelListener() {
					@Override
					public void onCancel() {
						mRequestHelper.cancelRequest();
					}
				});
		mRootView = (ScrollView) findViewById(R.id.plantask_comment_root_view);
		
		mBack = (ImageView) findViewById(R.id.plan_back);
		mPicture = (ImageView) findViewById(R.id.plan_picture);
		mPlayIcon = (ImageView) findViewById(R.id.plan_play_icon);
		mAddGoodBtn = (ImageView) findViewById(R.id.plan_add_good_btn);
		mUsername = (TextView) findViewById(R.id.plan_username);
		mGoodTv = (TextView) findViewById(R.id.tv_ratingbar_good);
		mGoodLayout = (LinearLayout) findViewById(R.id.plan_add_good_layout);
		
		mMarking = (TextView) findViewById(R.id.plan_ismarking);
		mCompletedBtn = (TextView) findViewById(R.id.plan_complete_btn);
		mRatingBar = (RatingBar) findViewById(R.id.plan_ratingbar);
		mComment = (EditText) findViewById(R.id.plan_comment_edit);
		mInputCountTip = (TextView) findViewById(R.id.plan_comment_count_tip);
		mGoodLayout.setOnClickListener(this);
		
		// The screen always opens editable: the complete button is shown, the marking label is
		// hidden, and the rating, comment and standout toggle are enabled.
		mCompletedBtn.setVisibility(View.VISIBLE);
		mMarking.setVisibility(View.GONE);
		mGoodLayout.setEnabled(true);
		mRatingBar.setIsIndicator(false);
		mComment.setEnabled(true);
		mComment.setHint(ralrano.core.R.string.plantask_comment_edit_hint);
		
		if(!mIsfromJpush){
			showCommentDetail();
		}else{
			showJpushCommentDetail();
		}
	}

	/**
	 * Reads the name from "user_info" and the score, comments and standout flag from the first
	 * "its_reviews" entry. A missing object or array throws, and the catch leaves the remaining
	 * views at their defaults.
	 */
	private void showJpushCommentDetail() {
		try {
			if(mJpushObj!=null){
				JSONObject nameJson = mJpushObj.optJSONObject("user_info");
				final String realname = nameJson.optString("real_name");
				final String accountname = nameJson.optString("account_name");
				String showname = GeneralTools.isEmpty(realname) ? accountname : realname;
				mUsername.setText(showname);
				String bigCover = mJpushObj.optString("big_cover");
	            if (GeneralTools.isEmpty(bigCover)) {
	                mPicture.setImageResource(R.drawable.plantask_thumb_large);
	            } else {
	                MPSImageLoader.showHttpImage(bigCover, mPicture, 300, 300);
	            }
	            JSONObject jsonObject = mJpushObj.optJSONArray("its_reviews").getJSONObject(0);
	            int score = jsonObject.optInt("score");
	    		mRatingBar.setRating(score);
	    		String comment = jsonObject.optString("comments");
	    		mComment.setText(comment);
	    		int isStandout = jsonObject.optInt("is_standout");
	    		// Values other than 0 or 1 leave the default look and keep mIsStandOut false.
	    		if(isStandout == 0){
	    			mAddGoodBtn.setImageResource(R.drawable.ic_v4_mobile_do_grey);
	    			mGoodLayout.setBackgroundResource(R.drawable.ic_v4_mobile_grey_bg);
	    			mGoodTv.setTextColor(Color.parseColor("#666666"));
	    			mIsStandOut = false;
	    		}else if(isStandout == 1){
	    			mAddGoodBtn.setImageResource(R.drawable.ic_v4_mobile_do_red);
	    			mGoodLayout.setBackgroundResource(R.drawable.ic_v4_mobile_red_bg);
	    			mGoodTv.setTextColor(Color.parseColor("#e70834"));
	    			mIsStandOut = true;
	    		}
			}
		} catch (Exception e) {
		}
		
	}

	/**
	 * Reads the names from the top level and everything else from the "extra" object. Its keys are
	 * "scored" and "comment", unlike the "score" and "comments" keys of the push layout.
	 */
	private void showCommentDetail() {
		if (mJsonObj != null) {
			final String realname = mJsonObj.optString("real_name");
			final String accountname = mJsonObj.optString("account_name");
			String showname = GeneralTools.isEmpty(realname) ? accountname : realname;
			mUsername.setText(showname);
			String bigCover = mJsonObj.optJSONObject("extra").optString("big_cover");
            if (GeneralTools.isEmpty(bigCover)) {
                mPicture.setImageResource(R.drawable.plantask_thumb_large);
            } else {
                MPSImageLoader.showHttpImage(bigCover, mPicture, 300, 300);
            }
            int score = mJsonObj.optJSONObject("extra").optInt("scored");
    		mRatingBar.setRating(score);
    		String comment = mJsonObj.optJSONObject("extra").optString("comment");
    		mComment.setText(comment);
    		int isStandout = mJsonObj.optJSONObject("extra").optInt("is_standout");
    		if(isStandout == 0){
    			mAddGoodBtn.setImageResource(R.drawable.ic_v4_mobile_do_grey);
    			mGoodLayout.setBackgroundResource(R.drawable.ic_v4_mobile_grey_bg);
    			mGoodTv.setTextColor(Color.parseColor("#666666"));
    			mIsStandOut = false;
    		}else if(isStandout == 1){
    			mAddGoodBtn.setImageResource(R.drawable.ic_v4_mobile_do_red);
    			mGoodLayout.setBackgroundResource(R.drawable.ic_v4_mobile_red_bg);
    			mGoodTv.setTextColor(Color.parseColor("#e70834"));
    			mIsStandOut = true;
    		}
		}
	}

	protected void initListeners() {
		mComment.addTextChangedListener(mTextWatcher);
		// Puts the cursor after the loaded comment so the watcher's backward deletion trims from
		// the end.
		mComment.setSelection(mComment.length());
		// Sets the counter once for the loaded text, since the watcher only fires on later edits.
		calculateLeftCount();
		mBack.setOnClickListener(this);
		mPlayIcon.setOnClickListener(this);
		mAddGoodBtn.setOnClickListener(this);
		mCompletedBtn.setOnClickListener(this);
	
		// Scroll to the bottom when the keyboard shrinks the view, back to top when it grows
		mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						int newRootViewHeight = mRootView.getHeight();
						if (newRootViewHeight > mOldRootViewHeight) {
							mRootView.scrollTo(0, 0);
						} else if (newRootViewHeight < mOldRootViewHeight) {
							// ScrollView clamps the offset, so Integer.MAX_VALUE lands exactly at
							// the bottom.
							mRootView.scrollTo(0, Integer.MAX_VALUE);
						}
						mOldRootViewHeight = newRootViewHeight;
					}
				});
	}

	@Override
	public void onClick(View v) {
		// Clicks that GKUtils.isFastDoubleClick flags are ignored entirely.
		if(!GKUtils.isFastDoubleClick()){
			if (v == mBack) {
				finish();
			} else if (v == mPlayIcon) {
				// The config URL lives under "extra" in the edit layout but at the top level of
				// the push object.
				String confUrl = null;
				if(!mIsfromJpush){
					if (mJsonObj != null) {
						confUrl = mJsonObj.optJSONObject("extra").optString("conf_url");
					}
				}else{
					if(mJpushObj!=null){
						confUrl = mJpushObj.optString("conf_url");
					}
				}
				// org.json's optString turns a JSON null into the text "null", so that value is
				// rejected along with an empty one.
				if (GeneralTools.isEmpty(confUrl) || "null".equals(confUrl)) {
					GeneralTools.showToast(this, ralrano.core.R.string.plantask_comment_conf_invalid);
					return;
				}
				mDialog.show();
				Response.Listener<String> success = new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						mDialog.dismiss();
						if (response != null) {
							Intent intent = new Intent(SuperRecordMobileTaskDetailPager.this, MPSMobileTaskPreviewPager.class);
							intent.putExtra("title_res_id",ralrano.core.R.string.plantask_see_title);
							// The raw response body is handed to the preview screen as "net_conf".
							intent.putExtra("net_conf", response);
							startActivity(intent);
						} else {
							GeneralTools.showToast(SuperRecordMobileTaskDetailPager.this, ralrano.core.R.string.plantask_comment_conf_invalid);
						}
					}
				};
				Response.ErrorListener error = new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						mDialog.dismiss();
						if (error != null && error.networkResponse != null) {
							int statusCode = error.networkResponse.statusCode;
							// Status 401 or 403 triggers the token-expired alert instead of the
							// generic toast.
							if (statusCode == 401 || statusCode == 403) {
								LogicUtils.getInstance().showAlertAfterTokenExpired(SuperRecordMobileTaskDetailPager.this);
								return;
							}
						}
						GeneralTools.showToast(SuperRecordMobileTaskDetailPager.this, ralrano.core.R.string.plantask_comment_conf_invalid);
					}
				};
				mRequestHelper.getStringObject4Get(confUrl,AppConfig.HTTP_TIMEOUT, false, success, error);
			} else if (v == mGoodLayout){
				// Only changes local state and the look of the toggle; the server learns the value
				// on submit.
				mIsStandOut = !mIsStandOut;
				if (mIsStandOut) {
		            mAddGoodBtn.setImageResource(R.drawable.ic_v4_mobile_do_red);
		            mGoodLayout.setBackgroundResource(R.drawable.ic_v4_mobile_red_bg);
		            mGoodTv.setTextColor(Color.parseColor("#e70834"));
					GeneralTools.showToast(this, ralrano.core.R.string.plantask_comment_add_good, Gravity.CENTER);
		        } else {
		            mAddGoodBtn.setImageResource(R.drawable.ic_v4_mobile_do_grey);
		            mGoodLayout.setBackgroundResource(R.drawable.ic_v4_mobile_grey_bg);
		            mGoodTv.setTextColor(Color.parseColor("#666666"));
					GeneralTools.showToast(this, ralrano.core.R.string.plantask_comment_remove_good, Gravity.CENTER);
		        }
			} else if (v == mCompletedBtn) {
				// Ignores taps while a submission is still pending.
				if (mSubmiting) {
					return;
				}
				submitComment();
			} 
		}
	}

	private void submitComment() {
		// Does nothing when the JSON for the active source failed to load.
		if (mIsfromJpush ? mJpushObj == null : mJsonObj == null) {
			return;
		}
		mSubmiting = true;
		Map<String, Object> params = new HashMap<String, Object>();
		if (mIsfromJpush) {
			// The reviewer comes from the stored "u_id" preference for push entries, but from the
			// JSON "user" field otherwise.
			params.put("work",mJpushObj.optString("id"));
	        params.put("reviewer", Preferences.getString("u_id",""));
		} else {
			params.put("work", mJsonObj.optJSONObject("extra").optString("id"));
	        params.put("reviewer", mJsonObj.optInt("user"));
		}
		
		// The rating is truncated, so 3.5 stars is sent as "3".
		params.put("score", "" + (int) mRatingBar.getRating());
		params.put("is_standout", mIsStandOut ? "1" : "0");
		params.put("comments", mComment.getText().toString().trim());
		mDialog.show();
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mSubmiting = false;
				mDialog.dismiss();
				MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(SuperRecordMobileTaskDetailPager.this);
				builder.setTitle(ralrano.core.R.string.dialog_general_title);
				builder.setMessage(ralrano.core.R.string.plantask_comment_success);
				builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm,
						new MPSAlertInterface.PositiveClickListener() {
							@Override
							public void onPositiveClick(Dialog dlg) {
								dlg.dismiss();
								Intent intent = new Intent();
								// RESULT_OK is returned only after the user confirms the success
								// dialog.
								setResult(RESULT_OK, intent);
								finish();
							}
						});
				builder.create().show();
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mSubmiting = false;
				mDialog.dismiss();
				// With no network response a failure message is shown. Other status codes besides
				// 401 or 403 only clear the flag and dismiss the dialog.
				if (error == null || error.networkResponse == null) {
					MsgHelper.createComplexMsg(SuperRecordMobileTaskDetailPager.this,
							ralrano.core.R.string.plantask_comment_failed,
							AppMsg.STYLE_INFO, 2000,Gravity.TOP).show();
					return;
				}
				int statusCode = error.networkResponse.statusCode;
				if (statusCode == 401 || statusCode == 403) {
					LogicUtils.getInstance().showAlertAfterTokenExpired(
							SuperRecordMobileTaskDetailPager.this);
				} 
			}
		};
		// An empty or "null" review id means no review exists yet, so the request POSTs to create
		// one. Otherwise it PUTs to the review's own URL, for example
		// "mobile/mobiletaskworkreview/42/".
		String reviewId = "";
		if(mIsfromJpush){
			try {
				// Any failure leaves reviewId empty, which falls back to the POST path.
				reviewId = mJpushObj.optJSONArray("its_reviews").getJSONObject(0).optString("id");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			reviewId = mJsonObj.optJSONObject("extra").optString("review_id");
		}
		if(GeneralTools.isEmpty(reviewId) || "null".equals(reviewId)){
			mRequestHelper.getJSONObject4PostWithJsonParam(AppConfig.getHost() + "mobile/mobiletaskworkreview/", params, AppConfig.HTTP_TIMEOUT, true, success, error);
		}else{
			mRequestHelper.getJSONObject4Put(AppConfig.getHost()+ "mobile/mobiletaskworkreview/"+ reviewId +"/", params, AppConfig.HTTP_TIMEOUT, true, success, error);
		}
	}

	@Override
	protected void onPause() {
		// Cancels any pending request and resets the submit guard and dialog so the screen is
		// usable again when it resumes.
		mRequestHelper.cancelRequest();
		mSubmiting = false;
		mDialog.dismiss();
		super.onPause();
	}

}
