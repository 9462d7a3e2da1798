/*
 * Callback that receives a response opcode together with its value bytes.
 */
package com.actions.ihome.processor;

/**
 * RespondCallback
 */

public interface RespondCallback {
    public void onRespond(int opcode, byte[] value);
}
