/*
 * Turns each JSON history record into one list row, picking the row layout from the model/feature
 * pair fixed at construction. Model 0 with feature 0 shows a cover image with a star rating, model
 * 4 with feature 16 shows a score, and any other pair shows only the name and organisation.
 * getView reuses rows through a ViewHolder kept in the view's tag, so each branch sets the
 * visibility of every section it switches. In the 0/0 layout, when the app package matches either
 * MIDH constant, a richer user block with avatar, standout icon, time and comment replaces the
 * classic one.
 */
package com.ralrano.model.admin.history;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.MPSImageLoader;

import ralrano.core.component.RoundedImageView;

import java.util.List;

import org.json.JSONObject;

public class SuperHistoryTabAdapter extends ArrayAdapter<JSONObject> {
	private Context mContext;

	/**
	 * mModel and mFeature never change after construction; getView uses them to pick the layout
	 * and isEnabled uses them for clickability.
	 */
	private int mModel;
	private int mFeature;

	public SuperHistoryTabAdapter(Context context, List<JSONObject> list, int model, int feature) {
		super(context, 0, list);
		this.mContext = context;
		this.mModel = model;
		this.mFeature = feature;
	}
	
	/**
	 * Rows are enabled only for model 0 with feature 0; for every other pair ListView treats the
	 * rows as disabled and does not deliver item clicks for them.
	 */
	@Override
	public boolean isEnabled(int position) {
		if (mModel == 0 && mFeature == 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup arg2) {
		final ViewHolder viewHolder;
		final JSONObject jsonObj = getItem(position);

		// On the first use of a row, the layout is inflated and every child view is looked up
		// once; recycled rows take the cached holder from the tag instead.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.v4_super_history_tab_list_item, null);
			viewHolder.mThumbLayout = (LinearLayout) convertView.findViewById(R.id.super_history_thumb_layout);
			viewHolder.mScoreLayout = (RelativeLayout) convertView.findViewById(R.id.super_history_score_layout);
			viewHolder.mExamScore = (TextView) convertView.findViewById(R.id.super_history_score);
			viewHolder.mExamScoreUnit = (TextView) convertView.findViewById(R.id.super_history_score_unit);
			viewHolder.mCoverThumb = (ImageView) convertView.findViewById(R.id.super_history_thumb);
			viewHolder.mRatingbar = (RatingBar) convertView.findViewById(R.id.super_history_ratingbar);
			viewHolder.mUserName = (TextView) convertView.findViewById(R.id.super_history_user);
			viewHolder.mOrgName = (TextView) convertView.findViewById(R.id.super_history_org);
			viewHolder.mMobileTaskGoodIcon = (ImageView) convertView.findViewById(R.id.mobiletask_good_icon);
			viewHolder.mClassicUserLayout = (LinearLayout) convertView.findViewById(R.id.classic_user_layout);
			viewHolder.mMobiletaskUserLayout = (RelativeLayout) convertView.findViewById(R.id.mobiletask_user_layout);
			viewHolder.mMobileTaskUserName = (TextView) convertView.findViewById(R.id.mobiletask_history_user);
			viewHolder.mMobileTaskUpdateTime = (TextView) convertView.findViewById(R.id.mobiletask_history_updatetime);
			viewHolder.mMobileTaskComments = (TextView) convertView.findViewById(R.id.mobiletask_history_comments);
			viewHolder.mMobileTaskHead = (RoundedImageView) convertView.findViewById(R.id.mobiletask_history_head);
			viewHolder.mMobileTaskDefaultHead = (TextView) convertView.findViewById(R.id.mobiletask_history_head_default);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// A null record leaves the view as it was, so a recycled row keeps whatever it last
		// showed.
		if (jsonObj != null) {
			String accountName = jsonObj.optString("account_name");
			String realName = jsonObj.optString("real_name");
			String orgName = jsonObj.optString("org_name");
			// optString returns the text "null" for a JSON null value, so that is treated like an
			// empty name. For example, real_name null with account_name "u1" shows "u1".
			if (!GeneralTools.isEmpty(realName) && !"null".equals(realName)) {
				viewHolder.mUserName.setText(realName);
			} else {
				viewHolder.mUserName.setText(accountName);
			}
			viewHolder.mOrgName.setText(orgName);

			if (mModel == 0 && mFeature == 0) {
				viewHolder.mThumbLayout.setVisibility(View.VISIBLE);
				viewHolder.mScoreLayout.setVisibility(View.GONE);
				
				JSONObject extraObj = jsonObj.optJSONObject("extra");
				String bigCover = extraObj.optString("big_cover");
				// scored is read as an int, defaulting to 0, and used directly as the number of
				// stars: scored 3 gives three stars.
				int score = extraObj.optInt("scored", 0);
				MPSImageLoader.showHttpImageNotAnim(bigCover, viewHolder.mCoverThumb);
				viewHolder.mRatingbar.setRating(score);
				
				// The user block is chosen by the app package, so the same adapter shows different
				// rows in different builds.
				if (AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage()) 
						|| AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())) {
					viewHolder.mClassicUserLayout.setVisibility(View.GONE);
					viewHolder.mMobiletaskUserLayout.setVisibility(View.VISIBLE);
					
					// The display name follows the same real-name-else-account rule as above; it
					// is also the text that the default avatar is built from.
					String showname = accountName;
					if (!GeneralTools.isEmpty(realName) && !"null".equals(realName)) {
						showname = realName;
					}
					viewHolder.mMobileTaskUserName.setText(showname);
					
					String iconUrl = jsonObj.optString("icon");
					// If an icon URL is present, the image avatar is loaded with a default
					// drawable. Otherwise the text avatar is shown, generated from the display
					// name.
					if (!GeneralTools.isEmpty(iconUrl) && !"null".equals(iconUrl)) {
						viewHolder.mMobileTaskHead.setVisibility(View.VISIBLE);
						viewHolder.mMobileTaskDefaultHead.setVisibility(View.GONE);
						MPSImageLoader.showHttpImageNotAnim(iconUrl, viewHolder.mMobileTaskHead, R.drawable.user_default_icon);
					} else {
						viewHolder.mMobileTaskHead.setVisibility(View.GONE);
						viewHolder.mMobileTaskDefaultHead.setVisibility(View.VISIBLE);
						GeneralTools.showDefaultHeader(viewHolder.mMobileTaskDefaultHead, showname, true);
					}
					
					// Only the exact value 1 shows the standout icon; a missing key reads as 0 and
					// hides it.
					int isGoodStand = extraObj.optInt("is_standout", 0);
					if (isGoodStand == 1) {
						viewHolder.mMobileTaskGoodIcon.setVisibility(View.VISIBLE);
					} else {
						viewHolder.mMobileTaskGoodIcon.setVisibility(View.GONE);
					}
					
					String createTime = extraObj.optString("create_time");
					// The time text is set only when create_time is non-empty; otherwise the view
					// keeps its earlier text.
					if (!GeneralTools.isEmpty(createTime)) {
						viewHolder.mMobileTaskUpdateTime.setText(GKUtils.getFormatDate(mContext, createTime));
					}
					
					// The comment is trimmed before the checks, so whitespace-only text, a missing
					// key or a JSON null all show the fixed placeholder.
					String comments = extraObj.optString("comment");
					if (comments != null) {
						comments = comments.trim();
					}
					if (GeneralTools.isEmpty(comments) || "null".equals(comments) || "".equals(comments)) {
						viewHolder.mMobileTaskComments.setText("无");
					} else {
						viewHolder.mMobileTaskComments.setText(comments);
					}
					
				} else {
					viewHolder.mClassicUserLayout.setVisibility(View.VISIBLE);
					viewHolder.mMobiletaskUserLayout.setVisibility(View.GONE);
				}
			} else if (mModel == 4 && mFeature == 16) {
				viewHolder.mThumbLayout.setVisibility(View.GONE);
				viewHolder.mScoreLayout.setVisibility(View.VISIBLE);
				viewHolder.mClassicUserLayout.setVisibility(View.VISIBLE);
				viewHolder.mMobiletaskUserLayout.setVisibility(View.GONE);
				
				JSONObject extraObj = jsonObj.optJSONObject("extra");
				// The score is read as a string and shown exactly as the server sent it.
				String score = extraObj.optString("score");
				viewHolder.mExamScore.setText(score);
				// The unit label is hidden when GeneralTools.isZh is false; nothing in this method
				// makes it visible again.
				if (!GeneralTools.isZh(mContext)) {
					viewHolder.mExamScoreUnit.setVisibility(View.GONE);
				}
			} else {
				viewHolder.mThumbLayout.setVisibility(View.GONE);
				viewHolder.mScoreLayout.setVisibility(View.GONE);
				viewHolder.mClassicUserLayout.setVisibility(View.VISIBLE);
				viewHolder.mMobiletaskUserLayout.setVisibility(View.GONE);
			}
		}

		return convertView;
	}

	/**
	 * Holds the child views of one inflated row so that recycled rows skip the findViewById
	 * lookups.
	 */
	private class ViewHolder {
		LinearLayout mThumbLayout;
		RelativeLayout mScoreLayout;
		TextView mExamScore;
		TextView mExamScoreUnit;
		ImageView mCoverThumb;
		RatingBar mRatingbar;
		TextView mUserName;
		TextView mOrgName;
		ImageView mMobileTaskGoodIcon;
		LinearLayout mClassicUserLayout;
		RelativeLayout mMobiletaskUserLayout;
		TextView mMobileTaskUserName;
		TextView mMobileTaskUpdateTime;
		TextView mMobileTaskComments;
		RoundedImageView mMobileTaskHead;
		TextView mMobileTaskDefaultHead;
	}

}
