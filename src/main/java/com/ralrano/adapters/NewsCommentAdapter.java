/*
 * Shows news comments in news_comment_list_item rows through a cached holder. The holder and
 * bindUser are package-visible so that ActionNoticeCommentAdapter can reuse them. getView fills in
 * the writer through bindUser, then the formatted time, then the comment text, where
 * FaceConversionUtil turns emoji codes into images sized to the text. bindUser is static and keeps
 * no state, taking the context and the holder on each call.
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
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.views.emoji.FaceConversionUtil;

import ralrano.core.component.RoundedImageView;

import java.util.List;

import org.json.JSONObject;

/**
 * Binds the comments of one news item. Each comment holds its text under "comment", its time
 * under "create_time" and its writer under "user_info" ("real_name", "account_name", "icon").
 * Emoji codes in the text, as typed with the MIDH emoji picker, show as their images.
 */
public class NewsCommentAdapter extends ArrayAdapter<JSONObject> {

    private Context mContext;

    public NewsCommentAdapter(Context context, List<JSONObject> objects) {
        super(context, 0, objects);
        this.mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.news_comment_list_item, null);
            holder.header = (RoundedImageView) convertView.findViewById(R.id.comment_headphoto);
            holder.defaultHeader = (TextView) convertView.findViewById(R.id.comment_headphoto_default);
            holder.userName = (TextView) convertView.findViewById(R.id.comment_user_name);
            holder.time = (TextView) convertView.findViewById(R.id.comment_time);
            holder.content = (TextView) convertView.findViewById(R.id.comment_content);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        JSONObject jsonObj = getItem(position);
        if (jsonObj != null) {
            // optJSONObject gives null when "user_info" is missing or is not an object. In that
            // case bindUser shows an empty name and a text avatar.
            bindUser(mContext, holder, jsonObj.optJSONObject("user_info"));

            String createTime = jsonObj.optString("create_time");
            if (GeneralTools.isEmpty(createTime) || "null".equals(createTime)) {
                holder.time.setText("");
            } else {
                holder.time.setText(GKUtils.getFormatDate(mContext, createTime));
            }

            String comment = jsonObj.optString("comment");
            // optString returns a JSON null comment as the word null, so it is cleared before
            // conversion.
            if ("null".equals(comment)) {
                comment = "";
            }
            // The emoji images are given the content view's text size in pixels, so they scale
            // with the text around them.
            int emojiSize = (int) holder.content.getTextSize();
            holder.content.setText(FaceConversionUtil.getInstace().getExpressionString(mContext, comment, emojiSize));
        }
        return convertView;
    }

    /**
     * Shows the writer's name (real name, else account name) and avatar, or a text avatar made
     * from the name when there is no icon.
     */
    static void bindUser(Context context, ViewHolder holder, JSONObject user) {
        // Both values start empty, so a missing user or missing fields still overwrite the
        // recycled row's old name and avatar.
        String showName = "";
        String icon = "";
        if (user != null) {
            showName = user.optString("real_name");
            // The account name is used only when the real name is empty or the text "null".
            // optString never returns null, so only the literal "null" has to be cleared
            // afterwards.
            if (GeneralTools.isEmpty(showName) || "null".equals(showName)) {
                showName = user.optString("account_name");
            }
            if ("null".equals(showName)) {
                showName = "";
            }
            icon = user.optString("icon");
        }
        holder.userName.setText(showName);
        // After each call, exactly one of the two avatar views is visible. The text avatar is
        // drawn from showName, which may be empty.
        if (GeneralTools.isEmpty(icon) || "null".equals(icon)) {
            holder.header.setVisibility(View.GONE);
            holder.defaultHeader.setVisibility(View.VISIBLE);
            GeneralTools.showDefaultHeader(holder.defaultHeader, showName, true);
        } else {
            holder.header.setVisibility(View.VISIBLE);
            holder.defaultHeader.setVisibility(View.GONE);
            MPSImageLoader.showHttpImageNotAnim(icon, holder.header, R.drawable.user_default_icon);
        }
    }

    /**
     * Each field maps to an id in news_comment_list_item, and ActionNoticeCommentAdapter fills
     * this holder from the same ids.
     */
    static class ViewHolder {
        RoundedImageView header;
        TextView defaultHeader;
        TextView userName;
        TextView time;
        TextView content;
    }
}
