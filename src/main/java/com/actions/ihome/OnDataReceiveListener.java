/*
 * Callback that receives raw bytes, such as the serialized Packets from IHomeResponder.
 */
package com.actions.ihome;

public interface OnDataReceiveListener {
    void onDataReceive(byte[] data);
}
