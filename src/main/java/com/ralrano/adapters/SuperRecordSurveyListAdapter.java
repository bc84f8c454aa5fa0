/*
 * Renders survey results as a list, one row per question object: the number, the question text, an
 * optional grid of attached media, and then either vote bars per option or a list of written
 * answers, chosen by question_type. For types 1 and 2, getView reads the vote counts and turns
 * them into percent labels with getPreDatas. It then fills the shared drawables array with
 * initDrawableArray and builds one option row per candidate with buildSurveyOptionView, which
 * reads that array, so the fill must come first. For type 3, each answer becomes a row from
 * buildSurveyOpenView; tapping the row opens the answer detail screen, and tapping its more
 * control reports the question id to OnMoreAnswerClickListener. Media taps in any grid go to the
 * ExamOrSurveyOpenMedia instance kept by the adapter.
 */
package com.ralrano.adapters;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;
import com.ralrano.model.admin.history.MPSSurveyAnswerDetailPager;
import com.ralrano.model.exam.ExamOrSurveyOpenMedia;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.views.ExpandGridView;

import ralrano.core.component.MPSWaitDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Items are raw JSON question objects handed to ArrayAdapter as its data; resource id 0 is passed
 * because getView inflates its own layouts.
 */
public class SuperRecordSurveyListAdapter extends ArrayAdapter<JSONObject> {

    /**
     * May be null; the more control in open answer rows calls it only when it is set.
     */
    private OnMoreAnswerClickListener mMoreListener;
    private Activity mContext;
    private Resources mResources;
    /**
     * Opens one material entry given its category, id and url; used by the question grid and by
     * every option grid.
     */
    private ExamOrSurveyOpenMedia mOpenQuestionType;
    private MPSWaitDialog mDialog;
    private VolleyRequestHelper mRequestHelper;
    
    /**
     * Progress drawables for the option rows of the question being bound, indexed by option
     * position. initDrawableArray refills it before each choice question, so its contents fit only
     * the row built last. It has ten slots, so an option at position 10 or above throws when
     * indexed, and getView's catch then ends that question's option list.
     */
    private Drawable[] drawables = new Drawable[10];

    /**
     * The dialog and request helper are kept only to obtain the media opener; the resources are
     * cached for initDrawableArray.
     */
    public SuperRecordSurveyListAdapter(Activity context, List<JSONObject> list, 
            OnMoreAnswerClickListener listener, MPSWaitDialog dialog, VolleyRequestHelper requestHelper) {
        super(context, 0, list);
        this.mContext = context;
        this.mMoreListener = listener;
        this.mResources = mContext.getResources();
        this.mDialog = dialog;
        this.mRequestHelper = requestHelper;
        mOpenQuestionType = ExamOrSurveyOpenMedia.getInstance(mContext, mDialog, mRequestHelper); 
    }

