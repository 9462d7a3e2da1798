/*
 * Turns responses into packets sent on the responder. Opcodes whose low byte is 0x60 are built
 * with OpcodeDecoder.defaultCommand and sent only when their first value byte differs from the
 * previous one. All other opcodes go through OpcodeDecoder.decodeOpcode and are sent every time.
 */
package com.actions.ihome.processor;

import android.util.Log;

import com.actions.ihome.IHomeResponder;
import com.actions.ihome.bytes.OpcodeDecoder;

public class RespondProcessor implements RespondCallback {

    private final IHomeResponder transport;

    /**
     * Holds -1 before any notification arrives. value[0] is a signed byte, so a first notification
     * whose byte is 0xFF equals -1 and is not forwarded.
     */
    private int lastValue = -1;

    public RespondProcessor(IHomeResponder transport) {
        this.transport = transport;
    }

    @Override
    public void onRespond(int opcode, byte[] value) {
        if(isNotificationCode(opcode)) {
            //NOTIFICATION: only forwarded when the first value byte changed
            if(lastValue != value[0]) {
                lastValue = value[0];
                Log.i("RespondProcessorImpl", "RespondProcessorImpl process: respond notification ");
                transport.send(OpcodeDecoder.defaultCommand(opcode, value));
            }
        } else {
            transport.send(OpcodeDecoder.decodeOpcode(opcode, value));
        }
    }

    /**
     * Only the low eight bits are compared, so an opcode such as 0x160 also counts as a
     * notification.
     */
    public boolean isNotificationCode(int opcode) {      //0x60
        if ((opcode & 0xFF) == 0x60) {
            return true;
        } else {
            return false;
        }
    }
}
