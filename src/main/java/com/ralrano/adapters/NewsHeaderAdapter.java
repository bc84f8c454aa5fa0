/*
 * Supplies the pages of a headline ViewPager from a list of NewsEntity. instantiateItem inflates
 * one cover page per position, and destroyItem removes it. A click on a page either starts
 * MPSNewsDetailPager with the news id, favorite flag and comment count, or, in click-through mode,
 * calls the registered OnHeaderImageClickListener. The list is held by reference, so the caller
 * changes it and then calls notifyDataSetChanged to refresh the pages.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.gikoomlp.phone.midh.R;
import com.ralrano.model.news.MPSNewsDetailPager;
import com.ralrano.modules.NewsEntity;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.MPSImageLoader;

import java.util.List;

/**
 * Pages of the headline pager above a news list: one cover image per news entity. A tap on a page
 * opens that news in MPSNewsDetailPager; with clickThrough set, the tap is handed to the
 * OnHeaderImageClickListener instead, for screens where the header opens the news list.
 */
public class NewsHeaderAdapter extends PagerAdapter {

    public interface OnHeaderImageClickListener {
        void imageClickListener();
    }

    private final Context mContext;
    private final List<NewsEntity> mDatas;
    private final boolean mClickThrough;
    /**
     * This listener is optional. While it is unset, taps in click-through mode do nothing.
     */
    private OnHeaderImageClickListener mImageClickListener;

    public NewsHeaderAdapter(Context context, List<NewsEntity> datas) {
        this(context, datas, false);
    }

    public NewsHeaderAdapter(Context context, List<NewsEntity> datas, boolean clickThrough) {
        this.mContext = context;
        this.mDatas = datas;
        this.mClickThrough = clickThrough;
    }

    public void setOnHeaderImageClickListener(OnHeaderImageClickListener listener) {
        this.mImageClickListener = listener;
    }

    @Override
    public int getCount() {
        // A null list gives zero pages, so the pager asks for none and instantiateItem never reads
        // a null list.
        return mDatas == null ? 0 : mDatas.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key object, so comparing identities
        // is enough here.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The page is inflated against the container so it gets the container's layout params. It
        // is not attached yet; it is added explicitly below.
        View page = LayoutInflater.from(mContext).inflate(R.layout.v4_news_header_item, container, false);
        ImageView cover = (ImageView) page.findViewById(R.id.news_header_image);
        // The entity is final so that this page's click listener can capture it.
        final NewsEntity entity = mDatas.get(position);

        // A missing cover, or the text "null", shows the large loading placeholder instead of
        // starting a request.
        String coverUrl = entity.getBigCover();
        if (GeneralTools.isEmpty(coverUrl) || "null".equals(coverUrl)) {
            cover.setImageResource(R.drawable.display_image_onloading_large);
        } else {
            MPSImageLoader.showHttpImage(coverUrl, cover, true);
        }

        page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In click-through mode the detail page is never opened. Otherwise, taps that
                // GKUtils.isFastDoubleClick reports as rapid repeats are ignored.
                if (mClickThrough) {
                    if (mImageClickListener != null) {
                        mImageClickListener.imageClickListener();
                    }
                } else if (!GKUtils.isFastDoubleClick()) {
                    openNews(entity);
                }
            }
        });

        container.addView(page);
        return page;
    }

    private void openNews(NewsEntity entity) {
        Intent intent = new Intent(mContext, MPSNewsDetailPager.class);
        Bundle bundle = new Bundle();
        bundle.putInt("news_id", entity.getId());
        // The detail screen receives a boolean: getIsCollect equal to 1 becomes true, and any
        // other value becomes false.
        bundle.putBoolean("news_favorite", entity.getIsCollect() == 1);
        bundle.putInt("news_comment_count", entity.getCommentCount());
        intent.putExtras(bundle);
        mContext.startActivity(intent);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // This undoes the addView in instantiateItem. The object is the page view that
        // instantiateItem returned.
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // The list is refilled in place, so every page is rebuilt on notifyDataSetChanged.
        return POSITION_NONE;
    }
}