    /**
     * A recycled convertView keeps its ViewHolder, so every part of the row is reset below: grid
     * visibility, the three answer containers emptied, and each container's visibility set per
     * type. A null item returns the row untouched. Any exception while binding is printed and the
     * row keeps what was set up to that point. Examples are a null candidates or answers field,
     * since optJSONArray and optJSONObject give null for missing keys.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final JSONObject jsonObj = getItem(position);
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.v4_super_history_survey_list_item, null);
            holder.itemIndex = (TextView) convertView
                    .findViewById(R.id.record_survey_index);
            holder.itemContent = (TextView) convertView
                    .findViewById(R.id.record_survey_content);
            holder.singleLayout = (LinearLayout) convertView
                    .findViewById(R.id.record_single_answer_layout);
            holder.multiLayout = (LinearLayout) convertView
                    .findViewById(R.id.record_multi_answer_layout);
            holder.openLayout = (LinearLayout) convertView
                    .findViewById(R.id.record_open_answer_layout);
            holder.mGridView = (ExpandGridView) convertView.findViewById(R.id.material_imgs_grid);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (jsonObj != null) {
            try {
                String content = jsonObj.optString("text");
                // optInt yields 0 for a missing key, which matches none of the three branches, so
                // such a question shows only its number, text and media.
                int type = jsonObj.optInt("question_type");
                final JSONArray array = jsonObj.optJSONArray("material");
                // The grid is shown only for a non-empty material array and hidden otherwise, so a
                // recycled row never keeps another question's media.
                if (array != null && array.length() > 0) {
                    holder.mGridView.setVisibility(View.VISIBLE);
                    ArrayList<JSONObject> list = new ArrayList<JSONObject>(); 
                    for (int i = 0; i < array.length(); i++) {
                        list.add(array.getJSONObject(i));
                    }
                    if (list.size() > 0) {
                        GridMaterialAdapter adapter = new GridMaterialAdapter(mContext, list);
                        holder.mGridView.setAdapter(adapter);
                        // The clicked entity is read back from the grid's adapter, and its
                        // category, id and url go to the media opener.
                        holder.mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                                // 打开多媒体资料
                                JSONObject entity = (JSONObject) parent.getItemAtPosition(position);
                                GeneralTools.dazhi("点击的URL----------" + entity.toString());
                                mOpenQuestionType.openMedia(entity.optInt("category"), entity.optString("id"), entity.optString("url"));
                            }
                        });
                    } else {
                        holder.mGridView.setVisibility(View.GONE);
                    }
                } else {
                    holder.mGridView.setVisibility(View.GONE);
                }

                // Numbering is 1-based: position 0 shows "1. ".
                holder.itemIndex.setText((position + 1) + ". ");
                holder.itemContent.setText(content);

                // Emptied on every bind because option and answer views are added afresh below;
                // without this, a recycled row would stack the previous question's children under
                // the new ones.
                holder.singleLayout.removeAllViews();
                holder.multiLayout.removeAllViews();
                holder.openLayout.removeAllViews();

                if (type == 1) {
                    holder.singleLayout.setVisibility(View.VISIBLE);
                    holder.multiLayout.setVisibility(View.GONE);
                    holder.openLayout.setVisibility(View.GONE);
                    // finish_num is the denominator for both the percent labels and each progress
                    // bar's maximum.
                    int totalNum = jsonObj.optInt("finish_num");
                    JSONArray candidates = jsonObj.optJSONArray("candidates");
                    JSONObject answers = jsonObj.optJSONObject("answers");
                    JSONArray candidates_v2 = jsonObj.optJSONArray("candidates_v2");
                    // answers maps 1-based option numbers, as string keys, to counts, so option i
                    // reads key i+1 and a missing key counts as 0. Example: answers {"1":3,"3":1}
                    // with three candidates gives checkNum {3,0,1}.
                    int[] checkNum = new int[candidates.length()];
                    for (int i = 0; i < candidates.length(); i++) {
                        checkNum[i] = (int) answers.optInt("" + (i + 1));
                    }
                    // Single choice is adjusted so the labels add up to 100 percent; see
                    // getPreDatas.
                    String[] datas = getPreDatas(checkNum, totalNum, true);
                    
                    // Must run before the option loop, because buildSurveyOptionView reads
                    // drawables at each option's position.
                    initDrawableArray(candidates.length());
                    
                    for (int i = 0; i < candidates.length(); i++) {
                        // candidates gives the option label, and the candidates_v2 entry at the
                        // same index carries that option's material. getJSONObject throws if
                        // candidates_v2 is shorter, which ends the loop through the catch.
                        View child = buildSurveyOptionView(i, checkNum[i],
                                totalNum, datas[i], candidates.optString(i), candidates_v2.getJSONObject(i));
                        holder.singleLayout.addView(child);
                    }
                } else if (type == 2) {
                    holder.singleLayout.setVisibility(View.GONE);
                    holder.multiLayout.setVisibility(View.VISIBLE);
                    holder.openLayout.setVisibility(View.GONE);
                    int totalNum = jsonObj.optInt("finish_num");
                    JSONArray candidates = jsonObj.optJSONArray("candidates");
                    JSONObject answers = jsonObj.optJSONObject("answers");
                    JSONArray candidates_v2 = jsonObj.optJSONArray("candidates_v2");
                    int[] checkNum = new int[candidates.length()];
                    for (int i = 0; i < candidates.length(); i++) {
                        checkNum[i] = (int) answers.optInt("" + (i + 1));
                    }
                    // Multiple choice is passed with isSingle false, so no correction is made and
                    // the labels may sum to more or less than 100.
                    String[] datas = getPreDatas(checkNum, totalNum, false);
                   
                    initDrawableArray(candidates.length());
                    
                    for (int i = 0; i < candidates.length(); i++) {
                        View child = buildSurveyOptionView(i, checkNum[i],
                                totalNum, datas[i], candidates.optString(i), candidates_v2.getJSONObject(i));
                        holder.multiLayout.addView(child);
                    }
                } else if (type == 3) {
                    holder.singleLayout.setVisibility(View.GONE);
                    holder.multiLayout.setVisibility(View.GONE);
                    holder.openLayout.setVisibility(View.VISIBLE);
                    // Open questions use total instead of finish_num; it feeds the more text and
                    // decides whether the more layout appears.
                    int totalNum = jsonObj.optInt("total");
                    String questionId = jsonObj.optString("question_id");
                    JSONArray jsonArr = jsonObj.optJSONArray("answers");
                    // Each entry of the answers array becomes one row. Its answer text gains a
                    // trailing ... when the entry has a non-empty medias array.
                    for (int i = 0; i < jsonArr.length(); i++) {
                        final JSONObject obj = jsonArr.optJSONObject(i);
                        String name = obj.optString("real_name");
                        String answer = obj.optString("answer");
                        JSONArray jsonArray = obj.optJSONArray("medias");
                        boolean isHasMedia = false;
                        if (jsonArray != null && jsonArray.length() > 0) {
                            isHasMedia = true;
                        }
                        View child = buildSurveyOpenView(totalNum, name, answer, questionId, isHasMedia);
                        LinearLayout allLayout = (LinearLayout)child.findViewById(R.id.record_more_layout);
                        // Only the last answer row can show record_more_layout, and only when
                        // total exceeds 3. For example, total 5 with three rows shows it under the
                        // third row; total 3 hides it everywhere.
                        if (i == (jsonArr.length() - 1)) {
                            if (totalNum > 3) {
                                allLayout.setVisibility(View.VISIBLE);
                            } else {
                                allLayout.setVisibility(View.GONE);
                            }
                        } else {
                            allLayout.setVisibility(View.GONE);
                        }
                        holder.openLayout.addView(child);

                        // obj is final so the handler can pass that one answer, serialised as JSON
                        // text, in the data extra of the detail screen's intent; a tap that
                        // GKUtils.isFastDoubleClick flags starts nothing.
                        child.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View arg0) {
                                if (!GKUtils.isFastDoubleClick()) {
                                    Intent intent = new Intent(mContext,
                                            MPSSurveyAnswerDetailPager.class);
                                    intent.putExtra("data", obj.toString());
                                    mContext.startActivity(intent);
                                }
                            }
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return convertView;
    }

    /**
     * Turns vote counts into percent labels, one per option, each being count / totalNum * 100
     * rounded half up to one decimal with BigDecimal. For single choice, the rounded values are
     * summed; if the sum is not 100.0, the difference, rounded to one decimal, is added to the
     * first option above 0 and below 100. Example: counts {1,1,1}, total 3: each is 33.3, the sum
     * is 99.9, and 0.1 goes to the first, giving 33.4%, 33.3%, 33.3%.
     */
    private String[] getPreDatas(int[] nums, int totalNum, boolean isSingle) {
        String[] mDatas = new String[nums.length];
        double[] mPres = new double[nums.length];
        for (int i = 0; i < nums.length; i++) {
            // With totalNum 0 every option counts as 0 percent, since the quotient would be NaN
            // or infinite and new BigDecimal rejects both.
            double percent = totalNum == 0 ? 0 : (double) (nums[i]) / totalNum * 100;
           
            BigDecimal b = new BigDecimal(percent);
            mPres[i] = b.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
        }
        
        if (isSingle) {
            double total = 0;
            for (int j = 0; j < mPres.length; j++) {
                total = total + mPres[j];
            }
            
            BigDecimal b = new BigDecimal(total);
            total = b.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
            if (total != 100.0) {
                double half = 100.0 - total;
                BigDecimal b2 = new BigDecimal(half);
                double half2 = b2.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
                // With no votes, every value is 0 and none lies strictly between 0 and 100, so
                // nothing is adjusted and all labels stay 0%. An option holding exactly 100 is
                // likewise never the one adjusted.
                for (int index = 0; index < mPres.length; index++) {
                    if (mPres[index] > 0 && mPres[index] < 100) {
                        mPres[index] = mPres[index] + half2;
                        BigDecimal b3 = new BigDecimal(mPres[index]);
                        mPres[index] = b3.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
                        break;
                    }
                }
            }
        }
        
        // Exact 0 and 100 are written without a decimal; any other value uses Double's string
        // form, such as 33.3% or 50.0%.
        for (int i = 0; i < mPres.length; i++) {
            if (mPres[i] == 0.0) {
                mDatas[i] = "0%";
            } else if (mPres[i] == 100.0) {
                mDatas[i] = "100%";
            } else {
                mDatas[i] = mPres[i] + "%";
            }
            
        }
        
       
        return mDatas;
    }

