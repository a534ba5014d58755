/*
 * Reads an application descriptor XML file and reports what it finds to a ModuleVisitor as a
 * series of callbacks. parse checks the file and builds a DOM. readModules then passes the root's
 * display name and description to the visitor and walks every module element in document order.
 * For each module, readModule picks a single kind and hands the element to the reader for that
 * kind. Parse and processing failures are echoed and logged rather than thrown, so callers only
 * get an exception when the file is missing.
 */
package com.talnolio.javarebel.live;

import com.talnolio.javarebel.RebelLogger;
import com.talnolio.javarebel.XmlUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

public class ApplicationXmlReader {
  private static final RebelLogger LOG = RebelLogger.getInstance("Core");


  /**
   * Throws only when the path is not a regular file; every later failure, including a null
   * document from XmlUtil, ends in the catch block, so the visitor may already have received some
   * callbacks when an error stops the walk.
   */
  public static void parse(File file, ModuleVisitor visitor) {
    if (!file.isFile()) {
      throw new IllegalArgumentException("File '" + file + "' not found");
    }
    BufferedInputStream bis = null;
    try {
      bis = new BufferedInputStream(new FileInputStream(file));
      Document doc = XmlUtil.parse2(bis);
      if (doc == null) {
        throw new IllegalStateException("XML parser is not available");
      }
      readModules(doc, visitor);
    } catch (Exception e) {
      // Malformed XML produces a one-line message with the parser's text, while any other
      // exception is echoed in full with a stack trace.
      if (e instanceof SAXParseException) {
        RebelLogger.echo("JRebel: Error! Failed to read '" + file + "': " + e.getMessage());
        LOG.error(e);  
      } else {
        RebelLogger.echo("JRebel: Error! Failed to process '" + file + "':");
        LOG.errorEcho(e);
        e.printStackTrace();
      }
    } finally {
      // bis stays null when opening the FileInputStream threw, and then there is nothing to close.
      if (bis != null) {
        try {
          bis.close();
        } catch (Exception e) {
          LOG.error(e);
        }
      }
    }
  }

  private static void readModules(Document doc, ModuleVisitor visitor) {
    Element root = doc.getDocumentElement();
    visitor.setDisplayName(XmlUtil.getChildText(root, "display-name"));
    visitor.setDescription(XmlUtil.getChildText(root, "description"));
    // getElementsByTagName matches module elements at any depth, not only direct children of the
    // root.
    NodeList nodes = root.getElementsByTagName("module");
    for (int i = 0; i < nodes.getLength(); i++) {
      readModule((Element) nodes.item(i), visitor);
    }
  }

  private static void readModule(Element module, ModuleVisitor visitor) {
    // Kinds are tried in the fixed order ejb, java, web, and only the first match counts, so a
    // module holding both ejb and web is reported as ejb alone; a module with none of the three
    // gives no callback.
    NodeList ejbNodes = module.getElementsByTagName("ejb");
    if (ejbNodes.getLength() > 0) {
      readEjbModule((Element) ejbNodes.item(0), visitor);
      return;
    }
    NodeList javaNodes = module.getElementsByTagName("java");
    if (javaNodes.getLength() > 0) {
      readJavaModule((Element) javaNodes.item(0), visitor);
      return;
    }
    NodeList webNodes = module.getElementsByTagName("web");
    if (webNodes.getLength() > 0) {
      readWebModule((Element) webNodes.item(0), visitor);
    }
  }

  private static void readEjbModule(Element module, ModuleVisitor visitor) {
    visitor.visitEjb(XmlUtil.getText(module));
  }

  private static void readJavaModule(Element module, ModuleVisitor visitor) {
    visitor.visitJava(XmlUtil.getText(module));
  }

  /**
   * Unlike the ejb and java readers, which pass the element's own text, a web module is described
   * by the texts of its web-uri and context-root children.
   */
  private static void readWebModule(Element module, ModuleVisitor visitor) {
    visitor.visitWeb(XmlUtil.getChildText(module, "web-uri"),
                     XmlUtil.getChildText(module, "context-root"));
  }

}
