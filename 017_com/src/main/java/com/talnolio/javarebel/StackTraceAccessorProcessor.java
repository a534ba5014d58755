package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * StackTraceAccessorProcessor filters the stack traces returned by
 * <code>getInternalStackTrace()</code> and <code>getOurStackTrace()</code>.
 * 
 */
public class StackTraceAccessorProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass clazz) throws Exception {
    
    // Each accessor is handled on its own; a missing one does not stop the other.
    addInternalStackTraceFilter(cp, clazz);  
    addOurStackTraceFilter(cp, clazz);
    
  }
  
  /**
   * Add stack trace filter to <code>getInternalStackTrace()</code>.
   * 
   * @param cp ClassPool
   * @param clazz class to process
   * @throws NotFoundException
   * @throws CannotCompileException
   */
  private void addInternalStackTraceFilter(ClassPool cp, CtClass clazz) throws NotFoundException, CannotCompileException {
    try {
      CtMethod method = clazz.getDeclaredMethod("getInternalStackTrace");
      // In insertAfter, $_ holds the method's result, and the inserted return replaces it with the
      // filtered array. This runs only on normal return, and filterStackTrace must return the
      // method's return type. The trailing spaces are only whitespace.
      method.insertAfter("return " + (stackTraceFilterClass == null ? (stackTraceFilterClass = classForName("com.talnolio.javarebel.yL")) : stackTraceFilterClass).getName() + ".filterStackTrace($_);      ");
    } catch (NotFoundException nfe) {
      // Ignore if this class does not have a getInternalStackTrace method.
    }
  }

  /**
   * Add stack trace filter to <code>getOurStackTrace()</code>.
   * 
   * @param cp ClassPool
   * @param clazz class to process
   * @throws NotFoundException
   * @throws CannotCompileException
   */
  private void addOurStackTraceFilter(ClassPool cp, CtClass clazz) throws NotFoundException, CannotCompileException {
    try {
      CtMethod method = clazz.getDeclaredMethod("getOurStackTrace");
      // Same rewrite as for getInternalStackTrace, applied to getOurStackTrace.
      method.insertAfter("return " + (stackTraceFilterClass == null ? (stackTraceFilterClass = classForName("com.talnolio.javarebel.yL")) : stackTraceFilterClass).getName() + ".filterStackTrace($_);      ");
    } catch (NotFoundException nfe) {
      // Ignore if this class does not have a getOurStackTrace method.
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
