package com.talnolio.javarebel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;

/**
 * A constructed DER object holding a list of objects.
 */
public class DerSet extends Assembler
{

  /**
   * create an empty sequence
   */
  public DerSet()
  {
  }

  /**
   * create an object containing multiple ANS.1 objects.
   * 
   * @param contentVector the objects to add
   */
  public DerSet(EncodableVector contentVector)
  {
    // The objects keep the order of the vector.
    for (int i = 0; i != contentVector.size(); i++)
    {
      addObject(contentVector.get(i));
    }
  }

  void encodeTo(DerOutputStream out) throws IOException
  {
    // The contents go to a buffer first because their length must be written before them.
    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
    DerOutputStream dOut = new DerOutputStream(bOut);

    Enumeration e = getObjects();
    while (e.hasMoreElements())
    {
      dOut.writeObject(e.nextElement());
    }

    // Closed before the buffer is read so that all contents are written.
    dOut.close();

    // constructed SEQUENCE tag
    out.writeEncoded(48, bOut.toByteArray());
  }
}
