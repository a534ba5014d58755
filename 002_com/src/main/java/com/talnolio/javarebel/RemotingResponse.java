/*
 * Collects a command's response headers and an optional gzip-compressed body in memory for
 * RemotingRequest to write out.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class RemotingResponse {

  private final Map<String, String> headers;
  private ByteArrayOutputStream body;
  private GZIPOutputStream gzipStream;

  public RemotingResponse() {
    headers = new HashMap<String, String>();
    headers.put("x-rebel-version", PluginConfig.getSpecificationVersion());
  }

  /**
   * Sets only x-rebel-response; unlike the no-argument constructor, it adds no x-rebel-version
   * header.
   */
  public RemotingResponse(String rebelResponse) {
    headers = new HashMap<String, String>();
    headers.put("x-rebel-response", rebelResponse);
  }

  public void setHeader(String name, String value) {
    headers.put(name, value);
  }

  /**
   * The stream is created on the first call; later calls return the same gzip stream over the one
   * byte buffer.
   */
  public OutputStream getOutputStream() throws IOException {
    if (body == null) {
      body = new ByteArrayOutputStream();
      gzipStream = new GZIPOutputStream(body);
    }
    return gzipStream;
  }

  public Map<String, String> getHeaders() {
    return headers;
  }

  /**
   * Returns null only when getOutputStream was never called; once it was, even with nothing
   * written, a complete empty gzip stream comes back.
   */
  public byte[] getBodyBytes() throws IOException {
    if (body != null) {
      //closing the gzip stream finishes the compressed data
      gzipStream.close();
      return body.toByteArray();
    }
    return null;
  }
}
