/*
 * Javassist processor that makes sure the processed class has a constructor taking (String,
 * String, String, int). It probes for one with getDeclaredConstructor. Only when that throws
 * NotFoundException does it compile and add a constructor that rejects a null declaring class or
 * method name with NullPointerException and otherwise stores the four arguments in the fields of
 * the same names.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewConstructor;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Stack trace element processor adds a <code>(String, String, String, int)</code> constructor
 * to <code>StackTraceElement</code> when the class does not declare one.
 * 
 */
public class StackTraceElementConstructorAdder extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass clazz) throws Exception {
    try {
      // Is there a (String, String, String, int) constructor?
      clazz.getDeclaredConstructor(cp.get(new String[] {
          (stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass).getName(),
          (stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass).getName(),
          (stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass).getName(),
          int.class.getName()
      }));
    } catch (NotFoundException nfe) {
      // Add a new constructor.
      clazz.addConstructor(CtNewConstructor.make(" public StackTraceElement(String declaringClass, String methodName, String fileName, int lineNumber) {"
                                                 + "         if (declaringClass == null) {                                                       "
                                                 + "                throw new NullPointerException(\"Declaring class is null\");                "
                                                 + "         }                                                                               "
                                                 + "         if (methodName == null) {                                                           "
                                                 + "                 throw new NullPointerException(\"Method name is null\");                    "
                                                 + "         }                                                                               "
                                                 + "         this.declaringClass = declaringClass;                                           "
                                                 + "         this.methodName     = methodName;                                               "
                                                 + "         this.fileName       = fileName;                                                 "
                                                 + "         this.lineNumber     = lineNumber;                                           "
                                                 + "  }", clazz));
    }
  }
  /**
   * Lazily cached String class, filled by the first classForName call and reused for all three
   * name lookups.
   */
  static Class stringClass;
  /**
   * Any loading failure is rethrown unchecked, with a missing class reported as
   * NoClassDefFoundError.
   */
  static Class classForName(String s){
    try{
      try{
        return Class.forName(s);}
      catch(ClassNotFoundException e){
        throw new NoClassDefFoundError().initCause(e);}}
    catch(Throwable t){
      throw sneakyThrow(t);}}
  @SuppressWarnings("unchecked")
  private static <T extends Throwable>RuntimeException sneakyThrow
  (final Throwable t)throws T{
    throw (T)t;}}
