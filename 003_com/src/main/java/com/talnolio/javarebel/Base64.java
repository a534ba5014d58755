/*
 * Converts bytes to and from standard Base64 text held in byte arrays. Encoding maps each 3-byte
 * group to four alphabet bytes through ENCODE_TABLE, pads a short final group with '=', and can
 * add NEWLINE after every 76 output characters. Decoding first keeps only alphabet bytes and '='
 * via stripInvalid, then turns each full group of four back into bytes through DECODE_TABLE. Both
 * tables are filled once by the static initializer and are only read afterwards.
 */
package com.talnolio.javarebel;

public class Base64
{

    public Base64()
    {
    }

    /**
     * '=' (61) is accepted outright. A negative byte is rejected before it could index the table,
     * and any other byte is valid only if its slot was set.
     */
    private static boolean isValidBase64(byte byteValue)
    {
        if(byteValue == 61)
            return true;
        if(byteValue < 0 || DECODE_TABLE[byteValue] == -1)
            return false;
        return true;
    }

    public static byte[] encode(byte src[])
    {
        return encodeWithLineBreaks(src, false);
    }

    /**
     * The output size is fixed before any writing: 4 bytes per started 3-byte group, plus one
     * NEWLINE per started 76-character line when requested. For example, 57 input bytes give 19
     * groups, 76 characters and one newline.
     */
    public static byte[] encodeWithLineBreaks(byte src[], boolean includeNewlineCharsToMaximisePerformance)
    {
        byte dst[] = null;
        int dstSize = 0;
        int encodedLength = 0;
        int newlines = 0;
        int bitLength = src.length * 8;
        int bitRemainder = bitLength % 24;
        int encodableBlocksCount = bitLength / 24;
        if(bitRemainder != 0)
            encodedLength = (encodableBlocksCount + 1) * 4;
        else
            encodedLength = encodableBlocksCount * 4;
        if(includeNewlineCharsToMaximisePerformance)
        {
            newlines = NEWLINE.length != 0 ? (int)Math.ceil((float)encodedLength / 76F) : 0;
            encodedLength += newlines * NEWLINE.length;
        }
        dst = new byte[encodedLength];
        // a line break follows every 76 output characters
        int nlPos = 76;
        int nlAdded = 0;
        for(int i = 0; i < encodableBlocksCount; i++)
        {
            int oneTwoThreePos = i * 3;
            byte myByte = src[oneTwoThreePos];
            byte byteTwo = src[oneTwoThreePos + 1];
            byte byteThree = src[oneTwoThreePos + 2];
            byte leftOver = (byte)(byteTwo & 0xf);
            byte nextByteStarts = (byte)(myByte & 3);
            // Shifting a negative byte sign-extends it, so the XOR clears the copied high bits.
            // For 0xF0 (-16), -16 >> 2 is -4, and -4 ^ 0xc0 casts to 0x3C, the same 60 an unsigned
            // shift gives.
            byte sixBitSection1 = (myByte & 0xffffff80) != 0 ? (byte)(myByte >> 2 ^ 0xc0) : (byte)(myByte >> 2);
            byte sixBitSection2 = (byteTwo & 0xffffff80) != 0 ? (byte)(byteTwo >> 4 ^ 0xf0) : (byte)(byteTwo >> 4);
            byte sixBitSection3 = (byteThree & 0xffffff80) != 0 ? (byte)(byteThree >> 6 ^ 0xfc) : (byte)(byteThree >> 6);
            dst[dstSize] = ENCODE_TABLE[sixBitSection1];
            dst[dstSize + 1] = ENCODE_TABLE[nextByteStarts << 4 | sixBitSection2];
            dst[dstSize + 2] = ENCODE_TABLE[leftOver << 2 | sixBitSection3];
            dst[dstSize + 3] = ENCODE_TABLE[byteThree & 0x3f];
            dstSize += 4;
            // nlPos counts positions in dst including newlines already written, so after the first
            // break at 76 it moves to 152 + NEWLINE.length.
            if(includeNewlineCharsToMaximisePerformance && dstSize == nlPos)
            {
                System.arraycopy(NEWLINE, 0, dst, dstSize, NEWLINE.length);
                nlAdded++;
                nlPos = 76 * (nlAdded + 1) + nlAdded * NEWLINE.length;
                dstSize += NEWLINE.length;
            }
        }

        int srcIndex = encodableBlocksCount * 3;
        // One leftover byte gives two characters and two pads; two leftover bytes give three
        // characters and one pad.
        if(bitRemainder == 8)
        {
            byte byteOne = src[srcIndex];
            byte nextByteStarts = (byte)(byteOne & 3);
            byte sixBitSection1 = (byteOne & 0xffffff80) != 0 ? (byte)(byteOne >> 2 ^ 0xc0) : (byte)(byteOne >> 2);
            dst[dstSize] = ENCODE_TABLE[sixBitSection1];
            dst[dstSize + 1] = ENCODE_TABLE[nextByteStarts << 4];
            dst[dstSize + 2] = 61;
            dst[dstSize + 3] = 61;
        } else
        if(bitRemainder == 16)
        {
            byte byteOne = src[srcIndex];
            byte byteTwo = src[srcIndex + 1];
            byte leftOver = (byte)(byteTwo & 0xf);
            byte nextByteStarts = (byte)(byteOne & 3);
            byte sixBitSection1 = (byteOne & 0xffffff80) != 0 ? (byte)(byteOne >> 2 ^ 0xc0) : (byte)(byteOne >> 2);
            byte sixBitSection2 = (byteTwo & 0xffffff80) != 0 ? (byte)(byteTwo >> 4 ^ 0xf0) : (byte)(byteTwo >> 4);
            dst[dstSize] = ENCODE_TABLE[sixBitSection1];
            dst[dstSize + 1] = ENCODE_TABLE[nextByteStarts << 4 | sixBitSection2];
            dst[dstSize + 2] = ENCODE_TABLE[leftOver << 2];
            dst[dstSize + 3] = 61;
        }
        // If the text does not end on a 76-character boundary, the loop never wrote the last
        // newline, so it goes in the slot reserved at the end. For example, 3 input bytes give 4
        // characters and a newline at index 4.
        if(includeNewlineCharsToMaximisePerformance && nlAdded < newlines)
            System.arraycopy(NEWLINE, 0, dst, encodedLength - NEWLINE.length, NEWLINE.length);
        return dst;
    }

