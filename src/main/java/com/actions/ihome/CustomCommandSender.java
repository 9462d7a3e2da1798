/*
 * Turns Packets into custom commands for a BluzManager. sendGet and sendSet split a packet's
 * payload into two int parameters plus a data array according to its length. They then call the
 * key-level sendQue or sendSet, which wrap the code from CommandCodec in a key built with 3 for
 * queries and 4 for sets. Both pass the result to sendCustomCommand.
 */
package com.actions.ihome;

import android.util.Log;

import com.actions.ibluz.manager.BluzManager;
import com.actions.ihome.bytes.ByteUtils;
import com.actions.ihome.command.CommandCodec;
import com.actions.ihome.command.Packet;
import com.actions.ihome.bytes.KeyBuilder;

public class CustomCommandSender {

    private final BluzManager bluzManager;

    public CustomCommandSender(BluzManager bluzManager) {
        this.bluzManager = bluzManager;
    }

    public void sendGet(Packet iHomeCommand) {
        Log.d("CustomCommandSender", "sendGet() called with: " +
                "iHomeCommand = [" + ByteUtils.toHexString(iHomeCommand.toBytes()) + "]");

        // Payloads of up to two bytes also travel in param1 and param2. Example: payload {0x05,
        // 0x0A} gives param1 5, param2 10 and the same two bytes as data, while a three-byte
        // payload gives 0, 0 and the whole array. Command 0x17 always takes the first branch,
        // whatever its length.
        byte[] data = iHomeCommand.getPayload();
        if (data.length > 2 || isSpecialCommand(iHomeCommand)) {
            Log.d("CustomCommandSender", "sendGet: >2");
            sendQue(CommandCodec.toCode(iHomeCommand), 0x00, 0x00, data);
        } else if (data.length == 2){
            Log.d("CustomCommandSender", "sendGet: =2");
            // Widening a byte to int sign-extends it, so a payload byte 0xFF arrives as param -1,
            // not 255.
            sendQue(CommandCodec.toCode(iHomeCommand), data[0], data[1], data);
        } else if (data.length == 1) {
            Log.d("CustomCommandSender", "sendGet: =1");
            sendQue(CommandCodec.toCode(iHomeCommand), data[0], 0x00, data);
        } else {
            Log.d("CustomCommandSender", "sendGet: =0");
            // An empty payload sends null as data rather than an empty array.
            sendQue(CommandCodec.toCode(iHomeCommand), 0x00, 0x00, null);
        }
    }

    public void sendSet(Packet iHomeCommand) {
        Log.d("CustomCommandSender", "sendSet() called with: " +
                "iHomeCommand = [" + ByteUtils.toHexString(iHomeCommand.toBytes()) + "]");
        byte[] data = iHomeCommand.getPayload();
        // The payload is split exactly as in sendGet; only the key type used differs.
        if (data.length > 2 || isSpecialCommand(iHomeCommand)) {
            Log.d("CustomCommandSender", "sendSet: >2");
            sendSet(CommandCodec.toCode(iHomeCommand), 0x00, 0x00, data);
        } else if (data.length == 2){
            Log.d("CustomCommandSender", "sendSet: =2");
            sendSet(CommandCodec.toCode(iHomeCommand), data[0], data[1], data);
        } else if (data.length == 1){
            Log.d("CustomCommandSender", "sendSet: =1");
            sendSet(CommandCodec.toCode(iHomeCommand), data[0], 0x00, data);
        }  else {
            Log.d("CustomCommandSender", "sendSet: =0");
            sendSet(CommandCodec.toCode(iHomeCommand), 0x00, 0x00, null);
        }
    }

    public void sendSet(int key, int param1, int param2, byte[] data) {
        Log.d("CustomCommandSender", "sendSet() called with: " +
                "keyId = [" + key + "], " +
                "param1 = [" + param1 + "], " +
                "param2 = [" + param2 + "], " +
                "params = [" + data + "]");
        // There is no special case here: every set key, 0x60 included, comes from
        // BluzManager.buildKey.
        bluzManager.sendCustomCommand(BluzManager.buildKey(4, key), param1, param2, data);
    }

    /**
     * Besides the sendGet path, the translator's polling timer calls this directly with key 0x60,
     * zero params and null data.
     */
    public void sendQue(int key, int param1, int param2, byte[] data) {
        Log.d("CustomCommandSender", "sendQue() called with: " +
                "keyId = [" + key + "], " +
                "param1 = [" + param1 + "], " +
                "param2 = [" + param2 + "], " +
                "params = [" + data + "]");

        // key 0x60 is built by the local KeyBuilder instead of the manager
        if (key == 0x60) {
            bluzManager.sendCustomCommand(KeyBuilder.buildKey(3, key), param1, param2, data);
        } else {
            bluzManager.sendCustomCommand(BluzManager.buildKey(3, key), param1, param2, data);
        }
    }

    /**
     * Because it is protected, it can be overridden to force other commands into the zero-params,
     * full-data form; as written, only command 0x17 qualifies.
     */
    protected boolean isSpecialCommand(Packet iHomeCommand) {
        return  iHomeCommand.getCommand() == 0x17;
    }
}
