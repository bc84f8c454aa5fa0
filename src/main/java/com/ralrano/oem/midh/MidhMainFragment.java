/*
 * Drives a home screen made of a rotating headline-news banner and a set of entry buttons. Each
 * resume re-fetches up to five headline items into the list shared with the banner adapter. It
 * then rewrites the caption labels for the current page and starts or stops auto-scrolling. Clicks
 * on the entry buttons report a login count to the host activity and open MidhDetailPager with a
 * type code naming the section. A per-user stored month decides whether a one-count badge marks
 * the ranking button, and a caller can push a task count badge through setTaskCountLabel.
 */
package com.ralrano.oem.midh;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.adapters.NewsHeaderAdapter;
import com.ralrano.modules.NewsEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.BadgeView;
import ralrano.core.component.viewpager.AutoScrollViewPager;
import ralrano.core.component.viewpager.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the click listener itself, so the single onClick handles every button that initViews
 * registers.
 */
public class MidhMainFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = MidhMainFragment.class.getSimpleName();
    /**
     * Intent extra key under which onClick stores one of the TYPE_ codes below, telling
     * MidhDetailPager which section to open.
     */
    public static final String OPEN_TYPE_KEY = "open_type_code";

    /**
     * Section codes sent as the OPEN_TYPE_KEY extra; onClick binds each one to a single button,
     * and they must stay distinct because the receiving screen gets only the number.
     */
    public static final int TYPE_NEWS = 0;
    public static final int TYPE_COURSE = 1;
    public static final int TYPE_ATTEND = 2;
    public static final int TYPE_EXAM = 3;
    public static final int TYPE_NOTICE = 4;
    public static final int TYPE_ZHILIAO_MINE = 5;
    public static final int TYPE_LIGHTAPP = 6;
    public static final int TYPE_HISTORY = 7;
    public static final int TYPE_ALL_TASK = 8;
    public static final int TYPE_SETTING = 9;
    //排行榜
    public static final int TYPE_RANK = 16;


    private VolleyRequestHelper mRequestHelper;

    /**
     * Backing list shared by reference with mHeaderAdapter; getHeaderDatas clears and refills it
     * in place and then notifies the adapter, so the field must not be reassigned.
     */
    private List<NewsEntity> mHeaderDatas = new ArrayList<NewsEntity>();
    private NewsHeaderAdapter mHeaderAdapter;
    private AutoScrollViewPager mAutoScrollPager;
    private CirclePageIndicator mPagerIndicator;
    private View mHeaderOverlay;
    private ImageView mHeaderEmptyImage;
    private TextView mHeaderTitle, mHeadNewsType, mHeadNewsCommentCount;

    private RelativeLayout mCourseBtn;
    private RelativeLayout mAttendBtn;
    private RelativeLayout mExamBtn;
    private RelativeLayout mNoticeBtn;
    private RelativeLayout mZhiliaoMineBtn;
    private RelativeLayout mLightappBtn;
    private RelativeLayout mHistoryBtn;

    private RelativeLayout mMicrosellBtn;

    private LinearLayout mAllTaskBtn;
    private LinearLayout mSettingBtn;
    //排行榜
    private LinearLayout mRankBtn;

    private TextView mChatesTitle;

    //标示是否判断排行榜提示小图标是否显示成功
    private boolean judgeShowRankBadgeSuccess;
    private View mRankBadgeView;

    private BadgeView mBadgeView;
    private View mTaskBadgeView;

    /**
     * Ranking badge; the rank request shows it, and a click on the ranking button hides it again.
     */
    private BadgeView mBadgeView2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.midh_main_fragment, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((MPSMainPager) getActivity()).getSlidingMenu().setSlidingEnabled(false);
        if (getActivity() != null && getActivity() instanceof MPSMainPager) {
            // The launch intent may carry report_login_count=false to skip the report; without the
            // extra the default of true reports once per view creation.
            boolean report = ((MPSMainPager) getActivity()).getIntent().getBooleanExtra("report_login_count", true);
            if (report) {
                ((MPSMainPager) getActivity()).loginCountReport() ;
            }
        }
        // initViews must run first, because initHeaderViews uses the pager and indicator that it
        // looks up.
        initViews();
        initHeaderViews();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Reloads the banner on every resume, so returning from a detail screen picks up new
        // headlines.
        getHeaderDatas();

        //如果没有显示徽章图标 请求网络判断图标
        if (Preferences.getInt("midh_position", 0) == 1) {
            if (!judgeShowRankBadgeSuccess) judgeShouldShowRankBadgeIcon();
        }

    }

    private void initViews() {
        // Request helper tagged with TAG; both network calls in this class go through it.
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        //任务条数提示
        mBadgeView = new BadgeView(getActivity());
        //排行榜提示
        mBadgeView2 = new BadgeView(getActivity());

        mAutoScrollPager = (AutoScrollViewPager) getView().findViewById(R.id.midh_header_vp);
        mPagerIndicator = (CirclePageIndicator) getView().findViewById(R.id.midh_header_indicator);
        mHeaderOverlay = getView().findViewById(R.id.midh_header_overlay);
        mHeaderEmptyImage = (ImageView) getView().findViewById(R.id.midh_header_empty_img);
        mHeaderTitle = (TextView) getView().findViewById(R.id.midh_header_title);
        mHeadNewsType = (TextView) getView().findViewById(R.id.midh_headnews_type);
        mHeadNewsCommentCount = (TextView) getView().findViewById(R.id.midh_headnews_comment_count);
        mCourseBtn = (RelativeLayout) getView().findViewById(R.id.midh_course_btn);
        mAttendBtn = (RelativeLayout) getView().findViewById(R.id.midh_attend_btn);
        mExamBtn = (RelativeLayout) getView().findViewById(R.id.midh_exam_btn);
        mNoticeBtn = (RelativeLayout) getView().findViewById(R.id.midh_notice_btn);
        mZhiliaoMineBtn = (RelativeLayout) getView().findViewById(R.id.midh_zhiliao_mine_btn);
        mLightappBtn = (RelativeLayout) getView().findViewById(R.id.midh_lightapp_btn);
        mMicrosellBtn = (RelativeLayout) getView().findViewById(R.id.midh_microsell_btn);
        mHistoryBtn = (RelativeLayout) getView().findViewById(R.id.midh_history_btn);
        mTaskBadgeView = getView().findViewById(R.id.midh_task_count_badge);
        //三个图片的tab按钮
        mRankBadgeView = getView().findViewById(R.id.midh_rank_count_badge);
        mAllTaskBtn = (LinearLayout) getView().findViewById(R.id.midh_all_task_btn);
        mRankBtn = (LinearLayout) getView().findViewById(R.id.midh_rank_btn);
        mSettingBtn = (LinearLayout) getView().findViewById(R.id.midh_setting_btn);

        mChatesTitle = (TextView) getView().findViewById(R.id.midh_chates_title);
        // The title text comes from the core library's string resources rather than this module's
        // R.
        mChatesTitle.setText(ralrano.core.R.string.midh_chates_engineer_title);

        // The microsell button shares this listener, but onClick handles it apart because it
        // launches another app instead of a section.
        mHeaderOverlay.setOnClickListener(this);
        mCourseBtn.setOnClickListener(this);
        mAttendBtn.setOnClickListener(this);
        mExamBtn.setOnClickListener(this);
        mNoticeBtn.setOnClickListener(this);
        mZhiliaoMineBtn.setOnClickListener(this);
        mLightappBtn.setOnClickListener(this);
        mMicrosellBtn.setOnClickListener(this);
        mHistoryBtn.setOnClickListener(this);

        mAllTaskBtn.setOnClickListener(this);
        mRankBtn.setOnClickListener(this);
        mSettingBtn.setOnClickListener(this);
    }

    private void initHeaderViews() {
        // The adapter reads mHeaderDatas directly, so it starts empty and shows items only after
        // getHeaderDatas fills the list and notifies it.
        mHeaderAdapter = new NewsHeaderAdapter(getActivity(), mHeaderDatas);
        mAutoScrollPager.setAdapter(mHeaderAdapter);
        mPagerIndicator.setViewPager(mAutoScrollPager);
        mAutoScrollPager.setInterval(5000);
        mAutoScrollPager.setSlideBorderMode(2);
        // Registered through the indicator, which is attached to the pager; on each selected page
        // the title, category and comment count labels are rewritten from mHeaderDatas.
        mPagerIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int current) {
                // Any failure, such as an index past the end of a list just refilled with fewer
                // items, is printed, and the labels not yet reached keep their old values.
                try {
                    mHeaderTitle.setText(mHeaderDatas.get(current).getName().trim());

                    String category = mHeaderDatas.get(current).getCategoryName().trim();
                    // When GeneralTools.isEmpty reports the trimmed category empty, the type label
                    // is hidden instead of showing a blank tag.
                    if (!GeneralTools.isEmpty(category)) {
                        mHeadNewsType.setVisibility(View.VISIBLE);
                        mHeadNewsType.setText(mHeaderDatas.get(current).getCategoryName().trim());
                    } else {
                        mHeadNewsType.setVisibility(View.GONE);
                    }

                    // The count shows only for items that allow comments; for example, is_comment
                    // true with comment_num 12 displays "12".
                    if (mHeaderDatas.get(current).isComment()) {
                        mHeadNewsCommentCount.setVisibility(View.VISIBLE);
                        mHeadNewsCommentCount.setText(mHeaderDatas.get(current).getCommentCount() + "");
                    } else {
                        mHeadNewsCommentCount.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void getHeaderDatas() {
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response == null) return;

                try {
                    // A reply without a results array returns here before the list is cleared, so
                    // the previous items and banner stay as they were.
                    JSONArray jsonArr = response.optJSONArray("results");
                    if (jsonArr == null) return;
                    NewsEntity entity;
                    mHeaderDatas.clear();
                    // At most five items are kept even if the server returns more; for example,
                    // eight results yield entries 0 to 4.
                    for (int i = 0; i < jsonArr.length() && i < 5; i++) {
                        JSONObject obj = jsonArr.optJSONObject(i);
                        entity = new NewsEntity();
                        entity.setId(obj.optInt("id"));
                        entity.setCategory(obj.optInt("category"));
                        entity.setCategoryName(obj.optString("category_name"));
                        entity.setNewsAbstract(obj.optString("abstract"));
                        entity.setName(obj.optString("name"));
                        entity.setBigCover(obj.optString("big_cover"));
                        entity.setCreateTime(obj.optString("create_time"));
                        entity.setLastUpdateTime(obj.optString("last_update_time"));
                        // A missing is_comment counts as false, and missing counts default to 0;
                        // share_able counts as shareable only when it equals 1.
                        boolean commentAble = obj.optBoolean("is_comment", false);
                        entity.setComment(commentAble);
                        entity.setCommentCount(obj.optInt("comment_num", 0));
                        entity.setBrowseCount(obj.optInt("click_times", 0));
                        entity.setPraiseCount(obj.optInt("praise_num", 0));
                        int shareAble = obj.optInt("share_able");
                        entity.setShareAble(shareAble == 1);
                        mHeaderDatas.add(entity);
                    }

                    // With no headlines the code stops scrolling, hides the pager and item labels,
                    // and shows the placeholder image with a fixed title.
                    if (mHeaderDatas.size() == 0) {
                        mAutoScrollPager.stopAutoScroll();
                        // INVISIBLE rather than GONE keeps the pager's space in the layout, so the
                        // header keeps its size.
                        mAutoScrollPager.setVisibility(View.INVISIBLE);
                        mHeadNewsType.setVisibility(View.GONE);
                        mHeadNewsCommentCount.setVisibility(View.GONE);
                        mHeaderEmptyImage.setVisibility(View.VISIBLE);
                        mHeaderTitle.setText("易圈");

                    } else {
                        mAutoScrollPager.setVisibility(View.VISIBLE);
                        mHeaderEmptyImage.setVisibility(View.GONE);

                        // The pager may still point at a page from the previous, longer list, and
                        // clamping keeps the index valid; for example, current item 4 with three
                        // new items gives index 2.
                        int index = Math.min(mAutoScrollPager.getCurrentItem(), mHeaderDatas.size() - 1);
                        String category = mHeaderDatas.get(index).getCategoryName().trim();
                        mHeaderTitle.setText(mHeaderDatas.get(index).getName().trim());
                        if (!GeneralTools.isEmpty(category)) {
                            mHeadNewsType.setVisibility(View.VISIBLE);
                            mHeadNewsType.setText(mHeaderDatas.get(index).getCategoryName().trim());
                        } else {
                            mHeadNewsType.setVisibility(View.GONE);
                        }

                        if (mHeaderDatas.get(index).isComment()) {
                            mHeadNewsCommentCount.setVisibility(View.VISIBLE);
                            mHeadNewsCommentCount.setText(mHeaderDatas.get(index).getCommentCount() + "");
                        } else {
                            mHeadNewsCommentCount.setVisibility(View.GONE);
                        }
                        // Auto-scroll restarts on every load that has items, pairing with the stop
                        // in the empty branch.
                        mAutoScrollPager.startAutoScroll();
                    }

                    // Runs after both branches, so the pager redraws from the refilled list.
                    mHeaderAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Only 401 and 403 replies trigger the expired-token alert; other status codes and
                // errors without a response are ignored, and the banner keeps its last content.
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                    }
                }
            }
        };
        // Asks for headliner news with a count of five, which matches the loop cap above.
        mRequestHelper.getJSONObject4Get(AppConfig.getHost() + "news/mobile/" + "?is_headliner=1&count=5", AppConfig.HTTP_TIMEOUT, true, successListener, errorListener);
    }

    @Override
    public void onClick(View view) {
        // Every button except the microsell one opens the same detail screen, and only the type
        // code differs.
        if (view == mHeaderOverlay || view == mAllTaskBtn || view == mCourseBtn || view == mAttendBtn ||
                view == mExamBtn || view == mNoticeBtn || view == mZhiliaoMineBtn || view == mLightappBtn ||
                view == mHistoryBtn || view == mSettingBtn || view == mRankBtn) {

            // Reports a login count on each such click, in addition to the report made in
            // onViewCreated.
            if (getActivity() != null && getActivity() instanceof MPSMainPager) {
                ((MPSMainPager) getActivity()).loginCountReport() ;
            }

            Intent intent = new Intent(getActivity(), MidhDetailPager.class);
            if (view == mHeaderOverlay) {
                intent.putExtra(OPEN_TYPE_KEY, TYPE_NEWS);
            } else if (view == mCourseBtn) {
                intent.putExtra(OPEN_TYPE_KEY, TYPE_COURSE);
            } else if (view == mAttendBtn) {
                intent.putExtra(OPEN_TYPE_KEY, TYPE_ATTEND);
            } else if (view == mExamBtn) {
                intent.putExtra(OPEN_TYPE_KEY, TYPE_EXAM);
            } else if (view == mNoticeBtn) {
                intent.putExtra(OPEN_TYPE_KEY, TYPE_NOTICE);
            } else if (view == mZhiliaoMineBtn) {
                intent.putExtra(OPEN_TYPE_KEY, TYPE_ZHILIAO_MINE);
            } else if (view == mLightappBtn) {
                intent.putExtra(OPEN_TYPE_KEY, TYPE_LIGHTAPP);
            } else if (view == mHistoryBtn) {
                intent.putExtra(OPEN_TYPE_KEY, TYPE_HISTORY);
            } else if (view == mAllTaskBtn) {
                intent.putExtra(OPEN_TYPE_KEY, TYPE_ALL_TASK);
            } else if (view == mSettingBtn) {
                intent.putExtra(OPEN_TYPE_KEY, TYPE_SETTING);
            } else if (view == mRankBtn) {
                intent.putExtra(OPEN_TYPE_KEY, TYPE_RANK);
                // The badge is cleared only under the same preference that lets onResume request
                // it; the month was already saved when it was shown, so the badge does not return
                // for that month.
                if (Preferences.getInt("midh_position", 0) == 1) {
                    //点击之后将排行榜提示图标隐藏
                    mBadgeView2.setVisibility(View.GONE);
                }
            }
            startActivity(intent);
        } else if (view == mMicrosellBtn) {
            // getLaunchIntentForPackage returns null when that package is not installed; the
            // resulting startActivity failure is caught and a short toast is shown.
            Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage("cn.infocell.android.cms.lenovommp");
            try {
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getActivity(), "你还没有安装微营销", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Called from outside the fragment; it needs initViews to have created mBadgeView and found
     * mTaskBadgeView, so it must come after onViewCreated, and each call re-sets the count and
     * re-attaches the badge to the same target.
     */
    public void setTaskCountLabel(int count) {
        mBadgeView.setBadgeCount(count);
        mBadgeView.setBadgeGravity(Gravity.LEFT);
        mBadgeView.setTargetView(mTaskBadgeView);
    }

    /**
     * Shows the ranking badge once for each new performance month the server reports for the
     * current user.
     */
    private void judgeShouldShowRankBadgeIcon() {
        // 判断是否该显示排行榜小提示图标
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                judgeShowRankBadgeSuccess = true;
                if (response != null) {
                    // The month is stored per user under midh_month_ followed by the ue_id
                    // preference, so each user is compared against their own saved month.
                    String monthKey = "midh_month_" + Preferences.getString("ue_id", null);
                    int month = response.optInt("performance_month", 0);
                    // The -1 default means a user with no stored month sees the badge once; for
                    // example, stored 5 and reply 6 saves 6 and shows a count of 1, while a later
                    // reply of 6 changes nothing.
                    if (month != Preferences.getInt(monthKey, -1)) {
                        Preferences.putInt(monthKey, month);
                        mBadgeView2.setBadgeCount(1);
                        mBadgeView2.setBadgeGravity(Gravity.LEFT);
                        mBadgeView2.setTargetView(mRankBadgeView);
                    }
                }
            }
        };
        // Errors are ignored; judgeShowRankBadgeSuccess stays false, so the next resume asks
        // again.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        };
        String httpUrl = AppConfig.getHost() + "performance/userinfo/";
        mRequestHelper.getJSONObject4Get(httpUrl, AppConfig.HTTP_TIMEOUT, true, successListener, errorListener);
    }

}
