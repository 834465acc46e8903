/*
 * Supplies a two-page fragment pager where position 0 builds a gamers page and every other
 * position builds a game history page.
 */
package com.dorlara.app.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.dorlara.app.fragment.GameHistoryFragment;
import com.dorlara.app.fragment.GamersFragment;

/**
 * Paging controller for tabbed/swipeable views
 * Holds two pages: Gamers and Game History
 */
public class ConnectionsPagerAdapter extends FragmentPagerAdapter {

    public ConnectionsPagerAdapter(FragmentManager fragmentManager) {
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, off-screen pages stop at STARTED and only
        // the visible page reaches RESUMED.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return new GamersFragment();
        }
        // Any position other than 0 falls through to the history page.
        return new GameHistoryFragment();
    }

    @Override
    public int getCount() {
        return 2;
    }
}
