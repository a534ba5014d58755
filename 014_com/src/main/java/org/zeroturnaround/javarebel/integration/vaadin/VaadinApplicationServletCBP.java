package org.zeroturnaround.javarebel.integration.vaadin;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.IntegrationFactory;

/**
 * Marks the platform as a partner platform when the Vaadin servlet class is processed.
 */
public class VaadinApplicationServletCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader cl, String className, byte[] b) {
    // Only a side effect: the class bytes are returned unchanged.
    IntegrationFactory.getInstance().setPartnerPlatform(true);
    return b;
  }

}
