/*
 * Keeps an ordered collection of ASN.1 elements and supplies the hashing, pairwise equality and
 * byte-order sorting that set types share. Elements are appended with addElement, and sortElements
 * then reorders them by comparing each element's DER encoding as unsigned bytes. Subclasses write
 * the actual output through encode.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public abstract class AbstractAsn1Set extends Asn1Object {

  /**
   * Elements stay in insertion order until sortElements runs, and both hashCode and equalsSet
   * depend on that order.
   */
  protected Vector items = new Vector();

  public Enumeration elements() {
    return items.elements();
  }

  public int size() {
    return items.size();
  }

  /**
   * Starts from the element count, then for each element multiplies by 17 and XORs in its hash; a
   * null element gets only the multiply, so swapping two elements usually changes the result.
   */
  public int hashCode() {
    Enumeration e = elements();
    int hc = size();

    while (e.hasMoreElements()) {
      Object o = e.nextElement();
      hc *= 17;
      if (o != null) {
        hc ^= o.hashCode();
      }
    }

    return hc;
  }

  /**
   * Only another set of the same size can match, and its elements are compared pairwise in order
   * after toDerObject; an element that is not Encodable throws ClassCastException.
   */
  boolean equalsSet(
    DerObject o) {
    if (!(o instanceof AbstractAsn1Set)) {
      return false;
    }

    AbstractAsn1Set other = (AbstractAsn1Set)o;

    if (size() != other.size()) {
      return false;
    }

    Enumeration s1 = elements();
    Enumeration s2 = other.elements();

    while (s1.hasMoreElements()) {
      DerObject     obj1 = ((Encodable)s1.nextElement()).toDerObject();
      DerObject     obj2 = ((Encodable)s2.nextElement()).toDerObject();

      if (obj1 == obj2 || (obj1 != null && obj1.equals(obj2))) {
        continue;
      }

      return false;
    }

    return true;
  }

  /**
   * True when e1 may stay before e2: bytes are compared as unsigned values up to the shorter
   * length, and on an equal prefix only a shorter or equal-length e1 wins. For example {0x01}
   * against {0x01,0x00} gives true, and {0x80} against {0x7f} gives false.
   */
  private boolean compareEncodings(byte[] e1, byte[] e2) {
    int l1 = e1.length;
    int l2 = e2.length;
    if (l1 <= l2) {
      for (int i = 0; i != e1.length; i++) {
        int c1 = e1[i] & 0xff;
        int c2 = e2[i] & 0xff;
        if (c2 > c1) {
          return true;
        }
        if (c1 > c2) {
          return false;
        }
      }
      return true;
    } else {
      for (int i = 0; i != e2.length; i++) {
        int c1 = e1[i] & 0xff;
        int c2 = e2[i] & 0xff;
        if (c2 > c1) {
          return true;
        }
        if (c1 > c2) {
          return false;
        }
      }
    }
    return false;
  }

  /**
   * An IOException while writing becomes IllegalArgumentException, so a caller of sortElements
   * sees an unchecked failure.
   */
  private byte[] encodeElement(Encodable obj) {
    ByteArrayOutputStream temp = new ByteArrayOutputStream();
    DerOutput doo = new DerOutput(temp);

    try {
      doo.writeObject(obj);
    } catch (IOException e) {
      throw new IllegalArgumentException("cannot encode object added to SET");
    }
    return temp.toByteArray();
  }

  /**
   * Bubble sort on encodings: each pass swaps out-of-order neighbours and records the last swap
   * position, so the next pass stops there. A pass with no swap ends the loop, and every pass
   * encodes the elements again.
   */
  protected void sortElements() {
    if (items.size() > 1) {
      boolean swapped = true;
      int lastSwap = items.size() - 1;
      while (swapped) {
        int index = 0;
        byte[] big = encodeElement((Encodable) items.elementAt(0));
        swapped = false;
        for (int i = 0; i != lastSwap; i++) {
          byte[] small = encodeElement((Encodable) items.elementAt(i + 1));
          if (compareEncodings(big, small)) {
            big = small;
          } else {
            Object o = items.elementAt(i);
            items.setElementAt(items.elementAt(i + 1), i);
            items.setElementAt(o, i + 1);
            swapped = true;
            index = i;
          }
        }
        lastSwap = index;
      }
    }
  }

  protected void addElement(Encodable o) {
    items.addElement(o);
  }

  abstract void encode(Asn1Output s)
      throws IOException;

  public String toString() {
    return items.toString();
  }

}
