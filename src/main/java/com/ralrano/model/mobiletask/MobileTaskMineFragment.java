/*
 * Shows the user's own submission for a mobile task, either in a "classic" layout or in the MIDH
 * layout chosen by the app package, and opens its preview on tap. The view tree is built once in
 * onCreate and its widgets are bound in init. refreshList must then be called with the server's
 * array: it fills whichever layout is active from the first entry and keeps that entry in jsonObj.
 * onClick reads conf_url from jsonObj and fetches it through the shared request helper while a
 * cancellable wait dialog is shown. A successful response is handed as text to
 * MPSMobileTaskPreviewPager.
 */
package com.ralrano.model.mobiletask;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.appmsg.AppMsg;
import ralrano.core.appmsg.MsgHelper;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.RoundedImageView;

import org.json.JSONArray;
import org.json.JSONObject;

public class MobileTaskMineFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = "MobileTaskMineFragment";
	private LinearLayout mRootLayout;
	private RelativeLayout mMineLayout;
	private TextView mCreatetime, mCredit;
	private RoundedImageView mrRoundedImageView;
	private RatingBar mRatingBar;
	private LinearLayout mEmptylLayout;
	/**
	 * Modal wait dialog for the config fetch; cancelling it cancels the pending request through
	 * mRequestHelper.
	 */
	private MPSWaitDialog mDialog = null;
	private VolleyRequestHelper mRequestHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Inflated once here with no parent, so the same widgets, and the fields that point to
		// them, survive each time the fragment's view is recreated.
		mRootLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.mobiletask_mine_frame, null);
		init();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A view can have only one parent, so the cached root is detached from the previous
		// container before it is returned again; otherwise adding it to the new container would
		// throw.
		ViewGroup vgp = (ViewGroup) mRootLayout.getParent();
		if (null != vgp) {
			vgp.removeView(mRootLayout);
		}
		return mRootLayout;
	}

	private void init() {
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		mMineLayout = (RelativeLayout) mRootLayout.findViewById(R.id.rl_mine);
		mCreatetime = (TextView) mRootLayout.findViewById(R.id.plantask_createtime);
		mCredit = (TextView) mRootLayout.findViewById(R.id.plantask_credit);
		mrRoundedImageView = (RoundedImageView) mRootLayout.findViewById(R.id.plantask_mediaicon);
		mRatingBar = (RatingBar) mRootLayout.findViewById(R.id.plantask_ratingbar);
		mEmptylLayout = (LinearLayout) mRootLayout.findViewById(R.id.plantask_good_empty);
		mDialog = new MPSWaitDialog(getActivity(), ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
			@Override
			public void onCancel() {
				mRequestHelper.cancelRequest();
			}
		});

		// 传播型
		mClassicStyleLayout = (RelativeLayout) mRootLayout.findViewById(R.id.classic_style_layout);
		mMidhStyleLayout = (RelativeLayout) mRootLayout.findViewById(R.id.midh_style_layout);
		mClassicStyleLayout.setOnClickListener(this);
		mMidhStyleLayout.setOnClickListener(this);
		mMidhThumb = (ImageView) mRootLayout.findViewById(R.id.midh_mt_thumb);
		mMidhGoodIcon = (ImageView) mRootLayout.findViewById(R.id.midh_mt_good_icon);
		mMidhRatingBar = (RatingBar) mRootLayout.findViewById(R.id.midh_mt_ratingbar);
		mMidhHead = (RoundedImageView) mRootLayout.findViewById(R.id.midh_mt_head);
		mMidhDefaultHead = (TextView) mRootLayout.findViewById(R.id.midh_mt_head_default);
		mMidhUser = (TextView) mRootLayout.findViewById(R.id.midh_mt_user);
		mMidhUpdateTime = (TextView) mRootLayout.findViewById(R.id.midh_mt_updatetime);
		mMidhComment = (TextView) mRootLayout.findViewById(R.id.midh_mt_comment);
		// Only one of the two layouts is ever visible. refreshList repeats this same package test
		// to decide which widgets to fill, so the two checks must stay in step.
		if (AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage()) || AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())) {
			mClassicStyleLayout.setVisibility(View.GONE);
			mMidhStyleLayout.setVisibility(View.VISIBLE);
		} else {
			mClassicStyleLayout.setVisibility(View.VISIBLE);
			mMidhStyleLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPause() {
		// Any fetch started by onClick is cancelled when the fragment pauses.
		mRequestHelper.cancelRequest();
		super.onPause();
	}

	/**
	 * A null or empty array shows the empty placeholder and leaves jsonObj as it was from the last
	 * non-empty call. Otherwise only element 0 is displayed; later elements are ignored.
	 */
	public void refreshList(JSONArray jsonArr) {
		if (jsonArr == null || jsonArr.length() == 0) {
			mEmptylLayout.setVisibility(View.VISIBLE);
			mMineLayout.setVisibility(View.GONE);
		} else {
			mEmptylLayout.setVisibility(View.GONE);
			mMineLayout.setVisibility(View.VISIBLE);
			jsonObj = jsonArr.optJSONObject(0);
			if (AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage()) || AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())) {
				// 传播型
				// 缩略图
				String bigCover = jsonObj.optString("big_cover");
				MPSImageLoader.showHttpImageNotAnim(bigCover, mMidhThumb);
				// 推荐图标
				int isStandOut = jsonObj.optInt("is_standout", 0);
				if (isStandOut == 1) {
					mMidhGoodIcon.setVisibility(View.VISIBLE);
				} else {
					mMidhGoodIcon.setVisibility(View.GONE);
				}
				// 获得的星星数
				int score = jsonObj.optInt("scored", 0);
				mMidhRatingBar.setRating(score);
				// 用户信息
				JSONObject userInfoObj = jsonObj.optJSONObject("user_info") != null ? jsonObj.optJSONObject("user_info") : new JSONObject();
				String realName = userInfoObj.optString("real_name");
				String accountName = userInfoObj.optString("account_name");
				String showname = accountName;
				// A JSON null can come back from optString as the text "null", so it is treated
				// like an empty name. The real name wins; the account name is the fallback.
				if (!GeneralTools.isEmpty(realName) && !"null".equals(realName)) {
					showname = realName;
				}
				mMidhUser.setText(showname);
				// 用户头像
				String iconUrl = userInfoObj.optString("icon"); // 头像
				// With no usable icon URL, a text avatar built from the displayed name takes the
				// place of the image view.
				if (!GeneralTools.isEmpty(iconUrl) && !"null".equals(iconUrl)) {
					mMidhHead.setVisibility(View.VISIBLE);
					mMidhDefaultHead.setVisibility(View.GONE);
					MPSImageLoader.showHttpImageNotAnim(iconUrl, mMidhHead, R.drawable.user_default_icon);
				} else {
					mMidhHead.setVisibility(View.GONE);
					mMidhDefaultHead.setVisibility(View.VISIBLE);
					GeneralTools.showDefaultHeader(mMidhDefaultHead, showname, true);
				}
				// 最后更新时间
				JSONObject usertaskObj = jsonObj.optJSONObject("usertask") != null ? jsonObj.optJSONObject("usertask") : new JSONObject();
				String updateTime = usertaskObj.optString("last_update_time");
				// When the time is empty, the text view is not touched and keeps whatever it
				// showed before.
				if (!GeneralTools.isEmpty(updateTime)) {
					mMidhUpdateTime.setText(GKUtils.getFormatDate(getActivity(), updateTime));
				}
				// 评论
				String comments = jsonObj.optString("comment");
				// Trimming first means a comment made only of spaces also falls into the
				// placeholder branch below.
				if (comments != null)
					comments = comments.trim(); // 去掉首尾空格
				if (GeneralTools.isEmpty(comments) || "null".equals(comments) || "".equals(comments)) {
					mMidhComment.setText("无");
				} else {
					mMidhComment.setText(comments);
				}
			} else {
				String createTime = jsonObj.optString("create_time");
				mCreatetime.setText(GKUtils.getFormatDate(getActivity(), createTime));
				String big_cover = jsonObj.optString("big_cover");
				// The cover is loaded only when a URL is present, so an entry without one keeps
				// the previous image.
				if (!GeneralTools.isEmpty(big_cover))
					MPSImageLoader.showHttpImage(big_cover, mrRoundedImageView);
				int scored = jsonObj.optInt("scored");
				mRatingBar.setRating(scored);
				String comment = jsonObj.optString("comment");
				if (!GeneralTools.isEmpty(comment) && !"null".equals(comment)) {
					String comment_head = getActivity().getString(ralrano.core.R.string.plantask_comment_content_suffix);
					SpannableStringBuilder ssb = new SpannableStringBuilder(comment_head + comment);
					// Red is applied to a fixed-length prefix of the combined string, with a
					// different length for Chinese locales. SPAN_EXCLUSIVE_INCLUSIVE lets text
					// inserted at the span's end inherit the color.
					if (GeneralTools.isZh(getActivity())) {
						ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#d0021b")), 0, 3, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					} else {
						ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#d0021b")), 0, 8, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					}
					mCredit.setText(ssb);
				} else {
					// Without a comment, a fixed resource string is shown instead.
					mCredit.setText(ralrano.core.R.string.learn_record_marking_task);
				}
			}
		}
	}

	private RelativeLayout mClassicStyleLayout, mMidhStyleLayout;
	private RoundedImageView mMidhHead;
	private TextView mMidhDefaultHead, mMidhUser, mMidhUpdateTime, mMidhComment;
	private ImageView mMidhGoodIcon, mMidhThumb;
	private RatingBar mMidhRatingBar;
	/**
	 * Entry saved by refreshList; while it is null, taps on either layout do nothing.
	 */
	private JSONObject jsonObj;

	@Override
	public void onClick(View v) {
		// Repeated taps in quick succession are dropped, so only one fetch and dialog are started.
		if (GKUtils.isFastDoubleClick())
			return;
		if (v == mClassicStyleLayout || v == mMidhStyleLayout) {
			if (jsonObj != null) {
				String confUrl = jsonObj.optString("conf_url");
				// An empty or "null" URL never reaches the network and shows the
				// invalid-configuration message directly.
				if (!GeneralTools.isEmpty(confUrl) && !"null".equals(confUrl)) {
					mDialog.show();
					Response.Listener<String> success = new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							mDialog.dismiss();
							// The fetched text is passed unparsed as "net_conf"; the preview
							// screen interprets it.
							if (response != null) {
								Intent intent = new Intent(getActivity(), MPSMobileTaskPreviewPager.class);
								intent.putExtra("net_conf", response);
								intent.putExtra("title_res_id", ralrano.core.R.string.plantask_see_title);
								startActivity(intent);
							} else {
								MsgHelper.createComplexMsg(getActivity(), ralrano.core.R.string.plantask_comment_conf_invalid, AppMsg.STYLE_INFO, 2000, Gravity.TOP)
										.show();
							}
						}
					};
					Response.ErrorListener error = new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							mDialog.dismiss();
							if (error != null) {
								if (error.networkResponse != null) {
									int returnCode = error.networkResponse.statusCode;
									// 401 or 403 triggers the expired-token alert and returns
									// early, skipping the generic message below. Every other
									// error, including one without a network response, shows the
									// invalid-configuration message.
									if (returnCode == 401 || returnCode == 403) {
										LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
										return;
									}
								}
							}
							MsgHelper.createComplexMsg(getActivity(), ralrano.core.R.string.plantask_comment_conf_invalid, AppMsg.STYLE_INFO, 2000, Gravity.TOP)
									.show();
						}
					};
					mRequestHelper.getStringObject4Get(confUrl, AppConfig.HTTP_TIMEOUT, false, success, error);
				} else { // 网络配置有误
					MsgHelper.createComplexMsg(getActivity(), ralrano.core.R.string.plantask_comment_conf_invalid, AppMsg.STYLE_INFO, 2000, Gravity.TOP).show();
				}
			}
		}
	}

}
