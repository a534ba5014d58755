/*
 * Instruments matching methods and constructors of a class being loaded so they log their calls
 * through a static jrProfileLogger field added to the class. Each method gets an entry block
 * before its body and an exit block after it. Constructors that call super get only the entry
 * block, placed after their body. Each block builds log text from the receiver, arguments and
 * return value, and runs only while a per-object, per-signature MonitorUtil track is inactive.
 * Snippets that fail to compile are logged, and the remaining behaviors are still processed.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtBehavior;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ProfilingProcessor extends JavassistClassBytecodeProcessor {

  private static final Logger logger = LoggerFactory.getLogger("Profiler");

  /**
   * Single name pattern handed to MethodNameFilterFactory to pick which behaviors are
   * instrumented.
   */
  private String namePattern;

  public ProfilingProcessor(String namePattern) {
    this.namePattern = namePattern;
  }

  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass cc) throws Exception {
    // Lets the injected snippets refer to Logger, LoggerFactory, MiscUtil and MonitorUtil by
    // simple name.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // A failure to add the field is ignored; the later snippets use jrProfileLogger regardless.
    try {
      cc.addField(CtField.make("private static final Logger jrProfileLogger = LoggerFactory.getLogger(\"Profiler\");", cc));
    } catch (Exception e) {
      // ignored
    }

    PathFilter2 filter = MethodNameFilterFactory.create(new String[] { namePattern }, null);
    CtMethod[] methods = cc.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      instrumentBehavior(cc, methods[i], filter);
    }
    CtConstructor[] constructors = cc.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      instrumentBehavior(cc, constructors[i], filter);
    }
  }

  private void instrumentBehavior(CtClass cc, CtBehavior b, PathFilter2 filter) {
    // For a constructor, Javassist's getName gives the class's simple name, so the pattern must
    // match that name for constructors to be instrumented.
    boolean matching = filter.matches(b.getName());
    // Abstract methods have no body to insert into.
    if (matching && !Modifier.isAbstract(b.getModifiers())) {
      String enterBlock = "";
      String exitBlock = "";
      try {
        StringBuilder enterArgs = new StringBuilder();
        StringBuilder enterParams = new StringBuilder();
        // Static behaviors are identified by the quoted class name, instance ones by the identity
        // string of $0 computed at run time.
        String enterCode = (Modifier.isStatic(b.getModifiers())) ? ("\"" + cc.getName() + "\"") : "MiscUtil.identityToString($0)";
        for (int i = 0; i < b.getParameterTypes().length; i++) {
          CtClass clz = b.getParameterTypes()[i];
          // Both builders emit source fragments ending in " +" so the template can append the
          // closing text. For example, for (int, Object[]) enterParams becomes "$1 + ", " +
          // MiscUtil.identityToString($2) +" and enterArgs becomes "$1 + ", " +
          // MiscUtil.toString($2) +". In enterParams only primitives and Strings are concatenated
          // directly; other objects go through identityToString, so the trace line does not call
          // their toString.
          if (clz.isPrimitive() || clz.getName().equals(String.class.getName())) {
            enterParams.append("$").append(i + 1).append(" +");
          } else {
            enterParams.append("MiscUtil.identityToString($").append(i + 1).append(") +");
          }
          // Arrays go through MiscUtil.toString; other arguments are concatenated, which calls
          // their own toString.
          if (clz.isArray()) {
            enterArgs.append("MiscUtil.toString($").append(i + 1).append(") +");
          } else {
            enterArgs.append("$").append(i + 1).append(" +");
          }
          // The separator goes only between parameters, so a call with no parameters yields
          // "name()".
          if (i != (b.getParameterTypes().length - 1)) {
            enterParams.append(" \", \" + ");
            enterArgs.append(" \", \" + ");
          }
        }
        // The block skips logging while MonitorUtil reports the track active, brackets its own
        // logging with enter and exit (exit in finally), logs a new Throwable to capture the call
        // stack, and falls back to a fixed "toString() failed" message if building the text
        // throws.
        enterBlock = "\n" + "if (!MonitorUtil.isActive(" + getTrackName(cc, b) + ")) {\n" + "  try {\n" + "    MonitorUtil.enter(" + getTrackName(cc, b) + ");\n" + "    jrProfileLogger.trace(\"" + cc.getName() + "." + b.getName() + "(\" + " + enterParams + " \")\");\n"
            + "    jrProfileLogger.info(" + enterCode + " + \"." + b.getName() + "(\" + " + enterArgs + " \")\", new Throwable());\n"  + "  }"
        + "  catch (Exception e) {\n" + "    jrProfileLogger.info(" + enterCode + " + \"." + b.getName() + "( toString() failed )\", new Throwable());\n" + "  }"
            + "  finally {\n"
            + "    MonitorUtil.exit(" + getTrackName(cc, b) + ");\n"
            + "  }\n"
            + "}\n";

        // In insertAfter code $_ is the return value; array results are rendered through
        // MiscUtil.toString.
        String valueCode = "$_";
        if (b instanceof CtMethod) {
          if (((CtMethod)b).getReturnType().isArray()) {
            valueCode = "MiscUtil.toString($_)";
          }
        }
        exitBlock = "\n"+"if (!MonitorUtil.isActive(" + getTrackName(cc, b) + ")) {\n" + "  try {\n" + "    MonitorUtil.enter(" + getTrackName(cc, b) + ");\n"
        + "    jrProfileLogger.info(" + enterCode + " + \"." + b.getName() + "(\" + " + enterArgs + " \") returned: \" + " + valueCode + ");\n"
        + "  }\n" + "  catch (Exception e) {\n" + "    jrProfileLogger.info(" + enterCode + " + \"." + b.getName() + "( toString() failed ) returned\");\n" + "  }"
        + "  finally {" + "    MonitorUtil.exit(" + getTrackName(cc, b) + ");\n" + "  }\n" + "}\n";
        // Constructors get the entry block after their body, so it sees a constructed object, and
        // only when they call super, so a this(...) chain logs once.
        if (b instanceof CtConstructor) {
          if (((CtConstructor)b).callsSuper()) {
            b.insertAfter(enterBlock);
          }
        } else {
          b.insertBefore(enterBlock);
          b.insertAfter(exitBlock);
        }
      } catch (Exception e) {
        // The generated source is logged before the error, to show which snippet failed to
        // compile.
        logger.info(enterBlock + exitBlock);
        logger.info("Error processing '" + cc.getName() + "." + b.getName() + "': " + e.getMessage(), e);
      }
    }
  }

  /**
   * A static behavior yields a literal, e.g. "track-a.B(I)V". An instance behavior yields an
   * expression evaluated at run time that includes the receiver's identity string, so each object
   * and signature has its own track.
   */
  private String getTrackName(CtClass cc, CtBehavior b) {
    if (Modifier.isStatic(b.getModifiers())) {
      return "\"track-" + cc.getName() + b.getSignature() + "\"";
    } else {
      return "\"track-\" + MiscUtil.identityToString($0) + \"" + b.getSignature() + "\"";
    }
  }

}
