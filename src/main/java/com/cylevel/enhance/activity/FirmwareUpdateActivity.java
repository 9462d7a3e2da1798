/*
 * Runs a firmware update on a Bluetooth speaker from its own screen. On create it finds a bonded
 * speaker whose name matches the current product and connects to it, then wraps the connection in
 * a BluzManager and an OTAUpdater. Next it reads the firmware version from the device and gets the
 * firmware file by download, asset copy or reuse of an earlier file. It then streams that file to
 * the speaker. Outgoing OTA packets pass through onSend to the manager, and incoming custom data
 * is fed back to the updater. The btConnected flag and the static inProgress flag are shared
 * across the delayed callbacks and control when the screen closes and resources are released.
 */
package com.cylevel.enhance.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.actions.ibluz.factory.BluzDeviceFactory;
import com.actions.ibluz.factory.IBluzDevice;
import com.actions.ibluz.manager.BluzManager;
import com.actions.ibluz.manager.BluzManagerData;
import com.actions.ibluz.ota.updater.OTAUpdater;
import com.actions.ibluz.ota.updater.OnCheckFirmwareListener;
import com.actions.ibluz.ota.updater.OnSendOtaDataListener;
import com.actions.ibluz.ota.updater.OnUpdateListener;
import com.actions.ibluz.ota.updater.Update;
import com.actions.ibluz.ota.updater.UpdatePartConfig;
import com.actions.ihome.IHomeDevice;
import com.actions.ihome.OnOTAListener;
import com.cylevel.enhance.R;
import com.cylevel.enhance.api.HomeCenter;
import com.cylevel.enhance.holder.ZenergyDevice;
import com.cylevel.enhance.manager.IBluetoothManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Set;

/**
 * The activity itself is the OTAUpdater's packet sink, so the updater can only send once a
 * BluzManager exists to carry the data.
 */
