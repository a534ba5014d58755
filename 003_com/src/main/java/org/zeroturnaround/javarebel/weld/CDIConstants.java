/*
 * Holds the CDI bean descriptor file name and its path inside a WAR, "WEB-INF/beans.xml"; the
 * class cannot be instantiated.
 */
package org.zeroturnaround.javarebel.weld;

public final class CDIConstants {

  public static final String BEAN_DESCRIPTOR_FILENAME = "beans.xml";
  public static final String BEANS_XML_LOCATION_IN_WAR = "WEB-INF/" + BEAN_DESCRIPTOR_FILENAME;

  private CDIConstants() {}

}
