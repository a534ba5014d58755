/*
 * Classifies an existing directory or archive file as EAR, WAR or JAR and reads the application
 * configuration and identifier for it. findApplicationId first gets the type, then looks up the
 * configuration with a flag that tells whether the location is a WAR, and returns its Id or null.
 * getEarModulePaths reads META-INF/application.xml from a directory or an archive and collects
 * module paths into an ordered set. getId logs what configuration was found for a source and
 * returns its Id.
 */
package com.talnolio.javarebel.live;

import com.talnolio.javarebel.hW;
import com.talnolio.javarebel.ln;
import com.talnolio.javarebel.ma;
import com.talnolio.javarebel.support.resource.conf.AppConf;
import com.talnolio.javarebel.support.resource.conf.AppConfUtil;
import com.talnolio.javarebel.support.resource.conf.Id;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Live Application utility class.
 */
public class LiveApplicationUtil {

  public static final String TYPE_JAR = "JAR";
  public static final String TYPE_WAR = "WAR";
  public static final String TYPE_EAR = "EAR";

  public static final String META_INF = "META-INF";
  public static final String WEB_INF = "WEB-INF";

  public static Id findApplicationId(File fh) {
    String appType = findApplicationType(fh);
    if (appType == null) {
      return null;
    }
    // Only a WAR sets the flag to true; EAR and JAR locations both pass false.
    AppConf conf = AppConfUtil.find(fh, TYPE_WAR.equals(appType));
    if (conf == null) {
      return null;
    }
    return conf.getId();
  }

  public static String findApplicationType(File fh) {
    if (fh == null || !fh.exists()) {
      return null;
    }
    // The checks run in order, so a directory with both META-INF/application.xml and WEB-INF is
    // reported as EAR. A location that matches neither falls back to JAR, so null is returned only
    // for a null or missing location.
    if (fh.isDirectory()) {
      File metaInf = new File(fh, META_INF);
      if (new File(metaInf, "application.xml").isFile()) {
        return TYPE_EAR;
      } else if (new File(fh, WEB_INF).isDirectory()) {
        return TYPE_WAR;
      } else {
        return TYPE_JAR;
      }
    } else {
      if (ma.a(fh, "META-INF/application.xml")) {
        return TYPE_EAR;
      } else if (ma.a(fh, "WEB-INF/")) {
        return TYPE_WAR;
      } else {
        return TYPE_JAR;
      }
    }
  }
  /**
   * A missing application.xml throws IllegalStateException rather than giving an empty set. fh
   * must not be null, since isDirectory is called on it directly.
   */
  public static Set getEarModulePaths(File fh) {
    byte[] applicationXml;
    if (fh.isDirectory()) {
      File metaInf = new File(fh, META_INF);
      File applicationXmlFile = new File(metaInf, "application.xml");
      if (!applicationXmlFile.isFile()) {
        throw new IllegalStateException("'application.xml' not found in '" + fh + "'.");
      }
      applicationXml = ln.a(applicationXmlFile);
    } else {
      applicationXml = ma.a_2(fh, "META-INF/application.xml");
      if (applicationXml == null) {
        throw new IllegalStateException("'application.xml' not found in '" + fh + "'.");
      }
    }
    return getEarModulePaths(applicationXml);
  }
  private static Set getEarModulePaths(byte[] applicationXml) {
    // LinkedHashSet keeps paths in the order they are added and drops duplicates.
    final Set modulePaths = new LinkedHashSet();
    k.a(applicationXml, new r(modulePaths));
    return modulePaths;
  }

  /**
   * Returns null both when no configuration is given and when the configuration has no Id; the two
   * cases differ only in how they are logged.
   */
  static Id getId(AppConf conf, Object source) {
    if (conf == null) {
      if (hW.isTraceEnabled()) {
        hW.trace("No '" + AppConf.FILENAME + "' found in '" + source + "'.");
      }
      return null;
    }
    if (hW.isEnabled()) {
      hW.log("Following '" + AppConf.FILENAME + "' found in '" + source + "': " + conf);
    }
    Id id = conf.getId();
    if (id == null) {
      if (hW.isEnabled()) {
        hW.log("No Id found in '" + AppConf.FILENAME + "' of '" + source + "'.");
      }
      return null;
    }
    return id;
  }
}
