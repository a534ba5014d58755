/*
 * Collects a command's reply. It holds a header map, optionally seeded with an x-rebel-response
 * status, and a body that is gzip-compressed into memory as it is written.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class RemotingResponse {

  private final Map headers = new HashMap();
  private ByteArrayOutputStream buffer;
  private GZIPOutputStream gzip;

  public RemotingResponse() {
  }

  public RemotingResponse(String status) {
    headers.put("x-rebel-response", status);
  }

  public void setHeader(String name, String value) {
    headers.put(name, value);
  }

  /**
   * The buffer and gzip stream are created on the first call and reused afterwards. If this is
   * never called, getBodyBytes returns null.
   */
  public OutputStream getOutputStream() throws IOException {
    if (buffer == null) {
      buffer = new ByteArrayOutputStream();
      gzip = new GZIPOutputStream(buffer);
    }
    return gzip;
  }

  public Map getHeaders() {
    return headers;
  }

  /**
   * Closing the gzip stream writes its trailer, so this should be called once, after all writing
   * is done.
   */
  public byte[] getBodyBytes() throws IOException {
    if (buffer != null) {
      gzip.close();
      return buffer.toByteArray();
    }
    return null;
  }
}
