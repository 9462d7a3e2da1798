/*
 * Serializes a Packet with toBytes and hands the bytes to the OnDataReceiveListener given at
 * construction.
 */
package com.actions.ihome;

import android.util.Log;

import com.actions.ihome.command.Packet;

public class IHomeResponder {

    private final OnDataReceiveListener listener;

    public IHomeResponder(OnDataReceiveListener listener) {
        this.listener = listener;
    }

    public void send(Packet iHomeCommand) {
        Log.d("IHomeResponder", "respond() called with: iHomeCommand = [" + iHomeCommand + "]");
        listener.onDataReceive(iHomeCommand.toBytes());
    }
}
