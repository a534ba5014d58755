package org.zeroturnaround.javarebel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class ZipStreamIteratorTest {

  /** Notes whether the iterator closed it. */
  static class Tracked extends ZipInputStream {
    boolean closed;

    Tracked(InputStream in) {
      super(in);
    }

    @Override
    public void close() throws IOException {
      closed = true;
      super.close();
    }
  }

  private static byte[] zip(String... names) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream out = new ZipOutputStream(bytes)) {
      for (String name : names) {
        out.putNextEntry(new ZipEntry(name));
        out.write(name.getBytes("UTF-8"));
      }
    }
    return bytes.toByteArray();
  }

  @Test
  public void givesTheEntriesInOrderAndClosesTheStreamAtTheEnd() throws Exception {
    Tracked in = new Tracked(new ByteArrayInputStream(zip("a.txt", "b/c.txt")));
    ZipStreamIterator it = new ZipStreamIterator(in);
    assertTrue(it.hasNext());
    assertTrue(it.hasNext());
    assertEquals("a.txt", it.next().getName());
    assertEquals("b/c.txt", it.next().getName());
    assertFalse(in.closed);
    assertFalse(it.hasNext());
    assertTrue(in.closed);
  }

  @Test
  public void aBrokenArchiveEndsTheIterationAndIsClosed() throws Exception {
    byte[] bytes = zip("a.txt");
    // A stored entry with its sizes in a trailing descriptor, which ZipInputStream refuses to read.
    bytes[8] = 0;
    Tracked in = new Tracked(new ByteArrayInputStream(bytes));
    assertFalse(new ZipStreamIterator(in).hasNext());
    assertTrue(in.closed);
  }
}
