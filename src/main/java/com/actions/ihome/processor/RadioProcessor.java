/*
 * Handles radio packets according to the global mode, and does nothing while mode 8 is set.
 * Command 3 is acted on only when mode 4 is already active. Once the radio manager is ready, it
 * registers a listener that mirrors state, channel and band into fields, and replies with the
 * channel in two-byte form as soon as a non-zero channel is known. Every other command first
 * requests mode 4 and blocks until the mode callback runs. When the radio is ready, it registers a
 * listener and then reports the band, sets the band, selects a channel or forwards a get or set.
 * The channel, state and band fields are written by listener callbacks and read when later packets
 * arrive.
 */
package com.actions.ihome.processor;

import android.util.Log;

import com.actions.ibluz.manager.BluzManagerData;
import com.actions.ibluz.manager.IRadioManager;
import com.actions.ihome.CustomCommandSender;
import com.actions.ihome.GlobalStatusManager;
import com.actions.ihome.IHomeResponder;
import com.actions.ihome.bytes.ByteUtils;
import com.actions.ihome.command.Packet;

import java.util.concurrent.CountDownLatch;

public class RadioProcessor {
    private final CustomCommandSender actionHandler;
    private final GlobalStatusManager modeController;
    private final IHomeResponder transport;
    /**
     * Created fresh for each command other than 3 and released by the mode-change callback.
     */
    private CountDownLatch latch;
    /**
     * Last channel reported by a radio listener, 0 until one arrives. Command 3 uses it both to
     * reply and to detect the first non-zero channel.
     */
    private int channel;
    private int state;
    private int band;

    public RadioProcessor(CustomCommandSender actionHandler, GlobalStatusManager modeController, IHomeResponder transport) {
        this.actionHandler = actionHandler;
        this.modeController = modeController;
        this.transport = transport;
    }

    public void process(final Packet packet) {
        // While mode 8 is set, every packet returns here with no reply and no mode change.
        if (modeController.getMode() == 8) {      //during alarm
            return;
        }
        if (isRadioCommand(packet)) {     //IF RADIO COMMAND
            if (modeController.getMode() == 4) {   //if already in the radio mode,
                // Command 3 never changes the mode. Outside mode 4 it is dropped without a reply.
                modeController.runWhenRadioReady(new GlobalStatusManager.OnRadioReadyListener() {
                    @Override
                    public void onRadioReady(IRadioManager radioManager) {
                        radioManager.setOnRadioUIChangedListener(new BluzManagerData.OnRadioUIChangedListener() {
                            @Override
                            public void onStateChanged(int state) {
                                RadioProcessor.this.state = state;
                            }

                            @Override
                            public void onChannelChanged(int channel) {
                                // Only the first change from 0 to a non-zero channel sends the
                                // command 3 reply. This covers a request that arrived before any
                                // channel was known. Later changes just update the field.
                                if (RadioProcessor.this.channel == 0 && channel != 0) {
                                    Log.d("RadioProcessor", "onChannelChanged() mChannel ==0 called with: channel = [" + channel + "]");
                                    if (packet.getCommand() == 3) {
                                        Packet radio_req = new Packet(0x83, 0x05, encodeChannel(channel));
                                        transport.send(radio_req);
                                    }
                                }
                                RadioProcessor.this.channel = channel;
                            }

                            @Override
                            public void onBandChanged(int band) {
                                RadioProcessor.this.band = band;
                            }
                        });
                        // When a channel is already known, the reply goes out at once without
                        // waiting for a listener callback.
                        if (RadioProcessor.this.channel != 0) {
                            Log.d("RadioProcessor", "mChannel !=0 called with:  mChannel = [" + RadioProcessor.this.channel + "]");
                            if (packet.getCommand() == 3) {
                                Packet radio_req = new Packet(0x83, 0x05, encodeChannel(RadioProcessor.this.channel));
                                transport.send(radio_req);
                            }
                        }
                    }
                });

            }

        } else {                    //IF NOT RADIO COMMAND
            // A latch of one holds the caller until onModeChange runs. await has no timeout.
            latch = new CountDownLatch(1);
            modeController.setMode(4, new GlobalStatusManager.OnModeChangeListener() {
                @Override
                public void onModeChange(int newMode) {
                    // This checks the controller's current mode rather than the newMode argument.
                    // If mode 4 was not reached, no radio action runs but the latch is still
                    // released.
                    if (modeController.getMode() == 4) {   //if already in the radio mode,
                        modeController.runWhenRadioReady(new GlobalStatusManager.OnRadioReadyListener() {
                            @Override
                            public void onRadioReady(IRadioManager radioManager) {
                                radioManager.setOnRadioUIChangedListener(new BluzManagerData.OnRadioUIChangedListener() {
                                    @Override
                                    public void onStateChanged(int state) {
                                        RadioProcessor.this.state = state;
                                    }

                                    @Override
                                    public void onChannelChanged(int channel) {
                                        // Unlike the command 3 listener, this one only stores the
                                        // channel and sends nothing.
                                        RadioProcessor.this.channel = channel;
                                    }

                                    @Override
                                    public void onBandChanged(int band) {
                                        RadioProcessor.this.band = band;
                                    }
                                });
                                switch (packet.getCommand()) {
                                    case 0x0001:
                                        // Replies with the band last stored by a listener
                                        // callback, packed as one byte. The field stays 0 until
                                        // onBandChanged has fired.
                                        Packet radio_req = new Packet(0x81, 0x05, ByteUtils.SingleByteCodec.toByteArray(band));
                                        transport.send(radio_req);
                                        break;
                                    case 0x0002:
                                        // The first payload byte is used as the band. An empty
                                        // payload throws ArrayIndexOutOfBoundsException.
                                        radioManager.setBand(packet.getPayload()[0]);
                                        break;
                                    case 0x0004:
                                        // The two-byte payload is turned into a channel number by
                                        // decodeChannel before it is selected.
                                        radioManager.select(decodeChannel(packet.getPayload()));
                                        break;
                                    case 0x0005:
                                        actionHandler.sendGet(packet);
                                        break;
                                    case 0x0006:
                                        actionHandler.sendSet(packet);
                                        break;
                                }
                            }
                        });
                    }
                    latch.countDown();
                }
            });
            try {
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Only command 3 counts here. Every other command takes the mode-switching path.
     */
    private boolean isRadioCommand(Packet packet) {
        if (packet.getCommand() == 0x0003)
            return true;
        else
            return false;
    }

    /**
     * Inverse of encodeChannel: bytes 87 and 50 give 87*1000 + 50*10 = 87500. The bytes are
     * signed, so values above 127 come out negative. A payload shorter than two bytes throws.
     */
    protected int decodeChannel(byte[] payload) {
        // payload [0][.][1][0]
        return payload[0] * 1000 + payload[1] * 10;
    }

    /**
     * Splits the channel into its thousands and the tens within the remainder, dropping the units
     * digit. For example, 87505 gives 87 and 505/10 = 50, which decodes back to 87500. Each part
     * is cast to a byte, so thousands above 127 wrap.
     */
    protected byte[] encodeChannel(int channel) {
        // payload [0][.][1][0]
        byte[] payload = new byte[2];

        int high = channel / 1000;
        int low = (channel % 1000) / 10;
        payload[0] = (byte)high;
        payload[1] = (byte)low;
        return payload;
    }
}
