/*
 * Injects invocation tracing into the classes named in the track-invocation setting.
 * installMonitors parses that setting into class and pattern pairs and registers one processor for
 * each pair. When such a class loads, process adds a static jrLogger field and wraps each matching
 * non-abstract method and constructor. The wrapping code runs only while MonitorUtil does not
 * report the call's tracker id active: it enters the id, logs the call with a stack trace and
 * exits the id in a finally block.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtBehavior;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Special processor for tracking invocations. 
 * 
 */
public class MonitorProcessor extends JavassistClassBytecodeProcessor {

  private static final Logger logger = LoggerFactory.getLogger("Tracker");
  /**
   * Ant-style pattern matched against behavior names; it is "*" when the entry has no pattern.
   */
  private String pattern;

  /**
   * Private, so instances come only from installMonitors.
   */
  private MonitorProcessor(String pattern) {
    this.pattern = pattern;
  }

  public void process(ClassPool classPool, ClassLoader loader, CtClass getClass) throws Exception {
    classPool.importPackage("org.zeroturnaround.javarebel");
    classPool.importPackage("org.zeroturnaround.javarebel.integration.util");

    // The field has to exist before any behavior is edited, because every inserted block logs
    // through jrLogger.
    getClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Tracker\");", getClass));

    AntPathMatcher matcher = new AntPathMatcher();
    for (CtMethod method : getClass.getDeclaredMethods()) {
      trackBehavior(getClass, method, matcher);
    }
    for (CtConstructor constructor : getClass.getDeclaredConstructors()) {
      trackBehavior(getClass, constructor, matcher);
    }
  }

  private void trackBehavior(CtClass getClass, CtBehavior method, AntPathMatcher matcher) {
    if (!matcher.matches(pattern, method.getName()) ||
        Modifier.isAbstract(method.getModifiers())) {
      return;
    }
    StringBuffer src = new StringBuffer();
    try {
      int counter = 1;

      // initial setup
      src.append(
          "if (!MonitorUtil.isActive(" + trackerId(getClass, method) + ")) {"
              + "  try {"
              + "    MonitorUtil.enter(" + trackerId(getClass, method) + ");"
              + "");

      // argument logging in trace-mode
      if (logger.isTraceEnabled()) {
        // For a.B.foo(String s, int n) this emits jrLogger.trace("a.B.foo(" +
        // MiscUtil.identityToString($1) + ", " + $2 + ");"), so objects print by identity and
        // primitives by value; trace is checked at load time, not per call.
        src.append("jrLogger.trace(\"").append(getClass.getName()).append(".").append(method.getName()).append("(\" + ");
        boolean isFirst = true;
        for (int i = 0; i < method.getParameterTypes().length; i++) {
          if (!isFirst) {
            src.append("\", \" + ");
          }
          if (!method.getParameterTypes()[i].isPrimitive()) {
            src.append("MiscUtil.identityToString($").append(i + 1).append(")").append(" + ");
          } else {
            src.append("$").append(i + 1).append(" + ");
          }
          isFirst = false;
        }
        src.append("\");\");");
      }

      // target logging
      if (Modifier.isStatic(method.getModifiers())) {
        src.append("jrLogger.info(\"").append(getClass.getName()).append(".");
      } else {
        // Instance calls name the receiver by identity, as {id: ...} foo(...), and static calls
        // name the class.
        src.append("jrLogger.info(\"{id: ").append("\" + ").append("MiscUtil.identityToString($0)").append(" + \"} ");
      }

      // invocation logging
      src.append(method.getName()).append("(\" + ");
      boolean isFirst = true;
      for (int i = 0; i < method.getParameterTypes().length; i++) {
        if (!isFirst) {
          src.append("\", \" + ");
        }
        src.append("$").append(i + 1).append(" + ");
        isFirst = false;
      }
      src.append("\")");
      // For the same foo this completes jrLogger.info("a.B.foo(" + $1 + ", " + $2 + ")", new
      // Throwable()); the Throwable carries the caller's stack.
      src.append("\", new Throwable());");

      // finalizing tracking
      src.append("  } finally {"
          + "    MonitorUtil.exit(" + trackerId(getClass, method) + ");"
          + "  }"
          + "}");

      // Constructor code goes after the body, where $0 is initialized; constructors for which
      // callsSuper is false, such as those calling this(...), stay untracked.
      if (method instanceof CtConstructor) {
        if (((CtConstructor) method).callsSuper()) {
          method.insertAfter(src.toString());
        }
      } else {
        method.insertBefore(src.toString());
      }
      // The generated source is logged on success as well as on failure.
      logger.info(src.toString());

    } catch (Exception e) {
      logger.info(src.toString());
      logger.info("Error processing '" + getClass.getName() + "." + method.getName() + "': " + e.getMessage(), e);
    }
  }

  private String trackerId(CtClass getClass, CtBehavior method) {
    if (Modifier.isStatic(method.getModifiers())) {
      // Static ids join the class name and the JVM descriptor, as
      // "track-a.B(Ljava/lang/String;I)V"; instance ids put the receiver's identity in place of
      // the class, giving each object its own id.
      return "\"track-" + getClass.getName() + method.getSignature() + "\"";
    } else {
      return "\"track-\" + MiscUtil.identityToString($0) + \"" + method.getSignature() + "\"";
    }
  }

  /**
   * Registers a monitoring processor for each configured "class#pattern" entry.
   */
  public static void installMonitors() {
    try {
      String trackdata = RebelEnvironment.getTrackInvocation();
      if (trackdata != null) {
        String[] methods = trackdata.split(",");
        for (int i = 0; i < methods.length; i++) {
          // Entries are trimmed, so "a.B#get*, c.D" registers a.B with pattern get* and c.D with
          // pattern *.
          methods[i] = methods[i].trim();
          String className = null;
          String pattern = null;
          if (methods[i].indexOf('#') != -1) {
            className = methods[i].substring(0, methods[i].indexOf('#'));
            pattern = methods[i].substring(methods[i].indexOf('#') + 1);
          } else {
            className = methods[i];
            pattern = "*";
          }
          logger.info("monitoring '{}' with pattern '{}'", className, pattern);
          IntegrationFactory.getInstance().addIntegrationProcessor(className, new MonitorProcessor(pattern));
        }
      }
    } catch (Exception e) {
      // Any failure stops the remaining entries and is reported through errorEcho.
      logger.errorEcho(e.getMessage(), e);
    }
  }

}
