package com.talnolio.javarebel;

/**
 * Adds no behaviour of its own to {@link LocalShiftAdapter}; it is the parent
 * class of {@link MethodRedirectionAdapter}.
 */
public class InterceptingMethodAdapter extends LocalShiftAdapter {
   public InterceptingMethodAdapter(MethodVisitor mv, ReloadableClassVisitor classCtx) {
      super(mv, classCtx);
   }
}
