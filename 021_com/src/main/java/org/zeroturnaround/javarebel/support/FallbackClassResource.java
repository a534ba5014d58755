package org.zeroturnaround.javarebel.support;

import java.net.URL;

import org.zeroturnaround.javarebel.ClassResource;

/**
 * Minimal resource that only knows its URL: it has no bytes and is never reloadable.
 */
public class FallbackClassResource implements ClassResource {

  private URL url;

  public FallbackClassResource(URL url) {
    this.url = url;
  }

  /**
   * Always null, so callers must not expect content from this resource.
   */
  public byte[] getBytes() {
    return null;
  }

  public boolean isReloadable() {
    return false;
  }

  /**
   * Zero signals no known modification time.
   */
  public long lastModified() {
    return 0;
  }

  public URL toURL() {
    return this.url;
  }

  public String toString(){
    return this.url.toString();
  }
}
