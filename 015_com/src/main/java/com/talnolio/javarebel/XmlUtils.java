/*
 * Static helpers over XmlElement: parse reads a UTF-8 document, and the getters pass attribute
 * values and text content through StringUtils.trimToNull. The required variants turn a null result
 * into an IllegalStateException, and the child finders match on exact element name.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class XmlUtils {
  /** Parses an element from a UTF-8 encoded stream. */
  public static XmlElement parse(InputStream stream) throws XmlParseException, IOException {
    XmlElement config = new XmlElement();
    config.parseFromReader(new InputStreamReader(stream, Charset.forName("UTF-8")));
    return config;
  }

  public static String getText(XmlElement elem) {
    return StringUtils.trimToNull(elem.getContent());
  }

  public static String getChildText(XmlElement parent, String childName) {
    XmlElement child = findChild(parent, childName);
    return child != null ? getText(child) : null;
  }

  public static String getAttribute(XmlElement element, String name) {
    return StringUtils.trimToNull(element.getAttribute(name));
  }

  public static String getRequiredAttribute(XmlElement element, String name) {
    String v = getAttribute(element, name);
    if (v == null) {
      throw new IllegalStateException("Attribute '" + name + "' is required");
    }
    return v;
  }

  /**
   * Falls back to the element's text when the attribute lookup gives null; the exception still
   * names only the attribute, although the text was checked as well.
   */
  public static String getAttributeOrText(XmlElement elem, String name) {
    String v = getAttribute(elem, name);
    if (v == null) {
      v = getText(elem);
    }
    if (v == null) {
      throw new IllegalStateException("Attribute '" + name + "' is required");
    }
    return v;
  }

  public static XmlElement findChild(XmlElement parent, String childName) {
    for (Iterator iter = parent.getChildren().iterator(); iter.hasNext();) {
      XmlElement child = (XmlElement)iter.next();
      // Only the first child in getChildren order whose name equals childName is returned; a null
      // childName throws NullPointerException here.
      if (childName.equals(child.getName())) {
        return child;
      }
    }
    return null;
  }

  public static XmlElement[] findChildren(XmlElement parent, String childName) {
    List res = new ArrayList();
    for (Iterator iter = parent.getChildren().iterator(); iter.hasNext();) {
      XmlElement child = (XmlElement)iter.next();
      if (childName.equals(child.getName())) {
        res.add(child);
      }
    }
    // No match gives an empty array, never null.
    return (XmlElement[])res.toArray(new XmlElement[res.size()]);
  }

  public static XmlElement[] getChildren(XmlElement parent) {
    Collection c = parent.getChildren();
    return (XmlElement[])c.toArray(new XmlElement[c.size()]);
  }
}
