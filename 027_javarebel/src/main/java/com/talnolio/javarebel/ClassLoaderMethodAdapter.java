package com.talnolio.javarebel;

/**
 * Inserts special hooks into ClassLoader methods.
 */
public final class ClassLoaderMethodAdapter extends MethodAdapter implements Opcodes
{

  /**
   * owner is the internal name of the class being rewritten; methodName and methodDesc choose
   * which hook, if any, this adapter emits.
   */
  public ClassLoaderMethodAdapter(MethodVisitor mv, String owner, String methodName, String methodDesc)
  {
    super(mv);
    this.owner = owner;
    this.methodName = methodName;
    this.methodDesc = methodDesc;
  }

  // lazily resolved classes, looked up by name
  private static Class clazz;
  private static Class clazz2;


  /**
   * Emits hook code only for the two exact name and descriptor pairs below. Every other method
   * passes through unchanged.
   */
  public final void visitCode()
  {
    super.visitCode();

    if ( methodName.equals("findClass") && methodDesc.equals("(Ljava/lang/String;)Ljava/lang/Class;"))
    {
      /*
        if (bcl != null) {
          synchronized (this) {
            Class<?> found = findLoadedClass(name);
            if (found != null) return found;
            found = bcl.loadReloadableClass(name);
            if (found != null) return found;
          }
        }
        // the original method body follows
      */

      {    
          MethodVisitor mg = mv;
          String owner = this.owner;

          Label startTry = new Label();
          Label endTry = new Label();
          Label monitorHandler = new Label();
          // All three ranges share one handler: the synchronized region, the not-found exit and
          // the handler itself. This matches the layout javac emits for synchronized blocks, so
          // the monitor is released on any throw.
          mg.visitTryCatchBlock(startTry, endTry, monitorHandler, null);

          Label startNotFound = new Label();
          Label endNotFound = new Label();
          mg.visitTryCatchBlock(startNotFound, endNotFound, monitorHandler, null);

          Label endHandler = new Label();
          mg.visitTryCatchBlock(monitorHandler, endHandler, monitorHandler, null);

          mg.visitLabel(new Label());
          
          // if (bcl == null) goto skipMagic;
          mg.visitVarInsn(ALOAD, 0);
          mg.visitFieldInsn(GETFIELD, owner, "bcl", "L" + TypeDescriptor.getInternalName(clazz == null ? (clazz = classForName("com.talnolio.javarebel.M")) : clazz) + ";");
          Label skipMagic = new Label();
          mg.visitJumpInsn(IFNULL, skipMagic);

          // synchronized (this), the monitor is kept in local 2
          mg.visitLabel(new Label());
          mg.visitVarInsn(ALOAD, 0);
          // One copy of this goes to MONITORENTER and the other is kept in local 2, so every exit
          // unlocks the same object.
          mg.visitInsn(DUP);
          mg.visitVarInsn(ASTORE, 2);
          mg.visitInsn(MONITORENTER);
          mg.visitLabel(startTry);

          // Class<?> found = findLoadedClass(name);
          // if (found != null) return found;
          mg.visitVarInsn(ALOAD, 0);
          mg.visitVarInsn(ALOAD, 1);
          mg.visitMethodInsn(INVOKEVIRTUAL, owner, "findLoadedClass", "(Ljava/lang/String;)Ljava/lang/Class;");
          // The copy left on the stack is returned when non-null. On the null branch it is
          // discarded by the POP at notLoaded.
          mg.visitInsn(DUP);
          Label notLoaded = new Label();
          mg.visitJumpInsn(IFNULL, notLoaded);
          mg.visitVarInsn(ALOAD, 2);
          mg.visitInsn(MONITOREXIT);
          mg.visitInsn(ARETURN);

          mg.visitLabel(notLoaded);
          mg.visitInsn(POP);

          // found = bcl.loadReloadableClass(name);
          mg.visitVarInsn(ALOAD, 0);
          mg.visitFieldInsn(GETFIELD, owner, "bcl", "L" + TypeDescriptor.getInternalName(clazz == null ? (clazz = classForName("com.talnolio.javarebel.M")) : clazz) + ";");
          mg.visitVarInsn(ALOAD, 1);
          mg.visitMethodInsn(INVOKEVIRTUAL, TypeDescriptor.getInternalName(clazz == null ? (clazz = classForName("com.talnolio.javarebel.M")) : clazz), "loadReloadableClass", "(Ljava/lang/String;)Ljava/lang/Class;");
          mg.visitVarInsn(ASTORE, 3);

          mg.visitLabel(new Label());
          mg.visitVarInsn(ALOAD, 3);
          // A null result goes to startNotFound, which releases the monitor before the original
          // body runs.
          mg.visitJumpInsn(IFNULL, startNotFound);

          // if (found != null) return found;
          mg.visitLabel(new Label());
          mg.visitVarInsn(ALOAD, 3);
          mg.visitVarInsn(ALOAD, 2);
          mg.visitInsn(MONITOREXIT);
          // endTry sits before ARETURN, so the handler never runs MONITOREXIT again once the
          // monitor has been released.
          mg.visitLabel(endTry);
          mg.visitInsn(ARETURN);

          // not found: leave the monitor and continue with the original body
          mg.visitLabel(startNotFound);
          mg.visitVarInsn(ALOAD, 2);
          mg.visitInsn(MONITOREXIT);
          mg.visitLabel(endNotFound);
          // Jumps over the handler into the original body.
          mg.visitJumpInsn(GOTO, skipMagic);

          // any exception: leave the monitor and rethrow
          mg.visitLabel(monitorHandler);
          mg.visitVarInsn(ALOAD, 2);
          mg.visitInsn(MONITOREXIT);
          mg.visitLabel(endHandler);
          mg.visitInsn(ATHROW);

          // The original body starts here, both when bcl is null and when nothing was found.
          mg.visitLabel(skipMagic);
        }
    }
    else if ( methodName.equals("getResourceLocally") && methodDesc.equals("(Ljava/lang/String;)Ljava/net/URL;"))
    {
      /*
        Pseudo code
        
        URL url = bcl.getReloadableClassURL(name);
        if (url != null) return url;
      */
      {
        MethodVisitor mg = mv;
        String owner = this.owner;
        
        // Returns the URL when one is found; otherwise the original body runs. Local 2 holds the
        // URL.
        mg.visitVarInsn(ALOAD, 0);
        mg.visitFieldInsn(GETFIELD, owner, "bcl", TypeDescriptor.getDescriptor(clazz == null ? (clazz = classForName("com.talnolio.javarebel.M")) : clazz));
        Label skipNull = new Label();
        // A null bcl (still in the constructor) runs the original body.
        mg.visitJumpInsn(IFNULL,skipNull);
        mg.visitVarInsn(ALOAD, 0);
        mg.visitFieldInsn(GETFIELD, owner, "bcl", TypeDescriptor.getDescriptor(clazz == null ? (clazz = classForName("com.talnolio.javarebel.M")) : clazz));
        mg.visitVarInsn(ALOAD, 1);
        mg.visitMethodInsn(INVOKEVIRTUAL, TypeDescriptor.getInternalName(clazz == null ? (clazz = classForName("com.talnolio.javarebel.M")) : clazz), "getReloadableClassURL", "(Ljava/lang/String;)Ljava/net/URL;");
        mg.visitVarInsn(ASTORE, 2);

        mg.visitVarInsn(ALOAD, 2);
        mg.visitJumpInsn(IFNULL,skipNull);

        mg.visitVarInsn(ALOAD, 2);
        mg.visitInsn(ARETURN);

        mg.visitLabel(skipNull);
      }
    }
  }

