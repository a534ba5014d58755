package com.talnolio.javarebel;

import java.io.IOException;

/**
 * Reads all objects from a BerInputStream and wraps them into a DerSet.
 */
public class DerEncodableAdapter implements DerEncodable
{
  private BerInputStream source;

  DerEncodableAdapter(BerInputStream source)
  {
    this.source = source;
  }

  /**
   * Reads the source on every call. A read failure becomes an IllegalStateException with the
   * message only, without the cause attached.
   */
  public BinaryContent toDerObject()
  {
    try
    {
      EncodableVector decoded = source.readAllObjects();
      Assembler keySequence = new DerSet(decoded);
      return keySequence;
    }
    catch (IOException ioe)
    {
      throw new IllegalStateException(ioe.getMessage());
    }
  }

}
