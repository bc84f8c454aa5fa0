/*
 * Binds a list of learning-record groups to an expandable list: each LearnRecordEntity.Results is
 * a group row, and the entries of its getContent() list are its child rows. Group rows show a
 * status icon, a colored date-plus-status label and the group title, chosen by the group's status
 * code. Child rows show an icon for the content type, an optional cover image loaded
 * asynchronously through the shared ImageLoader, the title in 《》 brackets, and either an exam
 * score or a description. The constructor resolves the label strings, theme color and image
 * options once. Both view methods then read them along with parentData, which setData replaces.
 */
package com.android.gikoomlp.phone.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrano.modules.LearnRecordEntity;
import com.ralrano.app.MPSApplication;
import com.ralrano.oem.controller.AppConfig;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import ralrano.core.R;
import ralrano.core.utils.Trace;

import java.util.List;

public class LearnRecordAdapter extends BaseExpandableListAdapter {

    /**
     * Stays null until a non-empty list is supplied; while it is null, getGroupCount reports 0, so
     * the list never asks for group views. A null or empty list never replaces data already held.
     */
    private List<LearnRecordEntity.Results> parentData;

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Label strings are resolved once here and concatenated after the date in group rows, or in
     * front of the score in exam child rows.
     */
    private String scoreStr;
    private String completeStr;
    private String overdueStr;
    private String markingStr;
    /**
     * Color resource id used as the background of the finished-status icon, picked from the active
     * main theme in the constructor.
     */
    private int colorId;
    /**
     * ImageLoader.getInstance() returns a process-wide singleton, so this field and the init call
     * below act on a loader shared with the rest of the app.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options;

    public LearnRecordAdapter(Context context, List<LearnRecordEntity.Results> data) {
        mContext = context;

        scoreStr = context.getResources().getString(R.string.learn_record_score);
        // The completed and overdue labels come from a separate pair of string resources when the
        // running package equals AppConfig.CCFA_PACKAGE.
        if(AppConfig.getPackage().equals(AppConfig.CCFA_PACKAGE)) {
            completeStr = context.getResources().getString(R.string.ccfa_learn_record_complete_task);
            overdueStr = context.getResources().getString(R.string.ccfa_learn_record_overdue_task);
        } else {
            completeStr = context.getResources().getString(R.string.learn_record_complete_task);
            overdueStr = context.getResources().getString(R.string.learn_record_overdue_task);
        }
        markingStr = context.getResources().getString(R.string.learn_record_marking_task);
        mInflater = LayoutInflater.from(context);
        if (data != null && data.size() > 0) {
            parentData = data;
        }
        // The finished-icon background color follows the main theme: one named theme gets its own
        // color resource, and every other theme gets the default one.
        if(MPSApplication.instance().getAppConfig().getMainThemeResId()== com.gikoomlp.phone.midh.R.style.ManagerTheme_homeinns) {
            //hominns
            this.colorId= com.gikoomlp.phone.midh.R.color.base_homeinns_color;
        }else {
            this.colorId= com.gikoomlp.phone.midh.R.color.base_defaut_color;
        }
        //imageloader
        imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        // The same placeholder drawable covers loading, empty URL and failure. Bitmaps are cached
        // in memory only, not on disk. RGB_565 stores 2 bytes per pixel instead of ARGB_8888's 4,
        // at the cost of alpha.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(com.gikoomlp.phone.midh.R.drawable.course_detail_defaut)
                .showImageForEmptyUri(com.gikoomlp.phone.midh.R.drawable.course_detail_defaut)
                .showImageOnFail(com.gikoomlp.phone.midh.R.drawable.course_detail_defaut)
                .cacheInMemory(true)
                .cacheOnDisc(false)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    /**
     * Keeps the current data when given null or an empty list, and does not call
     * notifyDataSetChanged, so the caller must do that to refresh the list.
     */
    public void setData(List<LearnRecordEntity.Results> data) {
        if (data != null && data.size() > 0) {
            parentData = data;
        }
    }


    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Any exception during lookup, such as null data or an index out of range, is printed and
     * yields null instead of propagating.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        LearnRecordEntity.ResultContents reslut = null;
        try {
            reslut = parentData.get(groupPosition).getContent().get(childPosition);
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return reslut;
    }