    /**
     * Inflates one option row: a letter, the percent label, the option text, a bar filled checkNum
     * out of totalNum with the drawable for its position, and a grid for the option's own
     * material. jsonObj is the candidates_v2 entry. A failure while building the grid is printed,
     * and the row is still returned.
     */
    private View buildSurveyOptionView(int pos, int checkNum, int totalNum,
            String percent, String candidate, final JSONObject jsonObj) {
        View view = LayoutInflater.from(mContext).inflate(
                R.layout.v4_super_history_survey_option_item, null);
        TextView index = (TextView) view
                .findViewById(R.id.record_option_index_tv);
        TextView progressValue = (TextView) view
                .findViewById(R.id.record_option_value_tv);
        TextView optionValue = (TextView) view
                .findViewById(R.id.record_choose_option_tv);
        ProgressBar progressBar = (ProgressBar) view
                .findViewById(R.id.record_option_progress_pb);
        ExpandGridView mGridView = (ExpandGridView) view.findViewById(R.id.material_item_grid);

        // Letters follow ASCII from 65: position 0 is "A.", 1 is "B.", and so on.
        index.setText(String.valueOf((char) (pos + 65)) + ".");
        progressValue.setText(percent);
        optionValue.setText(candidate);
        progressBar.setMax(totalNum);
        progressBar.setProgress(checkNum);
        // Relies on initDrawableArray having run for this question, so drawables[pos] fits the
        // current option count.
        progressBar.setProgressDrawable(drawables[pos]);

        try {
            JSONArray array = jsonObj.optJSONArray("material");
            if (array != null && array.length() > 0) {
                mGridView.setVisibility(View.VISIBLE);
                ArrayList<JSONObject> list = new ArrayList<JSONObject>(); 
                for (int i = 0; i < array.length(); i++) {
                    list.add(array.getJSONObject(i));
                }
                if (list.size() > 0) {
                    GridMaterialAdapter adapter = new GridMaterialAdapter(mContext, list);
                    mGridView.setAdapter(adapter);
                    mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
                            // 打开多媒体资料
                            JSONObject entity = (JSONObject) parent.getItemAtPosition(position);
                            GeneralTools.dazhi("点击的URL----------" + entity.toString());
                            mOpenQuestionType.openMedia(entity.optInt("category"), entity.optString("id"), entity.optString("url"));
                        }
                    });
                } else {
                    mGridView.setVisibility(View.GONE);
                }
            } else {
                mGridView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    /**
     * Inflates one written answer row with name, answer text and a more control. Tapping the more
     * control reports questionId to the listener, separate from the row click set in getView, and
     * uses the same double-click check.
     */
    private View buildSurveyOpenView(int total, String name, String answer, 
            final String questionId, boolean isHasMedia) {
        View view = LayoutInflater.from(mContext).inflate(
                R.layout.v4_super_history_survey_open_item, null);
        TextView nameTv = (TextView) view
                .findViewById(R.id.record_option_name_tv);
        TextView answerTv = (TextView) view
                .findViewById(R.id.record_option_answer_tv);
        TextView moreTv = (TextView) view
                .findViewById(R.id.record_option_more_tv);
        LinearLayout moreBtn = (LinearLayout)view.findViewById(R.id.record_option_more_layout);
        moreBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!GKUtils.isFastDoubleClick()) {
                    if (mMoreListener != null) {
                        mMoreListener.onMoreAnswerClick(questionId);
                    }
                }
                
            }
        });
        

        nameTv.setText(name);
        // An empty answer, or the text "null" that optString gives for a JSON null, is replaced by
        // the zhiliao_answer_detail string wrapped in underline markup.
        if (TextUtils.isEmpty(answer) || "null".equals(answer)) {
            answerTv.setText(Html.fromHtml("<u>" + mContext.getString(ralrano.core.R.string.zhiliao_answer_detail) + "</u>"));
        } else {
            if (isHasMedia) {
                answerTv.setText(answer + "...");
            } else {
                answerTv.setText(answer);
            }
        }
        
        // survey_check_all is formatted with total as its only argument.
        moreTv.setText(mContext.getString(ralrano.core.R.string.survey_check_all, total));

        return view;
    }
    
    /**
     * Fills the first optionCount slots with progress backgrounds picked from ten resources; for
     * example, 2 options get bg1 and bg5, and 3 get bg1, bg3 and bg5. Counts 2 to 9 each have
     * their own pick. Any other count, including 0, 1 and anything above 9, falls to the last
     * branch, which fills all ten slots with bg1 to bg10 in order. Slots past optionCount keep
     * whatever an earlier question stored there.
     */
    private void initDrawableArray(int optionCount) {
        if(optionCount == 2) {
            drawables[0] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg1);
            drawables[1] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg5);
        } else if(optionCount == 3) {
            drawables[0] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg1);
            drawables[1] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg3);
            drawables[2] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg5);
        } else if(optionCount == 4) {
            drawables[0] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg1);
            drawables[1] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg2);
            drawables[2] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg3);
            drawables[3] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg5);
        } else if(optionCount == 5) {
            drawables[0] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg1);
            drawables[1] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg2);
            drawables[2] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg3);
            drawables[3] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg5);
            drawables[4] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg7);
        } else if(optionCount == 6) {
            drawables[0] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg1);
            drawables[1] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg2);
            drawables[2] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg3);
            drawables[3] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg5);
            drawables[4] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg7);
            drawables[5] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg8);
        } else if(optionCount == 7) {
            drawables[0] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg1);
            drawables[1] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg2);
            drawables[2] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg3);
            drawables[3] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg4);
            drawables[4] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg5);
            drawables[5] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg7);
            drawables[6] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg8);
        }else if(optionCount == 8) {
            drawables[0] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg1);
            drawables[1] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg2);
            drawables[2] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg3);
            drawables[3] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg4);
            drawables[4] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg5);
            drawables[5] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg6);
            drawables[6] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg7);
            drawables[7] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg8);
        }else if(optionCount == 9) {
            drawables[0] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg1);
            drawables[1] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg2);
            drawables[2] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg3);
            drawables[3] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg4);
            drawables[4] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg5);
            drawables[5] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg6);
            drawables[6] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg7);
            drawables[7] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg8);
            drawables[8] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg9);
        }else {
            drawables[0] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg1);
            drawables[1] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg2);
            drawables[2] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg3);
            drawables[3] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg4);
            drawables[4] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg5);
            drawables[5] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg6);
            drawables[6] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg7);
            drawables[7] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg8);
            drawables[8] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg9);
            drawables[9] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg10); 
        }
        
        
    }

    /**
     * Child views found once per inflated row and stored as its tag, so recycled rows skip
     * findViewById.
     */
    private class ViewHolder {
        private TextView itemIndex;
        private TextView itemContent;
        private LinearLayout singleLayout;
        private LinearLayout multiLayout;
        private LinearLayout openLayout;
        private ExpandGridView mGridView;
    }

    /**
     * Called with the question_id string of an open question when the more control in one of its
     * answer rows is tapped.
     */
    public static interface OnMoreAnswerClickListener {
        public void onMoreAnswerClick(String questionId);
    }
}
