/*
 * Binds the bundled SLF4J API to one logger factory created with the singleton;
 * getLoggerFactoryClassStr reports the factory's class name, which the static initializer resolves
 * by loading that class.
 */
package com.talnolio.jrebel.bundled.org.slf4j.impl;

import com.talnolio.javarebel.JavaRebelLoggerFactory;
import com.talnolio.jrebel.bundled.org.slf4j.ILoggerFactory;

public final class StaticLoggerBinder {
   private static final StaticLoggerBinder SINGLETON = new StaticLoggerBinder();
   public static String REQUESTED_API_VERSION = "1.6";
   private static final String loggerFactoryClassStr;
   private final ILoggerFactory loggerFactory;

   public static StaticLoggerBinder getSingleton() {
      return SINGLETON;
   }

   private StaticLoggerBinder() {
      this.loggerFactory = new JavaRebelLoggerFactory();
   }

   public ILoggerFactory getLoggerFactory() {
      return this.loggerFactory;
   }

   public String getLoggerFactoryClassStr() {
      return loggerFactoryClassStr;
   }

   static Class jrSdkLoggerFactoryClass;

   static Class loadClass(String name) {
      try {
         return Class.forName(name);
      } catch (ClassNotFoundException e) {
         // A missing factory class becomes a NoClassDefFoundError carrying the lookup failure as
         // its cause, so class initialization fails instead of yielding null.
         throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
      }
   }

   static {
      // Loads the factory class by name, caches it in jrSdkLoggerFactoryClass and keeps only its
      // name.
      loggerFactoryClassStr = (jrSdkLoggerFactoryClass == null?(jrSdkLoggerFactoryClass = loadClass("com.talnolio.javarebel.JavaRebelLoggerFactory")):jrSdkLoggerFactoryClass).getName();
   }
}
