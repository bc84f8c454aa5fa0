/*
 * A TextView styled as a rounded count badge, which the caller attaches over a target with
 * setTargetView. Its layout parameters are FrameLayout ones from the start, so whichever
 * FrameLayout it ends up in places it by their gravity, and setBadgeGravity can change that later.
 * setBadgeCount both sets the text and toggles visibility.
 */
package ralrano.core.component;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import ralrano.core.R;

/**
 * A small count badge laid over the corner of another view. setTargetView puts the badge in the
 * target's FrameLayout parent, or wraps the target in a new FrameLayout that takes its place.
 * A count of zero or less hides the badge.
 */
public class BadgeView extends TextView {

    public BadgeView(Context context) {
        super(context);

        // FrameLayout parameters are set here because setBadgeGravity casts to them, and
        // setTargetView only ever adds the badge to a FrameLayout.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.RIGHT | Gravity.TOP);
        setLayoutParams(lp);

        setTextColor(0xFFFFFFFF);
        setTypeface(Typeface.DEFAULT_BOLD);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        setGravity(Gravity.CENTER);
        // Sizes in dip are turned into pixels for the current screen density: 5 dip across, 1 dip
        // up and down.
        int padH = dipToPixels(5);
        int padV = dipToPixels(1);
        setPadding(padH, padV, padH, padV);
        // The default rounded background in badge_default_color, set through this class's own
        // setBackground overload.
        setBackground(9, context.getResources().getColor(R.color.badge_default_color));
    }

    /** Shows the count and the badge, or hides the badge for zero or less. */
    public void setBadgeCount(int count) {
        // The text is set even for zero or less, so a hidden badge still holds the last count.
        setText(String.valueOf(count));
        setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /** A rounded background of the given corner radius (dip) and colour. */
    public void setBackground(int dipRadius, int badgeColor) {
        int radius = dipToPixels(dipRadius);
        // RoundRectShape takes an x and a y radius for each of the four corners, eight values in
        // all. The null inner arguments give a filled shape.
        float[] radiusArray = new float[] { radius, radius, radius, radius, radius, radius, radius, radius };
        ShapeDrawable background = new ShapeDrawable(new RoundRectShape(radiusArray, null, null));
        background.getPaint().setColor(badgeColor);
        setBackgroundDrawable(background);
    }

    /** Where the badge sits over its target, e.g. Gravity.LEFT. */
    public void setBadgeGravity(int gravity) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        params.gravity = gravity;
        setLayoutParams(params);
    }

    /** Attaches the badge over the target view, leaving any earlier target. */
    public void setTargetView(View target) {
        // Detaching first lets the badge move from one target to another; a null target simply
        // removes it.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (target == null) {
            return;
        }

        // An existing FrameLayout parent draws the badge, added last, on top of the target.
        if (target.getParent() instanceof FrameLayout) {
            ((FrameLayout) target.getParent()).addView(this);
        } else if (target.getParent() instanceof ViewGroup) {
            // Otherwise the target is swapped for a new FrameLayout at the same index and with the
            // same layout parameters, so the parent lays it out as before, and the target fills
            // that frame. A second call for the same target finds the frame and takes the branch
            // above instead of wrapping again. A target without a parent gets no badge.
            ViewGroup parentContainer = (ViewGroup) target.getParent();
            int groupIndex = parentContainer.indexOfChild(target);
            ViewGroup.LayoutParams parentLayoutParams = target.getLayoutParams();
            parentContainer.removeView(target);

            FrameLayout badgeContainer = new FrameLayout(getContext());
            parentContainer.addView(badgeContainer, groupIndex, parentLayoutParams);
            badgeContainer.addView(target, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            badgeContainer.addView(this);
        }
    }

    private int dipToPixels(int dip) {
        // At density 2.0, 9 dip becomes 18 px; the cast drops any fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                getResources().getDisplayMetrics());
    }
}
