/*
 * Feeds a grid with one square image view per picture, center-cropped, with the image loaded from
 * the picture's URL by MPSImageLoader. A null list is replaced by an empty one before it reaches
 * ArrayAdapter, so the grid reports zero items instead of failing when it counts them.
 */
package com.android.gikoomlp.phone.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.ralrano.modules.AirPlaneGetEntity;
import com.ralrano.utils.MPSImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * The pictures of a Zhiliao question, one square thumbnail per cell of the question's grid; the
 * item is the picture itself, which the detail page opens full size on a tap. A question without
 * pictures (null list) shows an empty grid.
 */
public class AirplanePicsAdapter extends ArrayAdapter<AirPlaneGetEntity.AirPlaneImages> {

    /**
     * Cell side in dp, turned into pixels with the screen density: at density 2.0 this gives 80 ×
     * 2.0 = 160 px, and at 1.5 it gives 120 px.
     */
    private static final int THUMB_DP = 80;

    public AirplanePicsAdapter(Context context, List<AirPlaneGetEntity.AirPlaneImages> images) {
        super(context, 0, images == null ? new ArrayList<AirPlaneGetEntity.AirPlaneImages>() : images);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is used as it is, because every cell this adapter creates is a bare
        // ImageView that already has its size and scale type. Only new cells need layout params.
        ImageView image = (ImageView) convertView;
        if (image == null) {
            int size = (int) (THUMB_DP * getContext().getResources().getDisplayMetrics().density);
            image = new ImageView(getContext());
            image.setLayoutParams(new AbsListView.LayoutParams(size, size));
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        MPSImageLoader.showHttpImage(getItem(position).getImage(), image);
        return image;
    }
}
