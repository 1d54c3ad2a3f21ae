/*
 * Collects a context, URL and form parameters through chained calls starting at with, then Call
 * hands them to RequestTask.ExecuteSync on a new thread.
 */
package com.veldenix.app.util;

import android.content.Context;

import java.util.HashMap;

/**
 * Fire-and-forget form POST on a background thread; the answer is dropped.
 */
public class Ajax {

    Context context;
    String url;
    HashMap<String, String> params;

    public static Ajax with(Context context) {
        Ajax ajax = new Ajax();
        ajax.context = context;
        return ajax;
    }

    public Ajax Url(String url) {
        this.url = url;
        return this;
    }

    public Ajax Parameter(HashMap<String, String> params) {
        this.params = params;
        return this;
    }

    public void Call() {
        // Call returns at once on its own thread, so Url and Parameter must be set before it.
        new Thread(() -> new RequestTask(context, url, params, null).ExecuteSync()).start();
    }
}
