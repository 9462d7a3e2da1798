/*
 * Handles category 1 timer packets. Commands 0x14 and 0x15 ask the status manager for mode 23 and
 * are forwarded as sets only once that mode is reported, with the caller blocked on a latch until
 * the mode callback runs. Command 0x10 is forwarded at once as a get and 0x11 as a set. Other
 * commands and categories are ignored.
 */
package com.actions.ihome.processor;

import com.actions.ihome.CustomCommandSender;
import com.actions.ihome.GlobalStatusManager;
import com.actions.ihome.command.Packet;

import java.util.concurrent.CountDownLatch;

public class TimerProcessor {
    private final CustomCommandSender actionHandler;
    private final GlobalStatusManager modeController;
    /**
     * Replaced for each mode-switching command and counted down inside the mode callback.
     */
    private CountDownLatch latch;

    public TimerProcessor(CustomCommandSender actionHandler, GlobalStatusManager modeController) {
        this.actionHandler = actionHandler;
        this.modeController = modeController;
    }

    public void process(final Packet packet) {
        if (packet.getCategory() == 1) {
            if (isTimerCommand(packet)) {

                // process does not return until onModeChange counts this down. await has no
                // timeout.
                latch = new CountDownLatch(1);
                modeController.setMode(23, new GlobalStatusManager.OnModeChangeListener() {
                    @Override
                    public void onModeChange(int newMode) {
                        // A different reported mode drops the packet, though the latch is still
                        // released afterwards.
                        if (newMode == 23) {
                            switch (packet.getCommand()) {
                                case 0x0014:
                                case 0x0015:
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
                // Commands that need no mode change go straight to the sender. Unlisted values do
                // nothing.
                switch (packet.getCommand()) {
                    case 0x0010:
                        actionHandler.sendGet(packet);
                        break;
                    case 0x0011:
                        actionHandler.sendSet(packet);
                        break;
                }
            }
        }
    }

    /**
     * Only 0x14 and 0x15 return true. 0x10 and 0x11 share the default branch and return false,
     * sending them to the direct path.
     */
    private boolean isTimerCommand(Packet packet) {
        switch (packet.getCommand()) {
            case 0x0014:
            case 0x0015:
                return true;
            case 0x0010:
            case 0x0011:
            default:
                return false;
        }

    }
}
