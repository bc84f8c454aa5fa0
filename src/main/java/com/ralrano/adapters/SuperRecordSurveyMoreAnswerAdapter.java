/*
 * Lists the written answers of a question: each row shows real_name and answer from a JSON object,
 * and recycled rows keep their views through a ViewHolder tag. An answer that is empty or the text
 * "null" is replaced by the zhiliao_answer_detail string drawn underlined. A present answer gets a
 * trailing ... when its medias array is non-empty.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SuperRecordSurveyMoreAnswerAdapter extends
        ArrayAdapter<JSONObject> {

    private Context mContext;

    public SuperRecordSurveyMoreAnswerAdapter(Context context,
            List<JSONObject> list) {
        super(context, 0, list);
        this.mContext = context;
    }

    /**
     * A null item leaves the row as it was; any exception while binding is printed and the row is
     * still returned.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        JSONObject jsonObj = getItem(position);
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.v4_super_history_survey_more_answer_item, null);
            holder.itemName = (TextView) convertView
                    .findViewById(R.id.record_option_name_tv);
            holder.itemAnswer = (TextView) convertView
                    .findViewById(R.id.record_option_answer_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (jsonObj != null) {
            try {
                String name = jsonObj.optString("real_name");
                String answer = jsonObj.optString("answer");

                holder.itemName.setText(name);
                holder.itemAnswer.getPaint().setAntiAlias(true);
                if (!TextUtils.isEmpty(answer) && !"null".equals(answer)) {
                    JSONArray jsonArray = jsonObj.optJSONArray("medias");
                    boolean isHasMedia = false;
                    if (jsonArray != null && jsonArray.length() > 0) {
                        isHasMedia = true;
                    }
                    // setFlags replaces the paint's whole flag set, so a row recycled from an
                    // empty answer loses its underline here.
                    holder.itemAnswer.getPaint().setFlags(0);
                    if (isHasMedia) {
                        holder.itemAnswer.setText(answer + "...");
                    } else {
                        holder.itemAnswer.setText(answer);
                    }
                } else {
                    holder.itemAnswer.setText(mContext
                            .getString(ralrano.core.R.string.zhiliao_answer_detail));
                    // Underline becomes the only paint flag on this reused TextView, so the next
                    // bind of the view must clear it, as the branch above does.
                    holder.itemAnswer.getPaint().setFlags(
                            Paint.UNDERLINE_TEXT_FLAG);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return convertView;
    }

    /**
     * Holds the two text views found once per inflated row.
     */
    private class ViewHolder {
        private TextView itemName;
        private TextView itemAnswer;
    }
}
