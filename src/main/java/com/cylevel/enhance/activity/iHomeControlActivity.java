/*
 * Lets the user choose, for one smart-button press type, whether each home device turns on, turns
 * off or does nothing. Rows come from the shared HomeCenter device list in order, so a row's
 * position is also its device index. Each row's three tabs read and write that device's control
 * value on the shared Zenergy device. Every tab redraw rebuilds the summary sentence from all
 * devices.
 */
package com.cylevel.enhance.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.cylevel.enhance.R;
import com.cylevel.enhance.api.CompletionHandler;
import com.cylevel.enhance.api.HomeCenter;
import com.cylevel.enhance.api.JSON;
import com.cylevel.enhance.fragment.ActionButtonFragment.PressType;
import com.cylevel.enhance.holder.ZenergyDevice;
import com.cylevel.enhance.manager.IBluetoothManager;

import java.util.ArrayList;
import java.util.List;

/**
 * iHome devices controller configuration.
 */
public class iHomeControlActivity extends Activity {
    /**
     * The press type being configured, read from the launching intent. Every control read and
     * write is keyed by it.
     */
    private PressType pressType;
    private TextView textViewDescription;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ihome_control);

        this.pressType = (PressType) this.getIntent().getSerializableExtra("pressType");

        textViewDescription = (TextView) findViewById(R.id.textViewDescription);

        ListView listView = (ListView) findViewById(R.id.listView1);
        List<Object> list = new ArrayList<>();
        for (JSON device : HomeCenter.devices) {
            list.add(device.getString("name"));
        }

        // With no devices there is nothing to configure. An alert is shown and the activity
        // finishes when it is dismissed. The return skips setting up the list and buttons.
        if (list.size() == 0) {
            HomeCenter.alertWithCompletion(this, "iHome Control", "No devices found.", null, "OK", null, new CompletionHandler() {
                @Override
                public void handle(Object o) {
                    finish();
                }
            });
            return;
        }

        ListAdapter listAdapter = new ListAdapter(this, list);
        listView.setAdapter(listAdapter);

        findViewById(R.id.imageButtonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button buttonLogout = (Button) findViewById(R.id.buttonLogout);
        // Shows the signed-in email on the button, after a line break.
        buttonLogout.setText(String.format("Currently signed in as \n %s " , HomeCenter.email));
    }

    class ListAdapter extends ArrayAdapter<Object> {
        ListAdapter(Context context, List<Object> objects) {
            super(context, R.layout.ihome_control_list_item, R.id.textViewTitle, objects.toArray());
        }

        /**
         * One view type per row, so a recycled view only comes back to its own position and its
         * tab listeners keep pointing at the right device.
         */
        @Override
        public int getViewTypeCount() {
            return getCount();
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            // The position is stored on the row view so the tab listener, created later in
            // updateTabs, can look up the same device.
            view.setTag(position);

            JSON device = HomeCenter.devices.get((int)view.getTag());
            ZenergyDevice zDev = IBluetoothManager.sharedInstance.getZenergyDevice();
            // Controls are keyed by the device's id string plus the press type: 0 none, 1 on, 2
            // off. These match the tab tags set in updateTabs.
            int control = zDev.getActionButtonControl(device.getString("id"), pressType);
            updateTabs(view, control);

            return view;
        }
    }

    /**
     * Highlights the tab that matches control and wires all three tabs. Each tab's tag is the
     * control value it writes, so one listener serves all three. A click saves the value and calls
     * updateTabs again to redraw this row, which also refreshes the description.
     */
    void updateTabs(View view, int control)
    {
        Button buttonNone = (Button) view.findViewById(R.id.buttonNone);
        buttonNone.setTag(0);
        Button buttonOn = (Button) view.findViewById(R.id.buttonOn);
        buttonOn.setTag(1);
        Button buttonOff = (Button) view.findViewById(R.id.buttonOff);
        buttonOff.setTag(2);

        buttonNone.setBackgroundResource((control == 0)  ?R.drawable.tab_button_left_selected :R.drawable.tab_button_left_unselected);
        buttonOn.setBackgroundResource((control == 1)   ?R.drawable.tab_button_selected :R.drawable.tab_button_unselected);
        buttonOff.setBackgroundResource((control == 2)  ?R.drawable.tab_button_right_selected :R.drawable.tab_button_right_unselected);

        int gray = HomeCenter.getColorWithID(this, R.color.dark_gray);
        int white = HomeCenter.getColorWithID(this, R.color.white);

        // The selected tab gets gray text over its selected background, and the other two get
        // white.
        buttonNone.setTextColor((control == 0) ? gray :white);
        buttonOn.setTextColor((control == 1) ?gray :white);
        buttonOff.setTextColor((control == 2) ?gray :white);

        View.OnClickListener onTabClicked = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int newControl = (int)v.getTag();
                JSON device = HomeCenter.devices.get((int)view.getTag());
                IBluetoothManager.sharedInstance.getZenergyDevice().setActionButtonControl(device.getString("id"), newControl, pressType);
                updateTabs(view, newControl);
            }
        };

        buttonNone.setOnClickListener(onTabClicked);
        buttonOn.setOnClickListener(onTabClicked);
        buttonOff.setOnClickListener(onTabClicked);

        updateDescription();
    }

    /**
     * Builds a sentence listing every device that has an action. Example: with A on, B off, C on
     * and a total count of 3, the separators are ", " after the first and " and " after the
     * second, giving "A will turn on, B will turn off and C will turn on." With no actions it ends
     * "no action will be taken."
     */
    void updateDescription()
    {
        // The press type's string is placed directly before "Press" with no space.
        StringBuilder s = new StringBuilder(String.format("When %sPress Smart Button is activated, ", pressType.toString()));
        ZenergyDevice zDev = IBluetoothManager.sharedInstance.getZenergyDevice();
        int totalControl = zDev.getActionButtonControlCount(pressType);
        int index = 0;
        for (JSON device : HomeCenter.devices) {
            String deviceID = device.getString("id");
            int control = zDev.getActionButtonControl(deviceID, pressType);
            if (control > 0) {
                index++;
                s.append(String.format("%s will turn %s", device.getString("name"), ((control == 1) ? "on" : "off")));
                // The separators come out right only when getActionButtonControlCount equals the
                // number of devices with a control above 0. The last listed device gets no
                // separator.
                if (index < totalControl) {
                    s.append(index < totalControl - 1
                            ? ", "
                            : " and ");
                }
            }
        }
        if (index == 0) {
            s.append("no action will be taken");
        }
        s.append(".");
        textViewDescription.setText(s.toString());
    }
}
