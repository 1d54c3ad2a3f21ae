/*
 * Stand-in for an ad network, which is not rebuilt: it shows no ad.
 */
package com.veldenix.app.util;

import android.app.Activity;
import android.util.Log;

public class AdHelper {

    public AdHelper(Activity activity) {
    }

    public void showInterstitial() {
        Log.d("AdHelper", "no ad shown");
    }

    public void showInterstitial(int workspaceOnlineID) {
        Log.d("AdHelper", "no ad shown for workspace " + workspaceOnlineID);
    }
}