    /**
     * Decodes only complete groups of four after stripping. The output length is the character
     * count without trailing '=' minus the group count: "TWFu" gives 4 - 1 = 3 bytes, and "TWE="
     * gives 3 - 1 = 2.
     */
    public static byte[] decode(byte src[])
    {
        byte sanitisedSrc[] = stripInvalid(src);
        if(sanitisedSrc.length == 0)
            return new byte[0];
        byte dst[] = null;
        int dstSize = 0;
        int encodedLength = sanitisedSrc.length / 4;
        // Trailing '=' are dropped from dataLength, and input made only of '=' returns an empty
        // array.
        int dataLength = sanitisedSrc.length;
        // trailing padding is not part of the data
        while(sanitisedSrc[dataLength - 1] == 61)
            if(--dataLength == 0)
                return new byte[0];

        dst = new byte[dataLength - encodedLength];
        for(int i = 0; i < encodedLength; i++)
        {
            int srcIndex = i * 4;
            byte byteThree = sanitisedSrc[srcIndex + 2];
            byte byteFour = sanitisedSrc[srcIndex + 3];
            byte sixBitSection1 = DECODE_TABLE[sanitisedSrc[srcIndex]];
            byte sixBitSection2 = DECODE_TABLE[sanitisedSrc[srcIndex + 1]];
            // A '=' in the third slot means the group carried one byte; a '=' only in the fourth
            // slot means two.
            if(byteThree == 61 || byteFour == 61)
            {
                if(byteThree == 61)
                {
                    dst[dstSize] = (byte)(sixBitSection1 << 2 | sixBitSection2 >> 4);
                } else
                if(byteFour == 61)
                {
                    byteThree = DECODE_TABLE[byteThree];
                    dst[dstSize] = (byte)(sixBitSection1 << 2 | sixBitSection2 >> 4);
                    dst[dstSize + 1] = (byte)((sixBitSection2 & 0xf) << 4 | byteThree >> 2 & 0xf);
                }
            } else
            {
                byteThree = DECODE_TABLE[byteThree];
                byteFour = DECODE_TABLE[byteFour];
                dst[dstSize] = (byte)(sixBitSection1 << 2 | sixBitSection2 >> 4);
                dst[dstSize + 1] = (byte)((sixBitSection2 & 0xf) << 4 | byteThree >> 2 & 0xf);
                dst[dstSize + 2] = (byte)(byteThree << 6 | byteFour);
            }
            dstSize += 3;
        }

        return dst;
    }

    /**
     * The result is sized exactly to the kept bytes, so line breaks and other separators are gone
     * before decoding.
     */
    static byte[] stripInvalid(byte src[])
    {
        byte dst[] = new byte[src.length];
        int dstSize = 0;
        for(int i = 0; i < src.length; i++)
            if(isValidBase64(src[i]))
                dst[dstSize++] = src[i];

        byte sanitisedSrc[] = new byte[dstSize];
        System.arraycopy(dst, 0, sanitisedSrc, 0, dstSize);
        return sanitisedSrc;
    }

    static final byte NEWLINE[] = "\n".getBytes();
    private static byte DECODE_TABLE[] = new byte[255];
    private static byte ENCODE_TABLE[] = new byte[64];

    /**
     * Fills the alphabet in both directions: 'A'-'Z' as 0-25, 'a'-'z' as 26-51, '0'-'9' as 52-61,
     * '+' as 62 and '/' as 63. Every other decode slot stays -1, which isValidBase64 rejects.
     */
    static 
    {
        for(int i = 0; i < 255; i++)
            DECODE_TABLE[i] = -1;

        for(int i = 90; i >= 65; i--)
            DECODE_TABLE[i] = (byte)(i - 65);

        for(int i = 122; i >= 97; i--)
            DECODE_TABLE[i] = (byte)((i + 26) - 97);

        for(int i = 57; i >= 48; i--)
            DECODE_TABLE[i] = (byte)((i + 52) - 48);

        DECODE_TABLE[43] = 62;
        DECODE_TABLE[47] = 63;
        for(int i = 0; i <= 25; i++)
            ENCODE_TABLE[i] = (byte)(65 + i);

        int encodingPointer = 26;
        for(int i = 0; encodingPointer <= 51; i++)
        {
            ENCODE_TABLE[encodingPointer] = (byte)(97 + i);
            encodingPointer++;
        }

        encodingPointer = 52;
        for(int i = 0; encodingPointer <= 61; i++)
        {
            ENCODE_TABLE[encodingPointer] = (byte)(48 + i);
            encodingPointer++;
        }

        ENCODE_TABLE[62] = 43;
        ENCODE_TABLE[63] = 47;
    }
}
