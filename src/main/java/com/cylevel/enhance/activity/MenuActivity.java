/*
 * Builds the home menu for the currently connected speaker and watches that connection. onCreate
 * picks a string of one-letter codes by model, then turns each code into a full-width card whose
 * click shows the matching fragment over the whole content area. One shared flag, connected, is
 * set by the start-up checks, by Bluetooth broadcasts and by the 20-second timeout. Once it is
 * set, the timeout is cancelled. The Bluetooth manager's observer callbacks refresh the name and
 * battery icon and may start a firmware check, and a disconnect sends the user back to device
 * discovery.
 */
package com.cylevel.enhance.activity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylevel.enhance.R;
import com.cylevel.enhance.api.CompletionHandler;
import com.cylevel.enhance.api.HomeCenter;
import com.cylevel.enhance.api.iHomeAPI;
import com.cylevel.enhance.fragment.ActionButtonFragment;
import com.cylevel.enhance.fragment.ColorModeFragment;
import com.cylevel.enhance.fragment.MusicModeFragment;
import com.cylevel.enhance.fragment.NewAlarmFragment;
import com.cylevel.enhance.fragment.NewFMFragment;
import com.cylevel.enhance.fragment.NewNapFragment;
import com.cylevel.enhance.fragment.SleepTimerFragment;
import com.cylevel.enhance.holder.ZenergyDevice;
import com.cylevel.enhance.manager.IBluetoothManager;
import com.cylevel.enhance.manager.IHomeObserver;
import com.cylevel.enhance.utils.iHomeUtility;

public class MenuActivity extends ZenergyBaseActivity implements IHomeObserver {

