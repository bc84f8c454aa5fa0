/*
 * Inflates one list row from a fixed layout and fills it: GKSafeBaseAdapter calls createView and
 * initViewFields once per new row, then bindData each time the row shows an item.
 */
package com.ralrano.adapters.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Makes and fills one row of a GKSafeBaseAdapter. The row is inflated from the layout given to
 * the constructor; the subclass finds its views in initViewFields and writes one data item into
 * them in bindData.
 */
public abstract class GKDataViewBinder<T> {

    protected Context mContext;

    private final int mLayoutResId;

    protected GKDataViewBinder(Context context, int layoutResId) {
        mContext = context;
        mLayoutResId = layoutResId;
    }

    /**
     * Inflating against parent without attaching it gives the row's root its list LayoutParams,
     * and the list attaches the row itself.
     */
    View createView(ViewGroup parent) {
        return LayoutInflater.from(mContext).inflate(mLayoutResId, parent, false);
    }

    public abstract void initViewFields(View bindView);

    public abstract void bindData(GKSafeBaseAdapter<T> adapter, T data, int position);
}
