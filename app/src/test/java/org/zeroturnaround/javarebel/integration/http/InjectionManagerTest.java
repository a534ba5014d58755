package org.zeroturnaround.javarebel.integration.http;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InjectionManagerTest {

  private static String writeChars(InjectionManager im, String... chunks) throws Exception {
    StringBuilder out = new StringBuilder();
    for (String chunk : chunks) {
      char[] res = im.write(chunk.toCharArray(), 0, chunk.length());
      out.append(res == null ? chunk : new String(res));
    }
    return out.toString();
  }

  private static String writeBytes(InjectionManager im, String... chunks) throws Exception {
    StringBuilder out = new StringBuilder();
    for (String chunk : chunks) {
      byte[] res = im.write(chunk.getBytes("UTF-8"), 0, chunk.length());
      out.append(res == null ? chunk : new String(res, "UTF-8"));
    }
    return out.toString();
  }

  @Test
  public void heldCharsAreKeptWhenTheNextChunkStartsAnotherPartialTag() throws Exception {
    InjectionManager im = new InjectionManager("<x/>", null);
    assertEquals("abc</boxx<x/></body>", writeChars(im, "abc</bo", "xx</b", "ody>"));
  }

  @Test
  public void heldBytesAreKeptWhenTheNextChunkStartsAnotherPartialTag() throws Exception {
    InjectionManager im = new InjectionManager("<x/>", null);
    assertEquals("abc</boxx<x/></body>", writeBytes(im, "abc</bo", "xx</b", "ody>"));
  }
}
