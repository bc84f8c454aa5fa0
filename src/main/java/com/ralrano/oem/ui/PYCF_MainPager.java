package com.ralrano.oem.ui;

import com.ralrano.model.main.MPSMainPager;

/**
 * Main screen of the PYCF build, opened by the login pagers after a PYCF login. It is the main
 * pager itself: the screens it hosts return to its home with showMainFrame() and open its
 * secondary menu with showSecondaryMenu().
 */
public class PYCF_MainPager extends MPSMainPager {
}
