/*
 * Binds the answer rows under a question from ZhiliaoReplyEntity.ReplyResults, showing the owner,
 * time and content of each answer. A placeholder item with id -2 switches the row to its
 * empty-text view and hides the answer layout. Real answers switch both views back, which recycled
 * rows rely on. Of the constructor's arguments, only the context and the list are kept.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;
import com.ralrano.modules.ZhiliaoReplyEntity;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.RoundedImageView;

import java.util.List;

/**
 * Binds the answers under a Zhiliao question: who answered, when, and the answer text. The
 * detail screen puts a single answer with id -2 in the list when there is no answer yet; that
 * row shows the "no answer" text instead. The answers are loaded and deleted by the detail
 * screen itself, so the wait dialog and request helper it passes are not needed here.
 */
public class MPSZhiliaoDetailAdapter extends ArrayAdapter<ZhiliaoReplyEntity.ReplyResults> {

    /** Id of the placeholder answer that stands for "no answers yet". */
    private static final int NO_ANSWER_ID = -2;

    private Context mContext;

    public MPSZhiliaoDetailAdapter(Context context, List<ZhiliaoReplyEntity.ReplyResults> objects,
            MPSWaitDialog dialog, VolleyRequestHelper requestHelper) {
        super(context, 0, objects);
        this.mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.v4_zhiliao_detail_answer_item, null);
            holder.answerLayout = convertView.findViewById(R.id.answer_layout);
            holder.emptyText = (TextView) convertView.findViewById(R.id.answer_empty);
            holder.header = (RoundedImageView) convertView.findViewById(R.id.answer_headphoto);
            holder.defaultHeader = (TextView) convertView.findViewById(R.id.answer_headphoto_default);
            holder.ownerName = (TextView) convertView.findViewById(R.id.answer_owner_name);
            holder.time = (TextView) convertView.findViewById(R.id.answer_time);
            holder.content = (TextView) convertView.findViewById(R.id.answer_content);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ZhiliaoReplyEntity.ReplyResults answer = getItem(position);
        if (answer == null) {
            return convertView;
        }
        // The placeholder row returns early and leaves its hidden owner, time and content views as
        // they were. They only become visible again after a real answer has rewritten them below.
        if (answer.getId() == NO_ANSWER_ID) {
            holder.answerLayout.setVisibility(View.GONE);
            holder.emptyText.setVisibility(View.VISIBLE);
            return convertView;
        }
        // Both visibilities are reset for every real answer, because this row may have shown the
        // placeholder before.
        holder.answerLayout.setVisibility(View.VISIBLE);
        holder.emptyText.setVisibility(View.GONE);

        String showName = "";
        String icon = "";
        ZhiliaoReplyEntity.OwnerInfo owner = answer.getOwner_info();
        if (owner != null) {
            // The name uses the real name first and the account name second, so a real name of
            // "null" with account a01 shows a01. The null check below covers the getters returning
            // null as well as the text "null".
            showName = owner.getReal_name();
            if (GeneralTools.isEmpty(showName) || "null".equals(showName)) {
                showName = owner.getAccount_name();
            }
            if (showName == null || "null".equals(showName)) {
                showName = "";
            }
            // With no owner, the name and icon stay empty, so the row shows a text avatar built
            // from an empty name.
            icon = owner.getIcon();
        }
        holder.ownerName.setText(showName);
        // With no icon, the rounded image is hidden and a text avatar is drawn from the name.
        // Otherwise the icon URL is loaded into the rounded view, passing the default user icon
        // drawable.
        if (GeneralTools.isEmpty(icon) || "null".equals(icon)) {
            holder.header.setVisibility(View.GONE);
            holder.defaultHeader.setVisibility(View.VISIBLE);
            GeneralTools.showDefaultHeader(holder.defaultHeader, showName, true);
        } else {
            holder.header.setVisibility(View.VISIBLE);
            holder.defaultHeader.setVisibility(View.GONE);
            MPSImageLoader.showHttpImageNotAnim(icon, holder.header, R.drawable.user_default_icon);
        }

        String createTime = answer.getCreate_time();
        if (GeneralTools.isEmpty(createTime) || "null".equals(createTime)) {
            holder.time.setText("");
        } else {
            holder.time.setText(GKUtils.getFormatDate(mContext, createTime));
        }

        String content = answer.getContent();
        // Content is checked for null as well as for the text "null", because it comes from a
        // getter and not from optString.
        holder.content.setText(content == null || "null".equals(content) ? "" : content);
        return convertView;
    }

    private class ViewHolder {
        View answerLayout;
        TextView emptyText;
        RoundedImageView header;
        TextView defaultHeader;
        TextView ownerName;
        TextView time;
        TextView content;
    }
}
