package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.ResourceSource;

/**
 * Resource source that can expose the sources it is composed of.
 */
public interface ExtendedResourceSource extends ResourceSource {

  /**
   * Returns underlying sources.
   *
   * @return underlying sources, or null if there are none
   */
  RebelSource[] getSources2();
}
