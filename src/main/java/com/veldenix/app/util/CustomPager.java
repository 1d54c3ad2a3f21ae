/*
 * Sizes a ViewPager to the height of the page registered through measureCurrentView plus 60dp.
 * Registering a new page requests a layout pass, which measures it again.
 */
package com.veldenix.app.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class CustomPager extends ViewPager {
    private View mCurrentView;
    Context mContext;

    public CustomPager(Context context) {
        super(context);
        mContext = context;
    }

    public CustomPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Until a page is registered, the pager measures like a plain ViewPager.
        if (mCurrentView == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int height = 0;

        // An UNSPECIFIED height lets the page report its full content height.
        mCurrentView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int h = mCurrentView.getMeasuredHeight();
        if (h > height) height = h;


        // height of the current page plus a fixed 60dp
        int mUnexpandedHeight = Functions.dpToPx(60, mContext);
        // Example: a 400px page on a 2x density screen gets 400 + 120 = 520px as its exact height.
        height += mUnexpandedHeight;
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    public int measureFragment(View view) {
        if (view == null) return 0;

        // measure(0, 0) means UNSPECIFIED in both directions, so this returns the view's natural
        // height.
        view.measure(0, 0);
        return view.getMeasuredHeight();
    }

    public void measureCurrentView(View view) {
        mCurrentView = view;
        requestLayout();
    }
}
