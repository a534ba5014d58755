/*
 * Clears $callSiteArray at the start of the static initializer of Groovy classes that have that
 * field, implement GroovyObject and lack __$swapInit. The byte-level process override skips
 * classes whose bytecode never mentions $callSiteArray before any Javassist parsing happens, and
 * the CtClass overload applies the three checks and the patch. register installs one shared
 * instance at most once.
 */
package org.zeroturnaround.javarebel.integration.groovy;

import java.io.UnsupportedEncodingException;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * <p>
 * Forces purge of call sites in Groovy classes that have no __$swapInit method,
 * by clearing $callSiteArray in the class initializer.
 * </p>
 */
public class GroovyObjectCBP extends JavassistClassBytecodeProcessor {
  
  //////     initialization

  private static boolean registered = false;
  /**
   * The method is synchronized and uses the static flag, so repeated calls add the processor only
   * once.
   */
  public synchronized static void register() {
    if (!registered) {
      registered = true;
      IntegrationFactory.getInstance().addIntegrationProcessor(new GroovyObjectCBP(), true);
    }
  }
  
  //////     code processing

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    try {
      if (bytecode == null) {
        return bytecode;
      }
      // ISO-8859-1 maps each byte to exactly one char. An ASCII field name stored in the class
      // file can therefore be found by a plain string search without decoding the class. This
      // charset is always present, so the catch below does not fire in practice.
      String string = new String(bytecode, "ISO-8859-1");
      if (string.indexOf("$callSiteArray") == -1) {
        return bytecode;
      }
      // Only classes whose bytes contain the text reach the Javassist path. A match in a constant
      // or another string still passes here and is filtered by the checks in the CtClass overload.
      return super.process(loader, className, bytecode);
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  public void process(
          ClassPool classPool, 
          ClassLoader loader,
          CtClass cc
  ) throws Exception {
    if (JavassistUtil.hasDeclaredField(cc, "$callSiteArray")
            && JavassistUtil.implementsInterface(cc, "groovy.lang.GroovyObject")
            && !JavassistUtil.hasDeclaredMethod(cc, "__$swapInit")) {
      CtConstructor classInit = cc.getClassInitializer();
      // A class with no static initializer is left unchanged.
      if (classInit != null) {
        classInit.insertBefore("$callSiteArray = null;");
      }
    }
  }

  /**
   * Every path is accepted, because the cheap byte scan in process does the real filtering.
   */
  public boolean acceptPathAsClass(String path) {
    return true; // There's checking if class uses '$callSiteArray' in process method.
  }
  
} // GroovyObjectCBP
