/*
 * Abstract InputStream base that adds only a protected constructor.
 */
package com.talnolio.javarebel;

import java.io.InputStream;

public abstract class BaseInputStream extends InputStream {

  protected BaseInputStream () {
    super();
  }
}
