/*
 * Abstract entry point for sending raw packet bytes and running firmware upgrades; create always
 * returns a RealIHomeTranslator.
 */
package com.actions.ihome;

import android.content.Context;

import com.actions.ihome.command.Packet;

public abstract class IHomeTranslator {

    public static IHomeTranslator create(Context context, OnDataReceiveListener listener) {
        return createTranslator(context, listener);
    }

    private static IHomeTranslator createTranslator(Context context, OnDataReceiveListener listener) {
        return new RealIHomeTranslator(context, listener);
    }

    /**
     * Package-private, so subclasses can only be declared in this package.
     */
    IHomeTranslator() {}
    
    /**
     * dispatcher and process are package-private; IHomeCall uses them to run queued packets and
     * report completion.
     */
    abstract IHomeCommandDispatcher dispatcher();

    abstract void process(Packet packet) throws InterruptedException;

    public abstract void send(byte[] data);

    public abstract void setOnOTAListener(OnOTAListener listener);

    public abstract void setConnectedDevice(IHomeDevice device);

    public abstract void setUpgradeFile(String upgradeFile);

    public abstract void startUpgrade();

    public abstract void cancelUpgrade();

    public abstract void resetOtaData();

    public abstract void reboot();
}
