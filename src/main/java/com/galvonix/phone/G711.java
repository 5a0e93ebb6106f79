/*
 * Converts between 16-bit PCM and 8-bit A-law or u-law codes. Encoding computes each code from its
 * segment, while decoding reads 256-entry tables filled once at class load by running the decode
 * functions over every byte value. CallAudio uses encode on the send path and decode on the
 * receive path.
 */
package com.galvonix.phone;

/** G.711 A-law / u-law codec (PCM16 <-> 8-bit), standard ITU-T algorithms. */
final class G711 {
    /**
     * Segment upper bounds for the 13-bit A-law magnitude.
     */
    private static final int[] SEG_AEND = {31, 63, 127, 255, 511, 1023, 2047, 4095};
    /**
     * Segment upper bounds for the biased 14-bit u-law magnitude.
     */
    private static final int[] SEG_UEND = {63, 127, 255, 511, 1023, 2047, 4095, 8191};

    /** Decode tables: built once from the reference algorithm, then pure array
     *  lookups so the audio paths stay cheap. */
    private static final short[] ALAW = new short[256], ULAW = new short[256];
    static {
        // Each table is indexed by the unsigned code byte 0..255.
        for (int i = 0; i < 256; i++) {
            ALAW[i] = (short) alaw2linear(i);
            ULAW[i] = (short) ulaw2linear(i);
        }
    }

    private G711() {}

    /**
     * Returns the first segment whose end is ≥ val, or 8 when val exceeds every end.
     */
    private static int search(int val, int[] table) {
        for (int i = 0; i < table.length; i++) if (val <= table[i]) return i;
        return table.length;
    }

    /**
     * Worked: pcm 1000 gives val 125 and segment 2, then a = 0x2F, which is XORed to 0xFA.
     */
    static int linear2alaw(int pcm) {
        int mask, seg;
        int val = pcm >> 3;
        // Negative input keeps its magnitude as -val - 1 and gets the mask without the sign bit.
        if (val >= 0) { mask = 0xD5; } else { mask = 0x55; val = -val - 1; }
        seg = search(val, SEG_AEND);
        // Out-of-range magnitudes clip to the largest code of their sign.
        if (seg >= 8) return 0x7F ^ mask;
        // Segments 0 and 1 share the same step size, so both take val >> 1.
        int a = (seg << 4) | ((seg < 2) ? ((val >> 1) & 0x0F) : ((val >> seg) & 0x0F));
        return a ^ mask;
    }

    /**
     * Worked: 0xFA XOR 0x55 = 0xAF, segment 2, t = (240 + 0x108) << 1 = 1008, positive since bit 7
     * is set.
     */
    static int alaw2linear(int a) {
        a ^= 0x55;
        int t = (a & 0x0F) << 4;
        int seg = (a & 0x70) >> 4;
        switch (seg) {
            case 0: t += 8; break;
            case 1: t += 0x108; break;
            default: t = (t + 0x108) << (seg - 1);
        }
        return ((a & 0x80) != 0) ? t : -t;
    }

    /**
     * Worked: pcm 1000 gives val 250 + 33 = 283, segment 3, u = 0x31, which is XORed to 0xCE.
     */
    static int linear2ulaw(int pcm) {
        int mask;
        int val = pcm >> 2;
        if (val < 0) { val = -val; mask = 0x7F; } else { mask = 0xFF; }
        if (val > 8159) val = 8159; // clip
        val += 0x84 >> 2; // bias
        int seg = search(val, SEG_UEND);
        if (seg >= 8) return 0x7F ^ mask;
        int u = (seg << 4) | ((val >> (seg + 1)) & 0x0F);
        return u ^ mask;
    }

    /**
     * Worked: inverting 0xCE leaves mantissa 1 and segment 3, so t = 140 << 3 = 1120 and the
     * result is 1120 - 132 = 988.
     */
    static int ulaw2linear(int u) {
        u = ~u;
        int t = ((u & 0x0F) << 3) + 0x84;
        t <<= ((u & 0x70) >> 4);
        return ((u & 0x80) != 0) ? (0x84 - t) : (t - 0x84);
    }

    /**
     * Encodes the first n samples, so pcm must hold at least n.
     */
    static byte[] encode(short[] pcm, int n, boolean ulaw) {
        byte[] out = new byte[n];
        for (int i = 0; i < n; i++) {
            out[i] = (byte) (ulaw ? linear2ulaw(pcm[i]) : linear2alaw(pcm[i]));
        }
        return out;
    }

    static short[] decode(byte[] in, int off, int len, boolean ulaw) {
        short[] table = ulaw ? ULAW : ALAW;
        short[] out = new short[len];
        // & 0xff turns the signed byte into a 0..255 table index.
        for (int i = 0; i < len; i++) out[i] = table[in[off + i] & 0xff];
        return out;
    }
}
