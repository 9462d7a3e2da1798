/*
 * Lists the speakers the Bluetooth scan has found and connects the one the user taps. Each resume
 * restarts the scan with this screen as the manager's notifier, and every speaker the manager
 * reports is shown by name. iBT175, iBT297, iBT751 and iBTW39 connect over the app's GATT service,
 * the other models through the device library. A connected speaker opens MenuActivity; a failed
 * connection is reported in a toast and the list stays.
 */
package com.cylevel.enhance.activity;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cylevel.enhance.R;
import com.cylevel.enhance.manager.IBluetoothManager;
import com.cylevel.enhance.utils.IDeviceNotifier;
import com.cylevel.enhance.utils.iHomeUtility;

import java.util.ArrayList;

public class DiscoverActivity extends ZenergyBaseActivity implements IDeviceNotifier {

    /**
     * The rows shown, copied from IBluetoothManager.devices on each reload; the adapter reads this
     * list directly.
     */
    private final ArrayList<BluetoothDevice> deviceList = new ArrayList<BluetoothDevice>();
    private DeviceAdapter adapter;

    /**
     * Set by a tap and cleared by the first connect or disconnect report, so only a disconnect
     * during a connection attempt is reported as a failure.
     */
    private boolean connecting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discover);

        adapter = new DeviceAdapter(this);
        ListView listView = (ListView) findViewById(R.id.listView1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                connect(deviceList.get(position));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Speakers found earlier stay in the manager's set and are not reported again by the scan,
        // so the list starts from that set.
        reloadList();
        if (isBluetoothAvailable()) {
            ibtMgr().discoverDevices(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ibtMgr().removeNotifier();
    }

    private void connect(BluetoothDevice device) {
        // reconnectDevice drops a library-connected speaker and gives the manager a fresh
        // ZenergyDevice, which both connection paths fill in.
        ibtMgr().reconnectDevice(this);
        connecting = true;
        findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
        if (iHomeUtility.deviceNameContains(device.getName(), "iBT175", "iBT297", "iBT751", "iBTW39")) {
            ibtMgr().connectWithBLEDevice(device.getAddress());
        } else {
            ibtMgr().zenergyConnect(device.getAddress());
        }
    }

    private void reloadList() {
        deviceList.clear();
        deviceList.addAll(IBluetoothManager.devices);
        adapter.notifyDataSetChanged();
    }

    private IBluetoothManager ibtMgr() {
        return IBluetoothManager.sharedInstance;
    }

    // The manager may report from a Bluetooth thread, so every report is handled on the UI thread.
    @Override
    public void deviceFoundSuccess() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reloadList();
            }
        });
    }

    @Override
    public void deviceConnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                connecting = false;
                startActivity(new Intent(DiscoverActivity.this, MenuActivity.class));
                finish();
            }
        });
    }

    @Override
    public void deviceDisconnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (connecting) {
                    connecting = false;
                    findViewById(R.id.progressBar1).setVisibility(View.GONE);
                    Toast.makeText(DiscoverActivity.this, R.string.discover_connect_failed, Toast.LENGTH_LONG).show();
                }
                // A disconnected speaker is removed from the manager's set.
                reloadList();
            }
        });
    }

    /**
     * Shows each speaker's advertised name in the shared row layout, without a description.
     */
    class DeviceAdapter extends ArrayAdapter<BluetoothDevice> {

        DeviceAdapter(Context context) {
            super(context, R.layout.list_item, R.id.textViewTitle, deviceList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            ((TextView) view.findViewById(R.id.textViewTitle)).setText(getItem(position).getName());
            view.findViewById(R.id.textViewDescription).setVisibility(View.GONE);
            return view;
        }
    }
}
