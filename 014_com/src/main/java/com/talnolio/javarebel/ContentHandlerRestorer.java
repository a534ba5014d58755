/*
 * SAX handler that ignores all content until the element that was open when it was installed ends.
 * It then puts previousHandler back on the parser's reader.
 */
package com.talnolio.javarebel;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class ContentHandlerRestorer extends DefaultHandler
{
  XmlContentHandler previousHandler;
  int depth;
  private final XmlParser parser;
  
  ContentHandlerRestorer(XmlParser parser, XmlContentHandler previousHandler)
  {
    this.parser = parser;
    this.previousHandler = previousHandler;
  }
  
  public void startElement(String uri, String localName, String qname, Attributes atts)
    throws SAXException
  {
    // depth counts elements opened since this handler took over. For <a><b/></a> installed after
    // <a>, b raises depth to 1 and its end lowers it to 0, so </a> then restores the previous
    // handler.
    this.depth += 1;
  }
  
  public void endElement(String uri, String localName, String qname)
    throws SAXException
  {
    // the skipped subtree is closed: hand control back to the previous handler
    if (this.depth == 0) {
      com.talnolio.javarebel.XmlParser.getSaxParser(this.parser).getXMLReader().setContentHandler(this.previousHandler);
    } else {
      this.depth -= 1;
    }
  }
}
