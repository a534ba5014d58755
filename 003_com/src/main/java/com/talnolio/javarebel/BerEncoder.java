/*
 * Dispatches encoding by type: null writes an encoded null, BinaryContent encodes itself,
 * Asn1Object delegates to its encodable, and any other object raises IOException.
 */
package com.talnolio.javarebel;

import java.io.IOException;

public class BerEncoder extends Asn1OutputStream {

  public void encode(Object obj) throws IOException {
    if (obj == null) {
      encodeNull();
    } else if (obj instanceof BinaryContent) {
      ((BinaryContent)obj).encode(this);
    } else if (obj instanceof Asn1Object) {
      ((Asn1Object)obj).getEncodable().encode(this);
    } else {
      throw new IOException("object not BEREncodable");
    }
  }
}
