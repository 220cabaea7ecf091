package com.belridex.util;

import org.junit.Test;

import static org.junit.Assert.*;

public class Base16EncoderTest
{
    @Test
    public void testRoundTrip ()
    {
        // Covers zero, both sign extremes and -1, which must encode unsigned as FF.
        byte[] bytes = { 0, 1, -1, 127, -128, 0x4D };
        String hex = Base16Encoder.encode (bytes);
        assertEquals ("0001FF7F804D", hex);
        assertArrayEquals (bytes, Base16Encoder.decode (hex));
        assertArrayEquals (bytes, Base16Encoder.decode (hex.toLowerCase ()));
        // Three digits give one byte, and the unpaired digit yields none.
        assertEquals (1, Base16Encoder.decode ("4D4").length);
    }
}
