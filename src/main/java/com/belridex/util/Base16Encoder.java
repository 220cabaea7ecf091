package com.belridex.util;

/**
 * Encodes bytes as upper-case hexadecimal strings and back.
 */
public class Base16Encoder
{
    private static final char[] HEX = "0123456789ABCDEF".toCharArray ();

    /**
     * Return the hex string of the given bytes, two digits per byte.
     */
    public static String encode (byte[] bytes)
    {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++)
        {
            // The mask drops the sign bits that >> copies from a negative byte: byte -1 (0xFF)
            // gives 'F' and 'F'.
            chars[i * 2] = HEX[(bytes[i] >> 4) & 0xF];
            chars[i * 2 + 1] = HEX[bytes[i] & 0xF];
        }
        return new String (chars);
    }

    /**
     * Return the bytes of the given hex string, in either case; a last odd
     * digit is ignored.
     *
     * @throws NumberFormatException on a character that is no hex digit
     */
    public static byte[] decode (String hex)
    {
        // Integer division drops a last odd digit: "ABC" gives the single byte 0xAB.
        byte[] bytes = new byte[hex.length () / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) ((digit (hex.charAt (i * 2)) << 4)
                | digit (hex.charAt (i * 2 + 1)));
        return bytes;
    }

    private static int digit (char c)
    {
        // Accepts both cases; -1 marks a character outside 0-9, a-f and A-F.
        int digit = Character.digit (c, 16);
        if (digit == -1)
            throw new NumberFormatException (String.valueOf (c));
        return digit;
    }
}
