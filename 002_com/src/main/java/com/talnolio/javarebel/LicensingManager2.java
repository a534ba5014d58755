/*
 * Methods a licensing manager offers: deciding reloads for a set of classes, class path
 * registration, a start notification, and getting or setting a LicenseRecord.
 */
package com.talnolio.javarebel;

import java.util.Set;

public interface LicensingManager2 {

  boolean allowReload(Set<ClassReloadDto> reloads);

  void registerClassPath(String classPath);

  void notifyStarted();

  LicenseRecord getState();

  void setState(LicenseRecord state);

}
