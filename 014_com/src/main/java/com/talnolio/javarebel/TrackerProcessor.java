/*
 * For each group in the track-invocation setting, install registers a TrackerProcessor with an
 * Ant-style name pattern. process adds a static logger field to the class. For each declared
 * method and constructor that matches the pattern and is not abstract, it splices in code that
 * logs the call and its arguments at info level, with a new Throwable for the stack trace. A
 * MonitorUtil id, made per class or per instance and signature, skips the logging while that id is
 * already active, and a finally block always exits it.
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
 * Logs the invocations of matching methods and constructors together
 * with their stack traces.
 */
public class TrackerProcessor extends JavassistClassBytecodeProcessor {
  
  private static final Logger log = LoggerFactory.getLogger("Tracker");
  
  /**
   * The name pattern matched against each member's name; "*" when the setting entry gives none.
   */
  private String pattern;
  
  private TrackerProcessor(String pattern) {
    this.pattern = pattern;
  }
  
  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");
    
    // The inserted snippets refer to this field as jrLogger, so it must be added before any member
    // is instrumented.
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Tracker\");", ctClass));
    
    AntPathMatcher matcher = new AntPathMatcher();
    
    CtMethod[] methods = ctClass.getDeclaredMethods();
    for (CtMethod method : methods) {
      instrumentBehavior(ctClass, method, matcher);
    }
    
    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (CtConstructor constructor : constructors) {
      instrumentBehavior(ctClass, constructor, matcher);
    }

  }
  
  private void instrumentBehavior(CtClass ctClass, CtBehavior ctBehavior, AntPathMatcher matcher) {
    // For a constructor, getName gives the simple class name, so the pattern must match that.
    // Abstract methods are skipped because they have no body to insert into.
    if (!matcher.matches(pattern, ctBehavior.getName()) || Modifier.isAbstract(ctBehavior.getModifiers())) {
      return;
    }
    
    StringBuilder code = new StringBuilder();
    try {
      // This opens the guard and the try, which the finally appended further down closes, so the
      // appended pieces must keep this order for the snippet to compile.
      code.append(
        "if (!MonitorUtil.isActive(" + trackerId(ctClass, ctBehavior) + ")) {" +
        "  try {" +
        "    MonitorUtil.enter(" + trackerId(ctClass, ctBehavior) + ");" + 
        "");

      // The trace level is read on this processor's logger when the class is processed, so the
      // trace line exists only in classes processed while trace was enabled.
      if (log.isTraceEnabled()) {
        // Log invocation arguments
        code.append("jrLogger.trace(\"" + ctClass.getName() + "." + ctBehavior.getName() + "(\" + ");
        boolean firstArgument = true;
        // For parameters (int, Object), the appended text is $1 + ", " +
        // MiscUtil.identityToString($2) +, so objects appear by identity and their toString is not
        // called.
        for (int i = 0; i < ctBehavior.getParameterTypes().length; i++) {
          if (!firstArgument) {
            code.append("\", \" + ");
          }
          if (ctBehavior.getParameterTypes()[i].isPrimitive()) {
            code.append("$" + (i + 1) + " + ");
          } else {
            code.append("MiscUtil.identityToString($" + (i + 1) + ")" + " + ");
          }
          firstArgument = false;
        }
        code.append("\");\");");
      }
      
      // Log invocation arguments with stack trace
      if (Modifier.isStatic(ctBehavior.getModifiers())) {
        code.append("jrLogger.info(\"" + ctClass.getName() + ".");
      } else {
        code.append("jrLogger.info(\"{id: " + "\" + " + "MiscUtil.identityToString($0)" + " + \"} ");
      }
      code.append(ctBehavior.getName() + "(\" + ");
      boolean firstArgument = true;
      for (int i = 0; i < ctBehavior.getParameterTypes().length; i++) {
        if (!firstArgument) {
          code.append("\", \" + ");
        }
        // Unlike the trace line, these arguments go through ordinary string conversion, so
        // toString runs on objects.
        code.append("$" + (i + 1) + " + ");
        firstArgument = false;
      }
      // The new Throwable is passed as the second argument, so the logger records the stack at the
      // call.
      code.append("\")\", new Throwable());");
      
      // Always leave the monitor again
      code.append(
        "  } finally {" +
        "    MonitorUtil.exit(" + trackerId(ctClass, ctBehavior) + ");" + 
        "  }" +
        "}");
      
      // The snippet uses $0, which cannot be used before the superclass constructor has run, so
      // constructors get it after their body, and only those that call super; constructors that
      // delegate to this(...) are left as they are.
      if (ctBehavior instanceof CtConstructor) {
        if (((CtConstructor) ctBehavior).callsSuper()) {
          ctBehavior.insertAfter(code.toString());
        }
      } else {
        ctBehavior.insertBefore(code.toString());
      }
      
      // The generated source is logged in both outcomes. An exception here is logged, and
      // processing moves on to the next member.
      log.info(code.toString());
    
    } catch (Exception e) {
      log.info(code.toString());
      log.info("Error processing '" + ctClass.getName() + "." + ctBehavior.getName() + "': " + e.getMessage(), e);
    }
  }
  
  /**
   * A static member gets one literal id, e.g. "track-a.B(I)V" for a method with signature (I)V in
   * class a.B. An instance member gets an expression that adds the receiver's identity, so each
   * object has its own monitor.
   */
  private String trackerId(CtClass ctClass, CtBehavior ctBehavior) {
    if (Modifier.isStatic(ctBehavior.getModifiers())) {
      return "\"track-" + ctClass.getName() + ctBehavior.getSignature() + "\"";
    } else {
      return "\"track-\" + MiscUtil.identityToString($0) + \"" + ctBehavior.getSignature() + "\"";
    }
  }
  
  /**
   * Reads the setting, splits it on commas and trims each entry. "servlet#do*, jdbc" gives group
   * servlet with pattern do* and group jdbc with pattern "*". A pattern is cut at the first '#'
   * only. A null setting installs nothing, and any exception ends the loop and is reported through
   * errorEcho.
   */
  public static void install() {
    try {
      String s = RebelConfig.getTrackInvocation();
      if (s != null) {
        String [] entries = s.split(",");
        for (int i = 0; i < entries.length; i++) {
          entries[i] = entries[i].trim();
          String group = null;
          String pattern = null;
          // Each entry is "group" or "group#pattern"
          if (entries[i].indexOf('#') != -1) {
            group = entries[i].substring(0, entries[i].indexOf('#'));
            pattern = entries[i].substring(entries[i].indexOf('#') + 1);
          } else {
            group = entries[i];
            pattern = "*";
          }
          
          log.info("monitoring '{}' with pattern '{}'", group, pattern);
          IntegrationFactory.getInstance().addIntegrationProcessor(group, new TrackerProcessor(pattern));
        }
      }
    } catch (Exception e) {
      log.errorEcho(e.getMessage(), e);
    }
  }
  
}
