package gikoomlp.core.pulltorefresh.library;

/**
 * The part of the pull indicators that screens may change.
 */
public interface ILoadingLayout {

    /** Shows text (e.g. the time of the last refresh) under the pull label; empty hides it. */
    void setLastUpdatedLabel(CharSequence label);
}