public class FirmwareUpdateActivity extends Activity implements OnSendOtaDataListener {
    private final String TAG = FirmwareUpdateActivity.class.getSimpleName();
    private IBluzDevice mBluzConnector;
    private BluzManager mBluzManager;
    private OTAUpdater otaUpdater;
    private TextView textViewStatus;
    private String productName;
    private String productVersion;
    private String downloadUrl;
    private BluetoothDevice btDevice;
    private UpdatePartConfig mUpdatePartConfig;
    /**
     * Caps consecutive connection retries; the counter is shared by every device and both failure
     * kinds.
     */
    private final int MAX_RETRY_TIMES = 5;
    private int mConnectRetryTimes;
    /**
     * Default firmware file name, used for the asset copy and the local path when no download URL
     * is passed.
     */
    private String fileName = "IBT297_V079.OTA";
    private String mMachineVersionName = "";
    private String mMachineModuleNum = "";
    private AlertDialog mResetDialog;
    /**
     * Static, so other screens can see whether an update is running; while it is true, onPause
     * leaves the activity open.
     */
    public static boolean inProgress = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_firmware_update);
        textViewStatus = (TextView) findViewById(R.id.textViewStatus);
        // A URL's last path segment becomes the local file name, e.g. "dir/sub/fw.OTA" gives
        // "fw.OTA"; with no slash, lastIndexOf returns -1, so the whole string is kept.
        downloadUrl = getIntent().getStringExtra("downloadUrl");
        if (downloadUrl != null) {
            fileName = downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1);
        }

        inProgress = true;
        ZenergyDevice device = IBluetoothManager.sharedInstance.getZenergyDevice();
        productName = device.product_name;
        productVersion = device.fw_version;
        // For this product family, the speaker's Bluetooth address is saved under its device id
        // before the shared device list is reset.
        if (productName.contains("iBTw39")) {
            String btAddress = device.bt_connect_address;
            if (btAddress != null) {
                SharedPreferences prefs = getSharedPreferences("BT_ADDRESS", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(device.device_id, btAddress);
                editor.commit();
            }
        }
        // The shared manager's device state is cleared before this screen opens its own connector.
        IBluetoothManager.sharedInstance.resetDevices();

        // The pairing instructions are shown only if, 20 seconds later, no matching speaker has
        // been marked connected.
        if (initBluzConnector()) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!btConnected) {
                        HomeCenter.alert(FirmwareUpdateActivity.this, "Putting your device into Bluetooth Mode:\n" +
                                "Tap the Mode button until the Bluetooth indicator icon appears on the display\n\n" +
                                "Pairing to your device:\n" +
                                "1. Make sure your Bluetooth is “discoverable” (check in Options or Settings).\n" +
                                "2. Press and release the Mode Button as needed until the “BT” indicator icon appears on the display.\n" +
                                "3. Press and hold the Bluetooth Pairing Button located on the back of the unit for 2 seconds. A voice prompt will announce “PAIRING” and the Bluetooth icon and “PAIR” will flash indicating the " + productName + " is in pairing mode.\n" +
                                "4. “" + productName + "” should appear in your device’s Bluetooth menu. Select “" + productName + "” to connect it. If prompted for a passcode, enter “1234” on your device.\n"+
                                "5. When pairing is successful, a voice prompt will announce “CONNECTED”.");
                    }
                }
            }, 20000);
        }
    }

    /**
     * Returns false and shows an error if the factory gives no connector, in which case onCreate
     * schedules nothing further.
     */
    private boolean initBluzConnector() {
        mBluzConnector = getBluzConnector();

        if (null == mBluzConnector) {
            updateStatus("An error occurred. Please contact support.");
            return false;
        }

        Handler handler = new Handler(Looper.getMainLooper());
        // Scanning and listener hookup are delayed by half a second; the null check skips them if
        // the activity was released meanwhile.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mBluzConnector == null) return;
                reconnectSpeakerBT();
                mBluzConnector.setOnConnectionListener(mOnConnectionListener);
                mBluzConnector.setOnDiscoveryListener(mOnDiscoveryListener);
            }
        }, 500);

        return true;
    }

    /**
     * Goes through every bonded device and, for a matching name, either uses it at once (marker
     * variant) or asks the connector to connect after 2 seconds. It then calls itself again every
     * 10 seconds until btConnected is set or the connector is released.
     */
    private void reconnectSpeakerBT() {
        Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        for (final BluetoothDevice otaDevice : pairedDevices) {
            // For products without the marker, every bonded device is disconnected first, so the
            // later connect starts from a clean state.
            if (!productName.contains("w39")) {
                mBluzConnector.disconnect(otaDevice);
            }
            if (isValidDeviceName(otaDevice.getName())) {
                // For this variant no connect call is made: after 2 seconds the bonded device is
                // taken as connected and the manager is built directly.
                if (productName.contains("w39")) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            btDevice = otaDevice;
                            btConnected = true;
                            createBluzManager();
                        }
                    }, 2000);
                } else {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Rechecked when the task runs, because onConnected or an earlier pass
                            // may have connected in the meantime.
                            if (!btConnected && mBluzConnector != null) {
                                mBluzConnector.connect(otaDevice);
                            }
                        }
                    }, 2000);
                }
            } else {
                // A bonded device named after the product with the " app" suffix is removed, not
                // connected to.
                if (("iHome " + productName + " app").equalsIgnoreCase(otaDevice.getName())) {
                    unpairDevice(otaDevice);
                }
            }
        }

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!btConnected && mBluzConnector != null) {
                    reconnectSpeakerBT();
                }
            }
        }, 10000);
    }

    /**
     * A null name fails both tests: the first branch checks for null, and equalsIgnoreCase(null)
     * returns false. Otherwise the name must contain the model marker while productVersion is the
     * one version listed here, or else equal the fixed prefix, a space and productName, ignoring
     * case.
     */
    private boolean isValidDeviceName(String name) {
        boolean validDeviceName;
        if (name != null && name.contains("iBT297") && "0.58".equals(productVersion)) {
            validDeviceName = true;
        } else {
            validDeviceName = ("iHome " + productName).equalsIgnoreCase(name);
        }
        return validDeviceName;
    }

    /**
     * An existing non-empty file at localPath is reused as-is; a missing or empty one is
     * downloaded when a URL was given and copied from assets otherwise.
     */
    private void startUpdateFirmware() {
        File ota = new File(localPath());
        if (!ota.exists() || ota.length() == 0) {
            updateStatus("Downloading firmware ...");
            if (downloadUrl != null) {
                // The update begins later, from the download-complete receiver, not here.
                downloadFile();
            } else {
                copyFromAssets();
                startUpdate();
            }
        } else {
            startUpdate();
        }
    }

    /**
     * IOExceptions are only logged; startUpdateFirmware then calls startUpdate, whose
     * Update.Builder failure is caught and shown as the status.
     */
    private void copyFromAssets() {
        try {
            InputStream inputStream = getAssets().open("ota/" + fileName);
            FileOutputStream fileOutputStream;
            fileOutputStream = new FileOutputStream(new File(localPath()));
            copyFile(inputStream, fileOutputStream);
            inputStream.close();
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The same app-specific external Downloads directory that downloadFile targets, so a finished
     * download lands exactly where startUpdate reads it.
     */
    private String localPath() {
        File path = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        return new File(path, fileName).getAbsolutePath();
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, writing only the bytes read each time;
     * closing the streams is left to the caller.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Builds the updater only once, and mBluzManager must already be set because incoming custom
     * data is routed from it into otaUpdater.onReceive.
     */
    public void initOtaUpdater() {
        Log.i(TAG, "initOtaUpdater");
        if (otaUpdater == null) {
            Log.i(TAG, "getOtaUpdater: new one");
            otaUpdater = new OTAUpdater(FirmwareUpdateActivity.this, this);
            mBluzManager.setOnCustomDataListener(new BluzManagerData.OnCustomDataListener() {
                @Override
                public void onReady(byte[] data) {
                    otaUpdater.onReceive(data);
                }
            });
        }
    }

    /**
     * Loads the partition layout from the OTA.xml asset; on any failure mUpdatePartConfig stays as
     * it was and the error is only logged.
     */
    private void initFilePartConfig() {
        try {
            InputStream inputStream = getAssets().open("OTA.xml");
            mUpdatePartConfig = new UpdatePartConfig(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void downloadFile() {
        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // The receiver unregisters itself on its first completion broadcast, so startUpdate runs
        // once per download.
        BroadcastReceiver onComplete = new BroadcastReceiver() {
            public void onReceive(Context ctxt, Intent intent) {
                unregisterReceiver(this);
                startUpdate();
            }
        };
        registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        Uri uri = Uri.parse(downloadUrl);
        DownloadManager.Request req = new DownloadManager.Request(uri);
        req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                .setAllowedOverRoaming(false)
                .setTitle("iHome Enhance")
                .setDescription("Downloading Firmware update")
                .setVisibleInDownloadsUi(true)
                .setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, fileName);
        manager.enqueue(req);
    }

    /**
     * Does nothing until the updater exists. On success the device's version and module number are
     * stored before startUpdateFirmware, so the checks in startUpdate compare against them.
     */
    private void checkFWVersion() {
        if (otaUpdater != null) {
            otaUpdater.getFirmWareVersion(new OnCheckFirmwareListener() {

                @Override
                public void onCheckFWVersionSuccess(String machineVersionName, String machineModuleNum) {
                    //记录机器中FW 版本， 用于版本升级检测
                    mMachineVersionName = machineVersionName;
                    mMachineModuleNum = machineModuleNum;

                    //go ota
                    startUpdateFirmware();
                    Log.d(TAG, "mMachineVersionName: " + mMachineVersionName + " mMachineModuleNum: " + mMachineModuleNum);
                }

                @Override
                public void onCheckFWVersionError(int errorCode) {
                    updateStatus(String.format("Error: %d", errorCode));
                }
            });
        }
    }

    /**
     * Builds an Update from the local file, the listener and the partition config. It rejects a
     * file whose version equals the device's, or whose module number differs from the device's and
     * is not the general-partition literal. Any exception, including these two, is shown as the
     * status and suspends the updater.
     */
    private void startUpdate() {
        updateStatus("Update in progress ...");

        Update.Builder builder = new Update.Builder();
        try {
            builder.addFirmware(localPath());

            builder.listener(new OnUpdateListener() {
                @Override
                public void onUpdateProgress(int currentProgress, int maxProgress) {
                    Log.d(TAG, "currentProgress: " + currentProgress + " maxProgress: " + maxProgress);
                    // Percentage to one decimal, e.g. 37 of 200 gives 37*100.0/200 = 18.5, shown
                    // as "Progress: 18.5%".
                    updateStatus(String.format("Progress: %.1f%%", currentProgress*100.0/maxProgress));
                }

                @Override
                public void onUpdateError(int errorCode) {
                    //升级错误
                    updateStatus(String.format("Error: %d", errorCode));
                    // The generic "Error: n" status is replaced by a specific message for known
                    // codes. Firmware mismatch and checksum failure open the reset dialog instead,
                    // and other codes keep the generic text.
                    switch (errorCode) {
                        case OnOTAListener.ERROR_FW_TOO_LARGE:
                            updateStatus(getString(R.string.ota_error_too_large));
                            break;
                        case OnOTAListener.ERROR_FW_MISMATCH:
                            showResetDialog();
                            break;
                        case OnOTAListener.ERROR_VERSION_NAME_ILLEGAL:
                            updateStatus(getString(R.string.ota_error_version_name_illegal));
                            break;
                        case OnOTAListener.ERROR_PART_CHEKSUM_FAIL:
                            showResetDialog();
                            break;
                        case OnOTAListener.ERROR_UNKNOWN:
                            updateStatus(getString(R.string.ota_error_unknown));
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onUpdateComplete() {
                    //升级完成
                    updateStatus("Speaker rebooting...");
                    // The updater is told to reboot the speaker first, then the local file is
                    // deleted, so the next run fetches a fresh copy.
                    otaUpdater.confirmUpdateAndReboot();
                    File f = new File(localPath());
                    f.delete();

                    // For this product and version pair, an instructions screen is opened and the
                    // speaker is unpaired before the activity finishes one second later. For all
                    // others the completed state appears after 40 seconds.
                    if (productName.equalsIgnoreCase("iBT297") && productVersion.equals("0.58")) {
                        startActivity(new Intent(FirmwareUpdateActivity.this, FirmwareUpdateInstructions.class));

                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                unpairDevice(btDevice);
                                finish();
                            }
                        }, 1000);
                    } else {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showCompleted();
                            }
                        }, 40000);
                    }
                }
            });

            builder.partConfig(mUpdatePartConfig);

            Update update = builder.build();
            String fileVersion = update.getFileVersion();
            String fileModuleNum = update.getModuleNum();

            //校验文件的合法性
            if (fileVersion.equals(mMachineVersionName)) {
                throw new IllegalArgumentException("Can not update machine using the same version of firmware");
            }
            if (!fileModuleNum.equals(mMachineModuleNum) && !fileModuleNum.equals("普通分区")) {
                Log.d(TAG, "mFileModuleNum: " + fileModuleNum + " mMachineModuleNum: " + mMachineModuleNum);
                throw new IllegalArgumentException("Can not update machine using firmware with different module num.");
            }

            otaUpdater.startUpdate(update);
        } catch (Exception e) {
            updateStatus(e.getMessage());
            otaUpdater.suspendUpdate();
        }
    }

    /**
     * The dialog is built once and reused, and show is skipped while it is visible, so repeated
     * errors do not stack dialogs.
     */
    private void showResetDialog() {
        if (mResetDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(R.string.ota_reset_dialog_title);
            builder.setMessage(R.string.ota_reset_dialog_message);
            builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    updateStatus("please retry");
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(R.string.action_submit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Confirming clears the device's stored update data and runs the whole
                    // startUpdate sequence again with the same file.
                    resetMachine();
                    startUpdate();
                }
            });
            mResetDialog = builder.create();
        }

        if (!mResetDialog.isShowing()) {
            mResetDialog.show();
        }
    }

    private void resetMachine() {
        otaUpdater.resetMachineData();
    }

    /**
     * Clearing inProgress means the next onPause finishes the activity; the Restart button returns
     * to the splash screen.
     */
    private void showCompleted() {
        inProgress = false;
        updateStatus("Firmware update completed.");
        final Button button = (Button) findViewById(R.id.buttonReboot);
        button.setVisibility(View.VISIBLE);
        button.setText("Restart");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateStatus("Restarting...");
                button.setVisibility(View.INVISIBLE);
                Intent splash = new Intent(FirmwareUpdateActivity.this, SplashActivity.class);
                startActivity(splash);
                finish();
            }
        });
        unpairDevice(btDevice);
    }

    /**
     * removeBond is not in the public BluetoothDevice API, so it is called by reflection; any
     * failure, including a null device, is only logged.
     */
    private void unpairDevice(BluetoothDevice device) {
        try {
            Method m = device.getClass().getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen while no update is running closes it, and finish then releases the
        // Bluetooth objects.
        if (!inProgress) finish();
    }

    @Override
    public void onSend(byte[] packet) {
        Log.i(TAG, "onSend " + byte2HexStr(packet, packet.length));
        if (mBluzManager != null) {
            mBluzManager.sendCustomData(packet);
        }
    }

    /**
     * Posts the update to the UI thread, so it can be called from library callbacks and the
     * download receiver.
     */
    private void updateStatus(final String status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textViewStatus.setText(status);
            }
        });
    }

    public String byte2HexStr(byte[] b, int len) {
        final char[] hexDigits = "0123456789ABCDEF".toCharArray();

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < len; i++) {
            // Each byte gives two hex digits from its high and low nibble, e.g. {0x0A, (byte)
            // 0xF3} gives "0A F3"; masking with 0xFF stops sign extension for negative bytes.
            builder.append(hexDigits[(b[i] & 0xFF) >> 4]).append(hexDigits[b[i] & 0x0F]).append(' ');
        }
        return builder.toString().trim().toUpperCase(Locale.US);
    }

    /**
     * Set when a matching speaker is in use; the delayed reconnect, connect and pairing-alert
     * tasks check it before acting.
     */
    private boolean btConnected = false;

    private IBluzDevice.OnDiscoveryListener mOnDiscoveryListener = new IBluzDevice.OnDiscoveryListener() {

        @Override
        public void onDiscoveryStarted() {
        }

        @Override
        public void onFound(BluetoothDevice device) {
        }

        @Override
        public void onDiscoveryFinished() {
        }

        // Only connection changes are handled. A matching device's A2DP or SPP failure is retried
        // up to the cap, and any other device's connection is dropped.
        @Override
        public void onConnectionStateChanged(BluetoothDevice device, int state) {
            if (device != null) {
                Log.i(TAG, "onConnectionStateChanged:" + state + "@" + device.getName());
                String name = device.getName();
                if (isValidDeviceName(name)) {
                    if (state == IHomeDevice.ConnectionState.A2DP_FAILURE) {
                        if (!retry(device)) {
                            Log.d(TAG, "Fail to connect. Please Retry");
                        }
                    } else if (state == IHomeDevice.ConnectionState.SPP_FAILURE) {
                        if (!retry(device)) {
                            Log.d(TAG, "Fail to connect for data. Please check your device");
                        }
                    }
                } else {
                    mBluzConnector.disconnect(device);
                }
            }
        }
    };

    /**
     * Retries while the counter is below 5, so counts 0 to 4 each trigger a retry. The next
     * failure resets the counter to 0 and returns false, allowing a fresh round of five.
     */
    private boolean retry(BluetoothDevice device) {
        if (mConnectRetryTimes < MAX_RETRY_TIMES) {
            Log.i(TAG, "retry:" + mConnectRetryTimes);
            mBluzConnector.retry(device);
            mConnectRetryTimes++;
            return true;
        } else {
            mConnectRetryTimes = 0;
            return false;
        }
    }

    private IBluzDevice.OnConnectionListener mOnConnectionListener = new IBluzDevice.OnConnectionListener() {

        @Override
        public void onConnected(BluetoothDevice device) {
            Log.i(TAG, "onConnected");
            // btDevice is recorded for any connected device, but only a matching name starts the
            // update chain.
            btDevice = device;
            String name = device.getName();
            if (isValidDeviceName(name)) {
                btConnected = true;
                createBluzManager();
            }
        }

        @Override
        public void onDisconnected(BluetoothDevice device) {
            Log.i(TAG, "onDisconnected");
        }
    };

    /**
     * The order matters: the updater needs the manager for its data route, and the partition
     * config must be loaded before the version check leads into startUpdate.
     */
    private void createBluzManager() {
        if (mBluzConnector == null) {
            mBluzManager = null;
        } else {
            mBluzManager = new BluzManager(this, mBluzConnector, new BluzManagerData.OnManagerReadyListener() {
                @Override
                public void onReady() {
                }
            });

            initOtaUpdater();
            initFilePartConfig();
            checkFWVersion();
        }
    }



    @Override
    public void finish() {
        super.finish();
        Log.v(TAG, "finish");
        releaseAll();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "onDestroy");
        // Covers destruction without finish, such as by the system, which would otherwise leave
        // the connector and updater open.
        if (!isFinishing()) {
            Log.i(TAG, "not isFinishing");
            releaseAll();
        }
    }

    /**
     * Released in reverse order of creation: the updater uses the manager, and the manager wraps
     * the connector.
     */
    private void releaseAll() {
        inProgress = false;
        releaseOta();
        releaseManager();
        releaseDevice();
    }

    private void releaseDevice() {
        Log.i(TAG, "releaseDevice: ");
        if (mBluzConnector != null) {
            mBluzConnector.setOnConnectionListener(null);
            mBluzConnector.release();
            mBluzConnector = null;
        }
    }

    private void releaseOta() {
        Log.i(TAG, "releaseOta");
        if (otaUpdater != null) {
            otaUpdater.release();
            otaUpdater = null;
        }
    }

    private void releaseManager() {
        Log.i(TAG, "releaseManager: ");
        if (mBluzManager != null) {
            mBluzManager.setOnGlobalUIChangedListener(null);
            mBluzManager.release();
            mBluzManager = null;
        }
    }

    /**
     * Lazily obtains the connector from the factory and returns the cached one afterwards; it can
     * still return null if the factory gives none.
     */
    public IBluzDevice getBluzConnector() {
        if (null == mBluzConnector) {
            mBluzConnector = BluzDeviceFactory.getDevice(this);
        }
        return mBluzConnector;
    }
}
