package org.zeroturnaround.javarebel.util;

import java.io.IOException;
import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Answers every external entity request, DTDs included, with empty content, so a SAX parser reads
 * nothing from the given public or system id.
 */
public class IgnoreDtdEntityResolver implements EntityResolver {
  
  @Override
  public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
    return new InputSource(new StringReader(""));
  }

}
