/*
 * Explains how the smart button's press (the "pressType" extra) reaches IFTTT: every press posts an
 * event for the signed-in account, which IFTTT applets can use as their trigger. Nothing is set
 * here.
 */
package com.cylevel.enhance.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.cylevel.enhance.R;
import com.cylevel.enhance.fragment.ActionButtonFragment.PressType;

public class IFTTTActivity extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ifttt);

        PressType pressType = (PressType) getIntent().getSerializableExtra("pressType");
        // "short" or "long" fills the press into the description.
        ((TextView) findViewById(R.id.textViewDescription)).setText(getString(R.string.ifttt_description, pressType.name().toLowerCase()));

        findViewById(R.id.imageButtonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
