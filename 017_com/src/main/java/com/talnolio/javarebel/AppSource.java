/*
 * Abstract application source that copies its content into a destination directory and reports a
 * path.
 */
package com.talnolio.javarebel;

import java.io.File;

public abstract class AppSource
{
  public abstract void copyTo(File dest);

  public abstract String getPath2();
}
