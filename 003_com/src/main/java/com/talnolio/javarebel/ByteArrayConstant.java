/*
 * Holds a byte array as an encodable constant that is written through writeEncoded with the code
 * 10 and compared by content.
 */
package com.talnolio.javarebel;

import java.io.IOException;

public class ByteArrayConstant extends AbstractEncodable {

  byte[] data;
  
  public ByteArrayConstant(byte[] bs) {
    this.data = bs;
  }

  void write(EncodingOutputStream bw) throws IOException {
    bw.writeEncoded(10, data);
  }

  /**
   * Matching compares array contents, which keeps it consistent with the content-based hashCode.
   */
  boolean matches(Encodable ct) {
    if (!(ct instanceof ByteArrayConstant))
      return false;
    
    ByteArrayConstant arr = (ByteArrayConstant) ct;
    return ArrayUtil.areEqual(data, arr.data);
  }
  
  public int hashCode() {
    return ArrayUtil.hashBytes(data);
  }

}
