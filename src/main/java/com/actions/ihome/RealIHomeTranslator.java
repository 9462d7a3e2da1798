/*
 * Bridges raw packet bytes to a connected device. send wraps the bytes in a Packet and queues an
 * IHomeCall on the dispatcher. The call blocks in process until the BluzManager for the current
 * device is ready, then routes the packet by its mapped code to a processor or the router. Device
 * replies arrive through the custom command listener and go to respondCallback. OTAUpdater shares
 * the same manager, sending through onSend and receiving through the custom data listener.
 * setConnectedDevice must be called before anything else does work; calling it with null tears
 * everything down.
 */
package com.actions.ihome;

import android.content.Context;
import android.util.Log;

import com.actions.ibluz.manager.BluzManager;
import com.actions.ibluz.manager.BluzManagerData;
import com.actions.ibluz.ota.updater.OTAUpdater;
import com.actions.ibluz.ota.updater.OnCheckFirmwareListener;
import com.actions.ibluz.ota.updater.OnSendOtaDataListener;
import com.actions.ibluz.ota.updater.OnUpdateListener;
import com.actions.ibluz.ota.updater.Update;
import com.actions.ihome.bytes.ByteUtils;
import com.actions.ihome.command.CodeMapper;
import com.actions.ihome.command.Packet;
import com.actions.ihome.component.AppComponent;
import com.actions.ihome.component.DaggerAppComponent;
import com.actions.ihome.component.DaggerReceiverComponent;
import com.actions.ihome.component.ReceiverComponent;
import com.actions.ihome.module.AppModule;
import com.actions.ihome.module.ServiceModule;
import com.actions.ihome.processor.AlarmProcessor;
import com.actions.ihome.processor.CommandRouter;
import com.actions.ihome.processor.RadioProcessor;
import com.actions.ihome.processor.RespondCallback;
import com.actions.ihome.processor.TimerProcessor;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

public class RealIHomeTranslator extends IHomeTranslator implements OnSendOtaDataListener{

    /**
     * Created only in the manager's onReady and set back to null on teardown; every OTA method
     * checks it first.
     */
    private OTAUpdater otaUpdater;
    private String upgradeFile;

    /**
     * These fields stay null until onReady builds the receiver component and injects them; process
     * and the polling timer use them only after that.
     */
    @Inject CustomCommandSender sender;
    @Inject IHomeResponder responder;
    @Inject CommandRouter router;
    @Inject AlarmProcessor alarmProcessor;
    @Inject TimerProcessor timerProcessor;
    @Inject RadioProcessor radioProcessor;

    @Inject RespondCallback respondCallback;

    /**
     * There is one latch per connection. It is counted down on ready or on teardown, whichever
     * comes first, and process waits on it.
     */
    CountDownLatch readyLatch;
    /**
     * A fresh dispatcher is created on each non-null setConnectedDevice. It stays set after
     * teardown, so send keeps queuing calls that then return early in process.
     */
    IHomeCommandDispatcher dispatcher;

    private IHomeDevice device;
    private BluzManager bluzManager;

    private final Context context;
    
    private OnDataReceiveListener dataListener;
    private OnOTAListener otaListener;

    private ReceiverComponent receiverComponent;
    /**
     * Built once in the constructor from the data listener and reused as the parent of every
     * per-connection receiver component.
     */
    private final AppComponent appComponent;

    /**
     * Initialized here so stopTimer can cancel it even before the first connect.
     */
    private Timer timer = new Timer();

    public RealIHomeTranslator(Context context, OnDataReceiveListener listener) {
        this.context = context;
        dataListener = listener;

        appComponent = DaggerAppComponent.builder()
                .setModule(new AppModule(dataListener))
                .build();
    }

    @Override
    public void setConnectedDevice(IHomeDevice device) {
        // When a manager already exists, the null branch runs first and releases the previous
        // manager, OTA updater and timer.
        if (device != null) {
            if (bluzManager != null) {
                setConnectedDevice(null);
            }
            dispatcher = new IHomeCommandDispatcher();
            readyLatch = new CountDownLatch(1);
            this.device = device;
            // The manager is built on the IBluzDevice behind the wrapper, and readiness comes
            // later through onReady.
            bluzManager = new BluzManager(context, device.getDevice(), new BluzManagerData.OnManagerReadyListener() {
                @Override
                public void onReady() {
                    // Teardown may run before the manager becomes ready; in that case no setup is
                    // done.
                    if (bluzManager == null) {
                        return;
                    }
                    // Injection comes before the latch is released, so a process call that wakes
                    // up finds the processors already set.
                    initReceiverComponent(bluzManager);
                    releaseLatch();
                    bluzManager.setSystemTime();
                    bluzManager.setOnCustomCommandListener(new BluzManagerData.OnCustomCommandListener() {
                        @Override
                        public void onReady(int what, int arg1, int arg2, byte[] params) {
                            Log.d("RealIHomeTranslator", "onReady() called with: " +
                                    "what = [" + what + "], " +
                                    "i1 = [" + arg1 + "], " +
                                    "i2 = [" + arg2 + "], " +
                                    "data = [" + params + "]");
                            // Responses go to respondCallback with their code and data; arg1 and
                            // arg2 are only logged.
                            respondCallback.onRespond(what, params);
                        }
                    });

                    // OTA exists only after onReady, so the upgrade methods report an error if
                    // called before the manager is ready.
                    otaUpdater = new OTAUpdater(context, RealIHomeTranslator.this);
                    bluzManager.setOnCustomDataListener(new BluzManagerData.OnCustomDataListener() {
                        @Override
                        public void onReady(byte[] data) {
                            // Every custom data frame goes to the OTA updater, which is assigned
                            // above before this listener is registered.
                            otaUpdater.onReceive(data);
                        }
                    });

                    // Started last, after sender has been injected, because the task calls sender
                    // directly.
                    startTimer();
                }
            });
        } else {
            stopTimer();
            // The latch is released here, so a process() call still waiting returns.
            receiverComponent = null;
            if (readyLatch != null) {
                // The null check covers teardown before any connect, when no latch exists yet.
                readyLatch.countDown();
            }
            if (otaUpdater != null) {
                otaUpdater.release();
                otaUpdater = null;
            }
            if (bluzManager != null) {
                bluzManager.release();
                bluzManager = null;
            }
        }
    }

