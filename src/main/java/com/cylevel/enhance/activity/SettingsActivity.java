/*
 * Shows the connected device's name, model, firmware and picture, all taken from the ZenergyDevice
 * held by IBluetoothManager. The model label and image are chosen by ordered substring tests on
 * product_name, so the first match wins. For iBT297, iBT751 and iBTw39 it also shows rename and
 * firmware-update buttons. The support button opens a web page built from the model string.
 */
package com.cylevel.enhance.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylevel.enhance.R;
import com.cylevel.enhance.api.CompletionHandler;
import com.cylevel.enhance.api.HomeCenter;
import com.cylevel.enhance.api.iHomeAPI;
import com.cylevel.enhance.holder.ZenergyDevice;
import com.cylevel.enhance.manager.IBluetoothManager;

public class SettingsActivity extends ZenergyBaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        findViewById(R.id.buttonDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        final ZenergyDevice zDev = IBluetoothManager.sharedInstance.getZenergyDevice();
        ((TextView)findViewById(R.id.textViewName)).setText(zDev.name);

        ImageView imageView = (ImageView)findViewById(R.id.imageView1);
        final String model = zDev.product_name != null ? zDev.product_name : "";
        TextView textViewModel = (TextView)findViewById(R.id.textViewModel);

        // Two models get a label with different capitalisation, and every other product_name is
        // shown unchanged; the firmware line below is blank when fw_version is null and otherwise
        // gets an "FW " prefix.
        if (model.contains("iBTw39"))
        {
            textViewModel.setText("iBTW39");
        }
        else if (model.contains("iWBt400"))
        {
            textViewModel.setText("iWBT400");
        }
        else
        {
            textViewModel.setText(model != null ? model : "");
        }
        ((TextView)findViewById(R.id.textViewFirmware)).setText(zDev.fw_version == null ? "" : "FW " + zDev.fw_version);

        // Order matters because contains is a substring test: a name containing several of these
        // codes gets the image of the first one tested, and a name matching none keeps the
        // layout's default image.
        if (model.contains("iBT91")) {
            imageView.setImageResource(R.drawable.enh_new_ibt91);
        }
        else if (model.contains("iBT10")) {
            imageView.setImageResource(R.drawable.enh_new_ibt10);
        }
        else if (model.contains("iBT233")) {
            imageView.setImageResource(R.drawable.enh_new_ibt233);
        }
        else if (model.contains("iBT175")) {
            imageView.setImageResource(R.drawable.enh_new_ibt175);
        }
        else if (model.contains("iBT84") || model.contains("iBT85") || model.contains("iBT90")) {
            imageView.setImageResource(R.drawable.enh_new_ibt84);
        }
        else if (model.contains("iWBt400"))
        {
            imageView.setImageResource(R.drawable.enh_new_iwbt400);
        }
        else if (model.contains("iBT297")) {
            imageView.setImageResource(R.drawable.enh_new_ibt297);
        }
        else if (model.contains("iBT751")) {
            imageView.setImageResource(R.drawable.enh_new_ibt751);
        }
        else if (model.contains("iBTw39"))
        {
            imageView.setImageResource(R.drawable.enh_new_ibtw39);
        }

        // rename
        if  (model.contains("iBT297") || model.contains("iBT751") || model.contains("iBTw39")) {
            // Only the three models tested above get the rename and firmware buttons; for all
            // others both stay hidden.
            Button button = (Button)findViewById(R.id.buttonRename);
            button.setVisibility(View.VISIBLE);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The prompt accepts single-line text with sentence capitalisation and passes
                    // the entered text, or null, to the handler.
                    HomeCenter.textAlertWithCompletion(SettingsActivity.this, "Edit Device Name", "Select new name for your " + zDev.product_name + " speaker:\n", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, "Save", new CompletionHandler() {
                        @Override
                        public void handle(Object value) {
                            // null means nothing was saved, so the name is kept; otherwise the
                            // device is renamed and the label is re-read from zDev.name.
                            if (value != null) {
                                zDev.userDidRename((String)value);
                                ((TextView)findViewById(R.id.textViewName)).setText(zDev.name);
                            }
                        }
                    });
                }
            });

            button = (Button)findViewById(R.id.buttonFirmwareUpdate);
            button.setVisibility(View.VISIBLE);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The check reports back with a message string, and this screen closes only
                    // when that message contains "Update".
                    iHomeAPI.checkFirmwareUpdateForDevice(SettingsActivity.this, zDev, new CompletionHandler() {
                        @Override
                        public void handle(Object value) {
                            String message = (String)value;
                            if (message.contains("Update")) {
                                finish();
                            }
                        }

                    });
                }
            });

        }

        findViewById(R.id.buttonSupport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The raw product_name is placed into the path through %s.
                String url = String.format("https://www.device-vendor.example/support/product/%s", model);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
        });
    }
}
