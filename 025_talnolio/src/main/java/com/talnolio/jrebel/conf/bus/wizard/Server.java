/*
 * Declares every server choice as a shared Item constant and groups them into three arrays, one
 * per Java version family. WizardStateImpl.getServersAvailable hands out one of these arrays based
 * on the current Java version. Several choices exist as two constants, one per family, with the
 * same first argument. Whether such a pair counts as equal depends on Item.equals, which
 * WizardStateImpl uses for all of its comparisons.
 */
package com.talnolio.jrebel.conf.bus.wizard;

import com.talnolio.jrebel.conf.bus.Item;

public interface Server {

  /**
   * Shares its first argument with TOMCAT_JAVA15 but has a different second one, and only this one
   * is in ALL_V14.
   */
  Item TOMCAT_JAVA14 = new Item("tomcat", "Tomcat 4.x, 5.0.x");
  
  Item TOMCAT_JAVA15 = new Item("tomcat", "Tomcat 4.x, 5.x, 6.x");
  
  Item TCAT_JAVA15 = new Item("tcat", "MuleSoft TCat");
  
  Item GERONIMO_JAVA15 = new Item("geronimo", "Apache Geronimo");
  
  /**
   * Built with exactly the same arguments as JBOSS400_JAVA15 yet is a separate object; ALL_V14
   * holds this one and ALL_V15 the other.
   */
  Item JBOSS400_JAVA14 = new Item("jboss400", "JBoss 4.0.0");
  
  Item JBOSS400_JAVA15 = new Item("jboss400", "JBoss 4.0.0");
  
  Item JBOSS_JAVA14 = new Item("jboss", "JBoss 4.x (except 4.0.0)");
  
  Item JBOSS_JAVA15 = new Item("jboss", "JBoss 4.x (except 4.0.0), 5.x, 6.x, 7.x");
  
  Item GLASSFISH = new Item("glassfish", "Glassfish 2.x, 3.x");
  
  Item JETTY_JAVA14 = new Item("jetty", "Jetty 5.x, 6.x");
  
  Item JETTY_JAVA15 = new Item("jetty", "Jetty 5.x, 6.x, 7.x");
  
  /**
   * The explicit public static final changes nothing, since every interface field carries those
   * modifiers implicitly.
   */
  public static final Item MAVEN_JETTY_PLUGIN = new Item("mavenjetty", "Maven Jetty Plugin");
  
  Item ORACLE_APP_SERVER_9 = new Item("oracle9", "Oracle Application Server 9.x");

  Item ORACLE_APP_SERVER_10 = new Item("oracle10", "Oracle Application Server 10.x");

  Item WEBLOGIC_JAVA14 = new Item("weblogic", "Oracle Weblogic 7.x, 8.x");
  
  Item WEBLOGIC_JAVA15 = new Item("weblogic", "Oracle Weblogic 9.x, 10.x");
  
  /**
   * Listed only in ALL_IBM.
   */
  Item WEBSPHERE = new Item("was", "IBM Websphere 6.0.x, 6.1.x, 7.x");
  
  Item RESIN_30 = new Item("resin30", "Resin 3.0");
  
  Item RESIN_31_PLUS = new Item("resin", "Resin 3.1 or later");
  
  Item NETWEAVER_70 = new Item("sap70", "SAP NetWeaver 7.0.x");

  Item NETWEAVER_71 = new Item("sap71", "SAP NetWeaver 7.1.x");

  Item SPRINGSOURCE_DM_SERVER = new Item("springdm", "SpringSource dm Server (Eclipse Virgo)");
  
  Item SPRINGSOURCE_TC_SERVER = new Item("springtc", "SpringSource tc Server");
  
  Item GOOGLE_APP_ENGINE = new Item("gae", "Google App Engine 1.x");
  
  Item GWT = new Item("gwt", "Google Web Toolkit");
  
  Item JRUN_JAVA14 = new Item("jrun", "Adobe JRun 4");

  Item JRUN_JAVA15 = new Item("jrun", "Adobe JRun 4");

  Item WAS_CE_JAVA15 = new Item("wasce", "IBM WebSphere AS CE");

  Item OTHER = new Item("other", "Other");
  
  Item STANDALONE = new Item("standalone", "Standalone Application");

  /**
   * The same object as TOMCAT_JAVA15, not a copy; WizardStateImpl starts its server field with it,
   * and it appears in ALL_V15 only.
   */
  Item DEFAULT = TOMCAT_JAVA15;

  /**
   * Has 22 entries; getServersAvailable returns this array itself for JavaVersion.V15_PLUS, so a
   * write into it changes it for every caller.
   */
  Item[] ALL_V15 = new Item[] { TOMCAT_JAVA15, TCAT_JAVA15, GERONIMO_JAVA15, JBOSS400_JAVA15, JBOSS_JAVA15, GLASSFISH, JETTY_JAVA15, MAVEN_JETTY_PLUGIN, ORACLE_APP_SERVER_9, ORACLE_APP_SERVER_10, WEBLOGIC_JAVA15, WAS_CE_JAVA15, RESIN_30, RESIN_31_PLUS, NETWEAVER_71, SPRINGSOURCE_DM_SERVER, SPRINGSOURCE_TC_SERVER, GOOGLE_APP_ENGINE, GWT, JRUN_JAVA15, OTHER, STANDALONE };

  /**
   * Has 11 entries, for JavaVersion.V14; unlike ALL_V15 it has no OTHER, and it is the only list
   * holding NETWEAVER_70.
   */
  Item[] ALL_V14 = new Item[] { TOMCAT_JAVA14, JBOSS400_JAVA14, JBOSS_JAVA14, JETTY_JAVA14, MAVEN_JETTY_PLUGIN, ORACLE_APP_SERVER_9, ORACLE_APP_SERVER_10, WEBLOGIC_JAVA14, RESIN_30, NETWEAVER_70, STANDALONE };
  
  /**
   * Returned for JavaVersion.IBM and holds just WEBSPHERE and OTHER.
   */
  Item[] ALL_IBM = new Item[] { WEBSPHERE, OTHER };
  
}
