package com.actions.ihome.bytes;

/**
 * Builds a custom command key the way BluzManager.buildKey does: the type (3 query, 4 set) above
 * the one-byte code.
 */
public class KeyBuilder {

    public static int buildKey(int type, int key) {
        return (type << 8) | key;
    }
}
