/*
 * Abstract OutputStream base whose static field loads a resource bundle, so class initialization
 * fails if that bundle cannot be found.
 */
package com.talnolio.javarebel;

import java.io.OutputStream;
import java.util.ResourceBundle;

public abstract class BaseOutputStream extends OutputStream {

  private static ResourceBundle strings = ResourceBundle.getBundle ("com.talnolio.bundled.javax.servlet.LocalStrings");

  protected BaseOutputStream () {
    super ();
  }
}
