package com.obladex.shakthi.fragments;

import com.obladex.shakthi.R;

/**
 * Top stories list: PromoListFragment's header, rows, paging and tap, read from the channel's
 * top-stories URL.
 */
public class TopStoriesFragment extends PromoListFragment {

    @Override
    protected int listUrlPrefKey() {
        return R.string.pref_channel_topStoriesUrl;
    }
}
