/*
 * Represents an XML element as a list of its children, where each child is either a nested
 * XmlElement or a String of text. parseFromReader drives a SAX parser whose handler builds the
 * tree through add, which merges adjacent text into one string. The root's fields are then moved
 * into this object. Read methods look up children by name and attributes by name, build a slash
 * path from the parents, and write the tree back out as XML text.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.io.Reader;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlElement extends AbstractList
{
  XmlElement parent;
  /**
   * Null until the first add and again after clear. size and get treat null as empty, and
   * appendXml writes a null list as a self-closing tag.
   */
  private ArrayList children;
  private String name;
  private NameValuePair[] attributes;
  /**
   * True when the last add was text, so the next text is appended to the last child instead of
   * becoming a new one.
   */
  private boolean lastAddedText = false;
  /**
   * Cached by getPath and cleared when parseFromReader replaces this element's contents.
   */
  private String path;
  
  XmlElement(XmlElement parent, String name, Attributes atts)
  {
    this.parent = parent;
    this.name = name;
    if (atts != null) {
      this.attributes = new NameValuePair[atts.getLength()];
      for (int i = 0; i < atts.getLength(); i++) {
        String localName = atts.getLocalName(i);
        // An empty or missing local name falls back to the qualified name.
        if ((localName == null) || (localName.equals(""))) {
          localName = atts.getQName(i);
        }
        this.attributes[i] = new NameValuePair(localName, atts.getValue(i));
      }
    }
  }
  
  /**
   * An empty element; parseFromReader fills it with the root element of a document.
   */
  public XmlElement()
  {
  }
  
  /**
   * Reads a whole document and makes this element its root: name, attributes, and the child
   * elements and text in document order.
   */
  public void parseFromReader(Reader reader)
    throws IOException, XmlParseException
  {
    // A one-element array lets the anonymous handler hand the root element back to this method.
    final XmlElement[] root = new XmlElement[1];
    DefaultHandler handler = new DefaultHandler() {
      private XmlElement current;
      
      public void startElement(String uri, String localName, String qName, Attributes atts)
      {
        String n = ((localName == null) || (localName.equals(""))) ? qName : localName;
        XmlElement el = new XmlElement(this.current, n, atts);
        if (this.current == null) {
          root[0] = el;
        } else {
          this.current.add(el);
        }
        this.current = el;
      }
      
      public void endElement(String uri, String localName, String qName)
      {
        // Steps back up the tree. Each element's parent was set when it was created, so no
        // separate stack is needed.
        this.current = this.current.parent;
      }
      
      public void characters(char[] ch, int start, int length)
      {
        if (this.current != null) {
          // Text outside any element has nowhere to go and is dropped. SAX may split one run of
          // text over several calls, and add merges the pieces.
          this.current.add(new String(ch, start, length));
        }
      }
    };
    try {
      SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(reader), handler);
    }
    catch (SAXParseException e) {
      // A parse error keeps its line number. Any other SAX error is reported with -1.
      throw new XmlParseException(e.getLineNumber(), e.getMessage());
    }
    catch (SAXException e) {
      throw new XmlParseException(-1, e.getMessage());
    }
    catch (ParserConfigurationException e) {
      throw new IllegalStateException(e);
    }
    // The root's children still point to r as their parent, so the loop below repoints them to
    // this object.
    XmlElement r = root[0];
    this.name = r.name;
    this.attributes = r.attributes;
    this.children = r.children;
    this.lastAddedText = r.lastAddedText;
    this.path = null;
    for (int i = 0; i < size(); i++) {
      if ((get(i) instanceof XmlElement)) {
        ((XmlElement)get(i)).parent = this;
      }
    }
  }
  
  /**
   * The direct text of this element, without that of its child elements; null when it has none.
   */
  public String getContent()
  {
    StringBuffer sb = null;
    // Joins all text children in order. For example, children "a", <b/>, "c" give "ac".
    for (int i = 0; i < size(); i++) {
      Object o = get(i);
      if ((o instanceof String)) {
        if (sb == null) {
          sb = new StringBuffer();
        }
        sb.append((String)o);
      }
    }
    return sb == null ? null : sb.toString();
  }
  
  /**
   * The child elements in document order, without the text between them.
   */
  public Vector getChildren()
  {
    Vector result = new Vector();
    for (int i = 0; i < size(); i++) {
      if ((get(i) instanceof XmlElement)) {
        result.add(get(i));
      }
    }
    return result;
  }
  
  public XmlElement getParent()
  {
    return this.parent;
  }
  
  public String getName()
  {
    return this.name;
  }
  
  public String getPath()
  {
    if (this.path == null)
      if ((getParent() == null) || (getParent().getName() == null)) {
        // A parent with a null name, such as an empty XmlElement, counts as no parent. For
        // example, root a with child b gives /a/b for b.
        this.path = ("/" + this.name);
      } else {
        this.path = (getParent().getPath() + "/" + this.name);
      }
    return this.path;
  }
  
  public NameValuePair[] getAttributes()
  {
    return this.attributes;
  }
  
  public String getAttribute(String attName)
  {
    return getAttribute(attName, null);
  }
  
  public String getAttribute(String attName, String defaultValue)
  {
    if ((this.attributes == null) || (attName == null)) {
      return defaultValue;
    }
    // The first matching attribute wins. A null name or no attributes gives defaultValue.
    for (int i = 0; i < this.attributes.length; i++) {
      if (attName.equals(this.attributes[i].getName())) {
        return this.attributes[i].getValue();
      }
    }
    return defaultValue;
  }
  
  public int size()
  {
    if (this.children != null) {
      return this.children.size();
    }
    return 0;
  }
  
  public Object get(int index)
  {
    if (this.children != null) {
      return this.children.get(index);
    }
    return null;
  }
  
  public XmlElement getChild(String name)
  {
    if (this.children != null) {
      for (int i = 0; i < this.children.size(); i++) {
        Object o = this.children.get(i);
        if ((o instanceof XmlElement)) {
          XmlElement el = (XmlElement)o;
          // name must not be null. Only the first matching child is returned.
          if (name.equals(el.name)) {
            return el;
          }
        }
      }
    }
    return null;
  }
  
  public void add(int index, Object element)
  {
    if (this.children == null) {
      this.children = new ArrayList();
    }
    if ((element instanceof String)) {
      // consecutive text chunks are merged into the last child
      if (this.lastAddedText) {
        // When merging, index is not used: the text always goes onto the last child.
        int twoSiblingsAgoIndex = this.children.size() - 1;
        String oldText = (String)this.children.get(twoSiblingsAgoIndex);
        this.children.set(twoSiblingsAgoIndex, oldText + (String)element);
      } else {
        this.children.add(index, element);
      }
      this.lastAddedText = true;
    } else {
      this.lastAddedText = false;
      this.children.add(index, element);
    }
  }
  
  public void clear()
  {
    if (this.children != null) {
      this.children.clear();
    }
    // Dropping the list instead of only emptying it makes appendXml write this element as
    // self-closing.
    this.children = null;
  }
  
  public String getChildText(String tag, boolean deep, boolean trim)
  {
    XmlElement e = getChild(tag);
    if (e == null) {
      return null;
    }
    // Returns null when no child has that tag, and trimming applies only to text that was found.
    String s = e.toXml(deep);
    if ((s != null) && (trim)) {
      s = s.trim();
    }
    return s;
  }
  
  public synchronized String toString()
  {
    return toXml(true);
  }
  
  public synchronized String toXml(boolean writeTag)
  {
    StringBuffer sb = new StringBuffer();
    synchronized (sb) {
      appendXml(sb, writeTag);
      return sb.toString();
    }
  }
  
  public synchronized String toTrimmedXml(boolean writeTag, boolean trimmed)
  {
    String s = toXml(writeTag);
    if ((s != null) && (trimmed)) {
      s = s.trim();
    }
    return s;
  }
  
  private synchronized void appendXml(StringBuffer sb, boolean writeTag)
  {
    // writeTag is passed down to every child, so false drops tags at all levels and leaves only
    // the text of the whole subtree.
    if (writeTag) {
      sb.append("<");
      sb.append(this.name);
      if (this.attributes != null) {
        for (int i = 0; i < this.attributes.length; i++) {
          sb.append(' ');
          sb.append(this.attributes[i].getName());
          sb.append("=\"");
          sb.append(this.attributes[i].getValue());
          sb.append("\"");
        }
      }
    }
    if (this.children != null) {
      if (writeTag) {
        sb.append(">");
      }
      for (int i = 0; i < this.children.size(); i++) {
        Object o = this.children.get(i);
        if (o != null) {
          if ((o instanceof XmlElement)) {
            ((XmlElement)o).appendXml(sb, writeTag);
          } else {
            sb.append(o.toString());
          }
        }
      }
      if (writeTag) {
        sb.append("</");
        sb.append(this.name);
        sb.append(">");
      }
    } else if (writeTag) {
      // Only a missing child list (never added to, or cleared) gives <name .../>. An empty list
      // still writes opening and closing tags.
      sb.append("/>");
    }
  }
  
  public Iterator getChildren(String tagName)
  {
    // The iterator reads the child list live, so changes made during iteration are seen.
    return new ChildIterator(this, tagName);
  }
  
  static ArrayList getChildList(XmlElement el)
  {
    return el.children;
  }
  
  static String getElementName(XmlElement el)
  {
    return el.name;
  }
}
