package org.zeroturnaround.javarebel.integration.util;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Iterates a {@link ZipInputStream} and closes it
 * after stream is iterated to the end.
 * If an exception occurs while reading an entry, the stream is closed as well.
 */
public class ZipStreamIterator implements Iterator {

  private static final Logger jrLogger = LoggerFactory.getLogger("Util");

  private final ZipInputStream zis;
  //set once the stream is closed, after the last entry or after a read error
  private boolean closed = false;
  private ZipEntry next = null;

  /**
   * @param zipInputStream iterates it and closes, not null
   */
  public ZipStreamIterator(ZipInputStream zipInputStream) {
	if (zipInputStream == null) {
	  throw new IllegalArgumentException("zipInputStream not be null");
	}
	zis = zipInputStream;
  }

  /**
   * Checks if there are any more elements.
   *
   * @return true if there are more elements
   */
  public boolean hasNext() {
	if (closed) {
	  return false;
	}
	if (next != null) {
	  return true;
	}
	// A read error is logged rather than thrown, and it closes the stream and ends iteration.
	try {
	  next = zis.getNextEntry();
	} catch (IOException e) {
	  handleIOException(e);
	}
	// A null entry marks the end of the archive; the stream closes itself, so callers who read to
	// the end need not close it.
	if (next == null) {
	  closeSilently();
	}
	return !closed;
  }

  /**
   * Returns the next element.
   *
   * @return ZipEntry the next zip entry
   */
  public ZipEntry next() {
	if (!hasNext()) {
	  throw new NoSuchElementException();
	}
	// The stream only advances in hasNext, so the entry's data can be read from the stream until
	// hasNext is called again. A stream abandoned before the end stays open.
	ZipEntry temp = next;
	next = null;
	return temp;
  }

  /**
   * Disabled.
   */
  public void remove() {
	throw new UnsupportedOperationException();
  }

  private void handleIOException(IOException e) {
	jrLogger.warn("Error while iterating on " + zis, e);
	closeSilently();
  }

  /**
   * Close errors are ignored. closed is set anyway, so later hasNext calls return false without
   * touching the stream.
   */
  private void closeSilently() {
	try {
	  zis.close();
	} catch (IOException ignore) {
	}
	next = null;
	closed = true;
  }
}
