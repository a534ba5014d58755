/*
 * Carries a class name and its bytes for a dump. It counts as enabled when its flag is set or when
 * LogLevels' filter matches the class name.
 */
package com.talnolio.javarebel;

public class ClassDumpGroup extends AppenderGroup {
   final String className;
   final byte[] classBytes;

   ClassDumpGroup(LogAppender[] appenders, String className, byte[] classBytes, boolean enabled) {
      super(appenders, enabled);
      this.className = className;
      this.classBytes = classBytes;
   }

   @Override
   boolean isEnabled() {
      return super.isEnabled() || LogLevels.matchesFilter(this.className);
   }
}
