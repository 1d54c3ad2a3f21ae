/*
 * Shows the four subscription offers as pages of a pager and buys the one on screen. onCreate
 * fills four parallel arrays indexed by page. The adapter builds each page from the title, teaser
 * and price at that index. The buy button hands the SKU at the current page to
 * InAppHelper.purchase.
 */
package com.veldenix.app.activities;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import com.veldenix.app.R;
import com.veldenix.app.fragments.RecommendationFragment;
import com.veldenix.app.util.CustomPager;
import com.veldenix.app.util.Functions;
import com.veldenix.app.util.InAppHelper;
import com.veldenix.app.util.ThemeHelper;

public class UpgradeActivity extends AppCompatActivity
{
    Context context;

    InAppHelper mHelper;

    CustomPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        context = getApplicationContext();

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The theme is set before setContentView so the inflated layout takes it.
        setTheme(ThemeHelper.getNoActionBarTheme(Functions.getTheme(context)));
        setContentView(R.layout.activity_upgrade);

        mHelper = new InAppHelper(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.upgrade));

        // One page per subscription, in the same order in every array. The prices are the ones
        // WorkspaceActivity fetched; offline they stay empty and the page shows no price.
        final String[] skus = new String[] {mHelper.ITEM_SKU_SOLO, mHelper.ITEM_SKU_TEAM2, mHelper.ITEM_SKU_TEAM5, mHelper.ITEM_SKU_TEAM15};
        final String[] titles = new String[] {getString(R.string.upgrade_solo), getString(R.string.upgrade_team_2), getString(R.string.upgrade_team_5), getString(R.string.upgrade_team_15)};
        final String[] teasers = new String[] {getString(R.string.upgrade_solo_teaser), getString(R.string.upgrade_team_2_teaser), getString(R.string.upgrade_team_5_teaser), getString(R.string.upgrade_team_15_teaser)};
        // The static prices are copied into this array once, so a price that arrives while the
        // screen is open isn't shown.
        final String[] prices = new String[] {WorkspaceActivity.aboSoloPrice, WorkspaceActivity.aboTeam2Price, WorkspaceActivity.aboTeam5Price, WorkspaceActivity.aboTeam15Price};

        viewPager = (CustomPager) findViewById(R.id.upgradePager);
        // FragmentPagerAdapter asks getItem only for a page whose fragment doesn't exist yet, so
        // the subheadline is built at that moment.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                String subheadline = teasers[position];

                // isEmpty covers both null and an empty string; a teaser T with price P gives T, a
                // line break and P.
                if (!TextUtils.isEmpty(prices[position])) {
                    subheadline += "\n" + prices[position];
                }

                return RecommendationFragment.newInstance(titles[position], subheadline);
            }

            @Override
            public int getCount() {
                // The page count comes from skus, so titles, teasers and prices need at least as
                // many entries or getItem fails with an index error.
                return skus.length;
            }
        });

        // Buys the subscription of the page shown. InAppHelper reports a finished purchase to the
        // server; the premium settings come from the server's next full sync or the store's answer
        // to InAppHelper.checkInApp. The screen closes.
        Button buttonBuy = (Button) findViewById(R.id.buttonBuy);
        // getCurrentItem gives 0 to 3, the same index used for skus and for the page shown.
        buttonBuy.setOnClickListener(view -> mHelper.purchase(skus[viewPager.getCurrentItem()], purchase -> finish()));
    }
}
