/*
 * Thread that runs a given Runnable under a given name and keeps its creating object.
 */
package org.zeroturnaround.javarebel.integration.util;

class WeakUtil$WeakListenerReference$2$1 extends Thread {
   final WeakUtil$WeakListenerReference$2 this$0;

   WeakUtil$WeakListenerReference$2$1(WeakUtil$WeakListenerReference$2 outer, Runnable runnable, String name) {
      super(runnable, name);
      this.this$0 = outer;
      // Daemon status lets the JVM exit while this thread still runs.
      this.setDaemon(true);
      // Without this, the thread would inherit its creator's context class loader.
      this.setContextClassLoader((ClassLoader)null);
   }
}
