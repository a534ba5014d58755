package org.zeroturnaround.javarebel.spring.data;

import java.net.URI;

/**
 * Interface for jrebel to set the {@code URI} of Spring Data's {@code BaseUri} after reload
 */
public interface JrBaseUri {
  /**
   * Sets the base URI that the reloaded BaseUri should use from now on.
   */
  void jrSetBaseUri(URI uri);
}
