package org.zeroturnaround.common.xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Reading and writing of DOM documents.
 */
public class XmlUtil {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(XmlUtil.class);

  private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(false);
    factory.setValidating(false);
    return factory.newDocumentBuilder();
  }

  /**
   * @return the parsed document, or <code>null</code> if the text is no well-formed XML.
   */
  public static Document loadXml(String xml) {
    try {
      return loadXmlWithErrors(xml);
    }
    catch (Exception e) {
      log.warn("Failed to parse XML", e);
      return null;
    }
  }

  public static Document loadXmlWithErrors(String xml) throws IOException, SAXException, ParserConfigurationException {
    return newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
  }

  /**
   * Parses a file, resolving its external entities with the given resolver.
   */
  public static Document loadXmlFile(File file, EntityResolver entityResolver) {
    try {
      DocumentBuilder builder = newDocumentBuilder();
      builder.setEntityResolver(entityResolver);
      return builder.parse(file);
    }
    catch (Exception e) {
      throw new IllegalStateException("Failed to parse " + file, e);
    }
  }

  public static Transformer getDefaultTransformer() {
    try {
      return TransformerFactory.newInstance().newTransformer();
    }
    catch (TransformerException e) {
      throw new IllegalStateException(e);
    }
  }

  public static void writeXml(Document document, OutputStream out, Transformer transformer) {
    try {
      transformer.transform(new DOMSource(document), new StreamResult(out));
    }
    catch (TransformerException e) {
      throw new IllegalStateException("Failed to write XML", e);
    }
  }

  public static void writeXmlFile(Document document, File file, Transformer transformer) {
    try {
      OutputStream out = new FileOutputStream(file);
      try {
        writeXml(document, out, transformer);
      }
      finally {
        out.close();
      }
    }
    catch (IOException e) {
      throw new IllegalStateException("Failed to write " + file, e);
    }
  }

  public static void debugNodes(List<Node> nodes) {
    if (!log.isDebugEnabled())
      return;
    for (Node node : nodes) {
      log.debug("Found node <{}>: {}", node.getNodeName(), node.getTextContent());
    }
  }

  /**
   * @return the XML written in one form that does not depend on its layout: without comments and
   * white space between elements, with text trimmed.
   */
  public static String convertXMLToTextToken(String xml) throws IOException, SAXException, ParserConfigurationException, TransformerException {
    Document document = loadXmlWithErrors(xml);
    normalize(document.getDocumentElement());
    Transformer transformer = getDefaultTransformer();
    transformer.setOutputProperty(OutputKeys.INDENT, "no");
    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    StringWriter writer = new StringWriter();
    transformer.transform(new DOMSource(document), new StreamResult(writer));
    return writer.toString();
  }

  private static void normalize(Node node) {
    NodeList children = node.getChildNodes();
    for (int i = children.getLength() - 1; i >= 0; i--) {
      Node child = children.item(i);
      switch (child.getNodeType()) {
        case Node.COMMENT_NODE:
          node.removeChild(child);
          break;
        case Node.TEXT_NODE:
          String text = child.getNodeValue().trim();
          if (text.length() == 0)
            node.removeChild(child);
          else
            child.setNodeValue(text);
          break;
        case Node.ELEMENT_NODE:
          normalize(child);
          break;
        default:
      }
    }
  }
}
