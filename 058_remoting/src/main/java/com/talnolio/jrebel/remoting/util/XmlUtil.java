package com.talnolio.jrebel.remoting.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import nanoxml.XMLElement;

/** Helpers over NanoXML Lite elements. */
public final class XmlUtil {

  private XmlUtil() {
  }

  public static XMLElement parse(InputStream is) throws IOException {
    XMLElement root = new XMLElement();
    root.parseFromReader(new InputStreamReader(is, "UTF-8"));
    return root;
  }

  /** The first child with the given name, or null. */
  public static XMLElement getChildElement(XMLElement parent, String name) {
    XMLElement[] children = getChildElements(parent, name);
    return children.length > 0 ? children[0] : null;
  }

  public static XMLElement[] getChildElements(XMLElement parent, String name) {
    List<XMLElement> result = new ArrayList<XMLElement>();
    for (Object child : parent.getChildren()) {
      XMLElement el = (XMLElement) child;
      if (name.equals(el.getName())) {
        result.add(el);
      }
    }
    return result.toArray(new XMLElement[result.size()]);
  }

  /** The attribute value as text, or null when the element lacks it. */
  public static String getAttribute(XMLElement element, String name) {
    Object value = element.getAttribute(name);
    return value == null ? null : value.toString();
  }
}
