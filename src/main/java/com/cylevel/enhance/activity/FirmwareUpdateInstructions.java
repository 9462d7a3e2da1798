/*
 * Shown after the forced update of an iBT297 from firmware 0.58, which leaves the speaker unpaired
 * and rebooting. It tells the user how to pair the speaker again, opens the Bluetooth settings for
 * that, and restarts the app at its splash screen when done.
 */
package com.cylevel.enhance.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.view.View;

import com.cylevel.enhance.R;

public class FirmwareUpdateInstructions extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware_instructions);

        findViewById(R.id.buttonBluetoothSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
            }
        });

        findViewById(R.id.buttonDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(FirmwareUpdateInstructions.this, SplashActivity.class));
                finish();
            }
        });
    }
}
