/*
 * Reports soft keyboard visibility by watching global layout passes of a root view. The
 * constructor stores the callback and the view, then registers the listener at once. Both must
 * therefore be non-null before the first layout pass.
 */
package com.veldenix.app.services;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public class KeyboardAttachListener {
    Activity activity;
    KeyBoardAttachCallback callback;
    View rootLayout;

    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    Rect r = new Rect();
                    rootLayout.getWindowVisibleDisplayFrame(r);

                    // heightDiff is the root view height minus the visible window frame height.
                    // For example, a 2000 px root with a 1200 px frame gives 800, which is
                    // reported as shown. A value from 0 to 100 counts as hidden, and a negative
                    // one as shown.
                    int heightDiff = rootLayout.getRootView().getHeight() - (r.bottom - r.top);
                    if (heightDiff > 100) { // a large height difference is taken as the keyboard being shown
                        callback.onShow();
                    } else if (heightDiff >= 0) {
                        callback.onHide();
                    } else {
                        callback.onShow();
                    }
                }
            };

    public KeyboardAttachListener(Activity activity, KeyBoardAttachCallback callback, View rootLayout) {
        this.callback = callback;
        this.rootLayout = rootLayout;
        this.activity = activity;
        attach();
    }

    private void attach() {
        rootLayout.getViewTreeObserver()
                .addOnGlobalLayoutListener(keyboardLayoutListener);
    }

    public interface KeyBoardAttachCallback {
        void onShow();

        void onHide();
    }
}
