/*
 * Holds octet string content as one byte array and writes it in BER constructed, indefinite-length
 * form when the output is a DerOutput or BerEncoder. When built from a Vector of segments it keeps
 * them for encoding and for elements2. When built from a plain array the segments stay null, so
 * output is cut into 1000-byte chunks and elements2 splits the bytes itself.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class BerOctetString extends ByteArrayContent {

 	/**
 	 * Original segments, or null when the object was built from a byte array.
 	 */
 	private Vector segments;

  /**
   * Concatenates each segment's octets in order; an element that is not ByteArrayContent raises
   * IllegalArgumentException naming its class.
   */
  private static byte[] concatSegments(Vector segments) {
    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
    int i = 0;
    while (i != segments.size()) {
      try {
        ByteArrayContent o = (ByteArrayContent) segments.elementAt(i++);
        bOut.write(o.getOctets());
      } catch (ClassCastException e) {
        throw new IllegalArgumentException(segments.elementAt(i - 1).getClass().getName()
                + " found in input should only contain DEROctetString");
      } catch (IOException e) {
        throw new IllegalArgumentException("exception converting octets " + e.toString());
      }
    }
    return bOut.toByteArray();
  }

  public BerOctetString(byte[] string) {
    super(string);
  }

  public BerOctetString(Vector segments) {
    super(concatSegments(segments));
    this.segments = segments;
  }

 	/**
 	 * return the octets that make up this string.
 	 */
 	public byte[] getOctets() {
  	return octets;
 	}

 	public Enumeration elements2() {
    if (segments == null) {
      return parseSegments().elements();
    }
    return segments.elements();
  }

  /**
   * Ends a piece at the first zero of each zero pair and starts the next piece right after it; the
   * remaining bytes form the last piece. For example {1,0,0,2} gives {1,0} and {0,2}, and an empty
   * array gives one empty piece.
   */
  private Vector parseSegments() {
    Vector sContents = new Vector();
    int index = 0;
    int start = index;
    while (index + 1 < octets.length) {
      if (octets[index] == 0 && octets[index + 1] == 0) {
        byte[] nStr = new byte[index - start + 1];
        System.arraycopy(octets, start, nStr, 0, nStr.length);
        sContents.addElement(new ByteArrayContent(nStr));
        start = index + 1;
      }
      index += 1;
    }
    byte[] nStr = new byte[octets.length - start];
    System.arraycopy(octets, start, nStr, 0, nStr.length);
    sContents.addElement(new ByteArrayContent(nStr));
    return sContents;
  }

 	public void encode(
 	    Asn1Output out)
 	    throws IOException {
      // Tag 36 (0x24) marks a constructed OCTET STRING and 0x80 an indefinite length, which the
      // two zero end-of-contents bytes close; any other output gets the parent's primitive
      // encoding.
      if (out instanceof DerOutput || out instanceof BerEncoder) {
        out.write(36);
        out.write(0x80);

        if (segments != null) {
            for (int i = 0; i != segments.size(); i++) {
                out.writeObject(segments.elementAt(i));
            }
        } else {
            // For example, 2500 octets go out as pieces of 1000, 1000 and 500.
            for (int i = 0; i < octets.length; i += 1000)
            {
              int end = i + 1000 > octets.length
                            ? octets.length
                            : i + 1000;

              byte[] nStr = new byte[end - i];
              System.arraycopy(octets, i, nStr, 0, nStr.length);

              out.writeObject(new ByteArrayContent(nStr));
            }
        }

        out.write(0x00);
        out.write(0x00);
      } else {
        super.encode(out);
      }
 	}

}
