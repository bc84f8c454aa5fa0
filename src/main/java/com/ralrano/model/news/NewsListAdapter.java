/*
 * Binds a list of NewsEntity items to rows inflated from a single item layout, and picks one of
 * two display modes by comparing AppConfig.getPackage() with the two MIDH package constants.
 * getView inflates a row once, keeps its child views in a ViewHolder stored as the view's tag, and
 * on every call resets visibility, text and images for the item at that position. In the MIDH mode
 * a row also reads the item before it to decide whether to show a date header, so how rows look
 * depends on list order. Any exception during binding is caught and printed, and the row is left
 * bound only as far as it got.
 */
package com.ralrano.model.news;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;
import com.ralrano.modules.NewsEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.MPSImageLoader;

import java.util.List;

public class NewsListAdapter extends ArrayAdapter<NewsEntity> {
    private LayoutInflater inflater;

    /**
     * Refers to the same list handed to ArrayAdapter; getView uses it only to check the list size,
     * while items themselves are read through getItem.
     */
    private List<NewsEntity> mListDatas;

    private Context mContext;

    public NewsListAdapter(Context context, List<NewsEntity> list) {
        // Resource id 0 is passed because getView inflates its own layout rather than letting
        // ArrayAdapter create the rows.
        super(context, 0, list);

        inflater = LayoutInflater.from(context);

        this.mListDatas = list;

        this.mContext = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder = null;
        // A null convertView means no recycled row is available, so the layout is inflated and
        // each child is looked up once. A recycled row reuses the holder from its tag, which is
        // why the branches below set visibility both ways instead of only showing views.
        if (convertView == null) {
            viewHolder = new ViewHolder();

            // With a null parent, the layout's root view does not get layout params resolved
            // against the list.
            convertView = inflater.inflate(R.layout.v4_news_list_item, null);

            //图文类型
            viewHolder.mainLayout = (LinearLayout) convertView.findViewById(R.id.news_cotent_main_layout);
            viewHolder.labelGap = convertView.findViewById(R.id.news_label_gap);
            viewHolder.newsImage = (ImageView) convertView.findViewById(R.id.news_image);
            viewHolder.newsTilte = (TextView) convertView.findViewById(R.id.news_title);
            viewHolder.newsLabel = (TextView) convertView.findViewById(R.id.news_label);
            viewHolder.newsCommentIcon = (ImageView) convertView.findViewById(R.id.news_comment_icon);
            viewHolder.newsPraiseIcon = (ImageView) convertView.findViewById(R.id.news_praise_icon);
            viewHolder.newsCommentCount = (TextView) convertView.findViewById(R.id.news_comment_count);
            viewHolder.newsPraiseCount = (TextView) convertView.findViewById(R.id.news_praise_count);

            //追加项布局
            viewHolder.midhAppendLayout = (LinearLayout) convertView.findViewById(R.id.midh_append_layout);
            viewHolder.midhCommentIcon = (ImageView) convertView.findViewById(R.id.midh_news_comment_icon);
            viewHolder.midhShareIcon = (ImageView) convertView.findViewById(R.id.midh_news_share_icon);
            viewHolder.midhFavoriteIcon = (ImageView) convertView.findViewById(R.id.midh_news_favorite_img);      
            viewHolder.midhCommentCount = (TextView) convertView.findViewById(R.id.midh_news_comment_count);
            viewHolder.midhShareCount = (TextView) convertView.findViewById(R.id.midh_news_share_count);
            viewHolder.midhUpdateDate= (TextView) convertView.findViewById(R.id.midh_news_item_date);
            viewHolder.midhNewsAbstract = (TextView) convertView.findViewById(R.id.midh_news_abstract);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final NewsEntity entity = getItem(position);
        int newsId = entity.getId();
        // A list holding exactly one item whose id is 0 is treated as a placeholder and its row is
        // hidden. If the list has two or more items, an id-0 item is shown normally.
        if (mListDatas != null && mListDatas.size() == 1 && newsId == 0) {
            convertView.setVisibility(View.GONE);
        } else {
            convertView.setVisibility(View.VISIBLE);
            // 设置数据
            try {  
                // These three MIDH-only views are toggled here in both modes. In MIDH mode the
                // date's visibility is set again further down, for each row.
                if (AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage())
                		|| AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())){
	                viewHolder.midhUpdateDate.setVisibility(View.VISIBLE);
	                viewHolder.midhNewsAbstract.setVisibility(View.VISIBLE);
	                viewHolder.midhFavoriteIcon.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.midhUpdateDate.setVisibility(View.GONE);
                    viewHolder.midhNewsAbstract.setVisibility(View.GONE);
                    viewHolder.midhFavoriteIcon.setVisibility(View.GONE);
                }

                if (null != entity) {
                    // Non-MIDH mode: the appended section is hidden and only the main image,
                    // title, label and counters are used.
                    if (!AppConfig.MIDH_PACKAGE.equals(AppConfig.getPackage())
                    		&& !AppConfig.MIDH_TEST_PACKAGE.equals(AppConfig.getPackage())) {
                        viewHolder.midhAppendLayout.setVisibility(View.GONE);

                        // isComment shows or hides the gap, the comment and praise icons, and
                        // their counts together.
                        if (entity.isComment()) {
                            viewHolder.labelGap.setVisibility(View.VISIBLE);
                            viewHolder.newsCommentIcon.setVisibility(View.VISIBLE);
                            viewHolder.newsPraiseIcon.setVisibility(View.VISIBLE);
                            viewHolder.newsCommentCount.setVisibility(View.VISIBLE);
                            viewHolder.newsPraiseCount.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.labelGap.setVisibility(View.GONE);
                            viewHolder.newsCommentIcon.setVisibility(View.GONE);
                            viewHolder.newsPraiseIcon.setVisibility(View.GONE);
                            viewHolder.newsCommentCount.setVisibility(View.GONE);
                            viewHolder.newsPraiseCount.setVisibility(View.GONE);
                        }

                        String coverUrl = entity.getBigCover();
                        // A URL that is empty, or one that "null".endsWith accepts (such as the
                        // text "null"), gets the loading drawable instead of a network load. This
                        // also replaces any image left over from a recycled row.
                        if (GeneralTools.isEmpty(coverUrl) || "null".endsWith(coverUrl)) {
                            viewHolder.newsImage.setImageResource(R.drawable.display_image_onloading_large);
                        } else {
                            MPSImageLoader.showHttpImage(coverUrl, viewHolder.newsImage, true);
                        }

                        viewHolder.newsTilte.setText(entity.getName());
                        viewHolder.newsLabel.setText(entity.getCategoryName());
                        viewHolder.newsCommentCount.setText(entity.getCommentCount() + "");
                        viewHolder.newsPraiseCount.setText(entity.getPraiseCount() + "");
                    } else {
                        // Fall back to the creation time when there is no release time
                        String createtime = entity.getReleaseTime();
                        if(TextUtils.isEmpty(createtime)){
                        	createtime = entity.getCreateTime();
                        }
                        // Keeps the first ten characters as the displayed day. A time shorter than
                        // ten characters, or a null one when both times are missing, throws an
                        // exception that the catch below prints, so the rest of this row stays
                        // unbound.
                        createtime = createtime.substring(0, 10);
                        viewHolder.midhUpdateDate.setText(createtime);  
                        // The first row always shows its date, with the header background.
                        if (0 == position) {
                            viewHolder.midhUpdateDate.setVisibility(View.VISIBLE);
                            viewHolder.mainLayout.setBackgroundResource(R.drawable.midh_news_write_bg);
                        } else {
                            // Every other row compares its day with the previous item's day, using
                            // the same release-then-create fallback. For example, if both items
                            // start with the same ten characters, the second row hides its date
                            // and uses the plain background, so only the first of those adjacent
                            // rows gets a header. Items with the same day are grouped only when
                            // they sit next to each other in the list.
                            NewsEntity preEntity = this.getItem(position - 1);
                            String prevCreateTime = preEntity.getReleaseTime();
                            if(TextUtils.isEmpty(prevCreateTime)){
                            	prevCreateTime = preEntity.getCreateTime();
                            }
                            prevCreateTime = prevCreateTime.substring(0, 10);
                            if (prevCreateTime.equals(createtime)) {
                                viewHolder.midhUpdateDate.setVisibility(View.GONE);
                                viewHolder.mainLayout.setBackgroundResource(R.drawable.v4_news_write_bg);
                            } else {
                                viewHolder.midhUpdateDate.setVisibility(View.VISIBLE);
                                viewHolder.mainLayout.setBackgroundResource(R.drawable.midh_news_write_bg);
                            }
                        }
                        
                        viewHolder.midhAppendLayout.setVisibility(View.VISIBLE);
                        // In this mode isComment controls the praise views and the appended
                        // comment icon and count.
                        if (entity.isComment()) {
                            viewHolder.newsPraiseCount.setVisibility(View.VISIBLE);
                            viewHolder.newsPraiseIcon.setVisibility(View.VISIBLE);
                            viewHolder.midhCommentCount.setVisibility(View.VISIBLE);
                            viewHolder.midhCommentIcon.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.newsPraiseCount.setVisibility(View.GONE);
                            viewHolder.newsPraiseIcon.setVisibility(View.GONE);
                            viewHolder.midhCommentCount.setVisibility(View.GONE);
                            viewHolder.midhCommentIcon.setVisibility(View.GONE);
                        }
                        
                        // Share count and icon follow isShareAble, and nothing else affects them.
                        if (entity.isShareAble()) {
                            viewHolder.midhShareCount.setVisibility(View.VISIBLE);
                            viewHolder.midhShareIcon.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.midhShareCount.setVisibility(View.GONE);
                            viewHolder.midhShareIcon.setVisibility(View.GONE);
                        }
                        
                        // Only the value 1 counts as collected; any other value shows the normal
                        // favorite icon.
                        if (entity.getIsCollect() == 1) {
                            viewHolder.midhFavoriteIcon.setImageResource(R.drawable.ic_v4_super_favorite_checked);
                        } else {
                            viewHolder.midhFavoriteIcon.setImageResource(R.drawable.ic_v4_super_favorite_normal);
                        }

                        String coverUrl = entity.getBigCover();
                        if (GeneralTools.isEmpty(coverUrl) || "null".endsWith(coverUrl)) {
                            viewHolder.newsImage.setImageResource(R.drawable.display_image_onloading_large);
                        } else {
                            // Loads without animation and uses the loading drawable as the
                            // placeholder, unlike the animated load in the other mode.
                            MPSImageLoader.showHttpImageNotAnim(coverUrl, viewHolder.newsImage, R.drawable.display_image_onloading_large);
                        }
                        
                        viewHolder.newsTilte.setText(entity.getName());
                        viewHolder.newsLabel.setText(entity.getCategoryName());
                        // In this mode the main comment count view shows the browse count, and the
                        // actual comment count goes to the appended comment view below.
                        viewHolder.newsCommentCount.setText(entity.getBrowseCount() + "");
                        viewHolder.newsPraiseCount.setText(entity.getPraiseCount() + "");
                        viewHolder.midhCommentCount.setText(entity.getCommentCount() + "");
                        viewHolder.midhShareCount.setText(entity.getShareCount() + "");
                        // The abstract is set only in MIDH mode; in the other mode its view is
                        // hidden above, so stale text from a recycled row is not visible.
                        viewHolder.midhNewsAbstract.setText(entity.getNewsAbstract());
                    }
                }
            } catch (Exception e) {

                e.printStackTrace();
            }
        }
        // The row is returned even when it is hidden or only partly bound after an exception.
        return convertView;
    }
    
    /**
     * Caches every child view looked up when a row is first inflated. The fields named with midh
     * belong to the appended section and to the views shown only in MIDH mode.
     */
    class ViewHolder {
        LinearLayout mainLayout;
        View labelGap;
        ImageView newsImage;
        TextView newsTilte;
        TextView newsLabel;
        TextView newsCommentCount;
        TextView newsPraiseCount;
        ImageView newsCommentIcon;
        ImageView newsPraiseIcon;

        ImageView midhCommentIcon;
        ImageView midhShareIcon;
        ImageView midhFavoriteIcon;
        LinearLayout midhAppendLayout;
        TextView midhCommentCount;
        TextView midhShareCount;
        TextView midhNewsAbstract;
        TextView midhUpdateDate;
    }
}
