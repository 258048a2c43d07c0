package com.zenrato.printekprint.utils;

/**
 * Fixed-size array of bits packed into bytes. Bit i lies in byte i / 8, the leftmost dot in the
 * high bit, as ESC/P2 raster rows need.
 */
public class BitArray {

    private final byte[] m_bytes;

    public BitArray(int bits) {
        m_bytes = new byte[(bits + 7) / 8];
    }

    public void set(int index, boolean value) {
        int mask = 0x80 >> (index % 8);
        if (value) {
            m_bytes[index / 8] |= mask;
        } else {
            m_bytes[index / 8] &= ~mask;
        }
    }

    public byte[] toByteArray() {
        return m_bytes.clone();
    }
}
