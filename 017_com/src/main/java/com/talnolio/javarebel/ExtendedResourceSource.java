package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.ResourceSource;

/**
 * Extension of ResourceSource adding more methods.
 */
public interface ExtendedResourceSource extends ResourceSource {

  /**
   * AbstractWarSource returns null here when no sources are found.
   */
  RebelSource[] getSources2();

}