    private TextView home_device_name;
    private ImageView home_batteryicon;
    /**
     * Firmware version seen by this screen. It stays null until onCreate forces it or
     * checkFirmwareUpdate copies it from the device, and only the null state lets
     * checkFirmwareUpdate run.
     */
    private String fwVer;
    /**
     * Kept index-aligned with imageList: S uses 0, A uses 1, N uses 2, C uses 3, B uses 4 and M
     * uses 5 in the card switch below.
     */
    private String[] titleList = {"Sleep Timer", "Alarms", "Naps", "Color Mode", "Smart Button", "Music Mode"};
    private int[] imageList = {R.drawable.ic_sleep, R.drawable.ic_alarm, R.drawable.ic_nap, R.drawable.ic_colormode, R.drawable.ic_smart_button, R.drawable.music_note_slim};
    /**
     * Set once the device has answered; while false, the pending timeout may disconnect and leave.
     */
    private boolean connected = false ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_enhance_home);

        // Registers for update callbacks; onDestroy unregisters so the manager stops calling a
        // destroyed activity.
        ibtMgr().register(this);

        ImageButton devicesList = (ImageButton) findViewById(R.id.devices_view);
        devicesList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MenuActivity.this, DiscoverActivity.class));
                // Finishing means back from discovery does not return to a menu for the old
                // device.
                MenuActivity.this.finish();

            }
        });
        ImageButton imageButtonSettings = (ImageButton) findViewById(R.id.imageButtonSettings);
        imageButtonSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                startActivity(new Intent(MenuActivity.this, SettingsActivity.class));

            }
        });

        home_device_name = (TextView) findViewById(R.id.home_device_name);

        home_batteryicon = (ImageView) findViewById(R.id.home_batteryicon);


        // The full screen height is divided among the cards so they fill it.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenHeight = size.y;

        // Menu entries available for the connected model, separated by '|'
        String menuCodes = "";
        if (ibtMgr().isConnectedTo("iWBT400", "iBT233")) {
            home_batteryicon.setVisibility(View.GONE);
            menuCodes = "A|S|M";
        } else if (ibtMgr().isConnectedTo("iBT175")) {
            menuCodes = "A|C|M";
        } else if (ibtMgr().isConnectedTo("iBT297")) {
            home_batteryicon.setVisibility(View.GONE);
            menuCodes = "A|B|S|C|M";
        } else if (ibtMgr().isConnectedTo("iBT751")) {
            home_batteryicon.setVisibility(View.GONE);
            menuCodes = "A|B|C|M";
        } else if (ibtMgr().isConnectedTo("iBTW39")) {
            home_batteryicon.setVisibility(View.GONE);
            menuCodes = "A|B|M";
        }else
            menuCodes = "C|M" ;

        // The battery icon is set even on models that just hid it.
        setBatteryImage();

        // The bar must be escaped because split takes a regex; "A|S|M" gives the three codes A, S
        // and M.
        final String[] codeList = menuCodes.split("\\|");

        final int itemCount = codeList.length;

        CardView card;

        LinearLayout layoutparent = (LinearLayout) findViewById(R.id.layoutparent);

        for (int i = 0; i < itemCount; i++) {
            card = new CardView(this);

            // Each card gets an equal share of the height, for example 1920 / 3 = 640 pixels for
            // three codes.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (screenHeight / itemCount));
            // Every card after the first moves up 50 pixels, so it overlaps the rounded bottom of
            // the card above.
            params.setMargins(0, i == 0 ? 0 : -50, 0, 0);
            card.setLayoutParams(params);
            card.setRadius(35);
            card.setMaxCardElevation(0);
            card.setCardElevation(0);

            LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = vi.inflate(R.layout.card_item_layout, null);

            TextView title = (TextView) view.findViewById(R.id.menu_name);
            ImageView icon = (ImageView) view.findViewById(R.id.menu_icon);

            // A code with no case here keeps the layout's default title and icon and no card
            // color.
            switch (codeList[i]) {
                case "A":
                    card.setCardBackgroundColor(ContextCompat.getColor(this, R.color.new_alarm));
                    title.setText(titleList[1]);
                    icon.setImageResource(imageList[1]);
                    break;
                case "S":
                    card.setCardBackgroundColor(ContextCompat.getColor(this, R.color.new_sleep));
                    title.setText(titleList[0]);
                    icon.setImageResource(imageList[0]);
                    break;
                case "N":
                    card.setCardBackgroundColor(ContextCompat.getColor(this, R.color.new_nap));
                    title.setText(titleList[2]);
                    icon.setImageResource(imageList[2]);
                    break;
                case "C":
                    card.setCardBackgroundColor(ContextCompat.getColor(this, R.color.new_colormode));
                    title.setText(titleList[3]);
                    icon.setImageResource(imageList[3]);
                    break;
                case "B":
                    card.setCardBackgroundColor(ContextCompat.getColor(this, R.color.new_smart_button));
                    title.setText(titleList[4]);
                    icon.setImageResource(imageList[4]);
                    break;
                case "M":
                    card.setCardBackgroundColor(ContextCompat.getColor(this, R.color.new_music_mode));
                    title.setText(titleList[5]);
                    icon.setImageResource(imageList[5]);
                    break;

            }

            // A final copy is needed so the click listener can capture this card's code.
            final String val = codeList[i];

            card.addView(view);

            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buildFragment(val);
                }
            });

            layoutparent.addView(card);
        }
        setDeviceDetails();

        // If service discovery failed on this model, a fixed version string is forced and the
        // device is bonded. A firmware update then starts at once, and the screen counts as
        // connected without waiting.
        if(ibtMgr().isConnectedTo("iBT297") && ibtMgr().servicesDiscoveryStatus.equalsIgnoreCase("Fail")){
            fwVer = "0.58";
            // Writing the forced version into the shared device lets later code see a known
            // version.
            ibtMgr().getZenergyDevice().fw_version = fwVer;
            ibtMgr().connectedDevice.createBond();
            doFirmwareUpdate();
            connected = true ;
        }else if(ibtMgr().getZenergyDevice().fw_version == null){
            // A null version means the device has not reported yet, so the screen waits with a
            // progress dialog.
            iHomeUtility.showProgress(this , "Configuring Device" , 600);
            // Give up and disconnect if the device has not answered within 20 seconds
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!connected){
                        forceDisconnect();
                        updateDisconnected();
                    }
                }
            } , 20000);
        }else
            connected = true;

        // Each of these Bluetooth actions except the failure one can mark the screen connected and
        // close the progress dialog.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.cylevel.enhance.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.cylevel.enhance.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERY_FAILED");
        intentFilter.addAction("com.cylevel.enhance.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.cylevel.enhance.bluetooth.le.action_connected");
        intentFilter.addAction("com.cylevel.enhance.bluetooth.le.action_data");
        // The receiver sits on the application context, so onDestroy must unregister it there or
        // it outlives this screen.
        HomeCenter.applicationContext.registerReceiver(mGattUpdateReceiver, intentFilter);
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.cylevel.enhance.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // Discovery counts only when the broadcast's address maps to the active
                // connection, which keeps another device's events from ending the wait.
                if(!connected) {
                    final String address = intent.getStringExtra("com.cylevel.enhance.bluetooth.le.DEVICE_ADDRESS");
                    if (ibtMgr().isActiveConnected(HomeCenter.deviceAddressToId(address))) {
                        hideProgress();
                        connected = true;
                    }
                }
            }else if("com.cylevel.enhance.bluetooth.le.action_connected".equals(action)){
                if(!connected){
                    hideProgress();
                    connected = true;
                }
            }else if("com.cylevel.enhance.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERY_FAILED".equals(action)){
                // A failure for a device other than the active one is ignored; for the active one
                // it leaves to discovery.
                final String address = intent.getStringExtra("com.cylevel.enhance.bluetooth.le.DEVICE_ADDRESS");
                if(ibtMgr().isActiveConnected(HomeCenter.deviceAddressToId(address))){
                    updateDisconnected();
                    connected = false;
                }
            }else if ("com.cylevel.enhance.bluetooth.le.action_data".equals(action)) {
                if(!connected){
                    hideProgress();
                    connected = true;
                }
            }else if("com.cylevel.enhance.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)){
                if(!connected) {
                    hideProgress();
                    connected = true;
                }
            }

            // Once connected, a broadcast cancels the pending 20-second disconnect timeout; one that
            // left the screen unconnected (e.g. another device's) leaves it running.
            if (connected) handler.removeCallbacksAndMessages(null);
        }
    };

    /**
     * Created with the activity on the main thread, so the timeout runnable runs on the UI thread.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ibtMgr().unregister(this);
        HomeCenter.applicationContext.unregisterReceiver(mGattUpdateReceiver);
        // Drops the timeout so it cannot disconnect after the screen is gone.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Does nothing while the level is null or empty. Otherwise it parses the level text on the UI
     * thread and shows one of six icons.
     */
    private void setBatteryImage() {
        final ZenergyDevice device = ibtMgr().getZenergyDevice();
        if ((device.batteryLevel != null) && (device.batteryLevel.length() > 0)) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the values 0 to 5 change the icon; any other number leaves the current
                    // image as it is.
                    switch (Integer.parseInt(device.batteryLevel)) {
                        case 0:
                            home_batteryicon.setImageResource(R.drawable.ic_battery_empty);
                            break;
                        case 1:
                            home_batteryicon.setImageResource(R.drawable.ic_battery_1);
                            break;
                        case 2:
                            home_batteryicon.setImageResource(R.drawable.ic_battery_2);
                            break;
                        case 3:
                            home_batteryicon.setImageResource(R.drawable.ic_battery_3);
                            break;

                        case 4:
                            home_batteryicon.setImageResource(R.drawable.ic_battery_4);
                            break;

                        case 5:
                            home_batteryicon.setImageResource(R.drawable.ic_battery_full);
                            break;

                    }
                }
            });
        }
    }

    private void setDeviceDetails() {
        if (ibtMgr().connectedDevice != null) {
            // The name is read from the shared device object, not from connectedDevice itself.
            home_device_name.setText(ibtMgr().getZenergyDevice().name);
        }
    }

    private void buildFragment(String val) {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        System.out.println("Value is :: " + val);

        // A null code falls back to the color mode screen. Codes compare case-insensitively, so
        // "a" opens the alarm screen.
        Fragment frg = val == null ? new ColorModeFragment() :
                val.equalsIgnoreCase("FM") ? new NewFMFragment() : val.equalsIgnoreCase("C") ? new ColorModeFragment() :
                        val.equalsIgnoreCase("A") ? new NewAlarmFragment() : val.equalsIgnoreCase("S") ? new SleepTimerFragment() :
                                val.equalsIgnoreCase("N") ? new NewNapFragment() : val.equalsIgnoreCase("B") ? new ActionButtonFragment() :
                                        val.equalsIgnoreCase("M") ? new MusicModeFragment() : null;

        // The code names the back-stack entry, and android.R.id.content puts the fragment over the
        // whole menu.
        fragmentTransaction.replace(android.R.id.content, frg).addToBackStack(val);
        fragmentTransaction.commit();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open menu fragment and closes the activity only when none is open.
        if (getFragmentManager().getBackStackEntryCount() > 0)
            getFragmentManager().popBackStack();
        else
            finish();
    }

    /**
     * Every manager call goes through this single shared instance.
     */
    private IBluetoothManager ibtMgr() {
        return IBluetoothManager.sharedInstance;
    }

    @Override
    public void update() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                home_device_name.setText(ibtMgr().getZenergyDevice().name);
            }
        });

        setBatteryImage();

        // Registration needs one of these models and a reported firmware version.
        if (ibtMgr().isConnectedTo("iBT297", "iBT751", "iBTW39") && ibtMgr().getZenergyDevice().fw_version != null) {
            HomeCenter.registerEnhanceDevice();
        }
        checkFirmwareUpdate();

    }

    private void checkFirmwareUpdate() {
        // Runs only while fwVer is null, so once a version is stored the check is not repeated.
        if (fwVer == null && ibtMgr().isConnectedTo("iBT297")) {
            fwVer = ibtMgr().getZenergyDevice().fw_version;
            try {
                // For example "0.75" parses below 0.7699 and starts an update. A null or
                // non-numeric version throws, is caught and only printed, but fwVer keeps the
                // value it was given.
                if (Float.parseFloat(fwVer) < 0.7699)
                    doFirmwareUpdate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void doFirmwareUpdate() {
        // The device and this activity go to the API, and the completion handler decides whether
        // to leave the menu.
        iHomeAPI.checkFirmwareUpdateForDevice(this, ibtMgr().getZenergyDevice(), new CompletionHandler() {
            @Override
            public void handle(Object message) {
                // The screen closes when the reply mentions an update or when the version was
                // forced in onCreate.
                if (((String) message).contains("Update") || fwVer.equals("0.58")) {

                    finish();
                }
            }
        });
    }


    @Override
    public void updateSpeakerState() {
        // Speaker state changes only refresh the battery icon.
        setBatteryImage();
    }

    @Override
    public void updateSpeakerStateTweak() {
        // Handled the same way as updateSpeakerState.
        setBatteryImage();
    }

    public void showDiscoverActivity() {
        final Intent intent = new Intent(this,
                DiscoverActivity.class);
        // The new-task flag starts discovery in its own task, and finish drops this menu.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void updateDisconnected() {
        // The progress dialog is closed first so it does not stay over the discovery screen.
        hideProgress();
        showDiscoverActivity();
    }

    public void forceDisconnect() {
        // Used by the timeout; the disconnect callback then leads to discovery.
        ibtMgr().disconnectPrimary();
    }

    private void hideProgress(){
        // Closes the shared progress dialog opened in onCreate.
        iHomeUtility.hideProgress();
    }
}
