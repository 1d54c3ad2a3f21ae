/*
 * Supplies the four onboarding pages to a view pager. getItem builds a new OnboardingFragment for
 * a position from that step's string resources, a fixed button label, a page colour and optional
 * example text. setPrimaryItem records the fragment the pager currently shows, so callers can
 * reach it through getCurrentFragment. getCount limits the positions the pager asks for to four.
 */
package com.veldenix.app.adapters;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.veldenix.app.R;
import com.veldenix.app.fragments.OnboardingFragment;

public class OnboardingAdapter extends FragmentPagerAdapter {
    Context context;
    /**
     * Null until the pager first calls setPrimaryItem, so getCurrentFragment can return null right
     * after construction.
     */
    private OnboardingFragment mCurrentFragment;

    public OnboardingAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        switch (position){
            case 0:
                return OnboardingFragment.newInstance(position, context.getString(R.string.steps_step_1), "Weiter geht's", context.getString(R.string.step_step_1_headline), context.getString(R.string.step_step_1_teaser), "#409c9c", context.getString(R.string.example_add_workspace));
            case 1:
                return OnboardingFragment.newInstance(position, context.getString(R.string.steps_step_2), "Weiter geht's", context.getString(R.string.step_step_2_headline), context.getString(R.string.step_step_2_teaser), "#8768c7", context.getString(R.string.example_add_project));
            case 2:
                // Steps three and four pass an empty string as the last argument, where the first
                // two pass example text from resources.
                return OnboardingFragment.newInstance(position, context.getString(R.string.steps_step_3), "Weiter geht's", context.getString(R.string.step_step_3_headline), context.getString(R.string.step_step_3_teaser), "#6acb3b", "");
            case 3:
                return OnboardingFragment.newInstance(position, context.getString(R.string.steps_step_4), "Weiter geht's", context.getString(R.string.step_step_4_headline), context.getString(R.string.step_step_4_teaser), "#aa419f", "");

            default:
                return OnboardingFragment.newInstance(position, context.getString(R.string.steps_step_1), "Weiter geht's", "Arbeitsbereich erstellen", "Super Text", "#aa419f", "");
        }

    }

    public OnboardingFragment getCurrentFragment() {
        return mCurrentFragment;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // The cast cannot fail because getItem only ever returns OnboardingFragment instances.
        if (getCurrentFragment() != object) {
            mCurrentFragment = ((OnboardingFragment) object);
        }
        super.setPrimaryItem(container, position, object);
    }

    @Override
    public int getCount() {
        // Must stay in step with the cases in getItem; raising it without adding a case sends the
        // new page to the default branch.
        return 4;
    }
}
