/*
 * Shows a plain splash screen. Each time it resumes with Bluetooth available, it starts loading
 * account details, then devices, then remote devices. After a 1000 ms delay it opens
 * DiscoverActivity when no device is connected, or MenuActivity when one is. Without Bluetooth it
 * shows the Bluetooth dialog instead.
 */
package com.cylevel.enhance.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.cylevel.enhance.R;
import com.cylevel.enhance.api.CompletionHandler;
import com.cylevel.enhance.api.HomeCenter;
import com.cylevel.enhance.manager.IBluetoothManager;

public class SplashActivity extends ZenergyBaseActivity {

    // Splash screen timer
    private static int SPLASH_TIME_OUT = 1000;

    /**
     * One-shot public flag: when set, the next start finishes the splash at once instead of
     * navigating, and the flag is cleared so it applies only once.
     */
    public static boolean finishOnStart = false;

    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_plain);
    }

    private void startAppLogic() {

        // The loads are chained, so devices load only after account details report back, and
        // remote devices only after that; the chain starts whether or not the splash then
        // finishes.
        HomeCenter.updateAccountDetails(new CompletionHandler() {
            @Override
            public void handle(Object result) {

                HomeCenter.loadEnhanceDevices(new CompletionHandler() {
                    @Override
                    public void handle(Object result) {
                        HomeCenter.updateRemoteDevices();
                    }
                });
            }
        });

        if (finishOnStart) {
            finishOnStart = false;
            finish();
        }
        else {
            // After the splash delay, open the discovery screen or, if a device is connected, the
            // menu; a resume within the delay replaces the pending one
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // Connection state is read when the delay ends, not when the delay was
                    // scheduled.
                    if (IBluetoothManager.sharedInstance.connectedDevice == null) {
                        startActivity(new Intent(SplashActivity.this, DiscoverActivity.class));
                    }
                    else {
                        startActivity(new Intent(SplashActivity.this, MenuActivity.class));
                    }
                    finish();
                }
            }, SPLASH_TIME_OUT);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        if (isBluetoothAvailable()) {
            startAppLogic();
        }
        else {
            displayBluetoothDialog();
        }
    }
}
