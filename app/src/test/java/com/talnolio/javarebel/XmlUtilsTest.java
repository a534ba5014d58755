package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class XmlUtilsTest {

  private static XmlElement parse(String xml) throws Exception {
    return XmlUtils.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
  }

  @Test
  public void aRebelXmlEntryIsNamedByItsAttributeOrItsText() throws Exception {
    XmlElement root = parse("<application><classpath>"
        + "<dir name=' /work/a '>ignored</dir><dir>\n  /work/b\n</dir><jar/>"
        + "</classpath></application>");
    XmlElement[] entries = XmlUtils.getChildren(XmlUtils.findChild(root, "classpath"));
    assertEquals(3, entries.length);
    assertEquals("/work/a", XmlUtils.getAttributeOrText(entries[0], "name"));
    assertEquals("/work/b", XmlUtils.getAttributeOrText(entries[1], "name"));
    assertEquals(2, XmlUtils.findChildren(XmlUtils.findChild(root, "classpath"), "dir").length);
    assertNull(XmlUtils.findChild(root, "web"));
    try {
      XmlUtils.getAttributeOrText(entries[2], "name");
      fail("an entry without a name was accepted");
    } catch (IllegalStateException expected) {
    }
  }

  @Test
  public void aBrokenDocumentNamesTheLineOfTheFault() throws Exception {
    try {
      parse("<application>\n<classpath>\n</application>");
      fail("a broken document was read");
    } catch (XmlParseException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("line 3"));
    }
  }
}
