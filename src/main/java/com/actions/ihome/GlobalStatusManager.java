/*
 * Caches device status reported by a BluzManager and drives mode and volume changes through it.
 * The constructor registers the global UI listener, which updates the cached battery, volume and
 * mode. Battery changes are also pushed to the responder as a Packet. setMode stores a listener
 * that is then told the resulting mode, either at once when that mode is already current or later
 * from onModeChanged.
 */
package com.actions.ihome;

import android.util.Log;

import com.actions.ibluz.manager.BluzManager;
import com.actions.ibluz.manager.BluzManagerData;
import com.actions.ibluz.manager.IRadioManager;
import com.actions.ihome.bytes.ByteUtils;
import com.actions.ihome.command.Packet;

public class GlobalStatusManager {

    private final BluzManager bluzManager;
    private IRadioManager radioManager;

    /**
     * The cached values start at 0 until the first callback; the getters return these caches and
     * do not query the device.
     */
    private int battery;
    private int volume;
    private int mode;
    /**
     * A no-op default, so onModeChanged can call it before any setMode.
     */
    private OnModeChangeListener modeChangeListener = new OnModeChangeListener() {
        @Override
        public void onModeChange(int mode) {

        }
    };

    public GlobalStatusManager(BluzManager bluzManager, final IHomeResponder responder) {
        this.bluzManager = bluzManager;
        this.bluzManager.setOnGlobalUIChangedListener(new BluzManagerData.OnGlobalUIChangedListener() {

            @Override
            public void onBatteryChanged(int level, boolean isCharging) {
                Log.d("GlobalStatusManager", "onBatteryChanged() called with: " +
                        "battery = [" + level + "], " +
                        "isCharging = [" + isCharging + "]");
                // Only changes are pushed. Since battery starts at 0, an initial report of level 0
                // is cached but never sent.
                if (battery != level) {
                    battery = level;
                    Packet iHomeCommand = new Packet(148, 0,
                            ByteUtils.SingleByteCodec.toByteArray(level));
                    responder.send(iHomeCommand);
                }
            }

            @Override
            public void onVolumeChanged(int volume, boolean isMuted) {
                Log.d("GlobalStatusManager", "onVolumeChanged() called with: " +
                        "volume = [" + volume + "], mute = [" + isMuted + "]");
                // Volume is not forwarded to the responder, and isMuted is dropped.
                GlobalStatusManager.this.volume = volume;
            }

            @Override
            public void onModeChanged(int mode) {
                Log.d("GlobalStatusManager", "onModeChanged: new mode" + mode);
                GlobalStatusManager.this.mode = mode;
                // Fires for every reported mode change, including ones the device makes on its
                // own, to whichever listener setMode last stored.
                modeChangeListener.onModeChange(GlobalStatusManager.this.mode);
            }

            @Override
            public void onEQChanged(int eq) {

            }
        });
    }

    public int getBattery() {
        return this.battery;
    }

    public int getVolume() {
        return this.volume;
    }

    /**
     * Does not update the cached volume; getVolume changes only after onVolumeChanged reports
     * back.
     */
    public void setVolume(int volume) {
        bluzManager.setVolume(volume);
    }

    public int getMode() {
        return this.mode;
    }

    public void setMode(int mode, OnModeChangeListener modeChangeListener) {
        Log.d("GlobalStatusManager", "setMode() called with: " +
                "currentMode " + this.mode + " newMode = [" + mode + "], onModeChangeListener = [" + modeChangeListener + "]");
        // The listener is kept after this call and keeps receiving later mode changes until it is
        // replaced.
        this.modeChangeListener = modeChangeListener;
        if (this.mode == mode) {
            this.modeChangeListener.onModeChange(this.mode);
        } else {
            bluzManager.setMode(mode);
        }
    }

    public void runWhenRadioReady(final OnRadioReadyListener listener) {
        // The ready callback passes on the field assigned from getRadioManager's return value.
        radioManager = bluzManager.getRadioManager(new BluzManagerData.OnManagerReadyListener() {
            @Override
            public void onReady() {
                listener.onRadioReady(radioManager);
            }
        });
    }

    public interface OnModeChangeListener {
        void onModeChange(int newMode);
    }

    public interface OnRadioReadyListener {
        void onRadioReady(IRadioManager iRadioManager);
    }
}
