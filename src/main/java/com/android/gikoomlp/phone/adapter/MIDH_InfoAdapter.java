/*
 * Shows a JSONArray as a table whose position 0 is a fixed header row built from four string
 * resources. Each later position n shows array element n−1 with n as its index, followed by the
 * account_name, real_name and total_credit fields. setData swaps the array and notifies the list
 * to redraw, and the array must not be null because getCount reads its length.
 */
package com.android.gikoomlp.phone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class MIDH_InfoAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private JSONArray mData;

    public MIDH_InfoAdapter(Context context, JSONArray data) {
        mContext = context;
        mData = data;
        mInflater = LayoutInflater.from(context);
    }

    public void setData(JSONArray data) {
        mData = data;
        this.notifyDataSetChanged();
    }

    /**
     * With three JSON entries the list reports four rows: the header at 0 and the entries at 1–3.
     */
    @Override
    public int getCount() {
        // one extra row for the header
        return mData.length() + 1;
    }

    @Override
    public Object getItem(int position) {
        return mData.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Rows share one layout, and a single ViewHolder caches its four text views in the row tag, so
     * header and data rows can recycle each other's views.
     */
    @Override
    public View getView(int position, View converView, ViewGroup arg2) {
        ViewHolder viewHolder;
        if (converView == null) {
            converView = mInflater.inflate(R.layout.midh_info_item, null);
            viewHolder = new ViewHolder(converView);
            converView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) converView.getTag();
        }

        if (position == 0) {
            viewHolder.orderTxt.setText(ralrano.core.R.string.midh_index);
            viewHolder.jobTxt.setText(ralrano.core.R.string.midh_account);
            viewHolder.nameTxt.setText(ralrano.core.R.string.midh_realname);
            viewHolder.creditTxt.setText(ralrano.core.R.string.midh_credit_txt);
        } else {
            // Positions are shifted down by one past the header, so position 1 reads element 0.
            // The opt accessors return "" for a missing string and 0 for a missing credit instead
            // of throwing.
            JSONObject infoJsonobject = mData.optJSONObject(position - 1);
            viewHolder.orderTxt.setText("" + position);
            viewHolder.jobTxt.setText(infoJsonobject.optString("account_name"));
            viewHolder.nameTxt.setText(infoJsonobject.optString("real_name"));
            viewHolder.creditTxt.setText("" + infoJsonobject.optInt("total_credit"));

        }
        return converView;
    }

    class ViewHolder {
        TextView orderTxt;
        TextView jobTxt;
        TextView nameTxt;
        TextView creditTxt;

        private ViewHolder(View v) {
            orderTxt = (TextView) v.findViewById(R.id.txt_order);
            jobTxt = (TextView) v.findViewById(R.id.txt_job);
            nameTxt = (TextView) v.findViewById(R.id.txt_name);
            creditTxt = (TextView) v.findViewById(R.id.txt_credit);
        }
    }
}
