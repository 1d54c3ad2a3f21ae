/*
 * Loads seat, user and package figures for one workspace from the server, saves each one through
 * Functions under that workspace ID, and then passes the parsed Counts to the caller's callback.
 */
package com.veldenix.app.classes;

import android.content.Context;

import com.veldenix.app.util.Functions;
import com.veldenix.app.util.JSON;
import com.veldenix.app.util.RequestTask;

import java.util.HashMap;
import java.util.Map;

public class Counts {

    public int Seats;
    public int users;
    public String Package;

    public Counts() {
    }

    /**
     * Sends the request asynchronously. The object built here keeps its default field values, and
     * the filled Counts reaches the caller only through countsCallback, after all three values are
     * stored.
     */
    public Counts(Context context, int OrgID, CountsCallback countsCallback) {
        Map<String, String> params = new HashMap<>();
        params.put("workspaceID", String.valueOf(OrgID));
        RequestTask.JSON(context, Functions.getBaseURL() + "/project/_GetCounts/", params,
                response -> {

                    Counts counts = JSON.fromJson(Counts.class, response);
                    Functions.setPremiumPackage(context, OrgID, counts.Package);
                    Functions.setSeats(context, OrgID, counts.Seats);
                    Functions.setSeatsUsers(context, OrgID, counts.users);

                    countsCallback.onFinish(counts);
                });
    }

    public interface CountsCallback {
        void onFinish(Counts wp);
    }
}
