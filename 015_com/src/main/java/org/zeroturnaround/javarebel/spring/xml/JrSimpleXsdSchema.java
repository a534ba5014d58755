/*
 * Declares access to a single XSD resource as a JrResource.
 */
package org.zeroturnaround.javarebel.spring.xml;

import org.zeroturnaround.javarebel.spring.JrResource;

public interface JrSimpleXsdSchema {

  public JrResource jrGetXsdResource();

}
