/*
 * Routes every setContentView overload into a SlidingMenu created in onCreate, then installs that
 * menu once as the window's real content. The content and the behind view may be set in either
 * order, and whichever comes first performs the one-time attach. super.onCreate must run before
 * either setter, because mSlidingMenu is null until then.
 */
package ralrano.core.slidingmenu.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import ralrano.core.slidingmenu.lib.SlidingMenu;

/**
 * A FragmentActivity whose window holds a {@link SlidingMenu}: the view given to setContentView
 * becomes the content above, and the view given to {@link #setBehindContentView(int)} the menu
 * behind it. Views of both are found through findViewById as usual, so fragments can be added to
 * containers in either.
 */
public class SlidingFragmentActivity extends FragmentActivity {

    private SlidingMenu mSlidingMenu;
    /**
     * Becomes true once the SlidingMenu is the window content, so later setters only swap the
     * inner views.
     */
    private boolean mMenuAttached;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSlidingMenu = new SlidingMenu(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        // The view is inflated without a parent, so the XML root's layout params are dropped;
        // setContent gives it MATCH_PARENT instead.
        setContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    @Override
    public void setContentView(View view) {
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // The params are ignored, because SlidingMenu.setContent always makes the view fill the
        // content frame.
        mSlidingMenu.setContent(view);
        attachMenu();
    }

    /** Inflates the layout as the menu behind the content. */
    public void setBehindContentView(int layoutResID) {
        mSlidingMenu.setMenu(getLayoutInflater().inflate(layoutResID, null));
        attachMenu();
    }

    private void attachMenu() {
        if (!mMenuAttached) {
            mMenuAttached = true;
            // This calls super rather than the overridden method; the override would feed the menu
            // back into its own setContent.
            super.setContentView(mSlidingMenu, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public SlidingMenu getSlidingMenu() {
        return mSlidingMenu;
    }

    /** Opens the left menu. */
    public void showMenu() {
        mSlidingMenu.showMenu();
    }

    /** Opens the right menu. */
    public void showSecondaryMenu() {
        mSlidingMenu.showSecondaryMenu();
    }
}
