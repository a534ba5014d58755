/*
 * Holds the bean descriptor file name and its path inside a web archive's WEB-INF.
 */
package org.zeroturnaround.javarebel.weld;

/**
 * CDI constants.
 */
final class CDIConstants {

  public static final String BEAN_DESCRIPTOR_FILENAME = "beans.xml";

  public static final String BEANS_XML_LOCATION_IN_WAR = "WEB-INF/" + BEAN_DESCRIPTOR_FILENAME;

  private CDIConstants() {
  }

}