  /**
   * Every RETURN in every constructor is preceded by the bcl check. The IFNONNULL test stops a
   * second instance from being built when one constructor delegates to another.
   */
  public final void visitInsn(int opcode)
  {
    // At the end of a constructor, create the bcl instance if it is still null

    if (methodName.equals("<init>") && opcode == RETURN)
    {
      String owner = this.owner;
      MethodVisitor mg = mv;

      mg.visitVarInsn(ALOAD, 0);
      mg.visitFieldInsn(GETFIELD, owner, "bcl", "L" + TypeDescriptor.getInternalName(clazz == null ? (clazz = classForName("com.talnolio.javarebel.M")) : clazz) + ";");
      Label skipNull = new Label();
      mg.visitJumpInsn(IFNONNULL, skipNull);
      // instantiate stuff....
      {
        // This first this is the PUTFIELD target, left below the new instance.
        mg.visitVarInsn(ALOAD, 0);
        mg.visitTypeInsn(NEW, TypeDescriptor.getInternalName(clazz == null ? (clazz = classForName("com.talnolio.javarebel.M")) : clazz));
        mg.visitInsn(DUP);
        mg.visitVarInsn(ALOAD, 0);

        // this is passed twice, as the ClassLoader and as the ClassFileLocator argument, so the
        // owner class must be both for the bytecode to verify.
        mg.visitVarInsn(ALOAD, 0);
        mg.visitMethodInsn(INVOKESPECIAL, TypeDescriptor.getInternalName(clazz == null ? (clazz = classForName("com.talnolio.javarebel.M")) : clazz), "<init>", "(Ljava/lang/ClassLoader;L" + TypeDescriptor.getInternalName(clazz2 == null ? (clazz2 = classForName("com.talnolio.javarebel.ClassFileLocator")) : clazz2) + ";)V");

        mg.visitFieldInsn(PUTFIELD, owner, "bcl", "L" + TypeDescriptor.getInternalName(clazz == null ? (clazz = classForName("com.talnolio.javarebel.M")) : clazz) + ";");
      }
      mg.visitLabel(skipNull);
      // The RETURN is emitted here and the method returns early, so the opcode is not forwarded a
      // second time.
      mg.visitInsn(RETURN);
      return;
    }    

    super.visitInsn(opcode);
  }

  /**
   * Turns the checked lookup failure into an Error, so it can escape visitor methods that declare
   * no checked exceptions.
   */
  private static Class classForName(String clazz)
  {
    try
    {
      return Class.forName(clazz);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  private final String owner;
  private final String methodName;
  private final String methodDesc;
}
