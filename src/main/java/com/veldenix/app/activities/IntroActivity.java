package com.veldenix.app.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.veldenix.app.R;
import com.veldenix.app.adapters.IntroAdapter;

import java.util.Locale;

/**
 * Entry screen for logged-out users. It shows the four intro pages and leads to signup or login.
 */
public class IntroActivity extends AppCompatActivity {

    ViewPager viewPager;
    IntroAdapter introAdapter;
    Button buttonSignup;
    Button buttonLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (getResources().getBoolean(R.bool.portrait_only)){
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_intro);

        this.viewPager = findViewById(R.id.view_pager);
        this.introAdapter = new IntroAdapter(getSupportFragmentManager());
        this.viewPager.setAdapter(this.introAdapter);

        // IntroFragment mirrors its title, text and image back for Arabic, so the pager itself is
        // mirrored and the pages run from right to left.
        if (Locale.getDefault().getLanguage().contains("ar")) {
            this.viewPager.setRotationY(180f);
        }

        this.buttonSignup = findViewById(R.id.buttonSignup);
        this.buttonLogin = findViewById(R.id.buttonLogin);

        this.buttonSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent signupIntent = new Intent(IntroActivity.this, SignupActivity.class);
                startActivity(signupIntent);
            }
        });

        this.buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent loginIntent = new Intent(IntroActivity.this, LoginActivity.class);
                startActivity(loginIntent);
            }
        });
    }

}
