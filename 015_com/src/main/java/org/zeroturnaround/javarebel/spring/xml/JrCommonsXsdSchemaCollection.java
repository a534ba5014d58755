/*
 * Declares resetting schemas and listing XSD resources as JrResource objects.
 */
package org.zeroturnaround.javarebel.spring.xml;

import java.util.List;

import org.zeroturnaround.javarebel.spring.JrResource;

public interface JrCommonsXsdSchemaCollection {

  public void jrResetSchemas();

  public List<JrResource> jrGetXsdResources();

}