    private void initReceiverComponent(BluzManager bluzManager) {
        receiverComponent = DaggerReceiverComponent.builder()
                .setComponent(appComponent)
                .setServiceModule(new ServiceModule(bluzManager))
                .build();
        receiverComponent.inject(this);
    }

    // Polls the device with query key 0x60 once per second.
    private void startTimer() {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread, not the dispatcher's, so polls are not
                // serialized with queued packets.
                sender.sendQue(0x60, 0x00, 0x00, null);
            }
        };

        // A new Timer each time, since a cancelled Timer cannot be scheduled again; the previous
        // one is cancelled first.
        stopTimer();
        timer = new Timer();
        timer.scheduleAtFixedRate(task, 0, 1000);
    }

    private void stopTimer() {
        timer.cancel();
    }

    /**
     * Public, but it assumes readyLatch exists, which holds only after a connect.
     */
    public void releaseLatch() {
        readyLatch.countDown();
    }

    @Override
    public void process(Packet packet) throws InterruptedException {
        Log.d("RealIHomeTranslator", "process() called with: iHomeCommand = [" + packet + "]");
        // Blocks the dispatcher thread. With one request at a time, later packets wait behind this
        // one until the device is ready or torn down.
        readyLatch.await();
        // Nothing to send to once the device is gone.
        if (receiverComponent == null) {
            return;
        }

        // CodeMapper reduces the category and command pair to a code. Codes 23, 8 and 4 go to the
        // timer, alarm and radio processors, 99 goes to the router, and any other code is dropped
        // without a reply.
        int code = CodeMapper.lookupCode(packet.getCategory(), packet.getCommand());
        switch (code) {
            case 23:
                timerProcessor.process(packet);
                break;
            case 8:
                alarmProcessor.process(packet);
                break;
            case 4:
                radioProcessor.process(packet);
                break;
            case 99:
                router.route(packet);
                break;
            default:
                break;
        }
    }

    @Override
    public IHomeCommandDispatcher dispatcher() {
        return dispatcher;
    }

    @Override
    public void setOnOTAListener(OnOTAListener listener) {
        otaListener = listener;
    }

    public void send(byte[] dataBytes) {
        Log.d("RealIHomeTranslator", "send() called with: data = [" + ByteUtils.toHexString(dataBytes) + "]");
        Packet packet = new Packet(dataBytes);
        // The dispatcher is created in setConnectedDevice, so data sent before any connect is
        // dropped.
        if (dispatcher != null) {
            dispatcher.enqueue(new IHomeCall(this, packet));
        }
    }

    /**
     * Requires setOnOTAListener to have been called first, since otaListener is used without a
     * null check.
     */
    public void setUpgradeFile(String file) {
        // Stored before the updater check, so startUpgrade can still use the file once the manager
        // is ready.
        upgradeFile = file;
        if (otaUpdater == null) {
            otaListener.onOTAError(OnOTAListener.ERROR_UNKNOWN);
            return;
        }
        // The callback's first argument is the device's firmware version, its second the module.
        otaUpdater.getFirmWareVersion(new OnCheckFirmwareListener() {
            @Override
            public void onCheckFWVersionSuccess(String fwVersion, String moduleNum) {
                otaListener.onOTACurrentVersion(fwVersion);
            }

            @Override
            public void onCheckFWVersionError(int what) {
                otaListener.onOTAError(what);
            }
        });

        // The upgrade file's version is reported synchronously here, while the device's version
        // arrives through the callback above.
        Update.Builder builder = new Update.Builder();
        builder.addFirmware(upgradeFile);
        Update update = builder.build();
        otaListener.onOTAUpgradeVersion(update.getFileVersion());
    }

    public void startUpgrade() {
        if (otaUpdater == null) {
            otaListener.onOTAError(OnOTAListener.ERROR_UNKNOWN);
            return;
        }
        Update.Builder updateBuilder = new Update.Builder();
        // A null or empty file adds no firmware to the update.
        if (upgradeFile != null && upgradeFile.length() > 0) {
            updateBuilder.addFirmware(upgradeFile);
        }
        updateBuilder.listener(new OnUpdateListener() {

            @Override
            public void onUpdateProgress(int current, int total) {
                otaListener.onOTAProgress(current, total);
            }

            @Override
            public void onUpdateError(int what) {
                otaListener.onOTAError(what);
            }

            @Override
            public void onUpdateComplete() {
                otaListener.onOTAComplete();
            }
        });
        Update update = updateBuilder.build();
        otaUpdater.startUpdate(update);
    }

    public void cancelUpgrade() {
        // This method, resetOtaData and reboot do nothing without an updater, unlike
        // setUpgradeFile and startUpgrade, which report ERROR_UNKNOWN.
        if (otaUpdater != null)
            otaUpdater.suspendUpdate();
    }

    public void resetOtaData() {
        if (otaUpdater != null)
            otaUpdater.resetMachineData();
    }

    public void reboot() {
        if (otaUpdater != null)
            otaUpdater.confirmUpdateAndReboot();
    }
    
    @Override
    public void onSend(byte[] data) {
        if (bluzManager != null)
            bluzManager.sendCustomData(data);
    }
}
