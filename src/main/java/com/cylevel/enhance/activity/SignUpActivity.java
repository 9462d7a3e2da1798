/*
 * Collects name, email and password, validates them in a fixed order, and registers the account
 * through iHomeAPI.register. Only the first failing check is reported: an alert is shown and
 * markError tints that field red and focuses it. Once all checks pass, a progress bar shows until
 * the server replies on the main thread. Then an error is alerted, or the app restarts at
 * SplashActivity.
 */
package com.cylevel.enhance.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.cylevel.enhance.R;
import com.cylevel.enhance.api.CompletionHandler;
import com.cylevel.enhance.api.HomeCenter;
import com.cylevel.enhance.api.JSON;
import com.cylevel.enhance.api.iHomeAPI;

public class SignUpActivity extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        findViewById(R.id.imageButtonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                finish();
            }
        });

        Button button = (Button)findViewById(R.id.buttonSubmit);
        HomeCenter.roundCornersWithColor(button, R.color.teal);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doSubmit();
            }
        });
    }

    void doSubmit() {
        // Every input is trimmed, so leading and trailing spaces, passwords included, are dropped
        // before validation and registration.
        String firstName = ((EditText)findViewById(R.id.editTextFirstName)).getText().toString().trim();
        String lastName = ((EditText)findViewById(R.id.editTextLastName)).getText().toString().trim();
        String email = ((EditText)findViewById(R.id.editTextEmail)).getText().toString().trim();
        String password = ((EditText)findViewById(R.id.editTextPassword)).getText().toString().trim();
        String passwordRepeat = ((EditText)findViewById(R.id.editTextPasswordRepeat)).getText().toString().trim();

        // A name needs at least one character and must pass the alphanumeric check; an empty name
        // fails on length before the helper is even called.
        if (firstName.length() < 1 || !HomeCenter.validateAlphanumericString(firstName, null)) {
            HomeCenter.alert(SignUpActivity.this, "First Name is not valid");
            markError(R.id.editTextFirstName);
        }
        else if (lastName.length() < 1 || !HomeCenter.validateAlphanumericString(lastName, null)) {
            HomeCenter.alert(SignUpActivity.this, "Last Name is not valid");
            markError(R.id.editTextLastName);
        }
        else if (!iHomeAPI.isValidEmail(email)) {
            HomeCenter.alert(SignUpActivity.this, "The email format entered is not valid. Please use a valid email address.");
            markError(R.id.editTextEmail);
        }
        else if (password.length() < 8) {
            // Length is counted after trimming, so "  abcdefg " leaves 7 characters and is
            // rejected.
            HomeCenter.alert(SignUpActivity.this, "Password too short. Please use 8 characters or more.");
            markError(R.id.editTextPassword);
        }
        else if (!password.equals(passwordRepeat)) {
            HomeCenter.alert(SignUpActivity.this, "The entered passwords do not match. Please double check that both the password and password repeat match.");
            markError(R.id.editTextPasswordRepeat);
        }
        else {
            // 0 matches no field id, so every field is reset to teal and none is focused.
            markError(0);  // all ok

            final ProgressBar pb = (ProgressBar)findViewById(R.id.progressBar1);
            pb.setVisibility(View.VISIBLE);

            // start registration
            iHomeAPI.register(firstName, lastName, email, password, new CompletionHandler() {
                @Override
                public void handle(final Object result) {

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {

                            pb.setVisibility(View.INVISIBLE);

                            // Non-null error text means failure; otherwise registration is taken
                            // as done and the splash flow restarts, reloading account details and
                            // devices.
                            String error = JSON.error(result);
                            if (error != null) {
                                HomeCenter.alert(SignUpActivity.this, error);
                            }
                            else {
                                // success
                                startActivity(new Intent(getApplicationContext(), SplashActivity.class));
                                finish();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Tints the field whose id equals tag red and focuses it, and tints every other field teal, so
     * each call also clears the previous error mark.
     */
    void markError(int tag) {
        int textFields[] = {R.id.editTextFirstName, R.id.editTextLastName, R.id.editTextEmail, R.id.editTextPassword, R.id.editTextPasswordRepeat};
        for (int i : textFields) {
            AppCompatEditText tv = (AppCompatEditText)findViewById(i);
            tv.setBackgroundTintList(ContextCompat.getColorStateList(this, i == tag ? R.color.red : R.color.teal));
            if (i == tag) {
                tv.requestFocus();
            }
        }
    }
}
