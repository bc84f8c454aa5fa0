package com.ralrano.listeners;

import com.ralrano.modules.SDCardChildBean;

import java.util.List;

/**
 * Told when the selection in one folder of the file chooser changed.
 */
public interface OnSDCardSelectChanged {
    /**
     * @param folder    the folder whose selection changed
     * @param positions the positions selected in that folder
     * @param items     the items at those positions
     */
    void onSelectChanged(String folder, List<Integer> positions, List<SDCardChildBean> items);
}
