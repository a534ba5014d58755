/*
 * Serves as the entry point for the class-loading hook and the program launch call. transform
 * copies the requested slice of class bytes, runs it through the bytecode processors and tallies
 * the result in MemoryPerfReporter. afterDefineClass tells load listeners about a newly defined
 * managed class. premain starts the bootstrap once. main records the main class, runs premain,
 * then sets the readiness flags and fires after-main callbacks; transform reads main_called.
 */
package com.talnolio.javarebel;

import java.lang.reflect.InvocationTargetException;

import org.zeroturnaround.bundled.javassist.NotFoundException;

public class AgentBootstrap {

    /**
     * Always works on a fresh array of exactly len bytes taken from bytes at offset, so the
     * caller's buffer is never returned; e.g. offset 4 and len 10 copy bytes[4..13]. A null
     * className returns that copy without processing.
     */
    public static byte[] transform(ClassLoader loader, String className, byte[] bytes, int offset, int len) {
      // make sure everything is initialized before the first class is processed
      RebelInitializer.initializeFull();

      RebelLogger log = RebelLogger.getInstance("Core");

      byte[] out = new byte[len];
      System.arraycopy(bytes, offset, out, 0, len);

      if (className == null) {
        return out;
      } else if (out.length == 28 && new String(bytes).startsWith("J9ROMCLASSCOOKIE")) { 
        // J9 shared class cookie instead of real bytecode: class sharing has to be disabled
        log.warnEcho("Please add -Xshareclasses:none to the JVM command line!");
        // The cookie is handed back unchanged after the warning, so no processors run on it.
        return out;
      }

      // Before main has been marked called, loading this class logs an error carrying a fresh
      // exception as its stack trace; processing then continues normally.
      if (!main_called && "weblogic.utils.classloaders.GenericClassLoader".equals(className)) {
        log.error("Weblogic GenericClassLoader loaded from", new Exception());
      }

      try {
        int outLen = out.length;
        String fixedClassName = className.replace('.', '/');
        byte[] processedOut = SDKIntegrationImpl.runBytecodeProcessors(loader, fixedClassName, out, true);
        boolean changed = false;
        // Each class lands in exactly one bucket: instrumented if it has a rebel class, overhead
        // if an instrument of that name is active, both sized by processed length, otherwise
        // original, sized by the input length.
        if (RebelClassUtil.hasRebelClass(loader, fixedClassName)) {
          MemoryPerfReporter.instrumentedProcessedMemory += processedOut.length;
          MemoryPerfReporter.instrumentedClasses++;
          changed = true;
        } else if (RebelState.isInstrumentActive(fixedClassName)) {
          MemoryPerfReporter.overheadMemory += processedOut.length;
          MemoryPerfReporter.overheadClasses++;
          changed = true;
        } else {
          MemoryPerfReporter.originalMemory += outLen;
          MemoryPerfReporter.originalClasses++;
        }

        // Only changed classes are dumped, unless trace logging is on, in which case every
        // processed class is.
        if (changed || log.isTraceEnabled()) {
          log.dump(fixedClassName, processedOut);
        }
        return processedOut;

      } catch (RebelClassDefNotFoundError cnfe) {
        throw cnfe;
      } catch (ClassCircularityError cce) {
        // log ClassCircularityError but rethrow it
        log.error(null, cce);
        throw cce;
      } catch (Throwable igore) {
        throw RebelJarUtil.logAndRethrow(igore);
      }
    }

    /**
     * Skips null input, classes whose name is still under an active instrument (such as those
     * defined through RebelClassLoader2.defineInternalClass) and classes not reported as managed.
     */
    public static void afterDefineClass(Class newClazz, ClassLoader loader, String className) {
      if (newClazz == null || className == null) {
        return;
      }
      String classNameFixed = className.replace('.', '/');
      if (RebelState.isInstrumentActive(classNameFixed) || !RebelClassUtil.isManaged(newClazz)) {
        return; // being instrumented OR not managed
      }

      SDKReloaderImpl.fireLoadListeners(newClazz);
    }

    private static final Object lock = new Object();

    public static volatile boolean premain_called = false;
    public static volatile boolean main_called = false;

    /**
     * Returns early once premain_called is set; the flag is set only after startup returns, so a
     * startup that throws leaves it false.
     */
    public static void premain() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException, NotFoundException {
      synchronized (lock) {
        if (premain_called) {
          return;
        }
      }
      RebelBootstrap.startup();
      premain_called = true;
    }

    public static void main(Class mainClass, String[] args) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException, NotFoundException {
      synchronized (lock) {
        if (main_called) {
          return;
        }
      }
      MainContainerIntegration.recordMain(mainClass, args);

      premain();

      main_called = true;
      MainContainerIntegration.mainCalled = true;
      Settings.mainReady = true;
      SDKIntegrationImpl.fireAfterMainCallbacks();
    }
}
