/*
 * Defines the Bluetooth device API the rest of the package uses: adapter control, discovery,
 * connect and disconnect, connected-device lookup, listener registration and release. create is
 * the single factory and returns a BluzHomeDevice wrapping the device that BluzDeviceFactory gives
 * for the "BLE" key.
 */
package com.actions.ihome;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.actions.ibluz.factory.BluzDeviceFactory;
import com.actions.ibluz.factory.IBluzDevice;

public abstract class IHomeDevice {

    /**
     * Package-private, so only same-package code, such as the translator, can reach the underlying
     * IBluzDevice.
     */
    abstract IBluzDevice getDevice();

    /**
     * Each call asks the factory again; whether the same IBluzDevice comes back depends on
     * BluzDeviceFactory.
     */
    public static IHomeDevice create(Context context) {
        return createDevice(context);
    }

    private static IHomeDevice createDevice(Context context) {
        return new BluzHomeDevice(BluzDeviceFactory.getDevice(context, "BLE"));
    }

    public abstract boolean isEnabled();

    public abstract boolean enable();

    public abstract boolean disable();

    public abstract void startDiscovery();

    public abstract void retry(BluetoothDevice device);

    public abstract void connect(BluetoothDevice device);

    public abstract void disconnect(BluetoothDevice device);

    public abstract BluetoothDevice getConnectedDevice();

    public abstract BluetoothDevice getConnectedA2dpDevice();

    public abstract void setOnDiscoveryListener(OnDiscoveryListener listener);

    public abstract void setOnConnectionListener(OnConnectionListener listener);

    public abstract void release();


    public interface OnConnectionListener {
        void onConnected(BluetoothDevice device);
        void onDisconnected(BluetoothDevice device);
    }

    public interface OnDiscoveryListener {
        void onConnectionStateChanged(BluetoothDevice device, int connectionState);

        void onDiscoveryStarted();

        void onDiscoveryFinished();

        void onFound(BluetoothDevice device);
    }

    /**
     * A2DP states use 1 to 5 and SPP states use 11 to 14, so the two groups never overlap.
     */
    public static class ConnectionState {
        public static final int A2DP_CONNECTED = 1;
        public static final int A2DP_CONNECTING = 2;
        public static final int A2DP_DISCONNECTED = 3;
        public static final int A2DP_FAILURE = 4;
        public static final int A2DP_PAIRING = 5;

        public static final int SPP_CONNECTED = 11;
        public static final int SPP_CONNECTING = 12;
        public static final int SPP_DISCONNECTED = 13;
        public static final int SPP_FAILURE = 14;
    }

}
