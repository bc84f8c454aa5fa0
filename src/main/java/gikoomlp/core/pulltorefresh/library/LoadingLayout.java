/*
 * Builds in code a row made of a small indeterminate spinner and a column holding the state label
 * and a smaller sub-label. PullToRefreshBase drives it through reset, pullToRefresh,
 * releaseToRefresh and refreshing as its pull state changes. Only reset hides the spinner and only
 * refreshing shows it; the other two just swap the label. All three labels come from string
 * resources, and the pull label depends on which edge the indicator serves.
 */
package gikoomlp.core.pulltorefresh.library;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ralrano.core.R;

/**
 * The indicator shown above (pull from start) or below (pull from end) the refreshable view:
 * a spinner while refreshing, the state label and an optional last-updated line.
 */
class LoadingLayout extends LinearLayout implements ILoadingLayout {

    private final ProgressBar mProgress;
    private final TextView mLabel;
    private final TextView mSubLabel;
    private final CharSequence mPullLabel;
    private final CharSequence mReleaseLabel;
    private final CharSequence mRefreshingLabel;

    LoadingLayout(Context context, boolean fromStart) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        // fromStart picks the pull-down text for the header and the pull-up text for the footer;
        // the release and refreshing texts are shared.
        mPullLabel = context.getText(fromStart ? R.string.ptr_pull_down_label : R.string.ptr_pull_up_label);
        mReleaseLabel = context.getText(R.string.ptr_release_label);
        mRefreshingLabel = context.getText(R.string.ptr_refreshing_label);

        mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mProgress.setIndeterminate(true);
        // 8 dp converted to pixels and rounded (16 px at density 2) spaces the spinner from the
        // texts.
        int gap = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                context.getResources().getDisplayMetrics()));
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        progressParams.rightMargin = gap;
        addView(mProgress, progressParams);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setGravity(Gravity.CENTER_HORIZONTAL);
        mLabel = new TextView(context);
        mLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        mSubLabel = new TextView(context);
        mSubLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        // Stays hidden until setLastUpdatedLabel gives it non-empty text.
        mSubLabel.setVisibility(View.GONE);
        texts.addView(mLabel, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        texts.addView(mSubLabel, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(texts, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // Starts in the resting look, with the pull label shown and no spinner.
        reset();
    }

    @Override
    public void setLastUpdatedLabel(CharSequence label) {
        // null or empty hides the line; the old text stays set but is not seen.
        if (TextUtils.isEmpty(label)) {
            mSubLabel.setVisibility(View.GONE);
        } else {
            mSubLabel.setText(label);
            mSubLabel.setVisibility(View.VISIBLE);
        }
    }

    void reset() {
        mLabel.setText(mPullLabel);
        mProgress.setVisibility(View.GONE);
    }

    /**
     * The spinner keeps whatever visibility it already had.
     */
    void pullToRefresh() {
        mLabel.setText(mPullLabel);
    }

    void releaseToRefresh() {
        mLabel.setText(mReleaseLabel);
    }

    /**
     * The spinner stays visible until the next reset.
     */
    void refreshing() {
        mLabel.setText(mRefreshingLabel);
        mProgress.setVisibility(View.VISIBLE);
    }
}
