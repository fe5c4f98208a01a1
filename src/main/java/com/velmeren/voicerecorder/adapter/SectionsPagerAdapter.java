package com.velmeren.voicerecorder.adapter;

import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.velmeren.voicerecorder.R;
import com.velmeren.voicerecorder.fragment.PlayerFragment;
import com.velmeren.voicerecorder.fragment.RecorderFragment;

import java.util.ArrayList;

/**
 * A [FragmentStateAdapter] that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
public class SectionsPagerAdapter extends FragmentStateAdapter {

    /**
     * The order must match the fragments list: index 0 is the recorder tab and index 1 is the
     * player tab.
     */
    @StringRes
    public static final int[] TAB_TITLES = new int[]{R.string.tab_text_1, R.string.tab_text_2};
    /**
     * Both fragments are created once and handed out again on each createFragment call.
     */
    private ArrayList<Fragment> fragments = new ArrayList<>(2);

    public SectionsPagerAdapter(FragmentActivity fa) {
        super(fa);
        fragments.add(new RecorderFragment());
        fragments.add(new PlayerFragment());
    }

    // Returns the fragment instance created in the constructor for this page
    @Override
    public Fragment createFragment(int position) {
        // Only positions 0 and 1 exist. TAB_TITLES must stay at two entries, since any other
        // position throws.
        return fragments.get(position);
    }

    @Override
    public int getItemCount() {
        // Show 2 total pages.
        return TAB_TITLES.length;
    }
}
