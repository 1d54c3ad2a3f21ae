/*
 * Creates an account from a full name, email and password. A click trims and checks the three
 * fields and marks each empty one. If all are filled, it shows a blocking progress dialog and
 * posts the values with the device language to the signup API. The reply goes to accountCallback,
 * which on success stores the email as username with the returned token and opens the project list
 * in a fresh task; otherwise it shows the server's errors. Every outcome of the reply closes the
 * progress dialog.
 */
package com.veldenix.app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.veldenix.app.R;
import com.veldenix.app.util.EditText_Hind;
import com.veldenix.app.util.Functions;
import com.veldenix.app.util.RequestTask;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignupActivity extends AppCompatActivity {

    Button buttonSignup;
    EditText_Hind editTextFullname;
    EditText_Hind editTextEmail;
    EditText_Hind editTextPassword;
    ProgressDialog loginDialog;
    Context context;
    Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (getResources().getBoolean(R.bool.portrait_only)){
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_signup);
        getSupportActionBar().setTitle(getString(R.string.register));
        // Shows the Up arrow, which onOptionsItemSelected handles by closing this screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.activity = this;
        this.context = getApplicationContext();

        this.editTextFullname = findViewById(R.id.fullname);
        this.editTextEmail = findViewById(R.id.email);
        this.editTextPassword = findViewById(R.id.password);
        this.buttonSignup = findViewById(R.id.buttonSignup);

        this.buttonSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Values are trimmed first, so a field holding only spaces counts as empty.
                final String fullname = editTextFullname.getText().toString().trim();
                final String email = editTextEmail.getText().toString().trim();
                String password = editTextPassword.getText().toString().trim();

                boolean hasError = false;

                // An empty field is marked only by turning its hint red; all three checks run, so
                // every empty field is marked in one pass.
                if (fullname.length() == 0) {
                    hasError = true;
                    editTextFullname.setHintTextColor(Color.parseColor("#FF0000"));
                }

                if (email.length() == 0) {
                    hasError = true;
                    editTextEmail.setHintTextColor(Color.parseColor("#FF0000"));
                }

                if (password.length() == 0) {
                    hasError = true;
                    editTextPassword.setHintTextColor(Color.parseColor("#FF0000"));
                }

                if (!hasError) {

                    // The dialog is kept in a field and passed to the callback, which dismisses it
                    // on each outcome.
                    loginDialog = ProgressDialog.show(activity, "", getString(R.string.please_wait), true);
                    Functions.hideSoftKeyboard(activity);
                    String deviceID;
                    // Sends the language code of the device's default locale, such as "en".
                    String language = Locale.getDefault().getLanguage();

                    deviceID = "";
                    HashMap<String, String> data = new HashMap();
                    data.put("portalID", "88");
                    data.put("email", email);
                    data.put("password", password);
                    data.put("viewName", fullname);
                    data.put("language", language);
                    data.put("deviceID", deviceID);
                    // The callback receives the trimmed email so it can be stored as the username
                    // once the server accepts the account.
                    RequestTask task = new RequestTask(context, activity, Functions.getAPIURL_Signup(), data, accountCallback(activity, email, loginDialog));
                    task.execute();
                }
            }
        });
    }

    /**
     * The server answers sign-up and log-in alike: on success the username and token are stored
     * and the project list opens in a fresh task; otherwise its errors are shown. Either way the
     * progress dialog closes.
     */
    static RequestTask.FragmentCallback accountCallback(final Activity activity, final String email, final ProgressDialog progress) {
        return new RequestTask.FragmentCallback() {

            @Override
            public void onTaskDone(JSONObject response) throws JSONException {
                // A missing or null "error" key counts as success; the token is then read from
                // "token".
                if (response.isNull("error")) {
                    Functions.setUsername(activity, email);
                    Functions.setAuthCode(activity, response.getString("token"));
                    Intent projectsIntent = new Intent(activity, ProjectsActivity.class);
                    // NEW_TASK with CLEAR_TASK drops this screen and all earlier ones,
                    // so Back does not return to signup or login.
                    projectsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(projectsIntent);
                    progress.dismiss();
                } else {
                    // "errors" must be a JSON array. Each entry goes on its own line, so ["a","b"]
                    // becomes "a\nb\n".
                    JSONArray errors = (JSONArray) response.get("errors");
                    String message = "";
                    for (int i = 0; i < errors.length(); i++) {
                        message += errors.get(i) + "\n";
                    }
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.DialogLight))
                            .setTitle(activity.getString(R.string.error))
                            .setMessage(message)
                            .setPositiveButton(activity.getString(R.string.try_again), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    alertDialog.show();
                    progress.dismiss();
                }
            }
            @Override
            public void onTaskDone(String response) {}
            @Override
            public void onTaskError(boolean error, AlertDialog.Builder alertDialog) {
                progress.dismiss();
            }
        };
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            // The Up arrow simply finishes the screen, returning to whatever was open before.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
