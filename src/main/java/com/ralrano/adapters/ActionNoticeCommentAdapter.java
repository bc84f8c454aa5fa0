/*
 * Shows notice comments using the row layout and holder type of NewsCommentAdapter.
 * NewsCommentAdapter.bindUser fills in the writer's name and avatar, so both lists show users the
 * same way. Unlike the news list, the comment text is set as plain text, without turning emoji
 * codes into images.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;

import ralrano.core.component.RoundedImageView;

import java.util.List;

import org.json.JSONObject;

/**
 * Binds the comments of a notice, in the same row as news comments: writer from "user_info",
 * time from "create_time" and the plain text of "comment".
 */
public class ActionNoticeCommentAdapter extends ArrayAdapter<JSONObject> {

    private Context mContext;

    public ActionNoticeCommentAdapter(Context context, List<JSONObject> objects) {
        super(context, 0, objects);
        this.mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // This borrows NewsCommentAdapter's holder, so the ids looked up below must match both
        // news_comment_list_item and the fields that bindUser writes.
        NewsCommentAdapter.ViewHolder holder;
        if (convertView == null) {
            holder = new NewsCommentAdapter.ViewHolder();
            convertView = View.inflate(mContext, R.layout.news_comment_list_item, null);
            holder.header = (RoundedImageView) convertView.findViewById(R.id.comment_headphoto);
            holder.defaultHeader = (TextView) convertView.findViewById(R.id.comment_headphoto_default);
            holder.userName = (TextView) convertView.findViewById(R.id.comment_user_name);
            holder.time = (TextView) convertView.findViewById(R.id.comment_time);
            holder.content = (TextView) convertView.findViewById(R.id.comment_content);
            convertView.setTag(holder);
        } else {
            holder = (NewsCommentAdapter.ViewHolder) convertView.getTag();
        }

        JSONObject jsonObj = getItem(position);
        if (jsonObj != null) {
            NewsCommentAdapter.bindUser(mContext, holder, jsonObj.optJSONObject("user_info"));

            String createTime = jsonObj.optString("create_time");
            // For a JSON null, optString returns the text "null". Both an empty time and that text
            // therefore blank the field instead of being passed to the date formatter.
            if (GeneralTools.isEmpty(createTime) || "null".equals(createTime)) {
                holder.time.setText("");
            } else {
                holder.time.setText(GKUtils.getFormatDate(mContext, createTime));
            }

            String comment = jsonObj.optString("comment");
            // Without this check, a JSON null comment would show as the word null.
            holder.content.setText("null".equals(comment) ? "" : comment);
        }
        return convertView;
    }
}
