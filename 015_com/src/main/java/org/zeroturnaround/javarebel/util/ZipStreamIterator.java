package org.zeroturnaround.javarebel.util;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * <p>
 * Iterator that iterates the entries from a ZipInputStream. If an I/O error
 * occurs during iteration or a {@link #hasNext()} call returns false, the underlying
 * ZipInputStream is closed; errors while closing are ignored. Sample use :
 * <code>
 * ZipStreamIterator it = new ZipStreamIterator(new ZipInputStream(...));
 * while (it.hasNext()) {
 *  ZipEntry nextEntry = it.next();
 *  // do processing
 * }
 * // if an exception occurs, we know that resources has been closed already
 * </code>
 * </p>
 * @see Iterator
 */
public class ZipStreamIterator implements Iterator<ZipEntry> {
  private static final Logger jrLogger = LoggerFactory.getLogger("Util");
  private final ZipInputStream zis;
  private boolean            closed = false;
  private ZipEntry           next   = null;

  /**
   * Creates an iterator to iterate over a ZipInputStream entries.
   * @param zis input stream to iterate over (should never be null)
   * @throws IllegalArgumentException if zis is null
   */
  public ZipStreamIterator(ZipInputStream zis) {
    if (zis == null) {
      throw new IllegalArgumentException("zipInputStream not be null");
    }
    this.zis = zis;
  }

  /**
   * @see java.util.Iterator#hasNext()
   */
  @Override
  public boolean hasNext() {
    // Once closed, by end of stream or an I/O error, the iterator stays empty for good.
    if (closed) {
      return false;
    }
    // An entry already fetched is kept, so repeated hasNext calls don't skip entries.
    if (next != null) {
      return true;
    }

    try {
      next = zis.getNextEntry();
    } catch (IOException e) {
      // After an I/O error the stream is closed and next is null, so this returns false rather
      // than throwing.
      handleIOException(e);
    }

    if (next == null) {
      closeSilently();
    }
    return !closed;
  }

  /**
   * @see java.util.Iterator#next()
   */
  @Override
  public ZipEntry next() {
    // This works without a prior hasNext call because hasNext fetches the entry when needed.
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    ZipEntry nextEntry = next;
    // Clearing next makes the following hasNext read a fresh entry.
    next = null;
    return nextEntry;
  }

  /**
   * @see java.util.Iterator#remove()
   */
  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }

  /**
   * Handle an IOException when iterating, by logging the error and closing the wrapped ZipInputStream.
   * @param e
   */
  private void handleIOException(IOException e) {
    jrLogger.warn("Error while iterating on " + zis, e);
    closeSilently();
  }

  /**
   * Silently close the wrapped ZipInputStream
   */
  private void closeSilently() {
    try {
      zis.close();
    } catch (IOException e1) {
    }
    // Clearing next stops a stale entry from being returned after close.
    next = null;// avoid further iteration attempts
    closed = true;
  }
}
