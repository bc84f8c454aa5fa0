/*
 * Shows JSON records in a dialog list. Each row shows a masked bill number, a formatted date, and
 * a text that falls back to a placeholder when it is blank or the literal "null". At most one row
 * has its detail area open. mCollapseIndex holds that position, clickCollapseItem sets it and
 * redraws, and a row's underlined collapse button clears it and hides that row's detail layout at
 * once. Rows are recycled through a ViewHolder stored in the view tag.
 */
package com.ralrano.oem.midh.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;
import com.ralrano.utils.GKUtils;

import java.util.List;

import org.json.JSONObject;

public class MidhDialogListAdapter extends ArrayAdapter<JSONObject>{
    
    private Context mContext;
    
    /**
     * -1 means no row is open. Only the row whose position equals this value gets a visible detail
     * layout on bind.
     */
    private int mCollapseIndex = -1;

    public MidhDialogListAdapter(Context context, List<JSONObject> objects) {
        // The resource id passed to ArrayAdapter is 0 because getView inflates its own layout and
        // never falls back to the superclass view.
        super(context, 0, objects);
        this.mContext = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        
        ViewHolder holder = null;
        final JSONObject jsonObj = getItem(position);

        if (convertView == null) {
            
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.midh_work_performance_dialog_listitem, null);
            
            holder.userId = (TextView)convertView.findViewById(R.id.wp_dialog_userid);
            holder.date = (TextView)convertView.findViewById(R.id.wp_dialog_date);
            holder.content = (TextView)convertView.findViewById(R.id.wp_dialog_content);
            holder.allContent = (TextView)convertView.findViewById(R.id.wp_dialog_all_content);
            holder.collapseBtn = (TextView)convertView.findViewById(R.id.wp_dialog_collapse_btn);
            holder.detailLayout = (LinearLayout) convertView.findViewById(R.id.wp_dialog_detail_layout);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // setFlags replaces all paint flags with underline alone, which clears anti-aliasing. That
        // is why anti-aliasing is turned on again on the next line.
        holder.collapseBtn.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);    //设置下划线
        holder.collapseBtn.getPaint().setAntiAlias(true);//抗锯齿 
        // A fresh listener is set on each bind, so a recycled row's button always hides the detail
        // layout of the holder it now belongs to.
        holder.collapseBtn.setOnClickListener(new CollapseClickListener(holder.detailLayout));
        
        if (jsonObj != null) {
            String billNum = jsonObj.optString("bill");
            // optString gives "" for a missing key. The text "null" is treated as missing as well,
            // and both cases show eight asterisks.
            if (TextUtils.isEmpty(billNum) || "null".equals(billNum)) {
                holder.userId.setText("********");
            } else {
                // The first character is read before any padding, so it comes from the real
                // number. For example, "13812345678" shows as "1****678".
                char ss = billNum.charAt(0);
                // Padding keeps the substring start at zero or above. For example, "42" becomes
                // "***42", its last three characters are "*42", and the row shows "4*****42".
                if (billNum.length() < 3) {
                    billNum = "***" + billNum;
                }
                String endStr = billNum.substring(billNum.length() - 3);
                holder.userId.setText(ss + "****" + endStr);
            }
            
            holder.date.setText(GKUtils.getFormatDate(mContext, jsonObj.optString("date")));
            
            String content = jsonObj.optString("text");
            // The text is trimmed and compared case-insensitively, so "  NULL " also gets the
            // placeholder. The same text fills both the short and the full view.
            if (content == null || "".equals(content.trim()) || "null".equals(content.trim().toLowerCase())) {
                content = "暂无评价";
            }
            holder.content.setText(content);
            holder.allContent.setText(content);
            
            // Visibility is set in both directions because a recycled row may still hold the
            // previous position's state.
            if (mCollapseIndex == position) {
                holder.detailLayout.setVisibility(View.VISIBLE);
            } else {
                holder.detailLayout.setVisibility(View.GONE);
            }
            
        }
        
        return convertView;
    }
    
    
    final class ViewHolder {
        TextView userId;
        TextView date;
        TextView content;
        TextView allContent;
        TextView collapseBtn;
        LinearLayout detailLayout;
    }
    
    /**
     * Only one index is stored, so opening a position closes any other open row on the redraw that
     * follows.
     */
    public void clickCollapseItem(int position) {
        this.mCollapseIndex = position;
        notifyDataSetChanged();
    }
    
    class CollapseClickListener implements View.OnClickListener {
        
        private LinearLayout collapseLayout;
        
        public CollapseClickListener(LinearLayout collapseLayout) {
            this.collapseLayout = collapseLayout;
        }

        @Override
        public void onClick(View v) {
            // Clearing the index stops the next redraw from reopening this row. The layout is
            // hidden directly, without a redraw.
            mCollapseIndex = -1;
            collapseLayout.setVisibility(View.GONE);
        }
        
    } 

}
