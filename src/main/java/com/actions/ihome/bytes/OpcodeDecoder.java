package com.actions.ihome.bytes;

import com.actions.ihome.command.Packet;

/**
 * Turns a custom command reply from the device back into the packet the app reads: the reply to
 * request (category, command) is (category, command | 0x80).
 */
public class OpcodeDecoder {

    /**
     * Code, category and query command: CommandCodec.toCode read backwards, where the lower
     * command of each pair sharing a code is the query.
     */
    private static final int[][] CODES = {
            {128, 0, 0x01}, {129, 0, 0x02}, {130, 0, 0x03}, {131, 0, 0x10}, {132, 0, 0x12},
            {133, 0, 0x15}, {134, 0, 0x17}, {135, 0, 0x19},
            {160, 1, 0x01}, {161, 1, 0x03}, {173, 1, 0x05}, {162, 1, 0x07}, {163, 1, 0x09},
            {164, 1, 0x0B}, {165, 1, 0x0D}, {166, 1, 0x0F}, {167, 1, 0x10}, {168, 1, 0x12},
            {169, 1, 0x13}, {170, 1, 0x14}, {171, 1, 0x15}, {172, 1, 0x16}, {174, 1, 0x18},
            {175, 1, 0x1A},
            {144, 2, 0x01}, {149, 3, 0x01}, {136, 4, 0x01}, {137, 4, 0x03}, {153, 5, 0x05}};

    /**
     * Only the low byte of the opcode is the code; codes outside the table, such as the 0x60
     * poll, take defaultCommand.
     */
    public static Packet decodeOpcode(int opcode, byte[] value) {
        for (int[] code : CODES) {
            if (code[0] == (opcode & 0xFF)) {
                return new Packet(code[2] | 0x80, code[1], value != null ? value : new byte[0]);
            }
        }
        return defaultCommand(opcode, value);
    }

    /**
     * The 0x60 poll reply is the power state, reported as 00/90.
     */
    public static Packet defaultCommand(int opcode, byte[] value) {
        return new Packet(0x90, 0x00, value != null ? value : new byte[0]);
    }
}
