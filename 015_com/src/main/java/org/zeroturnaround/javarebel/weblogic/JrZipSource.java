/*
 * A source backed by a zip entry, which it exposes.
 */
package org.zeroturnaround.javarebel.weblogic;

import java.util.zip.ZipEntry;

public abstract interface JrZipSource extends JrSource
{
  public abstract ZipEntry getEntry();
}
