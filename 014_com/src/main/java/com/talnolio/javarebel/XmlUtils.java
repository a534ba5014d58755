/*
 * Reads XML from a UTF-8 stream into an XmlElement2 tree and offers lookups on it. Looked-up text
 * and attributes pass through StringUtils.emptyToNull. The required variants throw
 * IllegalStateException on null.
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

public class XmlUtils {

  public static XmlElement2 parse(InputStream stream)
          throws XmlException, IOException {
    XmlElement2 config = new XmlElement2();
    config.read(new InputStreamReader(stream, Charset.forName("UTF-8")));
    return config;
  }

  public static String text(XmlElement2 elem) {
    return StringUtils.emptyToNull(elem.getText());
  }

  /**
   * Looks up a child element, not an XML attribute, and returns its text. Returns null when no
   * child has that name.
   */
  public static String attributeValue(XmlElement2 parent, String attributeName) {
    XmlElement2 attribute = findChild(parent, attributeName);
    return attribute == null ? null : text(attribute);
  }

  /**
   * Reads an attribute of el, not child text.
   */
  public static String childText(XmlElement2 el, String childName) {
    return StringUtils.emptyToNull(el.getAttribute(childName));
  }

  public static String requiredAttribute(XmlElement2 el, String attr) {
    String val = childText(el, attr);
    if (val == null) {
      throw new IllegalStateException("Attribute '" + attr + "' is required");
    }
    return val;
  }

  /**
   * Tries the attribute first, then the element's own text; the exception names only the
   * attribute.
   */
  public static String attributeOrText(XmlElement2 el, String attr) {
    String val = childText(el, attr);
    if (val == null) {
      val = text(el);
    }
    if (val == null) {
      throw new IllegalStateException("Attribute '" + attr + "' is required");
    }
    return val;
  }

  public static XmlElement2 findChild(XmlElement2 elem, String name) {
    // Returns the first matching child in getChildren order, or null. name must be non-null, as it
    // receives equals.
    for (XmlElement2 c : (Vector<XmlElement2>) elem.getChildren()) {
      if (name.equals(c.getName())) {
        return c;
      }
    }
    return null;
  }

  /**
   * Collects every matching child in order; no match gives an empty array.
   */
  public static XmlElement2[] findChildren(XmlElement2 elem, String name) {
    List<XmlElement2> children = new ArrayList();
    for (XmlElement2 c : (Vector<XmlElement2>) elem.getChildren()) {
      if (name.equals(c.getName())) {
        children.add(c);
      }
    }
    return children.toArray(new XmlElement2[children.size()]);
  }

  /**
   * Copies all children, whatever their names.
   */
  public static XmlElement2[] children(XmlElement2 elem) {
    Collection<XmlElement2> children = elem.getChildren();
    return children.toArray(new XmlElement2[children.size()]);
  }
}
