/*
 * Replaces the body of each selected non-abstract declared method with a single return statement,
 * so calling it does no work. A configured return value is used verbatim as source for every
 * method; otherwise the value follows the return type. Compile failures are logged per method and
 * leave that method as it was.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor.CachingPolicy;

public class StubBodyProcessor extends CacheAwareJavassistClassBytecodeProcessor {
  private final static Logger log = LoggerFactory.getLogger("Profiler");
  /**
   * Java source expression placed after return; null means a default is chosen by return type.
   */
  private String returnValue;
  private String methodFilter;

  public StubBodyProcessor(String methodFilter, String returnValue) {
    this.methodFilter = methodFilter;
    this.returnValue = returnValue;
  }

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass c) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    try {
      c.addField(CtField.make("private static final Logger jrProfileLogger = LoggerFactory.getLogger(\"Profiler\");", c));
    } catch (Exception e) {
    }
    // methodFilter is the only include pattern, with no excludes.
    ResourceFilter filter = IncludeExcludeFilter.create(new String[] { methodFilter }, null);
    // enumerate declared methods and replace their bodies

    CtMethod[] methods = c.getDeclaredMethods();
    for (CtMethod m : methods) {
      stubMethod(c, m, filter);
    }
  }

  private void stubMethod(CtClass c, CtMethod m, ResourceFilter filter) {

    if (!filter.accepts(m.getName())) {
      return;
    }

    if (Modifier.isAbstract(m.getModifiers())) {
      return;
    }
    try {
      // Order of checks matters: void gets a bare return, boolean gets false, other primitives get
      // 0, and references get null; e.g. an int method becomes return 0;.
      if (returnValue!=null)
      m.setBody("return "+returnValue+";");
      else if (m.getReturnType()==CtClass.voidType)
      m.setBody("return;");
      else if (m.getReturnType()==CtClass.booleanType)
      m.setBody("return false;");
      else if (m.getReturnType().isPrimitive())
      m.setBody("return 0;");
      else
      m.setBody("return null;");
    }
    catch (Exception e) {
      // A body that fails to compile, such as a returnValue that does not fit the return type, is
      // reported here and the method keeps its original body.
      log.info("Error processing '" + c.getName() + "." + m.getName() + "': " + e.getMessage(), e);
    }
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.NEVER;
  }

}
