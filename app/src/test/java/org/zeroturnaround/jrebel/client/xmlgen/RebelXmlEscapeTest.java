package org.zeroturnaround.jrebel.client.xmlgen;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

public class RebelXmlEscapeTest {

  @Test
  public void aDirectoryWithAnAmpersandGivesWellFormedXml() throws Exception {
    RebelXml xml = new RebelXml(RebelXml.Product.ECLIPSE);
    xml.addToClassPath(new RebelXml.Dir("/work/R&D/classes"));
    String text = xml.build();
    assertTrue(text, text.contains("<dir name=\"/work/R&amp;D/classes\">"));
    DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes("UTF-8")));
  }
}
