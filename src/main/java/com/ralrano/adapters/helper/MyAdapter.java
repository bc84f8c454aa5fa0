/*
 * Shows a list of strings, one per row, by giving GKSafeBaseAdapter a binder for the list_item
 * layout.
 */
package com.ralrano.adapters.helper;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;

import java.util.List;

public class MyAdapter extends GKSafeBaseAdapter<String> {

    public MyAdapter(Context context) {
        super(context);
    }

    public MyAdapter(Context context, List<String> initDatas) {
        super(context, initDatas);
    }

    @Override
    protected GKDataViewBinder<String> getDataViewBinder(Context context) {

        return new DataViewBinder(context, R.layout.list_item);
    }

    /**
     * The row's TextView is cached in initViewFields, and bindData writes to that cached field, so
     * initViewFields must have run first on the same binder.
     */
    static class DataViewBinder extends GKDataViewBinder<String> {
        private TextView tv;

        protected DataViewBinder(Context context, int layoutResId) {
            super(context, layoutResId);
        }

        @Override
        public void initViewFields(View bindView) {
            tv = (TextView) bindView.findViewById(R.id.list_item);
        }

        @Override
        public void bindData(GKSafeBaseAdapter<String> adapter, String data, int position) {
            tv.setText(data);
        }
    }
}
