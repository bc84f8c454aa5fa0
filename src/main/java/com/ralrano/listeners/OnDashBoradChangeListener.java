/*
 * Both callbacks take the same DashBoardEntity type, so an implementer tells a load from a page
 * selection only by which method runs.
 */
package com.ralrano.listeners;

import com.ralrano.modules.DashBoardEntity;

/**
 * Dashboard page fed with the parsed dashboard data: onChanged when it was loaded, onPageChanged when the page is selected.
 */
public interface OnDashBoradChangeListener {
    void onChanged(DashBoardEntity entity);

    void onPageChanged(DashBoardEntity entity);
}
