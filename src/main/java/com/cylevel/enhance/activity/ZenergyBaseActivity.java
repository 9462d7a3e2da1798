/*
 * Keeps the app tied to the Bluetooth adapter's state while one of its screens is visible.
 * onResume starts the shared manager's periodic timer, shows a blocking dialog if Bluetooth is off
 * or absent, and registers a receiver for adapter state changes. onPause removes the receiver and
 * stops the timer. Any state change the receiver sees relaunches the app from its splash screen,
 * so turning Bluetooth on from the dialog's settings button leads into a fresh start.
 */
package com.cylevel.enhance.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;

import com.cylevel.enhance.R;
import com.cylevel.enhance.manager.IBluetoothManager;

public class ZenergyBaseActivity extends AppCompatActivity {

    /**
     * Kept so onResume, the receiver or onDestroy can dismiss the dialog later. It is null until
     * displayBluetoothDialog first runs and is replaced on each call, which first dismisses the
     * one it replaces.
     */
    private AlertDialog alertDialog;

    /**
     * Handles adapter state broadcasts while registered. The switch dismisses the dialog only on
     * STATE_ON. Every state change, whatever its value, then reaches restart(), which kills and
     * relaunches the process.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // ERROR is the fallback when the extra is missing. It matches no case and goes
            // straight to restart().
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    break;
                case BluetoothAdapter.STATE_ON:
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }
                    break;
                    }
                // RESTART APP
                restart();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Started on every resume and stopped in onPause, so the shared manager's timer runs only
        // while this screen is in front.
        ibtMgr().startPeriodicTimer(1000);
        // Checked again on each resume because Bluetooth may have changed while the screen was
        // away. A dialog left over from before is closed once Bluetooth is on.
        if (!isBluetoothAvailable())
            displayBluetoothDialog();
        else if (alertDialog != null) {
            alertDialog.dismiss();
        }
        // Any IllegalArgumentException from registration is ignored, so resuming never fails on
        // it.
        try {
            final IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            registerReceiver(mBroadcastReceiver, filter);
        } catch (IllegalArgumentException e) {
            // ignore
        }

    }

    public static boolean isBluetoothAvailable() {
        // getDefaultAdapter returns null on hardware without Bluetooth, and that case is reported
        // as unavailable rather than dereferenced.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume so no state broadcasts are handled while paused.
        unregisterReceiver(mBroadcastReceiver);
        ibtMgr().stopPeriodicTimer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    private IBluetoothManager ibtMgr() {
        return IBluetoothManager.sharedInstance;
    }

    /**
     * Relaunches the app. An alarm fires the splash activity 100 ms from now, then System.exit(0)
     * ends this process, so the new launch starts with fresh in-memory state. FLAG_CANCEL_CURRENT
     * replaces any pending relaunch that has the same request code.
     */
    private void restart() {
        Intent i = new Intent(this, SplashActivity.class);
        PendingIntent pi = PendingIntent.getActivity(this, 1304, i, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pi);

        System.exit(0);
    }

    public void displayBluetoothDialog() {
        String title = getString(R.string.dialog_bt_title);
        String message = getString(R.string.dialog_bt_message);
        String positive = getString(R.string.dialog_bt_positive_button);
        String negative = getString(R.string.dialog_bt_negative_button);
        // setCancelable(false) stops back presses and outside taps from closing the dialog. The
        // user must either open Bluetooth settings or leave the screen.
        if (alertDialog != null) alertDialog.dismiss();
        alertDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setIcon(R.drawable.ic_launcher)
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton(positive,
                        new DialogInterface.OnClickListener() {
                            // Opens the system Bluetooth settings and registers for state changes,
                            // so toggling Bluetooth there triggers the receiver's restart.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Intent intentOpenBluetoothSettings = new Intent();
                                intentOpenBluetoothSettings.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                                startActivity(intentOpenBluetoothSettings);
                                // Register for broadcasts on BluetoothAdapter state change
                                IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                                registerReceiver(mBroadcastReceiver, filter);
                            }
                        })
                .setNegativeButton(negative,
                        new DialogInterface.OnClickListener() {
                            // Declining closes the dialog and finishes this activity, leaving the
                            // screen without Bluetooth enabled.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                finish();
                            }
                        })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }
}
