/*
 * Signs in with email and password through iHomeAPI.login, which stores the tokens. The fields are
 * trimmed and checked first; the first failing check is alerted and its field marked, as on the
 * sign-up screen. On success the app goes back through SplashActivity, which reloads the account
 * and, with finishOnStart set by the caller, closes at once. Sign up and password reset replace
 * this screen and return to it.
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

public class LoginActivity extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        findViewById(R.id.imageButtonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No splash follows a cancelled login, so the one-shot flag is cleared here.
                SplashActivity.finishOnStart = false;
                finish();
            }
        });

        Button button = (Button)findViewById(R.id.buttonLogin);
        HomeCenter.roundCornersWithColor(button, R.color.teal);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doLogin();
            }
        });

        findViewById(R.id.textViewSignUp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), SignUpActivity.class));
                finish();
            }
        });

        findViewById(R.id.textViewForgotPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), ResetPasswordActivity.class));
                finish();
            }
        });
    }

    void doLogin() {
        String email = ((EditText)findViewById(R.id.editTextEmail)).getText().toString().trim();
        String password = ((EditText)findViewById(R.id.editTextPassword)).getText().toString().trim();

        if (!iHomeAPI.isValidEmail(email)) {
            HomeCenter.alert(LoginActivity.this, "The email format entered is not valid. Please use a valid email address.");
            markError(R.id.editTextEmail);
            return;
        }
        if (password.length() < 1) {
            HomeCenter.alert(LoginActivity.this, "Please enter your password.");
            markError(R.id.editTextPassword);
            return;
        }
        markError(0);  // all ok

        final ProgressBar pb = (ProgressBar)findViewById(R.id.progressBar1);
        pb.setVisibility(View.VISIBLE);

        iHomeAPI.login(email, password, new CompletionHandler() {
            @Override
            public void handle(final Object result) {

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {

                        pb.setVisibility(View.INVISIBLE);

                        String error = JSON.error(result);
                        if (error != null) {
                            HomeCenter.alert(LoginActivity.this, error);
                        }
                        else {
                            startActivity(new Intent(getApplicationContext(), SplashActivity.class));
                            finish();
                        }
                    }
                });
            }
        });
    }

    /**
     * Tints the field whose id equals tag red and focuses it, and tints the other field teal.
     */
    void markError(int tag) {
        int textFields[] = {R.id.editTextEmail, R.id.editTextPassword};
        for (int i : textFields) {
            AppCompatEditText tv = (AppCompatEditText)findViewById(i);
            tv.setBackgroundTintList(ContextCompat.getColorStateList(this, i == tag ? R.color.red : R.color.teal));
            if (i == tag) {
                tv.requestFocus();
            }
        }
    }
}
