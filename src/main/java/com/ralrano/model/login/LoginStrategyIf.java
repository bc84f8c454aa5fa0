package com.ralrano.model.login;

/**
 * How the login screen differs between builds.
 *
 * @param <T> the login screen the strategy adapts
 */
public interface LoginStrategyIf<T> {

    /**
     * The layout of this build's login screen, or 0 for the common one.
     */
    int getCustomLayout();

    /**
     * Adapts the login screen to this build once its views exist.
     */
    void onUIChangeStrategy(T loginPager);
}
