/*
 * Static helpers over XmlElement that parse a UTF-8 stream into an element tree, read attribute
 * and text values trimmed so blank ones count as absent, and select child elements by name.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

/**
 * Provides useful methods for working with XmlElement(s).
 * @see XmlElement
 */
public class XmlElements {

  public static XmlElement parseXml(InputStream in) throws XmlParseException, IOException {
    XmlElement xml = new XmlElement();
    xml.parseFromReader(new InputStreamReader(in, Charset.forName("UTF-8")));
    return xml;
  }

  /**
   * Whitespace-only content yields null, which getAttributeOrText relies on to fall back or fail.
   */
  public static String getText(XmlElement xml) {
    return StringUtils.trimToNull(xml.getContent());
  }

  public static String getAttribute(XmlElement xml, String attrName) {
    return StringUtils.trimToNull(xml.getAttribute(attrName));
  }

  public static String getRequiredAttribute(XmlElement xml, String attrName) {
    String attrValue = getAttribute(xml, attrName);
    if (attrValue == null) {
      throw new IllegalStateException("Attribute '" + attrName + "' is required");
    }
    return attrValue;
  }

  /**
   * A non-blank attribute wins. The exception names only the attribute even when the text was
   * blank too, for example <port> </port> with no port attribute.
   */
  public static String getAttributeOrText(XmlElement xml, String attrName) {
    String attrValue = getAttribute(xml, attrName);
    if (attrValue == null) {
      attrValue = getText(xml);
    }
    if (attrValue == null) {
      throw new IllegalStateException("Attribute '" + attrName + "' is required");
    }
    return attrValue;
  }

  /**
   * Returns the first child whose name matches exactly, or null if none does; a null name throws
   * NullPointerException.
   */
  public static XmlElement findChild(XmlElement xml, String name) {
    for (XmlElement child : (Vector<XmlElement>) xml.getChildren()) {
      if (name.equals(child.getName())) return child;
    }
    return null;
  }

  /**
   * Matches keep document order, and a name with no match gives an empty array, never null.
   */
  public static XmlElement[] findChildren(XmlElement xml, String name) {
    List list = new ArrayList();
    for (XmlElement child : (Vector<XmlElement>) xml.getChildren()) {
      if (name.equals(child.getName())) list.add(child);
    }
    XmlElement[] array = new XmlElement[list.size()];
    return (XmlElement[]) list.toArray(array);
  }

  public static XmlElement[] getChildren(XmlElement xml) {
    Collection children = xml.getChildren();
    XmlElement[] array = new XmlElement[children.size()];
    return (XmlElement[]) children.toArray(array);
  }

}
