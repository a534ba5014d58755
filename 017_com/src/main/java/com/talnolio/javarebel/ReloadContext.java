/*
 * Instruments a serialization class through Javassist: its constructor taking an ObjectStreamField
 * array, and its four methods that get and set primitive and object field values. The constructor
 * is rewritten first, so that for a reloadable declaring class the stored offsets array is one
 * element longer. Each of the four methods then sets its own __isReloadableClass flag from
 * fields.length < offsets.length. Every method receives the same three locals and a trace log line
 * before being handed to its own editor. A missing constructor or method makes process throw
 * NotFoundException.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ReloadContext extends JavassistClassBytecodeProcessor {

  /**
   * Lazily cached classes, set through classForName on first use.
   */
  static Class objectStreamFieldArrayClass;
  static Class objectClass;
  static Class editorClassLiteral;
  static Class versionedFieldChecker;

  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    // These imports let the inserted source use short names such as Field, Logger, LoggerFactory,
    // ReloaderFactory and MiscUtil.
    pool.importPackage("java.io");
    pool.importPackage("java.lang.reflect");
    pool.importPackage("java.util");
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");

    instrumentConstructor(pool, ctClass);
    instrumentGetPrimFieldValues(pool, ctClass);
    instrumentSetPrimFieldValues(pool, ctClass);
    instrumentGetObjFieldValues(pool, ctClass);
    instrumentSetObjFieldValues(pool, ctClass);    
  }

  private void instrumentConstructor(ClassPool pool, CtClass ctClass) throws NotFoundException, CannotCompileException {
    // Looks up the constructor by parameter type; the array class's getName supplies the name
    // passed to pool.get.
    CtConstructor ctor = ctClass.getDeclaredConstructor(pool.get(new String[] {(objectStreamFieldArrayClass == null ? (objectStreamFieldArrayClass = classForName("[Ljava.io.ObjectStreamField;")) : objectStreamFieldArrayClass).getName()}));

    // __isProxyClass is read both by the source below and by the replacement code
    // OffsetsWriteEditor puts at each write to offsets.
    ctor.addLocalVariable("__isProxyClass", CtClass.booleanType);
    // The first element whose getField() is non-null decides: its declaring class is checked with
    // the reloader and the loop stops. For example, with [no field, field of Foo], Foo decides. A
    // null array or all-null fields leaves the flag false.
    ctor.insertBefore("{"
        + "  __isProxyClass = false;"
        + "  if ($1 != null) {"
        + "    for (int i = 0; i < $1.length; i++) {"
        + "      Field f = $1[i].getField();"
        + "      if (f != null) {"
        + "        __isProxyClass = ReloaderFactory.getInstance().isReloadableClass(f.getDeclaringClass());"
        + "        break;"
        + "      }"
        + "    }"
        + "  }"
        + "}");
    
    // Runs after __isProxyClass has been declared and set, and rewrites the writes to offsets in
    // the constructor body.
    ctor.instrument(new OffsetsWriteEditor(this));
  }
  
  private void instrumentGetPrimFieldValues(ClassPool pool, CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtMethod method = ctClass.getDeclaredMethod("getPrimFieldValues");
    
    // These locals are declared with addLocalVariable so that inserted source in this method can
    // name them.
    method.addLocalVariable("__isReloadableClass", CtClass.booleanType);
    method.addLocalVariable("__obj", pool.get((objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass).getName()));
    method.addLocalVariable("__i", CtClass.intType);
    
    // __isReloadableClass is true only for a non-null object whose class has offsets longer than
    // fields. Logging is gated on both that flag and trace level, so ordinary objects pay only the
    // flag test.
    method.insertBefore("{"
        + "  __isReloadableClass = $1 != null && fields.length < offsets.length;"
        + "  __obj = $1;"
        + "  __i = -1;"
        + "  if (__isReloadableClass) {"
        + "    Logger log = LoggerFactory.getInstance();"
        + "    if (log.isTraceEnabled())"
        + "      log.trace(\"Serialization: Getting primitive field values of '\" + MiscUtil.identityToString(__obj) + \"'\");"
        + "  }"
        + "}");
    
    // The editor is created with this context and runs after the prologue is in place.
    method.instrument(new PrimitiveGetEditor(this));    
  }
  
  private void instrumentSetPrimFieldValues(ClassPool pool, CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtMethod method = ctClass.getDeclaredMethod("setPrimFieldValues");
    
    method.addLocalVariable("__isReloadableClass", CtClass.booleanType);
    method.addLocalVariable("__obj", pool.get((objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass).getName()));
    method.addLocalVariable("__i", CtClass.intType);
    
    method.insertBefore("{"
        + "  __isReloadableClass = $1 != null && fields.length < offsets.length;"
        + "  __obj = $1;"
        + "  __i = -1;"
        + "  if (__isReloadableClass) {"
        + "    Logger log = LoggerFactory.getInstance();"
        + "    if (log.isTraceEnabled())"
        + "      log.trace(\"Serialization: Setting primitive field values of '\" + MiscUtil.identityToString(__obj) + \"'\");"
        + "  }"
        + "}");
    
    method.instrument(new PrimitiveSetEditor(this));
  }
  private void instrumentGetObjFieldValues(ClassPool pool, CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtMethod method = ctClass.getDeclaredMethod("getObjFieldValues");
    
    method.addLocalVariable("__isReloadableClass", CtClass.booleanType);
    method.addLocalVariable("__obj", pool.get((objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass).getName()));
    method.addLocalVariable("__i", CtClass.intType);
    
    // Here __i starts at numPrimFields - 1, e.g. 3 with 4 primitive fields, rather than -1 as in
    // the primitive-value methods.
    method.insertBefore("{"
        + "  __isReloadableClass = $1 != null && fields.length < offsets.length;"
        + "  __obj = $1;"
        + "  __i = numPrimFields - 1;"
        + "  if (__isReloadableClass) {"
        + "    Logger log = LoggerFactory.getInstance();"
        + "    if (log.isTraceEnabled())"
        + "      log.trace(\"Serialization: Getting object field values of '\" + MiscUtil.identityToString(__obj) + \"'\");"
        + "  }"
        + "}");
    
    method.instrument(new ObjectGetEditor(this));
  }
  
  private void instrumentSetObjFieldValues(ClassPool pool, CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtMethod method = ctClass.getDeclaredMethod("setObjFieldValues");
    
    method.addLocalVariable("__isReloadableClass", CtClass.booleanType);
    method.addLocalVariable("__obj", pool.get((objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass).getName()));
    method.addLocalVariable("__i", CtClass.intType);
    
    method.insertBefore("{"
        + "  __isReloadableClass = $1 != null && fields.length < offsets.length;"
        + "  __obj = $1;"
        + "  __i = numPrimFields - 1;"
        + "  if (__isReloadableClass) {"
        + "    Logger log = LoggerFactory.getInstance();"
        + "    if (log.isTraceEnabled())"
        + "      log.trace(\"Serialization: Setting object field values of '\" + MiscUtil.identityToString(__obj) + \"'\");"
        + "  }"
        + "}");
    
    method.instrument(new ObjectSetEditor(this));
  }

  /**
   * Same loader as elsewhere: Class.forName, with ClassNotFoundException rethrown as
   * NoClassDefFoundError carrying the cause.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
