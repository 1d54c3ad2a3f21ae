/*
 * Forces a RelativeLayout into a square whose side is its larger measured dimension. Its first
 * child is centered vertically by setting that child's top margin.
 */
package com.veldenix.app.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class CircleRelativeLayout extends RelativeLayout {

    public CircleRelativeLayout(Context context) {
        super(context);
    }

    public CircleRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // make the layout square and center the first child vertically
        int size = Math.max(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(size, size);

        // The first child must exist and be a LinearLayout, or this cast fails.
        LinearLayout view = (LinearLayout) getChildAt(0);
        LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();

        int h = view.getMeasuredHeight();
        if (h == 0) {
            return;
        }

        // Example: a size of 300 and a child height of 100 give a top margin of 150 - 50 = 100,
        // which leaves 100 below the child.
        layoutParams.setMargins(0, size / 2 - h / 2, 0, 0);
    }
}
