/*
 * Parses XML input streams into DOM documents with one shared factory and reads trimmed text and
 * attribute values from elements. The static block turns off external entities and external DTD
 * loading on that factory before any parse, and each parse2 call creates its own builder. The
 * plain getters return null when nothing is found, while the required variants throw
 * IllegalStateException instead.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Helpers for parsing XML and reading texts and attributes of DOM elements.
 */
public class XmlUtil
{
  private static final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

  static
  {
    // Keep external entities and DTDs from being loaded while parsing
    try
    {
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    }
    catch (ParserConfigurationException e)
    {
      // the parser does not know these features; its defaults stay
    }
  }

  public static Document parse2(InputStream in) throws ParserConfigurationException, SAXException, IOException
  {
    if (factory == null)
    {
      return null;
    }
    // A new builder per call, because DocumentBuilder instances are not meant to be shared between
    // threads.
    DocumentBuilder builder = factory.newDocumentBuilder();
    return builder.parse(in);
  }

  public static String getText(Element el)
  {
    String text = null;
    // Only the first child is read: an element with no children, or whose first child is an
    // element, yields null, and a leading comment node would return its content.
    Node node = el.getFirstChild();
    if (node != null)
    {
      String nodeValue = node.getNodeValue();
      if (nodeValue != null)
      {
        text = nodeValue.trim();
      }
    }
    return text;
  }

  public static String getChildText(Element el, String localName)
  {
    String text = null;
    // getElementsByTagName searches all descendants in document order, not only direct children;
    // the first match wins.
    NodeList parameterIds = el.getElementsByTagName(localName);
    if (parameterIds.getLength() > 0)
    {
      Element client = (Element)parameterIds.item(0);
      text = XmlUtil.getText(client);
    }
    return text;
  }

  public static String getAttribute(Element element, String attributeName)
  {
    String value = null;
    Attr attribute = element.getAttributeNode(attributeName);
    if (attribute != null)
    {
      value = attribute.getValue().trim();
    }
    return value;
  }

  public static String getRequiredAttribute(Element element, String attributeName)
  {
    String value = getAttribute(element, attributeName);
    if (value == null) throw new IllegalStateException("Attribute '" + attributeName + "' is required");
    return value;
  }

  public static String getAttributeOrText(Element element, String attributeName)
  {
    String value = getAttribute(element, attributeName);
    if (value == null)
    {
      value = getText(element);
    }
    // The message names the attribute even though the element text was also missing.
    if (value == null) throw new IllegalStateException("Attribute '" + attributeName + "' is required");
    return value;
  }
}
