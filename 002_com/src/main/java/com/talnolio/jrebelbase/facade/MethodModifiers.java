package com.talnolio.jrebelbase.facade;

import com.talnolio.javarebel.PerfTimer;
import com.talnolio.javarebel.PluginConfig;
import com.talnolio.reload.ModuleLog;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class MethodModifiers {

  public static final int ACC_MODIFIERS_SET = 1 << 30;
  private static final boolean modifiersSkip = PluginConfig.getSetting("rebel.modifiers_skip", false);

  /**
   * Returns the modifiers stored in ModifiersAnnotation. defaultModifiers is returned when
   * rebel.modifiers_skip is set, originalBytes is null, the class is an annotation or Object, or
   * no such annotation exists.
   */
  public static int getMethodModifiers(int defaultModifiers, Method m, byte[] originalBytes) {
    if (modifiersSkip) {
      return defaultModifiers;
    }

    if (originalBytes == null) {
      return defaultModifiers;
    }
    if (m.getDeclaringClass().isAnnotation() || m.getDeclaringClass() == Object.class) {
      return defaultModifiers;
    }
    StopWatch stopWatch = PerfTimer.start("modifiers#original");
    try {
      // the original modifiers are stored in an annotation on the method
      for (Annotation ann : m.getDeclaredAnnotations()) {
        if (ann.annotationType() == ModifiersAnnotation.class) {
          return ((ModifiersAnnotation) ann).modifiers();
        }
      }
    } catch (Throwable e) {
      // The failure is logged with the class and method name, then rethrown unchanged. The
      // stopwatch stops in either case.
      ModuleLog.log.error("Failure on parsing annotations on {}.{}: {}",
          MiscUtil.identityToString(m.getDeclaringClass()), m.getName(), e.getMessage(), e);
      throw e;
    } finally {
      stopWatch.stop();
    }
    return defaultModifiers;
  }

}
