/*
 * Dispatches a packet first by category and then by command number: categories 0 to 4 go to
 * routeSystem, routeRadio, routeSetting, routeClock and routeStatus. Most commands are handed to
 * the command sender as a get or a set. Two are answered locally by building a reply packet from a
 * status manager value and sending it on the responder. One setting command updates the status
 * manager's volume without forwarding anything. Categories and commands that no case lists are
 * dropped silently.
 */
package com.actions.ihome.processor;

import com.actions.ihome.CustomCommandSender;
import com.actions.ihome.GlobalStatusManager;
import com.actions.ihome.IHomeResponder;
import com.actions.ihome.bytes.ByteUtils;
import com.actions.ihome.command.Packet;

public class CommandRouter {
    private final CustomCommandSender actionHandler;
    private final GlobalStatusManager modeController;
    private final IHomeResponder transport;

    public CommandRouter(CustomCommandSender actionHandler, GlobalStatusManager modeController, IHomeResponder transport) {
        this.actionHandler = actionHandler;
        this.modeController = modeController;
        this.transport = transport;
    }

    public void route(Packet packet) {
        switch (packet.getCategory()) {
            case 0:
                routeSystem(packet);
                break;
            case 1:
                routeRadio(packet);
                break;
            case 2:
                routeSetting(packet);
                break;
            case 3:
                routeClock(packet);
                break;
            case 4:
                routeStatus(packet);
                break;
        }

    }

    /**
     * Commands 0x01 to 0x03, 0x10, 0x12, 0x15 and 0x17 become gets, and 0x11, 0x13, 0x16, 0x18 and
     * 0x19 become sets. Command 0x14 is answered here instead of being forwarded.
     */
    private void routeSystem(Packet packet) {
        switch (packet.getCommand()) {
            case 0x0001:
            case 0x0002:
            case 0x0003:
                actionHandler.sendGet(packet);
                break;
            case 0x0011:
            case 0x0013:
            case 0x0016:
            case 0x0018:
            case 0x0019:
                actionHandler.sendSet(packet);
                break;
            case 0x0010:
            case 0x0012:
            case 0x0015:
            case 0x0017:
                actionHandler.sendGet(packet);
                break;
            case 0x0014:
                // The reply carries the value from getBattery, packed as one byte.
                int battery = modeController.getBattery();

                // The reply goes straight to the responder, bypassing the command sender. The two
                // leading numbers are passed to Packet as fixed values.
                Packet system_req = new Packet(0x94, 0x00, ByteUtils.SingleByteCodec.toByteArray(battery));  //0x0014
                transport.send(system_req);
                break;
        }
    }

    /**
     * Commands 0x01, 0x03, 0x0B and 0x0D become gets, and 0x02, 0x04, 0x0C, 0x0E and 0x0F become
     * sets. The set group is the last case, so it needs no break.
     */
    private void routeRadio(Packet packet) {
        switch (packet.getCommand()) {
            case 0x0001:
            case 0x0003:
                actionHandler.sendGet(packet);
                break;
            case 0x000B:
            case 0x000D:
                actionHandler.sendGet(packet);
                break;
            case 0x0002:
            case 0x0004:
            case 0x000C:
            case 0x000E:
            case 0x000F:
                actionHandler.sendSet(packet);
        }

    }

    /**
     * Command 1 reads and command 2 writes. Anything else is ignored.
     */
    private void routeClock(Packet packet) {
        switch (packet.getCommand()) {
            case 0x0001:
                actionHandler.sendGet(packet);
                break;
            case 0x0002:
                actionHandler.sendSet(packet);
                break;
        }
    }

    /**
     * Commands 1 and 2 are forwarded. Commands 3 and 4 are served entirely from the status
     * manager's volume.
     */
    private void routeSetting(Packet packet) {
        switch (packet.getCommand()) {
            case 0x0001:
                actionHandler.sendGet(packet);
                break;
            case 0x0002:
                actionHandler.sendSet(packet);
                break;
            case 0x0003:
                // The current volume is packed into a one-byte payload of Packet(0x83, 0x02, ...).
                // That reply is sent back through the responder rather than the command sender.
                int volumeMaster = modeController.getVolume();
                Packet setting_req = new Packet(0x83, 0x02, ByteUtils.SingleByteCodec.toByteArray(volumeMaster));  //0x0003
                transport.send(setting_req);
                break;
            case 0x0004:
                // The first payload byte decoded as an integer becomes the new volume, with no
                // reply sent.
                int volume = ByteUtils.SingleByteCodec.toInt(packet.getPayload());
                modeController.setVolume(volume);
                break;
        }
    }

    /**
     * Commands 1 and 3 are gets and commands 2 and 4 are sets. Other values are dropped.
     */
    private void routeStatus(Packet packet) {
        int command = packet.getCommand();
        switch (command) {
            case 0x0001:
            case 0x0003:
                actionHandler.sendGet(packet);
                break;
            case 0x0002:
            case 0x0004:
                actionHandler.sendSet(packet);
                break;
        }
    }
}
