/*
 * Collects a command's result: a map of String headers and an optional gzip-compressed body. The
 * body buffer exists only after getOutputStream is first called. getBodyBytes closes the gzip
 * stream to finish the data, so it belongs after all writing is done, and it returns null when no
 * body was ever opened.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class RemotingResponse {

  private final Map headers;
  private ByteArrayOutputStream buffer;
  private GZIPOutputStream gzipStream;

  public RemotingResponse() {
    this.headers = new HashMap();
  }

  public RemotingResponse(String status) {
    this.headers = new HashMap();
    this.headers.put("x-rebel-response", status);
  }

  public void putHeader(String key, String value) {
    this.headers.put(key, value);
  }

  /**
   * Created lazily; repeated calls return the same gzip stream, so several writers append to one
   * body.
   */
  public OutputStream getOutputStream() throws IOException {
    if (this.buffer == null) {
      this.buffer = new ByteArrayOutputStream();
      this.gzipStream = new GZIPOutputStream(this.buffer);
    }

    return this.gzipStream;
  }

  public Map getHeaders() {
    return this.headers;
  }

  public byte[] getBodyBytes() throws IOException {
    if (this.buffer != null) {
      // Closing writes the gzip trailer; without it the bytes would not form a complete gzip
      // stream.
      this.gzipStream.close();
      return this.buffer.toByteArray();
    } else {
      return null;
    }
  }
}
