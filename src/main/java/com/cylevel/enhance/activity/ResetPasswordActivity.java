/*
 * Asks for an account email and requests a password reset through iHomeAPI.resetPassword. The
 * email is trimmed and format-checked before any request is made. While the request runs a
 * progress bar is shown, and the reply is handled on the main thread: a server error is alerted,
 * or a confirmation alert returns the user to LoginActivity once it is dismissed.
 */
package com.cylevel.enhance.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.cylevel.enhance.R;
import com.cylevel.enhance.api.CompletionHandler;
import com.cylevel.enhance.api.HomeCenter;
import com.cylevel.enhance.api.JSON;
import com.cylevel.enhance.api.iHomeAPI;

public class ResetPasswordActivity extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        findViewById(R.id.imageButtonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel opens the login screen explicitly before finishing, rather than relying
                // on it being below this screen.
                startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                finish();
            }
        });

        Button button = (Button)findViewById(R.id.buttonReset);
        HomeCenter.roundCornersWithColor(button, R.color.teal);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doReset();
            }
        });
    }

    void doReset() {
        String email = ((EditText)findViewById(R.id.editTextEmail)).getText().toString().trim();

        // A bad format stops here, so no request is sent and the progress bar never appears.
        if (!iHomeAPI.isValidEmail(email)) {
            HomeCenter.alert(ResetPasswordActivity.this, "The email format entered is not valid. Please use a valid email address.");
            return;
        }

        final ProgressBar pb = (ProgressBar)findViewById(R.id.progressBar1);
        pb.setVisibility(View.VISIBLE);

        iHomeAPI.resetPassword(email, new CompletionHandler() {
            @Override
            public void handle(final Object result) {

                // The completion may run off the UI thread, so all view and alert work is posted
                // to the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {

                        pb.setVisibility(View.INVISIBLE);

                        // A non-null string from JSON.error means the request failed; null is
                        // treated as success.
                        String error = JSON.error(result);
                        if (error != null) {
                            HomeCenter.alert(ResetPasswordActivity.this, error);
                        }
                        else {

                            // Login opens only from the alert's completion, so it happens after
                            // the user taps OK.
                            HomeCenter.alertWithCompletion(ResetPasswordActivity.this, null, "Your password has been reset. You will be receiving an email with a link to a web page in which you can enter a new password.", null, "OK", null, new CompletionHandler() {
                                @Override
                                public void handle(Object result) {
                                    startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                                    finish();
                                }
                            });

                        }
                    }
                });
            }
        });
    }
}
