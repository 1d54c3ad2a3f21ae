package com.veldenix.app.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * A ListView that grows to the height of all its rows, for use inside another scrolling container.
 */
public class NonScrollableListView extends ListView {

    public NonScrollableListView(Context context)
    {
        super(context);
    }

    public NonScrollableListView( final Context context, final AttributeSet attrs )
    {
        super(context, attrs);
    }

    public NonScrollableListView( final Context context, final AttributeSet attrs, final int defStyle )
    {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
    {
        // Measure with the largest possible height so every row is shown and the list never scrolls
        heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(536870911, View.MeasureSpec.AT_MOST);
        // 536870911 is Integer.MAX_VALUE >> 2, the largest size a MeasureSpec holds.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        ViewGroup.LayoutParams params = getLayoutParams();
        // Writes the measured height into the layout params so the parent reserves the full
        // height.
        params.height = getMeasuredHeight();
    }
}
