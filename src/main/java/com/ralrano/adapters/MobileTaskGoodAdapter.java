/*
 * Binds JSON records of marked task submissions to list rows, choosing at bind time between two
 * layouts held in the same inflated row. When the app package is one of the two MIDH packages, the
 * row shows a cover image, a standout badge, a star score, the user's name and either an avatar or
 * a lettered default header, an update time and the trimmed comment. Otherwise the classic layout
 * shows the user name, creation time, cover, score and a prefixed, partly coloured comment. Each
 * row's child views are looked up once and cached in a holder stored as the view tag, so recycled
 * rows skip the lookups.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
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

public class MobileTaskGoodAdapter extends ArrayAdapter<JSONObject> {
	private Context mContext;
	private LayoutInflater mInflater;
	private boolean isMine = false;
	/**
	 * isMine is fixed for the adapter's life, and when true the classic layout hides the user name
	 * on every row.
	 */
	public MobileTaskGoodAdapter(Context context, List<JSONObject> jsonobjs, boolean isMine) {
		super(context, 0, jsonobjs);
		this.mContext = context;
		this.isMine = isMine;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final JSONObject jsonObj = getItem(position);
		ViewHolder viewHolder;
		// A row is inflated and its views cached only when no recycled view is offered; a recycled
		// row reuses the holder saved in its tag, so each field shown must be set again on every
		// bind.
		if(convertView == null){
			viewHolder = new ViewHolder();
			convertView = (View)mInflater.inflate(R.layout.mobiletask_good_items,null);
			viewHolder.username = (TextView)convertView.findViewById(R.id.plantask_username);
			viewHolder.createtime = (TextView)convertView.findViewById(R.id.plantask_createtime);
			viewHolder.credit = (TextView)convertView.findViewById(R.id.plantask_credit);
			viewHolder.mediaIcon = (RoundedImageView)convertView.findViewById(R.id.plantask_mediaicon);
			viewHolder.ratingbar = (RatingBar)convertView.findViewById(R.id.plantask_ratingbar);
			
			viewHolder.mClassicStyleLayout  = (LinearLayout)convertView.findViewById(R.id.classic_standout_layout);
			viewHolder.mMidhStyleLayout = (RelativeLayout)convertView.findViewById(R.id.midh_standout_layout);
			
			viewHolder.mMidhThumb = (ImageView)convertView.findViewById(R.id.midh_standout_mt_thumb);
			viewHolder.mMidhGoodIcon = (ImageView)convertView.findViewById(R.id.midh_standout_mt_good_icon);
			viewHolder.mMidhRatingBar = (RatingBar)convertView.findViewById(R.id.midh_standout_mt_ratingbar);
			viewHolder.mMidhHead = (RoundedImageView)convertView.findViewById(R.id.midh_standout_mt_head);
			viewHolder.mMidhDefaultHead = (TextView)convertView.findViewById(R.id.midh_standout_mt_head_default);
			viewHolder.mMidhUser = (TextView)convertView.findViewById(R.id.midh_standout_mt_user);
			viewHolder.mMidhUpdateTime =(TextView)convertView.findViewById(R.id.midh_standout_mt_updatetime);
			viewHolder.mMidhComment = (TextView)convertView.findViewById(R.id.midh_standout_mt_comment);

			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		// Any exception while binding is only logged, and the row is returned with whatever was
		// bound so far. A missing user_info or usertask object is read as empty.
		try{
			
			// The package check runs on every bind and decides which of the two layouts is
			// visible; the other is set GONE, so only one shows even on a recycled row.
			if (AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage()) || AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())) {
				viewHolder.mClassicStyleLayout.setVisibility(View.GONE);
				viewHolder.mMidhStyleLayout.setVisibility(View.VISIBLE);

				String bigCover = jsonObj.optString("big_cover");
				MPSImageLoader.showHttpImageNotAnim(bigCover, viewHolder.mMidhThumb);
				
				int isStandOut = jsonObj.optInt("is_standout", 0);
				// Only an is_standout of exactly 1 shows the badge; a missing field defaults to 0,
				// and any other value hides it.
				if (isStandOut == 1) {
					viewHolder.mMidhGoodIcon.setVisibility(View.VISIBLE);
				}else{
					viewHolder.mMidhGoodIcon.setVisibility(View.GONE);
				}
				
				int score = jsonObj.optInt("scored", 0);
				viewHolder.mMidhRatingBar.setRating(score);
				
				// A missing user_info falls back to an empty object, so the optString reads below
				// return empty strings instead of failing.
				JSONObject userInfoObj = jsonObj.optJSONObject("user_info") != null ? jsonObj.optJSONObject("user_info") : new JSONObject();
				final String realName = userInfoObj.optString("real_name");
				String accountName = userInfoObj.optString("account_name");
                final String showname;
				// A real name that is empty or is the literal text "null" gives way to the account
				// name.
				if (GeneralTools.isEmpty(realName)|| "null".equals(realName)) {
					showname = accountName;
				}else{
					showname = realName;
				}
				viewHolder.mMidhUser.setText(showname);
				
                
				String iconUrl = userInfoObj.optString("icon");
				// With a usable icon URL the rounded image is loaded with the default user icon as
				// its fallback; otherwise the text header is shown and built from the display name
				// chosen above.
				if (!GeneralTools.isEmpty(iconUrl) && !"null".equals(iconUrl)) {
					viewHolder.mMidhHead.setVisibility(View.VISIBLE);
					viewHolder.mMidhDefaultHead.setVisibility(View.GONE);
					MPSImageLoader.showHttpImageNotAnim(iconUrl, viewHolder.mMidhHead, R.drawable.user_default_icon);
				}else{
					viewHolder.mMidhHead.setVisibility(View.GONE);
					viewHolder.mMidhDefaultHead.setVisibility(View.VISIBLE);
					GeneralTools.showDefaultHeader(viewHolder.mMidhDefaultHead, showname, true);
				}
				
				String updateTime = jsonObj.optJSONObject("usertask") != null ? jsonObj.optJSONObject("usertask").optString("last_update_time") : "";
				if (!GeneralTools.isEmpty(updateTime)) {
					viewHolder.mMidhUpdateTime.setText(GKUtils.getFormatDate(mContext, updateTime));
				}
				
				// The comment is trimmed first, so one made only of spaces counts as empty and the
				// fixed placeholder text is shown instead.
				String comments = jsonObj.optString("comment");
				if(comments!=null){
					comments =comments.trim();
				}
				if (!GeneralTools.isEmpty(comments) && !"null".equals(comments)&& !"".equals(comments)) {
					viewHolder.mMidhComment.setText(comments);
				}else {
					viewHolder.mMidhComment.setText("无");
				}
				
			}else{
				viewHolder.mClassicStyleLayout.setVisibility(View.VISIBLE);
				viewHolder.mMidhStyleLayout.setVisibility(View.GONE);
				
				if(isMine){
					viewHolder.username.setVisibility(View.GONE);
				} else {
					viewHolder.username.setVisibility(View.VISIBLE);
					// Unlike the MIDH branch, here only an empty real name falls back to the
					// account name, and a missing user_info gives an empty name.
					String realname = jsonObj.optJSONObject("user_info") != null ? jsonObj.optJSONObject("user_info").optString("real_name") : "";
					String accountname = jsonObj.optJSONObject("user_info") != null ? jsonObj.optJSONObject("user_info").optString("account_name") : "";
					if(GeneralTools.isEmpty(realname))
						realname = accountname;
					viewHolder.username.setText(realname);
				}
				
				String createTime = jsonObj.optString("create_time");
				viewHolder.createtime.setText(GKUtils.getFormatDate(mContext, createTime));
				String big_cover = jsonObj.optString("big_cover");
				// The image is cleared when there is no URL, so a recycled row does not keep the
				// previous item's picture.
				if(!GeneralTools.isEmpty(big_cover)){
					MPSImageLoader.showHttpImage(big_cover, viewHolder.mediaIcon);
				}else{
					viewHolder.mediaIcon.setImageDrawable(null);
				}
				
				int scored = jsonObj.optInt("scored");
				viewHolder.ratingbar.setRating(scored);
				String comment = jsonObj.optString("comment");

				// The comment follows a localized prefix, and the colour span covers characters 0
				// to 3 when GeneralTools.isZh is true and 0 to 8 otherwise, counted from the start
				// of the prefix.
				if (!GeneralTools.isEmpty(comment) && !"null".equals(comment)) {
					String comment_summary = mContext.getResources().getString(ralrano.core.R.string.plantask_comment_content_suffix);
					SpannableStringBuilder totalSpan = new SpannableStringBuilder(comment_summary + comment);
					if (GeneralTools.isZh(mContext)) {
						totalSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#d0021b")), 0, 3,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);// 换色
					}else {
						totalSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#d0021b")), 0, 8,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);// 换色
					}
					viewHolder.credit.setText(totalSpan);
				}else {
					// With no comment, the row shows a fixed string resource in place of the
					// prefixed text.
					viewHolder.credit.setText(ralrano.core.R.string.learn_record_marking_task);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return convertView;
	}
	/**
	 * Holds the child views of both layouts for one row; the plain fields serve the classic layout
	 * and the mMidh fields the MIDH layout.
	 */
	private class ViewHolder{
		private TextView username;
		private TextView createtime;
		private TextView credit;
		private RoundedImageView mediaIcon;
		private RatingBar ratingbar;		
	 
		private LinearLayout mClassicStyleLayout;
		private RelativeLayout mMidhStyleLayout;

		private ImageView mMidhThumb;
		private ImageView mMidhGoodIcon;
		private RatingBar mMidhRatingBar;
		private RoundedImageView mMidhHead;
		private TextView mMidhDefaultHead;
		private TextView mMidhUser;
		
	 
		private TextView mMidhUpdateTime;
		private TextView mMidhComment;
		
	}
}
