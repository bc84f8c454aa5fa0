/*
 * Shows a question's media in v4_grid_material_item cells and hands each cell, with the item's
 * category and URL, to GridMaterialAdapter.bindMaterial. The category codes are read with the same
 * meanings as in GridMaterialAdapter, so an unknown code shows as an image.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.gikoomlp.phone.midh.R;
import com.ralrano.utils.QuestionEntity;

import java.util.List;

/**
 * Grid of the media attached to an exam or survey question, shown like GridMaterialAdapter: a
 * video frame or the audio icon with a play mark, or the image itself.
 */
public class TestTopicAdapter extends ArrayAdapter<QuestionEntity.QuestionImage> {

    private Context mContext;

    public TestTopicAdapter(Context context, List<QuestionEntity.QuestionImage> objects) {
        super(context, 0, objects);
        this.mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.v4_grid_material_item, null);
        }
        QuestionEntity.QuestionImage image = getItem(position);
        if (image != null) {
            // The cell must be inflated from v4_grid_material_item, because bindMaterial looks up
            // its thumbnail and play-mark ids.
            GridMaterialAdapter.bindMaterial(convertView, image.getImageCategory(), image.getImageUrl());
        }
        return convertView;
    }
}
