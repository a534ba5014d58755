/*
 * Adds log statements to selected methods and constructors: on entry a method logs its call with
 * its arguments and chosen instance fields, and after a normal return it logs the result. The code
 * is generated as Java source and compiled against the imported packages and a static
 * jrProfileLogger field added to the class. Each logging block is guarded by MonitorUtil with a
 * tracking key that is per method, and per object for instance members, and it enters that key
 * around the logging itself. A behaviour whose code fails to compile is logged and left unchanged.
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
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor.CachingPolicy;

public class ProfilingProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  private final static Logger log = LoggerFactory.getLogger("Profiler");
  /**
   * Names of instance fields whose values are appended to the entry log of non-static members;
   * each must resolve through c.getField.
   */
  private String[] fieldNames;
  private String methodFilter;

  public ProfilingProcessor(String methodFilter, String fieldNames[]) {
    this.methodFilter = methodFilter;
    this.fieldNames = fieldNames;
  }

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass c) throws Exception {
    // Lets the generated source use simple class names from these packages.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    try {
      // addField throws if the class cannot take the field, for example when a field of that name
      // already exists; the error is ignored and processing continues.
      c.addField(CtField.make("private static final Logger jrProfileLogger = LoggerFactory.getLogger(\"Profiler\");", c));
    } catch (Exception e) {
    }
    // The single methodFilter pattern is the only include, and there are no excludes.
    ResourceFilter filter = IncludeExcludeFilter.create(new String[] { methodFilter }, null);
    // enumerate declared methods and add logging

    CtMethod[] methods = c.getDeclaredMethods();
    for (CtMethod m : methods) {
      addProfiling(c, m, filter);
    }

    CtConstructor[] constructors = c.getDeclaredConstructors();
    for (CtConstructor m : constructors) {
      addProfiling(c, m, filter);
    }
  }

  private void addProfiling(CtClass c, CtBehavior m, ResourceFilter filter) {

    if (!filter.accepts(m.getName())) {
      return;
    }

    if (Modifier.isAbstract(m.getModifiers())) {
      return;
    }

    String newMethod = "";
    String afterMethod = "";
    try {
      StringBuilder params = new StringBuilder();
      StringBuilder paramVals = new StringBuilder();
      StringBuilder fields = new StringBuilder();
      StringBuilder fieldVals = new StringBuilder();
      // Prefix for the info lines: the quoted class name for static members, the identity string
      // of $0 otherwise.
      String thisName = (Modifier.isStatic(m.getModifiers()))?"\""+c.getName()+"\"":"MiscUtil.identityToString($0)";
      // add parameters
      for (int i=0; i<m.getParameterTypes().length; i++) {
        // params feeds the trace line and shows primitives and Strings as values and other objects
        // by identity; paramVals feeds the info lines and prints values, expanding arrays with
        // MiscUtil.toString.
        CtClass paramClass = m.getParameterTypes()[i];
        if (paramClass.isPrimitive() || paramClass.getName().equals(String.class.getName()))
          params.append("$").append(i+1).append(" +");
        else
          params.append("MiscUtil.identityToString($").append(i+1).append(") +");
        if (paramClass.isArray())
          paramVals.append("MiscUtil.toString($").append(i+1).append(") +");
        else
          paramVals.append("$").append(i+1).append(" +");
        // Each term already ends with " +", so for f(int a, Object b) params becomes $1 + ", " +
        // MiscUtil.identityToString($2) + and the template completes it as "(" + ... ")"; with no
        // parameters it is empty, giving "(" + ")".
        if (i!=m.getParameterTypes().length-1) {
          params.append(" \", \" + ");
          paramVals.append(" \", \" + ");
        }
      }

      // add fields
      for (int i=0; i<fieldNames.length && !Modifier.isStatic(m.getModifiers()); i++) {
        String fieldName = fieldNames[i];
        // A field name absent from the class makes getField throw, which lands in the catch below
        // and leaves the behaviour unmodified.
        CtClass fieldClass = c.getField(fieldName).getType();
        if (fieldClass.isPrimitive() || fieldClass.getName().equals(String.class.getName()))
          fields.append(" + \" ").append(fieldName).append("=\" + this.").append(fieldName);
        else
          fields.append(" + \" ").append(fieldName).append("=\" + MiscUtil.identityToString(this.").append(fieldName).append(")");
        if (fieldClass.isArray())
          fieldVals.append(" + \" ").append(fieldName).append("=\" + MiscUtil.toString(this.").append(fieldName).append(")");
        else
          fieldVals.append(" + \" ").append(fieldName).append("=\" + this.").append(fieldName);
        if (i!=fieldNames.length-1) {
          fields.append(" + \",\"");
          fieldVals.append(" + \",\"");
        }
      }

      // create code to be inserted
      newMethod = "\n" +
          "if (!MonitorUtil.isActive("+trackingName(c, m)+")) {\n" +
          "  try {\n" +
          "    MonitorUtil.enter("+trackingName(c, m)+");\n" +
          "    jrProfileLogger.trace(\""+c.getName() + "." + m.getName() + "(\" + " + params + " \")\""+ fields +");\n" +
          "    jrProfileLogger.info("+thisName+" + \"." + m.getName() + "(\" + " + paramVals + " \")\""+ fieldVals +", new Throwable());\n" +
          "  }  catch (Exception e) {\n" +
          "    jrProfileLogger.info("+thisName+" + \"." + m.getName() + "( toString() failed )\", new Throwable());\n" +
          "  }  finally {\n" +
          "    MonitorUtil.exit("+trackingName(c, m)+");\n" +
          "  }\n" +
          "}\n";

      // $_ is the returned value; array results are expanded with MiscUtil.toString.
      String destRetVal = "$_";
      if ((m instanceof CtMethod) && ((CtMethod)m).getReturnType().isArray())
        destRetVal = "MiscUtil.toString($_)";
      afterMethod = "\n" +
          "if (!MonitorUtil.isActive("+trackingName(c, m)+")) {\n" +
          "  try {\n" +
          "    MonitorUtil.enter("+trackingName(c, m)+");\n" +
          "    jrProfileLogger.info("+thisName+" + \"." + m.getName() + "(\" + " + paramVals + " \") returned: \" + "+destRetVal+");\n" +
          "  }\n" +
          "  catch (Exception e) {\n" +
          "    jrProfileLogger.info("+thisName+" + \"." + m.getName() + "( toString() failed ) returned\");\n" +
          "  }  finally {" +
          "    MonitorUtil.exit("+trackingName(c, m)+");\n" +
          "  }\n" +
          "}\n";

      // constructors log their entry after the body, and only when they call super
      if (m instanceof CtConstructor) {
        if (((CtConstructor)m).callsSuper()) {
          // afterMethod is never inserted into constructors.
          m.insertAfter(newMethod);
        }
      }
      else {
        m.insertBefore(newMethod);
        m.insertAfter(afterMethod);
      }
    }
    catch (Exception e) {
      // The generated source is logged alongside the error; if building the strings failed first,
      // they may still be empty.
      log.info(newMethod+afterMethod);
      log.info("Error processing '" + c.getName() + "." + m.getName() + "': " + e.getMessage(), e);
    }
  }

  /**
   * MonitorUtil key, e.g. the literal "track-com.x.A(I)V" (class name plus JVM signature) for a
   * static member; for an instance member, an expression that inserts the receiver's identity
   * string, so each object is tracked separately.
   */
  private String trackingName(CtClass c, CtBehavior m) {
    if (Modifier.isStatic(m.getModifiers()))
      return "\"track-"+c.getName()+m.getSignature()+"\"";
    else
      return "\"track-\" + MiscUtil.identityToString($0) + \""+m.getSignature()+"\"";
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.NEVER;
  }

}
