/*
 * Handles category 1 packets. Commands 18 and 19 first ask the status manager for mode 8 and
 * forward a set only once that mode is reported, blocking the calling thread on a latch until the
 * mode callback runs. The other listed commands are forwarded at once as get or set requests.
 * Packets of any other category, and unlisted commands, are ignored.
 */
package com.actions.ihome.processor;

import android.util.Log;

import com.actions.ihome.CustomCommandSender;
import com.actions.ihome.GlobalStatusManager;
import com.actions.ihome.command.Packet;

import java.util.concurrent.CountDownLatch;

/**
 * Alarm Processor
 *
 */

public class AlarmProcessor {
    private final CustomCommandSender actionHandler;
    private final GlobalStatusManager modeController;
    /**
     * Recreated for each mode-switching command and counted down by the mode callback to release
     * the waiting process call.
     */
    private CountDownLatch latch;

    public AlarmProcessor(CustomCommandSender actionHandler, GlobalStatusManager modeController) {
        this.actionHandler = actionHandler;
        this.modeController = modeController;
    }

    public void process(final Packet packet) {
        if (packet.getCategory() == 1) {
            if (isAlarmCommand(packet)) {
                // process waits below until onModeChange counts this down. await has no timeout,
                // so a callback that never fires keeps the thread waiting.
                latch = new CountDownLatch(1);
                modeController.setMode(8, new GlobalStatusManager.OnModeChangeListener() {
                    @Override
                    public void onModeChange(int newMode) {
                        Log.d("AlarmProcessor", "onSuccess() called with: newMode = [" + newMode + "]");
                        // The packet is forwarded only when mode 8 was actually reached. Any other
                        // reported mode drops it, though the latch is still released after the if.
                        if (newMode == 8) {
                            switch (packet.getCommand()) {
                                case 18:
                                case 19:
                                    actionHandler.sendSet(packet);
                                    break;
                            }
                        }
                        latch.countDown();
                    }
                });
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    // An interrupt is logged and the interrupt flag restored for the caller.
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
            } else {
                // Commands 5, 7, 9, 22, 24 and 26 go out through sendGet, and 6, 8, 10, 23, 25 and
                // 27 through sendSet. Any other value matches no case and does nothing.
                switch (packet.getCommand()) {
                    case 5:
                    case 9:
                    case 7:
                        actionHandler.sendGet(packet);
                        break;
                    case 6:
                    case 10:
                    case 8:
                        actionHandler.sendSet(packet);
                        break;
                    case 23:
                    case 25:
                    case 27:
                        actionHandler.sendSet(packet);
                        break;
                    case 22:
                    case 24:
                    case 26:
                        actionHandler.sendGet(packet);
                        break;
                }
            }
        }
    }

    /**
     * Only 18 and 19 return true. The other listed values share the default branch and also return
     * false, sending them to the direct path.
     */
    private boolean isAlarmCommand(Packet packet) {
        switch (packet.getCommand()) {
            case 18:
            case 19:
                return true;
            case 5:
            case 9:
            case 7:
            case 6:
            case 10:
            case 8:
            case 22:
            case 24:
            case 26:
            case 23:
            case 25:
            case 27:
            default:
                return false;
        }
    }
}
