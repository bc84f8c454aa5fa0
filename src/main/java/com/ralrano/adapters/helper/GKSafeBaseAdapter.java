/*
 * Lists a fixed copy of the items given at construction and hands each row to a binder. getView
 * makes a binder for every new row view and stores it in the view's tag. When a view is recycled,
 * getView takes the binder back from the tag and binds the new position.
 */
package com.ralrano.adapters.helper;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Base adapter over a list of data items that never hands out a null list and never indexes
 * past its end. Rows are made and filled by the GKDataViewBinder that the subclass supplies:
 * one binder per row view, kept in the row's tag, so a recycled row is only bound again.
 */
public abstract class GKSafeBaseAdapter<T> extends BaseAdapter {

    protected Context mContext;

    /**
     * Filled only by the constructor, which copies the caller's items into it, so later changes to
     * the caller's list are not seen here.
     */
    private final List<T> mDatas = new ArrayList<T>();

    public GKSafeBaseAdapter(Context context) {
        this(context, null);
    }

    public GKSafeBaseAdapter(Context context, List<T> initDatas) {
        mContext = context;
        if (initDatas != null) {
            mDatas.addAll(initDatas);
        }
    }

    /**
     * Gives a new binder for one row. Called once for every row view the list creates.
     */
    protected abstract GKDataViewBinder<T> getDataViewBinder(Context context);

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public T getItem(int position) {
        // A position out of range, e.g. 5 with 5 items, gives null rather than an exception, and
        // that null reaches bindData.
        if (position < 0 || position >= mDatas.size()) {
            return null;
        }
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        GKDataViewBinder<T> binder;
        // A recycled view whose tag is not a binder is not reused; a new row is inflated in its
        // place.
        if (convertView == null || !(convertView.getTag() instanceof GKDataViewBinder)) {
            binder = getDataViewBinder(mContext);
            convertView = binder.createView(parent);
            binder.initViewFields(convertView);
            convertView.setTag(binder);
        } else {
            binder = (GKDataViewBinder<T>) convertView.getTag();
        }
        binder.bindData(this, getItem(position), position);
        return convertView;
    }
}
