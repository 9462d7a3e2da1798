/*
 * Byte helpers for packets: hex text for logs, copying a slice, joining two arrays, and reading
 * one-byte and two-byte header values.
 */
package com.actions.ihome.bytes;

/**
 * Byte helpers for packets: hex text for logs, slicing, joining, and the header readers.
 */
public class ByteUtils {

    public static String toHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // The & 0xFF turns the signed byte into 0..255, so -1 prints as FF, giving two
            // upper-case digits per byte; an empty array gives an empty string.
            builder.append(String.format("%02X", b & 0xFF));
        }
        return builder.toString();
    }

    public static byte[] subBytes(byte[] src, int offset, int length) {
        byte[] bytes = new byte[length];
        // An offset plus length past the end of src throws IndexOutOfBoundsException, and a
        // negative length throws NegativeArraySizeException.
        System.arraycopy(src, offset, bytes, 0, length);
        return bytes;
    }

    public static byte[] concat(byte[] first, byte[] second) {
        byte[] bytes = new byte[first.length + second.length];
        System.arraycopy(first, 0, bytes, 0, first.length);
        System.arraycopy(second, 0, bytes, first.length, second.length);
        return bytes;
    }

    /**
     * A value carried as one unsigned byte.
     */
    public static class SingleByteCodec {
        public static byte[] toByteArray(int value) {
            // The cast keeps only the low 8 bits, so 300 becomes 44.
            return new byte[] {(byte) value};
        }

        public static int toInt(byte[] data) {
            return data[0] & 0xFF;
        }
    }

    public static class BigEndianReader {
        public static int readShort(byte[] data, int offset) {
            // The high byte comes first: {0x12, 0x34} at offset 0 gives 0x1234; offset + 1 must be
            // inside data.
            return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
        }
    }

    public static class LittleEndianReader {
        public static int readShort(byte[] data, int offset) {
            // The low byte comes first: {0x12, 0x34} at offset 0 gives 0x3412.
            return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
        }
    }
}
