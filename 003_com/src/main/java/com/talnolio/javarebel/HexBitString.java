/*
 * Holds raw bytes written under tag 28 and renders them as '#' followed by the uppercase hex of
 * the object's full encoding from Asn1OutputStream; equality and hashing both compare that
 * rendering.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Byte content written with the universal string tag, shown as the hex string of its encoding.
 */
public class HexBitString
    extends DerStringObject
{
  private static final char[] HEX_DIGITS = {
      '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
  private byte[] data;

  public HexBitString(byte[] data)
  {
    this.data = data;
  }

  public String toHexString()
  {
    StringBuffer buf = new StringBuffer("#");
    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
    Asn1OutputStream aOut = new Asn1OutputStream(bOut);

    try
    {
      aOut.writeObject(this);
    }
    catch (IOException e)
    {
      // An IOException from writing to the in-memory stream is rethrown unchecked, so callers
      // handle no checked exception.
      throw new RuntimeException("internal error encoding BitString");
    }

    byte[] string = bOut.toByteArray();

    for (int i = 0; i != string.length; i++)
    {
      // Each byte yields two digits, high nibble first; the unsigned shift and the mask keep
      // negative bytes in range, e.g. 0xA5 gives 'A' then '5'.
      buf.append(HEX_DIGITS[(string[i] >>> 4) & 0xf]);
      buf.append(HEX_DIGITS[string[i] & 0xf]);
    }

    return buf.toString();
  }

  /**
   * return the hex string of the encoding.
   */
  public String toString()
  {
    return toHexString();
  }

  public byte[] getBytes()
  {
    return data;
  }

  void encodeTo(DerOutputStream out) throws IOException
  {
    // universal string tag
    out.writeEncoded(28, getBytes());
  }

  boolean matchesObject(BinaryContent o)
  {
    if (!(o instanceof HexBitString)) return false;
    return (this.toHexString().equals(((HexBitString)o).toHexString()));
  }

  public int hashCode()
  {
    return toHexString().hashCode();
  }
}
