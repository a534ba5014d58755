/*
 * Wraps an input stream together with the monitored resources or file URL it was created from, so
 * code holding the stream can get them back. Every InputStream method forwards directly to the
 * wrapped stream, including mark, reset and skip.
 */
package org.zeroturnaround.javarebel.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.integration.monitor.MonitoredResource;
import org.zeroturnaround.javarebel.support.ResourceUtils;

/** Wraps original input stream and resources used for its creation.
 */
public class InputStreamDecorator extends InputStream {

  public final InputStream inputStream;
  /**
   * Always a fresh list: empty for the URL constructor, a copy for the list constructor, so later
   * changes to the caller's list are not seen.
   */
  public final List<MonitoredResource> loadedResources;
  /**
   * Null when built from a resource list; the URL constructor is reached only through
   * decorateReloadStream.
   */
  public final URL url;

  private InputStreamDecorator(InputStream inputStream, URL file) {
    this.inputStream = inputStream;
    this.loadedResources = new ArrayList<MonitoredResource>();
    this.url = file;
  }

  public InputStreamDecorator(InputStream inputStream, List<MonitoredResource> loadedResources) {
    this.inputStream = inputStream;
    this.loadedResources = new ArrayList<MonitoredResource>(loadedResources);
    this.url = null;
  }

  public static InputStream decorateReloadStream(InputStream is, URL url) {
    // Only file URLs are wrapped; other streams come back as is, so callers must check the type
    // before reading url or loadedResources.
    if (ResourceUtils.isFileURL(url)) {
      return new InputStreamDecorator(is, url);
    } else {
      return is;
    }
  }

  @Override
  public int read() throws IOException {
    return inputStream.read();
  }

  @Override
  public void mark(int readlimit) {
    inputStream.mark(readlimit);
  }

  @Override
  public int available() throws IOException {
    return inputStream.available();
  }

  @Override
  public boolean markSupported() {
    return inputStream.markSupported();
  }

  @Override
  public void close() throws IOException {
    inputStream.close();
  }

  /**
   * Bulk reads go straight to the wrapped stream instead of InputStream's default byte-by-byte
   * loop over read().
   */
  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    return inputStream.read(b, off, len);
  }

  @Override
  public void reset() throws IOException {
    inputStream.reset();
  }

  @Override
  public int read(byte[] b) throws IOException {
    return inputStream.read(b);
  }

  @Override
  public long skip(long n) throws IOException {
    return inputStream.skip(n);
  }

  
}
