package com.talnolio.javarebel;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the modules of an application.xml and reports each to the sink: an EJB module to
 * logError, a Java module to logDebug and a web module to logWithContext(web-uri, context-root).
 */
public class ConfigParser {

  public static void parse(InputStream in, MessageSink sink) {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      NodeList modules = factory.newDocumentBuilder().parse(in).getElementsByTagName("module");
      for (int i = 0; i < modules.getLength(); i++) {
        Element module = (Element) modules.item(i);
        String ejb = text(module, "ejb");
        String java = text(module, "java");
        String web = text(module, "web-uri");
        if (ejb != null) sink.logError(ejb);
        else if (java != null) sink.logDebug(java);
        else if (web != null) sink.logWithContext(web, text(module, "context-root"));
      }
    } catch (Exception e) {
      throw new RuntimeException("Could not parse application.xml", e);
    } finally {
      StreamUtil.closeQuietly(in);
    }
  }

  private static String text(Element parent, String tag) {
    NodeList l = parent.getElementsByTagName(tag);
    return l.getLength() == 0 ? null : l.item(0).getTextContent().trim();
  }
}
