/*
 * Checks the G.711 A-law and u-law conversions, first at fixed code points for zero and both
 * extremes, then by round-tripping every 16-bit sample and bounding the error.
 */
package com.galvonix.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class G711Test {
    @Test public void knownCodePoints() {
        assertEquals(0xD5, G711.linear2alaw(0));
        assertEquals(0x55, G711.linear2alaw(-8));
        assertEquals(0xAA, G711.linear2alaw(32767));     // clamps to the largest code
        assertEquals(0x2A, G711.linear2alaw(-32768));
        assertEquals(8, G711.alaw2linear(0xD5));
        // The largest A-law code decodes to 32256, not 32767, so 32767 does not survive the round
        // trip exactly.
        assertEquals(32256, G711.alaw2linear(0xAA));
        assertEquals(-32256, G711.alaw2linear(0x2A));

        assertEquals(0xFF, G711.linear2ulaw(0));
        assertEquals(0x80, G711.linear2ulaw(32767));     // clipped
        assertEquals(0x00, G711.linear2ulaw(-32768));
        assertEquals(0, G711.ulaw2linear(0xFF));
        assertEquals(32124, G711.ulaw2linear(0x80));
        assertEquals(-32124, G711.ulaw2linear(0x00));
    }

    @Test public void roundTripStaysWithinTheStep() {
        short[] pcm = new short[65536];
        // i - 32768 runs from -32768 to 32767, each value once.
        for (int i = 0; i < pcm.length; i++) pcm[i] = (short) (i - 32768);
        for (boolean ulaw : new boolean[]{false, true}) {
            byte[] coded = G711.encode(pcm, pcm.length, ulaw);
            short[] back = G711.decode(coded, 0, coded.length, ulaw);
            for (int i = 0; i < pcm.length; i++)
                assertTrue((ulaw ? "u" : "A") + "-law " + pcm[i] + " -> " + back[i],
                        Math.abs(back[i] - pcm[i]) <= Math.abs(pcm[i]) / 16 + 16);
        }
        // With offset 1 and length 1 only 0xFF is read, which u-law decodes to 0.
        assertEquals("decode starts at its offset", 0, G711.decode(new byte[]{1, (byte) 0xFF}, 1, 1, true)[0]);
    }
}
