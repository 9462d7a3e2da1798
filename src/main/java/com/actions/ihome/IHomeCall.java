/*
 * A Runnable that feeds one Packet to the translator's process method on a dispatcher thread, then
 * always reports completion to that translator's dispatcher.
 */
package com.actions.ihome;

import android.util.Log;

import com.actions.ihome.command.Packet;

public class IHomeCall implements Runnable  {

    private final IHomeTranslator translator;
    private final Packet packet;
    private boolean executed = false;
    private boolean canceled = false;

    public IHomeCall(IHomeTranslator translator, Packet packet) {
        this.translator = translator;
        this.packet = packet;
    }

    public void execute() {
        try {
            if (!canceled) {
                translator.process(packet);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            Log.i("IHomeAction", "execute: mIHomeTranslator.dispatcher().finished(this)");
            // This is in finally so the dispatcher frees the slot and starts the next waiting call
            // even when process throws or the call is canceled.
            translator.dispatcher().finished(this);
        }
    }

    @Override
    public final void run() {
        execute();
    }
}
