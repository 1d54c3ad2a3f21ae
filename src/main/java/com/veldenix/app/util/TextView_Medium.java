/*
 * A TextView that sets the Hind-Medium.ttf asset font from each of its three constructors, so the
 * font applies whether the view is inflated from XML or built in code.
 */
package com.veldenix.app.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextView_Medium extends TextView {

        public TextView_Medium(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            createFont();
        }

        public TextView_Medium(Context context, AttributeSet attrs) {
            super(context, attrs);
            createFont();
        }

        public TextView_Medium(Context context) {
            super(context);
            createFont();
        }

        public void createFont() {
            // The asset is loaded anew for every view, and createFromAsset throws if the file is
            // missing.
            Typeface font = Typeface.createFromAsset(getContext().getAssets(), "Hind-Medium.ttf");
            this.setTypeface(font);
        }

    }