    /**
     * Ids are the child's position inside its group, so they are unique only within one group.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Builds or recycles the child row, then binds it only when the content entry could be
     * resolved. If the lookup fails, the row is returned with its fields as they were.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {

        LearnRecordEntity.ResultContents reslut = null;
        try {
            reslut = parentData.get(groupPosition).getContent().get(childPosition);
        } catch (Exception e) {
        	e.printStackTrace();
        }
        ViewHolderChild childHolder;
        // View-holder pattern: a new row inflates the layout and stores its four child views in
        // the tag, and recycled rows reuse them without calling findViewById again.
        if(null == convertView) {
            childHolder = new ViewHolderChild();
            convertView = mInflater.inflate(com.gikoomlp.phone.midh.R.layout.learn_record_list_chlid, null);
            childHolder.learn_child_statu_image = (ImageView)convertView.findViewById(com.gikoomlp.phone.midh.R.id.learn_child_statu_image);
            childHolder.learn_child_image = (ImageView)convertView.findViewById(com.gikoomlp.phone.midh.R.id.learn_child_image);
            childHolder.learn_child_title = (TextView)convertView.findViewById(com.gikoomlp.phone.midh.R.id.learn_child_title);
            childHolder.learn_child_info = (TextView)convertView.findViewById(com.gikoomlp.phone.midh.R.id.learn_child_info);
            convertView.setTag(childHolder);
        }else {
            childHolder = (ViewHolderChild)convertView.getTag();
        }
        if(null != reslut) {
        	String type = reslut.getType();
            // Maps the content type string to a type icon. Types outside these six leave the icon
            // the view already had.
            if("course".equals(type)) {
                childHolder.learn_child_statu_image.setImageResource(com.gikoomlp.phone.midh.R.drawable.learn_child_course);
            }else if("exam".equals(type)) {
                childHolder.learn_child_statu_image.setImageResource(com.gikoomlp.phone.midh.R.drawable.learn_child_exam);
            }else if("notice".equals(type)) {
                childHolder.learn_child_statu_image.setImageResource(com.gikoomlp.phone.midh.R.drawable.learn_child_notice);
            }else if("survey".equals(type)) {
                childHolder.learn_child_statu_image.setImageResource(com.gikoomlp.phone.midh.R.drawable.learn_child_survey);
            }else if("applysystem".equals(type)) {
                childHolder.learn_child_statu_image.setImageResource(com.gikoomlp.phone.midh.R.drawable.task_apply_icon);
            }else if("livecourse".equals(type)) {
                childHolder.learn_child_statu_image.setImageResource(com.gikoomlp.phone.midh.R.drawable.task_video_course);
            }

            // An empty cover URL hides the image view. Otherwise the view is made visible and the
            // image is requested asynchronously with the shared options.
            String coursePic = reslut.getContent().getBig_cover();
            if(TextUtils.isEmpty(coursePic)) {
                childHolder.learn_child_image.setVisibility(View.GONE);
                childHolder.learn_child_image.setImageResource(Color.rgb(0, 0, 0));
            } else {
                childHolder.learn_child_image.setVisibility(View.VISIBLE);
            }
            if(!TextUtils.isEmpty(coursePic)) {
                DisplayImage(coursePic, childHolder.learn_child_image);
            }

            // A non-empty title is wrapped in 《》: "Intro" becomes "《Intro》". An empty title clears
            // the text so a recycled row shows nothing.
            String title = reslut.getContent().getName();
            if(TextUtils.isEmpty(title)) {
                childHolder.learn_child_title.setText("");
            } else {
                childHolder.learn_child_title.setText("《" + title + "》");
            }
            // For this package the row's group and child positions are stored under two extra tag
            // keys. Group rows store -1 as the child position, which lets a reader of the tags
            // tell group rows from child rows.
            if (AppConfig.HOMEINNS_PACKAGE.equals(AppConfig.getPackage() )) {
                convertView.setTag(com.gikoomlp.phone.midh.R.id.interceptLay, groupPosition);
                convertView.setTag(com.gikoomlp.phone.midh.R.id.refreshExpandList, childPosition);
            }

            // In the default package an exam row always shows scoreStr followed by the score, e.g.
            // score 85 appends "85". In the matching package the line appears only if show_score
            // is true, show_mark is 1 and status is not 1. With status 1 the view is hidden,
            // though its text is still set.
            if("exam".equals(type)) {
                childHolder.learn_child_info.setVisibility(View.VISIBLE);
                int score = reslut.getContent().getScore();
                if (AppConfig.HOMEINNS_PACKAGE.equals(AppConfig.getPackage() )) {
                    if (reslut.getContent().isShow_score()) {
                        if(reslut.getContent().getShow_mark() == 1){
                            if (1 == reslut.getContent().getStatus()) {
                                childHolder.learn_child_info.setVisibility(View.GONE);
                            }
                            childHolder.learn_child_info.setText(scoreStr + score);
                        } else {
                            childHolder.learn_child_info.setVisibility(View.GONE);
                        }
                    } else {
                        childHolder.learn_child_info.setVisibility(View.GONE);
                    }
                }else {
                    childHolder.learn_child_info.setText(scoreStr + score);
                }
                Trace.e("mzw", "exam info + " + reslut.getContent().getIs_passed());
            } else {
                // Non-exam rows show the description when present and hide the info line when it
                // is empty.
                String description = reslut.getContent().getDescription();
                if(TextUtils.isEmpty(description)) {
                    childHolder.learn_child_info.setVisibility(View.GONE);
                } else {
                    childHolder.learn_child_info.setVisibility(View.VISIBLE);
                    childHolder.learn_child_info.setText(description);
                }
            }
        }
        return convertView;
    }

    private void DisplayImage(String url,ImageView ico) {
        imageLoader.displayImage(url,ico,options);
    }
    /**
     * Returns 0 instead of throwing when the data is null, the group index is out of range or the
     * group has no content list.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        int count = 0;
        try {
            count = parentData.get(groupPosition).getContent().size();
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return count;
    }

    @Override
    public Object getGroup(int groupPosition) {

        // Returns null while no data has been set. getGroupCount is 0 then, so the list should not
        // request a group.
        return parentData != null ? parentData.get(groupPosition) : null;
    }

    @Override
    public int getGroupCount() {
        return parentData != null ? parentData.size() : 0;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * parentData.get is called without a null check. The list only calls this for positions below
     * getGroupCount, which is 0 while parentData is null.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {
        LearnRecordEntity.Results results = parentData.get(groupPosition);
        ViewHolderParent parentHolder;
        if(null == convertView) {
            parentHolder = new ViewHolderParent();
            convertView = mInflater.inflate(com.gikoomlp.phone.midh.R.layout.learn_record_list_parent, null);
            parentHolder.learn_parent_status_image = (ImageView)convertView.findViewById(com.gikoomlp.phone.midh.R.id.learn_parent_status_image);
            parentHolder.learn_parent_indicator = (ImageView)convertView.findViewById(com.gikoomlp.phone.midh.R.id.learn_parent_indicator);
            parentHolder.learn_parent_title = (TextView)convertView.findViewById(com.gikoomlp.phone.midh.R.id.learn_parent_title);
            parentHolder.learn_parent_info = (TextView)convertView.findViewById(com.gikoomlp.phone.midh.R.id.learn_parent_info);
            parentHolder.right_view = convertView.findViewById(com.gikoomlp.phone.midh.R.id.right_view);
            convertView.setTag(parentHolder);
        }else {
            parentHolder = (ViewHolderParent)convertView.getTag();
        }

        if(null != results) {
            String updateTime = null;
            int status = results.getStatus();
            // Statuses 1 and 2 clear the icon, its background and the date label, so a recycled
            // row carries no leftover status. Status values outside 1–4 leave those views
            // untouched.
            if( status == 1 ||  status == 2 ) {
                parentHolder.learn_parent_status_image.setImageDrawable(null);
                parentHolder.learn_parent_status_image.setBackgroundResource(0);
                parentHolder.learn_parent_title.setText("");
            } else if(status == 3 ) {
                parentHolder.learn_parent_status_image.setImageResource(com.gikoomlp.phone.midh.R.drawable.learn_parent_finish);
                parentHolder.learn_parent_status_image.setBackgroundResource(colorId);

                try {
                    updateTime = results.getLast_update_time().substring(0, 10);
                } catch (Exception e) {
                	e.printStackTrace();
				}
                // Only the first child's type is inspected, so this branch requires the group to
                // have at least one child. For "mobiletask", reviews on the first submitted work
                // select the completed label, and none select the marking label.
                String resultType = results.getContent().get(0).getType();
                if("mobiletask".equals(resultType)) {
                    List<LearnRecordEntity.ItsReviews> itsReviews = null;
                    try {
                        itsReviews = results.getContent().get(0).getContent().getMy_work().get(0).getIts_reviews();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if(itsReviews != null && itsReviews.size() > 0) {
                        parentHolder.learn_parent_title.setText(convertText(updateTime + " " + completeStr, Color.rgb(40, 170, 185)));
                    }else {
                        parentHolder.learn_parent_title.setText(convertText(updateTime + " " + markingStr, Color.rgb(40, 170, 185)));
                    }
                }else {
                    parentHolder.learn_parent_title.setText(convertText(updateTime + " " + completeStr, Color.rgb(40, 170, 185)));
                }
            } else if(status == 4) {
                parentHolder.learn_parent_status_image.setBackgroundResource(com.gikoomlp.phone.midh.R.color.history_expired_color);
                parentHolder.learn_parent_status_image.setImageResource(com.gikoomlp.phone.midh.R.drawable.learn_parent_alert);
                try {
                    updateTime = results.getLast_update_time().substring(0, 10);
                } catch (Exception e) {
                	e.printStackTrace();
                }
                if(!TextUtils.isEmpty(updateTime)) {
                    parentHolder.learn_parent_title.setText(convertText(updateTime + " " + overdueStr, Color.rgb(218, 87, 59)));
                }
            }
            String info = results.getTitle();
            // The group title always fills the info line, whatever the status.
            parentHolder.learn_parent_info.setText(info);
            //homeinns
            if (AppConfig.HOMEINNS_PACKAGE.equals(AppConfig.getPackage() )) {
                convertView.setTag(com.gikoomlp.phone.midh.R.id.interceptLay, groupPosition);
                convertView.setTag(com.gikoomlp.phone.midh.R.id.refreshExpandList, -1);
            }
        }
        // The arrow tracks the expansion state the list passes in, pointing down when expanded and
        // right when collapsed.
        if (isExpanded){
            parentHolder.learn_parent_indicator.setImageResource(com.gikoomlp.phone.midh.R.drawable.arrow_down);
        } else {
            parentHolder.learn_parent_indicator.setImageResource(com.gikoomlp.phone.midh.R.drawable.arrow_right);
        }
        return convertView;
    }

    @SuppressWarnings("unused")
    private void deletItem(View convertView) {
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View arg0) {
                Toast.makeText(mContext, "long click delet this item ", Toast.LENGTH_SHORT).show();
                return false;
            }
        });
    }

    /**
     * Caches the group row's views in the row's tag, so recycling skips findViewById.
     */
    class ViewHolderParent{
        ImageView learn_parent_status_image;
        ImageView learn_parent_indicator;
        TextView  learn_parent_title;
        TextView  learn_parent_info;
        View right_view;
    }

    class ViewHolderChild{
        ImageView learn_child_statu_image;
        ImageView learn_child_image;
        TextView  learn_child_title;
        TextView  learn_child_info;
    }

    /**
     * The whole string gets a normal-weight style, and only the first 10 characters, the date
     * prefix, get the color. The input must therefore be at least 10 characters long, or setSpan
     * throws.
     */
    private SpannableString convertText(String date, int color) {
        SpannableString sp = new SpannableString(date);
        StyleSpan string= new StyleSpan(Typeface.NORMAL);
        sp.setSpan(string,0,date.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        ForegroundColorSpan  colorSpan = new ForegroundColorSpan(color);
        sp.setSpan(colorSpan, 0, 10, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        return sp;
    }
}
