/*
 * Installs two reload listeners when the class is initialized. One looks each reloaded class up in
 * ObjectStreamClass inside a named monitor. The other, added only when RepositoryId and its static
 * classToRepStr field are present, is a ClassCacheRemover over that field's value.
 * isClearObjectStreamClass reports MonitorUtil.isActive for the same monitor key.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;

import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

/**
 * Handles removal from ObjectStreamClass's entries of reloaded classes.
 */
public class ObjectStreamCacheHandler {
  static final RebelLogger logger = RebelLogger.getInstance("Core");

  /**
   * The key joins this class's identity string with a suffix, so the listener and
   * isClearObjectStreamClass share one monitor name.
   */
  static final String objectStreamCacheKey = org.zeroturnaround.javarebel.integration.util.MiscUtil.identityToString(ObjectStreamCacheHandler.class) + "ObjectStreamCache";

  private static final String repositoryIdClassName = "com.sun.corba.se.impl.util.RepositoryId";
  private static final String classToRepStrFieldName = "classToRepStr";

  static {
    registerClassListener();
    registerMapCleaner();
  }

  private static void registerClassListener() {
    ReloaderFactory.getInstance().addClassReloadListener(new ObjectStreamCacheListener());
  }

  public static boolean isClearObjectStreamClass() {
    return MonitorUtil.isActive(objectStreamCacheKey);
  }

  /**
   * Registers a listener that removes reloaded classes from RepositoryId's classToRepStr cache, if present.
   */
  private static void registerMapCleaner() {
    Class repositoryIdClass;

    // A missing class or field is only logged at info level and the cleaner is skipped; any other
    // failure while reading the field is logged as an error.
    try {
      repositoryIdClass = Class.forName(repositoryIdClassName);
    } catch (ClassNotFoundException e) {
      logger.info("Not found: {}", repositoryIdClassName);
      return;
    }

    Field classField;
    try {

      classField = repositoryIdClass.getDeclaredField(classToRepStrFieldName);
    } catch (NoSuchFieldException e) {
      logger.info("Not found: {}.{}", repositoryIdClassName, classToRepStrFieldName);
      return;
    }

    try {
      classField.setAccessible(true);
      Object fieldValue = classField.get(null);
      ReloaderFactory.getInstance().addClassReloadListener(new ClassCacheRemover(fieldValue));
    } catch (Exception t) {
      logger.error(null, t);
    }
  }

}
