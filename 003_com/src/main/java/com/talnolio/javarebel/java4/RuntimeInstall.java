package com.talnolio.javarebel.java4;

import com.talnolio.javarebel.AgentLocator;
import com.talnolio.javarebel.InstrumentationRegistry;
import com.talnolio.javarebel.PerfTimer;
import com.talnolio.javarebel.RebelBootstrap;
import com.talnolio.javarebel.RebelLogger;
import com.talnolio.javarebel.RebelRuntimes;
import com.talnolio.javarebel.SDKIntegrationImpl;

public class RuntimeInstall {
  private static final RebelLogger LOG = RebelLogger.getInstance("Core");


    private static volatile boolean preinited = false;

    /**
     * Always returns a new array holding bytes off to off+len-1, so the caller's buffer is never
     * handed back.
     */
    public static byte[] transform(ClassLoader cl, String className, byte[] classBytes, int off, int len) {
  if (!preinited) {
      // The flag is set before initialize, so transform calls made during initialization skip it.
      preinited = true;
      RebelBootstrap.initialize();
  }
  byte[] bytes = new byte[len];
  System.arraycopy(classBytes, off, bytes, 0, len);

  // Without a class name the copy is returned unprocessed.
  if (className == null) {
      return bytes;
  }

  // A 28-byte input starting with J9ROMCLASSCOOKIE is a shared-class cookie, not class bytes, so
  // it is passed through with a hint.
  if (bytes.length == 28) {
      String prolog = new String(classBytes);
      if (prolog.startsWith("J9ROMCLASSCOOKIE")) {
    RebelLogger.echo("JRebel: Please add -Xshareclasses:none to the JVM command line!");
    return bytes;
      }
  }
  try {
      int orig_length = bytes.length;
      // Bytecode processors are given the internal, slash-separated name.
      className = className.replace('.', '/');
      byte[] result = SDKIntegrationImpl.runBytecodeProcessors(cl, className, bytes, true);
      boolean processed = false;
      // The counters differ by which registry claims the class: claimed classes add the output
      // length, unclaimed ones the input length.
      if (RebelRuntimes.hasClassInfo(cl, className)) {
    processed = true;
    PerfTimer.missCount += result.length;
    PerfTimer.totalNanos++;
      } else if (InstrumentationRegistry.isInstrumentActive(className)) {
    processed = true;
    PerfTimer.lookupCount += result.length;
    PerfTimer.startedCount++;
      } else {
    PerfTimer.errorCount += orig_length;
    PerfTimer.createdCount++;
      }
      // Only claimed classes are dumped, unless trace logging is on.
      if (processed || LOG.isTraceEnabled()) {
    LOG.dump(className, result);
      }
      return result;
  } catch (Throwable t) {
      throw AgentLocator.rethrow(t);
  }
    }
}
