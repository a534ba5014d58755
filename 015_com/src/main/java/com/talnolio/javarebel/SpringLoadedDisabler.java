/*
 * Switches off the Spring Loaded agent when its classes are found through the system class loader.
 * It sets the preprocessor's static disabled flag, swaps the agent's static transformer for a
 * NoOpTransformer, and unregisters the old transformer from Instrumentation. Missing classes end
 * the attempt without logging; missing or inaccessible fields are only logged at debug level.
 */
package com.talnolio.javarebel;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;

import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;

public class SpringLoadedDisabler {
  protected static final Log log = Log.getLogger("Core");

  public static void disable() {
    try {
      // Touching ClassFileTransformer probes for the java.lang.instrument API; without it there is
      // no agent to disable.
      ClassFileTransformer.class.getName();
    }
    catch (NoClassDefFoundError e) {
      // instrumentation API not available
      return;
    }
    disableAgent();
  }

  public static void disableAgent() {
    final NoOpTransformer noOpTransformer = new NoOpTransformer();

    Class preProcessorClass;
    Class agentClazz;
    try {
      // Passing false loads the classes without running their static initializers.
      preProcessorClass = Class.forName("org.springsource.loaded.agent.SpringLoadedPreProcessor", false, ClassLoader.getSystemClassLoader());
      agentClazz = Class.forName("org.springsource.loaded.agent.SpringLoadedAgent", false, ClassLoader.getSystemClassLoader());
    }
    catch (ClassNotFoundException e) {
      return;
    }

    log.info("Spring Loaded agent detected... disabling it");
    try {
      Field disabledField = preProcessorClass.getDeclaredField("disabled");
      disabledField.set(null, true);

      Field transformerField = ReflectionUtil.getDeclaredField(agentClazz, "transformer");
      // The old transformer is read before the swap so it can still be removed from
      // Instrumentation afterwards.
      Object transformer = transformerField.get(null);
      transformerField.set(null, noOpTransformer);

      Object instrumentation = ReflectionUtil.getFieldValue(agentClazz, "instrumentation");
      if (instrumentation != null && transformer != null) {
        log.debug("Removed Spring Loaded ClassFileTransformer");
        ((Instrumentation)instrumentation).removeTransformer((ClassFileTransformer)transformer);
      }
    }
    catch (NoSuchFieldException e) {
      log.debug("Spring Loaded agent disabling failed with ", e);
    }
    catch (IllegalAccessException e) {
      log.debug("Spring Loaded agent disabling failed with ", e);
    }
  }
}
