/*
 * Shows the device's one or two alarms and lets the user turn them on or off or open an editor for
 * each one. Each alarm is a pipe-separated string held on the shared device: field 1 is the
 * "01"/"00" enabled flag, field 2 the hour (0–23), field 3 the minute and field 6 an index into
 * repeatWheelMenu. setPageValues parses these strings into the time, AM/PM, repeat and switch
 * views. A switch toggle rebuilds the string in enableAlarm and sends it as command "0106". The
 * fragment observes the manager only between onResume and onPause, and each callback redraws the
 * page.
 */
package com.cylevel.enhance.fragment;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.cylevel.enhance.R;
import com.cylevel.enhance.holder.ZenergyDevice;
import com.cylevel.enhance.manager.IBluetoothManager;
import com.cylevel.enhance.manager.IHomeObserver;
import com.cylevel.enhance.utils.iHomeUtility;
import com.wefika.horizontalpicker.HorizontalPicker;

public class NewAlarmFragment extends Fragment implements HorizontalPicker.OnItemSelected, HorizontalPicker.OnItemClicked,View.OnClickListener, IHomeObserver {
    View view;
    private TextView timerText;
    private TextView timerText1;
    private TextView ampmText;
    private TextView ampmText1;
    private TextView repeatmode;
    private TextView repeatmode1;
    Switch alarm_switch;
    Switch alarm_switch1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.new_alarm_layout, container, false);

        final RelativeLayout layout= (RelativeLayout) view.findViewById(R.id.alarmLayout);
        timerText=(TextView) view.findViewById(R.id.timerText);
        timerText1=(TextView) view.findViewById(R.id.timerText1);
        ampmText =(TextView) view.findViewById(R.id.ampmText);
        ampmText1 =(TextView) view.findViewById(R.id.ampmText1);
        alarm_switch = (Switch)view.findViewById(R.id.alarm_switch);
        alarm_switch1 = (Switch)view.findViewById(R.id.alarm_switch1);
        repeatmode=(TextView)view.findViewById(R.id.repeatmode);
        repeatmode1=(TextView)view.findViewById(R.id.repeatmode1);

        final Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
        final Animation slide_down = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
        // Devices with a single alarm hide the whole second-alarm block.
        if (iHomeUtility.hasOnlyOneAlarm()) {
            view.findViewById(R.id.alarm2layout).setVisibility(View.GONE);
        }

        // The slide animations run on alarmLayout rather than the root view.
        layout.startAnimation(animation);
        slide_down.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Pops the back stack only once slide_down finishes; isAdded() prevents a call
                // through a null activity.
                if (isAdded()) getActivity().getFragmentManager().popBackStack();
            }
        });
        ImageView backArrow = (ImageView) view.findViewById(R.id.down_arrow);
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               layout.startAnimation(slide_down);
            }
        });

        final ImageView settingsGoToArrow = (ImageView) view.findViewById(R.id.settings);
        final ImageView settingsGoToArrow1 = (ImageView) view.findViewById(R.id.settings1);
        // Both arrows share this fragment's onClick, which tells them apart by view id.
        settingsGoToArrow.setOnClickListener(this);
        settingsGoToArrow1.setOnClickListener(this);





        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes from the current device strings on each resume, then registers, so the page is
        // correct before the first callback.
        setPageValues();
        ibtMgr().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here means updates arrive only while the fragment is resumed.
        ibtMgr().unregister(this);
    }

    
    /**
     * Kept in fields so setPageValues can detach and reattach the same listener around
     * programmatic changes.
     */
    CompoundButton.OnCheckedChangeListener changeListener1 = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            enableAlarm(1, isChecked);
        }
    };

    CompoundButton.OnCheckedChangeListener changeListener2 = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            enableAlarm(2, isChecked);
        }
    };

    /**
     * Needs the alarm string to have at least eight fields. A number other than 1 or 2, or a
     * missing string, leaves currentSettings null, so nothing is sent.
     */
    private void enableAlarm(int number, boolean enable) {
        ZenergyDevice dev = ibtMgr().getZenergyDevice();
        String currentSettings = null;

        switch(number) {
            case 1:
                currentSettings = dev.alarmInfo1;
                break;

            case 2:
                currentSettings = dev.alarmInfo2;
                break;
        }

        if (currentSettings != null) {
            String[] dataArray = currentSettings.split("\\|");
            // Only the enabled flag changes; the other fields are taken from the stored string.
            dataArray[1] = enable ? "01" : "00";

            // Hour, minute and field 7 are stored as decimals and are converted with convertToHex
            // before sending.
            dataArray[2] = iHomeUtility.convertToHex(Integer.parseInt(dataArray[2]));
            dataArray[3] = iHomeUtility.convertToHex(Integer.parseInt(dataArray[3]));
            dataArray[7] = iHomeUtility.convertToHex(Integer.parseInt(dataArray[7]));

            // Joins the fields in order with no separator, so the command payload has no pipes.
            currentSettings = "";
            for (int i = 0; i < dataArray.length; i++) {
                currentSettings = currentSettings + dataArray[i];
            }
        }


        if (currentSettings != null) {
            ibtMgr().sendPriorityCommand("0106", currentSettings);
        }
    }


    private void setPageValues() {
        // Without an activity there is no UI thread to post to, so a detached fragment skips the
        // refresh.
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String alarm1 = ibtMgr().getZenergyDevice().alarmInfo1;
                String alarm2 = ibtMgr().getZenergyDevice().alarmInfo2;

                if ((alarm1 != null) && alarm1.contains("|")) {
                    String[] dataArray = alarm1.split("\\|");
                    // The listener is removed while setChecked runs, so reflecting device state
                    // does not call enableAlarm and send the same state back.
                    alarm_switch.setOnCheckedChangeListener(null);
                    alarm_switch.setChecked(dataArray[1].equals("01"));
                    alarm_switch.setOnCheckedChangeListener(changeListener1);
                    // Converts the 24-hour value to 12-hour time: 0 becomes 12 AM, 12 stays 12 PM,
                    // and 13 becomes 1 PM.
                    int regularHour = Integer.parseInt(dataArray[2]);
                    String amPM     = (regularHour > 11) ? "PM" : "AM";
                    if (regularHour > 12) {
                        regularHour -= 12;
                    }
                    if (regularHour == 0) {
                        regularHour = 12;
                    }

                    // The minute is shown as stored, with no zero padding added here.
                    timerText.setText(regularHour + " : " + dataArray[3]);
                    ampmText.setText(amPM);
                    // Field 6 indexes repeatWheelMenu, so it must be 0 to 3.
                    repeatmode.setText(repeatWheelMenu[Integer.parseInt(dataArray[6])]);
                }

                // The second alarm is parsed the same way into the second set of views.
                if ((alarm2 != null) && alarm2.contains("|")) {
                    String[] dataArray = alarm2.split("\\|");
                    alarm_switch1.setOnCheckedChangeListener(null);
                    alarm_switch1.setChecked(dataArray[1].equals("01"));
                    alarm_switch1.setOnCheckedChangeListener(changeListener2);
                    int regularHour = Integer.parseInt(dataArray[2]);
                    String amPM     = (regularHour > 11) ? "PM" : "AM";
                    if (regularHour > 12) {
                        regularHour -= 12;
                    }
                    if (regularHour == 0) {
                        regularHour = 12;
                    }

                    timerText1.setText(regularHour + " : " + dataArray[3]);
                    ampmText1.setText(amPM);
                    repeatmode1.setText(repeatWheelMenu[Integer.parseInt(dataArray[6])]);
                }


            }

        });
    }

    /**
     * The picker callbacks only show a toast with the index; nothing on this screen changes.
     */
    @Override
    public void onItemClicked(int index) {
        Toast.makeText(getActivity(), "Item selected "+index, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onItemSelected(int index) {
        Toast.makeText(getActivity(), "Item selected "+index, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){

            case R.id.settings:
                // The editor gets the alarm number and the current switch state as the
                // "alarmNumber" and "enable" arguments.
                Fragment newFragment = new EditAlarmFragment();
                Bundle args = new Bundle();
                args.putInt("alarmNumber", 1);
                args.putBoolean("enable", alarm_switch.isChecked());
                newFragment.setArguments(args);

                // Add the edit fragment on top of the content view,
                // and add the transaction to the back stack
                FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
                // Uses add rather than replace, so this screen's view stays underneath the editor,
                // and back removes the editor.
                transaction.add(android.R.id.content, newFragment);
                transaction.addToBackStack("edit");
                transaction.commit();
                break;
            case R.id.settings1:
                Fragment newFragment1 = new EditAlarmFragment();
                Bundle args1 = new Bundle();
                args1.putInt("alarmNumber", 2);
                args1.putBoolean("enable", alarm_switch1.isChecked());
                newFragment1.setArguments(args1);
                // Add the edit fragment on top of the content view,
                // and add the transaction to the back stack
                FragmentTransaction transaction1 = getActivity().getFragmentManager().beginTransaction();
                transaction1.add(android.R.id.content, newFragment1);
                transaction1.addToBackStack("edit");
                transaction1.commit();
                break;
            default:
                break;
        }
    }

    /**
     * The order must match the device's repeat codes, since field 6 of an alarm string is used
     * directly as the index.
     */
    String[] repeatWheelMenu = {"Once Only", "Weekdays", "Weekend", "Everyday"};

    /**
     * Device updates and speaker-state changes both redraw the whole page from the stored alarm
     * strings.
     */
    @Override
    public void update() {
        setPageValues();
    }

    @Override
    public void updateSpeakerState() {
        setPageValues();
    }

    @Override
    public void updateSpeakerStateTweak() {
        // Marks the device as powered on without redrawing the page.
        ibtMgr().getZenergyDevice().powerState = true;
    }

    @Override
    public void updateDisconnected() {

    }

    private IBluetoothManager ibtMgr() {
        return IBluetoothManager.sharedInstance;
    }
}
