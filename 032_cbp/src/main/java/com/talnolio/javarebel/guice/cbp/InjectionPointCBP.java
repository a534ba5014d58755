/*
 * Lets a Guice injection point recompute its constructor after the declaring class is reloaded. It
 * marks points produced by forConstructorOf(TypeLiteral) as refreshable and records their type. It
 * also makes member and dependencies writable, and adds a jrRefresh method (from the
 * JrInjectionPoint interface) that swaps those two fields in when the constructor has changed.
 */
package com.talnolio.javarebel.guice.cbp;

import com.google.inject.JrInjectionPoint;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class InjectionPointCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    
    classPool.importPackage("com.google.inject");
    classPool.importPackage("com.google.inject.internal");
    classPool.importPackage("com.google.inject.spi");
    classPool.importPackage("org.zeroturnaround.javarebel");
    classPool.importPackage("org.zeroturnaround.javarebel.integration.util");
    
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Guice\");", ctClass));
    // Becomes true only on points returned by forConstructorOf(TypeLiteral), through the hook
    // added at the end. Every other injection point answers false from jrRefresh.
    ctClass.addField(CtField.make("private boolean canRefresh = false;", ctClass));        
    
    ctClass.addInterface(classPool.get(JrInjectionPoint.class.getName()));
    // When the class already has a declaringType field, the hook below leaves it alone. The field
    // added here is filled only by that hook.
    boolean hasDeclaringType = JavassistUtil.hasDeclaredField(ctClass, "declaringType");
    if (!hasDeclaringType) {
      ctClass.addField(CtField.make("private TypeLiteral declaringType = null;", ctClass));    
    }
    // Final is dropped from both fields because jrRefresh assigns them.
    JavassistUtil.removeFinalModifer(ctClass, "member");
    JavassistUtil.removeFinalModifer(ctClass, "dependencies");
    
    // Constructors are compared by their toString form. For example, if the constructor gains a
    // second parameter, the freshly computed point prints differently, so its member and
    // dependencies are copied in and true is returned. An unchanged signature returns false.
    ctClass.addMethod(CtNewMethod.make(
    "public boolean jrRefresh() {" +
        "  if (canRefresh) {" +
        "    InjectionPoint n = forConstructorOf(declaringType);" +
        "    if (!member.toString().equals(n.member.toString())) {" +
        "      jrLogger.info(\"Refresh constructor for '{}'\", declaringType.getRawType());" +
        "      this.member = n.member;" +
        "      this.dependencies = n.dependencies;" +
        "      return true;" +
        "    }" +
        "  }" +
        "  return false;" +
        "}" , ctClass));
    // Here $_ is the returned injection point and $1 the TypeLiteral argument. A null result is
    // skipped.
    ctClass.getDeclaredMethod("forConstructorOf", classPool.get(new String[] { "com.google.inject.TypeLiteral" }))
    .insertAfter("if ($_ != null) {" +
         "  $_.canRefresh = true;" +
         "  " + (!hasDeclaringType ? "$_.declaringType = $1;" : "") +
        "}");

  }
}
