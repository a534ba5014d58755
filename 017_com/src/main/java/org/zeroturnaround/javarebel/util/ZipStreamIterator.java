package org.zeroturnaround.javarebel.util;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * This iterator owns the stream and closes it itself once iteration ends or fails.
 */
public class ZipStreamIterator
  implements Iterator
{
  private static final Logger jrLogger = LoggerFactory.getLogger("Util");
  private final ZipInputStream zis;
  private boolean closed = false;
  private ZipEntry next = null;
  
  public ZipStreamIterator(ZipInputStream zipInputStream)
  {
    if (zipInputStream == null) {
      throw new IllegalArgumentException("zipInputStream not be null");
    }
    zis = zipInputStream;
  }
  
  /**
   * Reads ahead one entry. At the end of the stream or after an IOException the stream is closed,
   * and every later call returns false.
   */
  public boolean hasNext()
  {
    if (closed) {
      return false;
    }
    if (next != null) {
      return true;
    }
    try
    {
      next = zis.getNextEntry();
    }
    catch (IOException e)
    {
      handleIOException(e);
    }
    // Checks closed as well, because an IOException closes the stream through handleIOException.
    if ((next == null) || (closed))
    {
      closeSilently();
      return false;
    }
    return true;
  }
  
  public ZipEntry nextEntry()
  {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    ZipEntry r = next;
    next = null;
    return r;
  }
  
  public void remove()
  {
    throw new UnsupportedOperationException();
  }
  
  private void handleIOException(IOException e)
  {
    jrLogger.warn("Error while iterating on " + zis, e);
    closeSilently();
  }
  
  private void closeSilently()
  {
    try
    {
      zis.close();
    }
    catch (IOException localIOException) {}
    next = null;
    closed = true;
  }
  
  public Object next()
  {
    return nextEntry();
  }
}
