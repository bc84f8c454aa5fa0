/*
 * Fills grid cells for attached media from JSON items and hands each item's "category" and "url"
 * to the static bindMaterial. TestTopicAdapter also calls bindMaterial for its own question media.
 * For each category, bindMaterial chooses the thumbnail and shows or hides the play mark, and it
 * always sets both views because cells are recycled across categories.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.gikoomlp.phone.midh.R;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.MPSImageLoader;

import java.util.List;

import org.json.JSONObject;

/**
 * Grid of the media attached to a question: one thumbnail per material, each a JSON object with
 * "category" (1 video, 2 audio, 3 image) and "url". Videos show their first frame with a play
 * mark, audio shows the audio icon with a play mark, images show themselves.
 */
public class GridMaterialAdapter extends ArrayAdapter<JSONObject> {

    /**
     * These are the codes the switch in bindMaterial compares against. Images take the default
     * branch, so code 3 shows the url as an image, and so does any unknown code, including 0 from
     * a missing category.
     */
    static final int CATEGORY_VIDEO = 1;
    static final int CATEGORY_AUDIO = 2;
    static final int CATEGORY_IMAGE = 3;

    /** The frame-grab suffix the media server understands, as used for answer videos. */
    private static final String VIDEO_THUMB_SUFFIX = "?vframe/jpg/offset/1/w/75/h/75";

    private Context mContext;

    public GridMaterialAdapter(Context context, List<JSONObject> objects) {
        super(context, 0, objects);
        this.mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.v4_grid_material_item, null);
        }
        JSONObject material = getItem(position);
        if (material != null) {
            // For a missing category, optInt gives 0. For a missing url, optString gives an empty
            // string, which bindMaterial treats as having no url.
            bindMaterial(convertView, material.optInt("category"), material.optString("url"));
        }
        return convertView;
    }

    /**
     * Fills a v4_grid_material_item cell for a material of the given category and url.
     */
    static void bindMaterial(View cell, int category, String url) {
        ImageView thumb = (ImageView) cell.findViewById(R.id.material_thumb);
        ImageView playMark = (ImageView) cell.findViewById(R.id.material_play_mark);
        // A url counts as present only when it is non-empty and is not the text "null". Without
        // one, video and image cells show the small loading placeholder instead of starting a
        // request.
        boolean hasUrl = !GeneralTools.isEmpty(url) && !"null".equals(url);
        switch (category) {
            case CATEGORY_VIDEO:
                playMark.setVisibility(View.VISIBLE);
                if (hasUrl) {
                    // The video thumbnail is requested by appending VIDEO_THUMB_SUFFIX to the
                    // video's own url, so what is shown is the image the server returns for that
                    // address.
                    MPSImageLoader.showHttpImage(url + VIDEO_THUMB_SUFFIX, thumb);
                } else {
                    thumb.setImageResource(R.drawable.display_image_onloading_small);
                }
                break;
            case CATEGORY_AUDIO:
                playMark.setVisibility(View.VISIBLE);
                // Audio ignores the url and always shows the fixed audio icon.
                thumb.setImageResource(R.drawable.v4_material_audio);
                break;
            default:
                // The mark must be hidden here because a recycled cell may last have shown a video
                // or an audio item.
                playMark.setVisibility(View.GONE);
                if (hasUrl) {
                    MPSImageLoader.showHttpImage(url, thumb);
                } else {
                    thumb.setImageResource(R.drawable.display_image_onloading_small);
                }
                break;
        }
    }
}
