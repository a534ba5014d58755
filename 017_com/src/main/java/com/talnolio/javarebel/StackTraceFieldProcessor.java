package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * StackTraceFieldProcessor filters the stackTrace or stackTraces field
 * at the end of every constructor that calls super().
 *
 */
public class StackTraceFieldProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass clazz) throws Exception {
    String fieldName = null;
    
    // Find out if there is stackTrace field.
    try {
      // stackTrace wins when both fields exist; stackTraces is looked for only when stackTrace is
      // missing. With neither field, the class is left unchanged.
      clazz.getDeclaredField("stackTrace");
      fieldName = "stackTrace";
    } catch (NotFoundException nfe) {
      // Ignore if this class does not have a stackTrace field.
    }

    // Alternatively find out if there is stackTraces field.
    if (fieldName == null) {
      try {
        clazz.getDeclaredField("stackTraces");
        fieldName = "stackTraces";
      } catch (NotFoundException nfe) {
        // Ignore if this class does not have a stackTraces field.
      }
    }

    if (fieldName != null) {
      // Inserts filter call at all super() calls in constructors.
      CtConstructor[] cons = clazz.getDeclaredConstructors();
      for (int i = 0; i < cons.length; i++) {
        CtConstructor ctor = cons[i];
        // Only super()-calling constructors get the filter, so it runs once per object even when
        // constructors delegate through this().
        if (ctor.callsSuper()) {
          // This runs after the constructor body on normal completion, so it filters whatever
          // value the body stored. Its result is assigned back, so filterStackTrace must return
          // the field's type.
          ctor.insertAfter("{  this." + fieldName + " = " + (stackTraceFilterClass == null ? (stackTraceFilterClass = classForName("com.talnolio.javarebel.yL")) : stackTraceFilterClass).getName() + ".filterStackTrace(this." + fieldName + ");" + "}");
        }
      }
    }
  }
  static Class stackTraceFilterClass;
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
