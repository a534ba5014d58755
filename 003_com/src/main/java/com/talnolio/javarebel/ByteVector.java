/*
 * Growable byte buffer that appends values in big-endian order and returns itself, so calls can be
 * chained. Each put method checks room against the current position, calls grow when needed,
 * writes through local copies of buffer and position, and then stores the new position back.
 * putUtf8 writes a two-byte length followed by the characters, switching to a modified UTF-8
 * encoding once it meets a character outside 1..127.
 */
package com.talnolio.javarebel;

public class ByteVector
{

    /**
     * Written bytes occupy 0..position-1. Space past position is spare capacity, and grow may
     * replace the whole array.
     */
    byte[] buffer;
    /**
     * Count of bytes written so far, which is also the next write index.
     */
    int position;

    public ByteVector()
    {
        buffer = new byte[64];
    }

    public ByteVector(int initialSize)
    {
        buffer = new byte[initialSize];
    }

    public ByteVector putByte(int byteValue)
    {
        int position = this.position;
        if(position + 1 > buffer.length)
            grow(1);
        buffer[position++] = (byte)byteValue;
        this.position = position;
        return this;
    }

    ByteVector putBytePair(int byteValue1, int byteValue2)
    {
        int position = this.position;
        if(position + 2 > buffer.length)
            grow(2);
        // The local copy is taken after grow, so it sees the enlarged array.
        byte buffer[] = this.buffer;
        buffer[position++] = (byte)byteValue1;
        buffer[position++] = (byte)byteValue2;
        this.position = position;
        return this;
    }

    public ByteVector putShort(int shortValue)
    {
        int position = this.position;
        if(position + 2 > buffer.length)
            grow(2);
        byte buffer[] = this.buffer;
        buffer[position++] = (byte)(shortValue >>> 8);
        buffer[position++] = (byte)shortValue;
        this.position = position;
        return this;
    }

    ByteVector putByteShort(int byteValue, int shortValue)
    {
        int position = this.position;
        if(position + 3 > buffer.length)
            grow(3);
        byte buffer[] = this.buffer;
        buffer[position++] = (byte)byteValue;
        buffer[position++] = (byte)(shortValue >>> 8);
        buffer[position++] = (byte)shortValue;
        this.position = position;
        return this;
    }

    public ByteVector putInt(int intValue)
    {
        int position = this.position;
        if(position + 4 > buffer.length)
            grow(4);
        byte buffer[] = this.buffer;
        buffer[position++] = (byte)(intValue >>> 24);
        buffer[position++] = (byte)(intValue >>> 16);
        buffer[position++] = (byte)(intValue >>> 8);
        buffer[position++] = (byte)intValue;
        this.position = position;
        return this;
    }

    public ByteVector putLong(long longValue)
    {
        int position = this.position;
        if(position + 8 > buffer.length)
            grow(8);
        byte buffer[] = this.buffer;
        // The high 32 bits go first, then the low 32, so the result matches two putInt calls.
        int longValueInt = (int)(longValue >>> 32);
        buffer[position++] = (byte)(longValueInt >>> 24);
        buffer[position++] = (byte)(longValueInt >>> 16);
        buffer[position++] = (byte)(longValueInt >>> 8);
        buffer[position++] = (byte)longValueInt;
        longValueInt = (int)longValue;
        buffer[position++] = (byte)(longValueInt >>> 24);
        buffer[position++] = (byte)(longValueInt >>> 16);
        buffer[position++] = (byte)(longValueInt >>> 8);
        buffer[position++] = (byte)longValueInt;
        this.position = position;
        return this;
    }

    /**
     * The first pass writes ASCII bytes directly behind a prefix equal to the char count. At the
     * first other character, the prefix is back-patched with the real byte length: the i bytes
     * already written plus 1, 2 or 3 per remaining char. For "aé" that is 1 + 2 = 3. A '\0' char
     * counts as two bytes because it falls outside 1..127.
     */
    public ByteVector putUtf8(String stringValue)
    {
        int charLength = stringValue.length();
        if(position + 2 + charLength > buffer.length)
            grow(2 + charLength);
        int position = this.position;
        byte buffer[] = this.buffer;
        buffer[position++] = (byte)(charLength >>> 8);
        buffer[position++] = (byte)charLength;
        int i = 0;
        do
        {
            if(i >= charLength)
                break;
            char charValue = stringValue.charAt(i);
            if(charValue >= '\001' && charValue <= '\177')
            {
                buffer[position++] = (byte)charValue;
                i++;
            } else
            {
                int byteLength = i;
                for(int j = i; j < charLength; j++)
                {
                    charValue = stringValue.charAt(j);
                    if(charValue >= '\001' && charValue <= '\177')
                        byteLength++;
                    else
                    if(charValue > '\u07FF')
                        byteLength += 3;
                    else
                        byteLength += 2;
                }

                buffer[this.position] = (byte)(byteLength >>> 8);
                buffer[this.position + 1] = (byte)byteLength;
                // The prefix is patched before growing, and grow copies everything below
                // this.position. So this.position is first moved past the bytes written so far to
                // keep them, and the local buffer is refreshed because grow replaces the array.
                if(this.position + 2 + byteLength > buffer.length)
                {
                    this.position = position;
                    grow(2 + byteLength);
                    buffer = this.buffer;
                }
                for(int j = i; j < charLength; j++)
                {
                    charValue = stringValue.charAt(j);
                    if(charValue >= '\001' && charValue <= '\177')
                        buffer[position++] = (byte)charValue;
                    else
                    if(charValue > '\u07FF')
                    {
                        buffer[position++] = (byte)(224 | charValue >> 12 & 0xf);
                        buffer[position++] = (byte)(128 | charValue >> 6 & 0x3f);
                        buffer[position++] = (byte)(128 | charValue & 0x3f);
                    } else
                    {
                        buffer[position++] = (byte)(192 | charValue >> 6 & 0x1f);
                        buffer[position++] = (byte)(128 | charValue & 0x3f);
                    }
                }

                break;
            }
        } while(true);
        this.position = position;
        return this;
    }

    /**
     * A null array still advances position by length, reserving that many bytes to be filled
     * later.
     */
    public ByteVector putBytes(byte bytes[], int offset, final int length)
    {
        if(position + length > buffer.length)
            grow(length);
        if(bytes != null)
            System.arraycopy(bytes, offset, buffer, position, length);
        position += length;
        return this;
    }

    /**
     * Doubles the capacity, or grows to exactly position + minimumIncrease if doubling is not
     * enough. At 64 bytes with position 63, grow(8) gives 128, while an empty initial buffer grows
     * straight to the minimum.
     */
    private void grow(int minimumIncrease)
    {
        int newCapacity = 2 * buffer.length;
        int minimumCapacity = position + minimumIncrease;
        byte[] newBuffer = new byte[newCapacity <= minimumCapacity ? minimumCapacity : newCapacity];
        System.arraycopy(buffer, 0, newBuffer, 0, position);
        buffer = newBuffer;
    }
}
