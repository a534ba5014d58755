package com.talnolio.javarebel;

/**
 * Configuration consisting of array of {@link ResourceLink}.
 */
public class ArrayConfig extends RebelXmlResources {

  /**
   * Only the links are set; the other three superclass arguments are null.
   */
  public ArrayConfig(ResourceLink[] links, boolean notify) {
    super(null, null, null, links, notify);
  }

}
