package com.talnolio.javarebel;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

public class XmlUtil {

  /**
   * Parses the given UTF-8 XML stream and returns it as {@link XmlDocument}.
   */
  public static XmlDocument parse(InputStream in) throws XmlParseException, IOException {
    XmlDocument doc = new XmlDocument();
    // The reader always decodes as UTF-8, whatever encoding the XML declaration names.
    doc.parse(new InputStreamReader(in, Charset.forName("UTF-8")));
    return doc;
  }
  
  /**
   * Returns the text content of the given element.
   */
  public static String getText(XmlDocument root) {
    return TextUtil.normalize(root.getContent());
  }
  
  /**
   * Returns the value of the attribute with the given <code>name</code> in the given element.
   */
  public static String getAttribute(XmlDocument root, String name) {
    return TextUtil.normalize(root.getAttribute(name));
  }
  
  /**
   * Returns the value of the required attribute with the given <code>name</code> in the given element.
   * Throws an {@link IllegalStateException} if no such attribute exists.
   */
  public static String getRequiredAttribute(XmlDocument root, String name) {
    String value = getAttribute(root, name);
    // A null from getAttribute counts as missing.
    if (value == null) {
      throw new IllegalStateException(new StringBuffer().append("Attribute '").append(name).append("' is required").toString());
    }
    return value;
  }
  
  /**
   * Returns the value of the attribute with the given <code>name</code> or the text content if no such attribute exists. 
   * Throws an {@link IllegalStateException} if neither was found.
   */
  public static String getAttributeOrText(XmlDocument root, String name) {
    String value = getAttribute(root, name);
    if (value == null) {
      value = getText(root);
    }
    // Reached only when both the attribute and the text are null; the message still names only the
    // attribute.
    if (value == null) {
      throw new IllegalStateException(new StringBuffer().append("Attribute '").append(name).append("' is required").toString());
    }
    return value;
  }
  
  /**
   * Returns first immediate child of <code>father</code> with the given <code>name</code>.
   */
  public static XmlDocument findChild(XmlDocument father, String name) {
    // name must not be null because it is the receiver of equals. Returns null when no child
    // matches.
    for (XmlDocument child : (Vector<XmlDocument>) father.getChildren()) {
      if (name.equals(child.getName())) {
        return child;
      }
    }
    return null;
  }
  
  /**
   * @return immediate children of <code>father</code> having <code>name</code>
   */
  public static XmlDocument[] findChildren(XmlDocument father, String name) {
    // Returns an empty array, never null, when nothing matches, and keeps the order of
    // getChildren.
    List children = new ArrayList();
    for (XmlDocument child : (Vector<XmlDocument>) father.getChildren()) {
      if (name.equals(child.getName())) {
        children.add(child);
      }
    }
    return (XmlDocument[]) children.toArray(new XmlDocument[children.size()]);
  }

  /**
   * @return all immediate children of <code>root</code>
   */
  public static XmlDocument[] getChildren(XmlDocument root) {
    // Raw collection: any element that is not an XmlDocument makes toArray throw
    // ArrayStoreException.
    Collection children = root.getChildren();
    return (XmlDocument[]) children.toArray(new XmlDocument[children.size()]);
  }
  
}
