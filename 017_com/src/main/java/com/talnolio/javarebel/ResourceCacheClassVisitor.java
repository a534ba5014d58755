/*
 * Class adapter that wraps each public method with a body in a ResourceCacheMethodAdapter and
 * passes other methods through unchanged. It also holds the lazily cached Class and the by-name
 * loader that the method adapter uses.
 */
package com.talnolio.javarebel;

/**
 * ResourceCacheClassVisitor adds the cache entering/exiting code.
 *
 */
public class ResourceCacheClassVisitor extends ClassAdapter implements Opcodes {
  
  /**
   * Constructor.
   * 
   * @param cv class visitor
   */
  public ResourceCacheClassVisitor(ClassVisitor cv) {
    super(cv);
  }
  
  public MethodVisitor visitMethod(int access, final String name, String desc, String signature, String[] exceptions) {
    final MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    // 0x100 = native, 0x400 = abstract
    if ((access & ACC_NATIVE) != 0 || (access & ACC_ABSTRACT) != 0) {
      return mv;
    }
    // only public methods get the adapter
    if ((access & ACC_PUBLIC) != 0) {
      return new ResourceCacheMethodAdapter(mv);
    } else {
      return mv;
    }
  }
  
  static Class resourceCacheClass;
  /**
   * A missing class surfaces as NoClassDefFoundError with the ClassNotFoundException as cause, and
   * sneakyThrow rethrows any throwable unchecked.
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
