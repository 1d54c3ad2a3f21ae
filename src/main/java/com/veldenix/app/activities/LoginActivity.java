/*
 * Checks the two login fields, then shows a progress dialog, hides the keyboard and posts the
 * email, password, a fixed portal ID and the device language to the login URL through a
 * RequestTask. The reply goes to the account callback shared with SignupActivity, which gets this
 * activity, the email and the open dialog. The up arrow closes the screen.
 */
package com.veldenix.app.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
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

/**
 * Login screen. It posts email and password to the login API. On success it stores the username
 * and token and opens the project list in a fresh task.
 */
public class LoginActivity extends AppCompatActivity {

    Button buttonLogin;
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

        setContentView(R.layout.activity_login);
        getSupportActionBar().setTitle(getString(R.string.login_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.activity = this;
        // The application context goes to RequestTask, while the activity itself is kept for the
        // progress dialog and the keyboard, which both need a window.
        this.context = getApplicationContext();

        this.editTextEmail = findViewById(R.id.email);
        this.editTextPassword = findViewById(R.id.password);
        this.buttonLogin = findViewById(R.id.buttonLogin);

        this.buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Both fields are trimmed, so a field holding only spaces counts as empty.
                final String email = editTextEmail.getText().toString().trim();
                String password = editTextPassword.getText().toString().trim();

                // Both fields are checked before deciding, so all empty ones turn red at once.
                boolean hasError = false;

                if (email.length() == 0) {
                    hasError = true;
                    // A hint shows only while its field is empty, so turning it red marks exactly
                    // the fields that are missing.
                    editTextEmail.setHintTextColor(Color.parseColor("#FF0000"));
                }

                if (password.length() == 0) {
                    hasError = true;
                    editTextPassword.setHintTextColor(Color.parseColor("#FF0000"));
                }

                // With any field empty nothing is sent and no dialog opens, so the user can fill
                // the fields and tap again.
                if (!hasError) {

                    loginDialog = ProgressDialog.show(activity, "", getString(R.string.please_wait), true);
                    Functions.hideSoftKeyboard(activity);
                    // A lowercase two-letter code such as "en" or "ar", the same value
                    // IntroActivity checks for Arabic.
                    String language = Locale.getDefault().getLanguage();

                    HashMap<String, String> data = new HashMap();
                    data.put("portalID", "88");
                    data.put("email", email);
                    data.put("password", password);
                    data.put("language", language);
                    RequestTask task = new RequestTask(context, activity, Functions.getAPIURL_Login(), data, SignupActivity.accountCallback(activity, email, loginDialog));
                    task.execute();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case android.R.id.home:
                // Returns to whatever started this screen, such as IntroActivity's login button;
                // returning true ends further handling of the item.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
