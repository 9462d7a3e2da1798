/*
 * Adapts an IBluzDevice to the IHomeDevice API by forwarding each call to the wrapped device with
 * the same arguments and returning its result, so callers depend only on IHomeDevice. The listener
 * setters wrap the caller's listener in an IBluzDevice listener that relays every callback
 * unchanged. The only state is the wrapped device, fixed at construction.
 */
package com.actions.ihome;

import android.bluetooth.BluetoothDevice;

import com.actions.ibluz.factory.IBluzDevice;

public class BluzHomeDevice extends IHomeDevice {

    /**
     * All operations go to this one device; getDevice exposes it to same-package code, such as the
     * translator that builds a BluzManager on it.
     */
    private final IBluzDevice bluzDevice;

    @Override
    public IBluzDevice getDevice() {
        return bluzDevice;
    }

    public BluzHomeDevice(IBluzDevice bluzDevice) {
        this.bluzDevice = bluzDevice;
    }

    @Override
    public boolean isEnabled() {
        return bluzDevice.isEnabled();
    }

    @Override
    public boolean enable() {
        return bluzDevice.enable();
    }

    @Override
    public boolean disable() {
        return bluzDevice.disable();
    }

    @Override
    public void startDiscovery() {
        bluzDevice.startDiscovery();
    }

    @Override
    public void retry(BluetoothDevice device) {
        bluzDevice.retry(device);
    }

    @Override
    public void connect(BluetoothDevice device) {
        bluzDevice.connect(device);
    }

    @Override
    public void disconnect(BluetoothDevice device) {
        bluzDevice.disconnect(device);
    }

    @Override
    public BluetoothDevice getConnectedDevice() {
        return bluzDevice.getConnectedDevice();
    }

    @Override
    public BluetoothDevice getConnectedA2dpDevice() {
        return bluzDevice.getConnectedA2dpDevice();
    }

    /**
     * A new adapter is built on each call; a null listener is captured as-is, so the failure would
     * show only when the device fires a callback.
     */
    @Override
    public void setOnConnectionListener(final OnConnectionListener listener) {
        bluzDevice.setOnConnectionListener(new IBluzDevice.OnConnectionListener() {
            @Override
            public void onConnected(BluetoothDevice d) {
                listener.onConnected(d);
            }

            @Override
            public void onDisconnected(BluetoothDevice d) {
                listener.onDisconnected(d);
            }
        });
    }

    @Override
    public void setOnDiscoveryListener(final OnDiscoveryListener listener) {
        // connectionState is relayed as the raw int from the Bluz layer, with no mapping to
        // IHomeDevice.ConnectionState values.
        bluzDevice.setOnDiscoveryListener(new IBluzDevice.OnDiscoveryListener() {
            @Override
            public void onConnectionStateChanged(BluetoothDevice d, int connectionState) {
                listener.onConnectionStateChanged(d, connectionState);
            }

            @Override
            public void onDiscoveryStarted() {
                listener.onDiscoveryStarted();
            }

            @Override
            public void onDiscoveryFinished() {
                listener.onDiscoveryFinished();
            }

            @Override
            public void onFound(BluetoothDevice d) {
                listener.onFound(d);
            }
        });
    }

    /**
     * Only forwards to the wrapped device; this adapter holds no resources of its own.
     */
    @Override
    public void release() {
        bluzDevice.release();
    }
}
