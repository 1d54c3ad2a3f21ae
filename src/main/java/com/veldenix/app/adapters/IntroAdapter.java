/*
 * Supplies four intro pages to a ViewPager, each an IntroFragment built from a background color
 * and its page index. Pages 1 and 2 share one color, as do page 3 and the default branch.
 */
package com.veldenix.app.adapters;

import android.graphics.Color;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.veldenix.app.fragments.IntroFragment;

public class IntroAdapter extends FragmentPagerAdapter {

    public IntroAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(final int position) {
        switch (position) {
            case 0:
                return IntroFragment.newInstance(Color.parseColor("#31A9B9"), position);
            case 1:
                return IntroFragment.newInstance(Color.parseColor("#CF3720"), position);
            case 2:
                return IntroFragment.newInstance(Color.parseColor("#CF3720"), position);
            case 3:
                return IntroFragment.newInstance(Color.parseColor("#F5BE40"), position);
            default:
                return IntroFragment.newInstance(Color.parseColor("#F5BE40"), position);
        }
    }

    @Override
    public int getCount() {
        // The count is fixed at 4, so the pager asks only for positions 0 to 3, and the default
        // branch only serves any other index.
        return 4;
    }
}
