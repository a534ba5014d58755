/*
 * Collects a command's response headers and an optional gzip-compressed body held in memory. The
 * body exists only once getOutputStream has been called.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class RemotingResponse {
  private final Map<String, String> headers = new HashMap<String, String>();
  private ByteArrayOutputStream buffer;
  private GZIPOutputStream gzipOS;

  public RemotingResponse() {
    headers.put("x-rebel-version", RebelSettings.getSpecificationVersion2());
  }

  /**
   * Unlike the no-argument constructor, this one does not set x-rebel-version.
   */
  public RemotingResponse(String response) {
    headers.put("x-rebel-response", response);
  }

  public void setHeader(String name, String value) {
    headers.put(name, value);
  }

  public OutputStream getOutputStream() throws IOException {
    if (buffer == null) {
      buffer = new ByteArrayOutputStream();
      gzipOS = new GZIPOutputStream(buffer);
    }
    return gzipOS;
  }


  public Map<String, String> getHeaders() {
    return headers;
  }

  /**
   * Must be called after all writes, since it closes the gzip stream. Returns null when no output
   * stream was ever requested.
   */
  public byte[] getBody() throws IOException {
    if (buffer != null) {
      gzipOS.close(); // finishes compression and flushes the data to the underlying ByteArrayOutputStream
      return buffer.toByteArray();
    }
    return null;
  }
}
