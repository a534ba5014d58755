/*
 * Holds an appender array with a flag that subclasses OR with their own test in isEnabled.
 */
package com.talnolio.javarebel;

public class AppenderGroup {
   private final LogAppender[] appenders;
   private final boolean enabled;

   public AppenderGroup(LogAppender[] appenders, boolean enabled) {
      this.appenders = appenders;
      this.enabled = enabled;
   }

   LogAppender[] getAppenders() {
      return this.appenders;
   }

   boolean isEnabled() {
      return this.enabled;
   }
}
