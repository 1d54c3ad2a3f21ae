/*
 * Sends URL-encoded form POSTs and multipart file uploads over HttpURLConnection and returns the
 * response body as a UTF-8 string. Post and UploadFile both open their connection through Open,
 * which adds the stored auth code and sets POST, output and the timeouts, and both finish through
 * Read, which drains the body and disconnects. Instances keep the URL, parameters and callback for
 * ExecuteSync and execute. execute also needs the Activity to post results to the UI thread, which
 * only the five-argument constructor sets. The static JSON helper and UploadFile take their inputs
 * as arguments instead.
 */
package com.veldenix.app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.veldenix.app.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form POSTs to the server. The stored auth code is appended to every URL as "token" unless the
 * URL already holds one.
 */
public class RequestTask {

    /**
     * Filled in by the constructors. The one-argument constructor sets only context and leaves the
     * request fields null; UploadFile reads none of them.
     */
    Context context;
    Activity activity;
    String url;
    Map<String, String> params;
    FragmentCallback callback;

    /**
     * Called from execute on the UI thread. The boolean passed to onTaskError by execute is always
     * true.
     */
    public interface FragmentCallback {
        void onTaskDone(JSONObject response) throws JSONException;
        void onTaskDone(String response);
        void onTaskError(boolean error, AlertDialog.Builder builder);
    }

    /**
     * Called on the main looper by JSON, and only when the body parses as a JSON object.
     */
    public interface JSONCallback {
        void onResponse(JSONObject response);
    }

    public RequestTask(Context context) {
        this.context = context;
    }

    public RequestTask(Context context, String url, HashMap<String, String> params, FragmentCallback callback) {
        this.context = context;
        this.url = url;
        this.params = params;
        this.callback = callback;
    }

    public RequestTask(Context context, Activity activity, String url, HashMap<String, String> params, FragmentCallback callback) {
        // Chains to the four-argument constructor so that context, url, params and callback are
        // set before the activity is stored.
        this(context, url, params, callback);
        this.activity = activity;
    }

    /**
     * Blocks until the answer is read. Any failure gives "", never null.
     */
    public String ExecuteSync() {
        try {
            return Post(context, url, params);
        } catch (Exception e) {
            // An empty server body also comes back as "", so the caller sees the same value for
            // both cases.
            return "";
        }
    }

    /**
     * Sends off the UI thread and answers on it: a JSON object body goes to onTaskDone(JSONObject),
     * any other body to onTaskDone(String), a failed request to onTaskError.
     */
    public void execute() {
        // Each call starts its own thread, so two calls can finish in either order.
        new Thread(() -> {
            try {
                final String body = Post(context, url, params);
                activity.runOnUiThread(() -> {
                    try {
                        // A JSONException from the parse or from the callback itself lands in the
                        // catch, so the same body is then delivered again to onTaskDone(String).
                        callback.onTaskDone(new JSONObject(body));
                    } catch (JSONException e) {
                        callback.onTaskDone(body);
                    }
                });
            } catch (final Exception e) {
                // e.getMessage() can be null; String.valueOf then gives the text "null" rather
                // than throwing.
                activity.runOnUiThread(() -> callback.onTaskError(true, new AlertDialog.Builder(activity)
                        .setTitle(R.string.error)
                        .setMessage(String.valueOf(e.getMessage()))));
            }
        }).start();
    }

    /**
     * Sends the readable copy of an attachment (the cached one if it exists, else the original)
     * as multipart "file" with the task's online ID as "TaskID".
     */
    public String UploadFile(Context context, String file, String cachedFile, int taskOnlineID) {
        try {
            File upload = new File(cachedFile);
            if (!upload.exists())
                upload = new File(file);

            // Example: a millisecond clock of 1700 gives the boundary "veldenix1700". It must not
            // appear inside the file bytes.
            String boundary = "veldenix" + System.currentTimeMillis();
            // The upload URL also gets the token appended by Open.
            HttpURLConnection connection = Open(context, Functions.getBaseURL() + "/api/sync/upload");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            OutputStream out = connection.getOutputStream();
            // Writes the TaskID text part first, then only the header of the file part. The file
            // bytes follow it directly.
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"TaskID\"\r\n\r\n" + taskOnlineID + "\r\n"
                    + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + upload.getName() + "\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
            InputStream in = new FileInputStream(upload);
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            in.close();
            // The leading CRLF ends the file part, and the trailing "--" marks the last boundary.
            out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
            out.close();

            return Read(connection);
        } catch (Exception e) {
            // This includes neither file existing, since FileInputStream then throws.
            return "";
        }
    }

    /**
     * Sends in the background; the callback, if any, gets a JSON object answer on the UI thread.
     */
    public static void JSON(final Context context, final String url, final Map<String, String> params, final JSONCallback callback) {
        new Thread(() -> {
            try {
                // A body that is not a JSON object throws here. The empty catch swallows it and
                // the callback is not called.
                final JSONObject response = new JSONObject(Post(context, url, params));
                // With a null callback the request is still sent and its answer ignored. The
                // Handler reaches the main thread without an Activity.
                if (callback != null)
                    new Handler(Looper.getMainLooper()).post(() -> callback.onResponse(response));
            } catch (Exception e) {
            }
        }).start();
    }

    static String Post(Context context, String url, Map<String, String> params) throws IOException {
        // Example: {"a":"x y","b":null} gives "a=x+y&b=". The pair order follows the map's
        // iteration order.
        StringBuilder body = new StringBuilder();
        // Null params send an empty body, but the POST still goes out.
        if (params != null) {
            for (Map.Entry<String, String> pair : params.entrySet()) {
                if (body.length() > 0)
                    body.append("&");
                body.append(URLEncoder.encode(pair.getKey(), "UTF-8")).append("=");
                if (pair.getValue() != null)
                    body.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }
        }

        HttpURLConnection connection = Open(context, url);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        OutputStream out = connection.getOutputStream();
        out.write(body.toString().getBytes("UTF-8"));
        out.close();

        return Read(connection);
    }

    static HttpURLConnection Open(Context context, String url) throws IOException {
        // Any "token=" substring counts as present. Example: ".../api?x=1" becomes
        // ".../api?x=1&token=CODE", and ".../api" becomes ".../api?token=CODE".
        if (!url.contains("token="))
            url += (url.contains("?") ? "&" : "?") + "token=" + URLEncoder.encode(Functions.getAuthCode(context), "UTF-8");

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Each limit is 15 seconds, for connecting and for each read.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setRequestMethod("POST");
        // Needed before getOutputStream, which Post and UploadFile call next.
        connection.setDoOutput(true);
        return connection;
    }

    static String Read(HttpURLConnection connection) throws IOException {
        try {
            // Throws IOException when the server answers with an HTTP error status. The finally
            // block still disconnects before the exception leaves.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) > 0) {
                body.write(buffer, 0, length);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
