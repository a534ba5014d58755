/*
 * Method adapter that injects calls into a class loader's code. In each constructor it pushes this
 * and calls the static registerRebelClassLoader on D before every RETURN. In findClass(String) it
 * first runs a synchronized(this) block that calls D.isRebelClassLoader. When that holds, it gets
 * a bG through getRebelClassLoader, a P through getRebelRuntime, and calls loadReloadableClass
 * with the class name. A non-null class is returned; otherwise the monitor is released and the
 * method's own body runs. The Class objects for D, bG and P are looked up by name on first use and
 * kept in static fields.
 */
package com.talnolio.javarebel;

/**
 * Rewrites the findClass(String) method and the constructors of a class loader.
 */
public final class FindClassRewriter extends MethodAdapter implements Opcodes {

  private String methodName;

  private String methodDesc;

  public FindClassRewriter(MethodVisitor mv, String methodName, String methodDesc) {
    super( mv );
    this.methodName = methodName;
    this.methodDesc = methodDesc;
  }

  /**
   * Add "D.registerRebelClassLoader(URLClassLoader);" before every constructor
   * return bytecode instruction.
   */
  public final void visitInsn(int opcode) {
    // Every RETURN in a constructor matches, so each exit path gets the call; the descriptor takes
    // a URLClassLoader, so the rewritten class has to be one for the pushed this to verify.
    if( methodName.equals( "<init>" ) && opcode == Opcodes.RETURN ) {
      mv.visitVarInsn( Opcodes.ALOAD, 0 ); // this
      mv.visitMethodInsn( Opcodes.INVOKESTATIC, JavaType.getInternalName( rebelClassLoaderClass == null ? rebelClassLoaderClass = classForName( "com.talnolio.javarebel.D" ) : rebelClassLoaderClass ), "registerRebelClassLoader", "(Ljava/net/URLClassLoader;)V" );
    }
    super.visitInsn( opcode );
  }

  public final void visitCode() {
    // The parent call comes first so the injected block sits ahead of the original instructions.
    super.visitCode();
    // 'findClass' method body rewrites only.
    if( methodName.equals( "findClass" ) && methodDesc.equals( "(Ljava/lang/String;)Ljava/lang/Class;" ) ) {

      Label tryBlockHandle = new Label();
      Label tryBlockEnd = new Label();
      Label catchBlockHandle = new Label();
      // All three ranges go to one catch-any handler: the lookup up to the unlock before return,
      // the unlock on the fallback path, and the handler itself, so an exception there also ends
      // at the rethrow.
      mv.visitTryCatchBlock( tryBlockHandle, tryBlockEnd, catchBlockHandle, null );

      Label alhandle = new Label();
      Label alend = new Label();
      mv.visitTryCatchBlock( alhandle, alend, catchBlockHandle, null );

      Label cbcend = new Label();
      mv.visitTryCatchBlock( catchBlockHandle, cbcend, catchBlockHandle, null );

      // synchronized( this ) { ... }
      mv.visitVarInsn( Opcodes.ALOAD, 0 ); // this
      mv.visitInsn( Opcodes.DUP ); // this, this
      // Slot 2 keeps the locked object so every exit path unlocks the same one.
      mv.visitVarInsn( Opcodes.ASTORE, 2 ); // this
      mv.visitInsn( Opcodes.MONITORENTER ); // *empty*

      mv.visitLabel( tryBlockHandle ); // start of the guarded region
      mv.visitVarInsn( Opcodes.ALOAD, 0 ); // (this)
      mv.visitMethodInsn( Opcodes.INVOKESTATIC, JavaType.getInternalName( rebelClassLoaderClass == null ? rebelClassLoaderClass = classForName( "com.talnolio.javarebel.D" ) : rebelClassLoaderClass ), "isRebelClassLoader", "(Ljava/lang/ClassLoader;)Z" );
      // A false result, which is zero, skips straight to the fallback.
      mv.visitJumpInsn( Opcodes.IFEQ, alhandle ); //(empty)

      mv.visitVarInsn( Opcodes.ALOAD, 0 ); // (this)
      mv.visitMethodInsn( Opcodes.INVOKESTATIC, JavaType.getInternalName( rebelClassLoaderClass == null ? rebelClassLoaderClass = classForName( "com.talnolio.javarebel.D" ) : rebelClassLoaderClass ), "getRebelClassLoader", "(Ljava/lang/ClassLoader;)" + JavaType.getDescriptor( rebelRuntimeLoaderClass == null ? rebelRuntimeLoaderClass = classForName( "com.talnolio.javarebel.bG" ) : rebelRuntimeLoaderClass ) ); // (RebelRuntimeLoader)
      mv.visitMethodInsn( Opcodes.INVOKEINTERFACE, JavaType.getInternalName( rebelRuntimeLoaderClass == null ? rebelRuntimeLoaderClass = classForName( "com.talnolio.javarebel.bG" ) : rebelRuntimeLoaderClass ), "getRebelRuntime", "()" + JavaType.getDescriptor( rebelRuntimeClass == null ? rebelRuntimeClass = classForName( "com.talnolio.javarebel.P" ) : rebelRuntimeClass ) ); // (RebelRuntime)
      mv.visitVarInsn( Opcodes.ALOAD, 1 ); // (RebelRuntime, className)
      mv.visitMethodInsn( Opcodes.INVOKEVIRTUAL, JavaType.getInternalName( rebelRuntimeClass == null ? rebelRuntimeClass = classForName( "com.talnolio.javarebel.P" ) : rebelRuntimeClass ), "loadReloadableClass", "(Ljava/lang/String;)Ljava/lang/Class;" ); // (clazz)

      mv.visitVarInsn( Opcodes.ASTORE, 3 );
      mv.visitVarInsn( Opcodes.ALOAD, 3 );
      // A null class from the runtime also takes the fallback.
      mv.visitJumpInsn( Opcodes.IFNULL, alhandle ); //(empty)
      mv.visitVarInsn( Opcodes.ALOAD, 3 ); // (clazz)

      mv.visitVarInsn( Opcodes.ALOAD, 2 ); // (clazz, this)
      mv.visitInsn( Opcodes.MONITOREXIT ); // (clazz)
      // The range ends before ARETURN, so the return itself is not guarded.
      mv.visitLabel( tryBlockEnd ); // last line of try block
      mv.visitInsn( Opcodes.ARETURN ); // *empty*

      mv.visitLabel( alhandle );
      // class not provided by the rebel runtime: release the monitor and continue with the original body
      mv.visitVarInsn( Opcodes.ALOAD, 2 ); // (this)
      mv.visitInsn( Opcodes.MONITOREXIT ); // *empty*
      mv.visitLabel( alend ); // last line of try block
      Label l16 = new Label();
      // Jumps over the handler to where the original body starts.
      mv.visitJumpInsn( Opcodes.GOTO, l16 );

      // handler: release the monitor and rethrow
      mv.visitLabel( catchBlockHandle );
      mv.visitVarInsn( Opcodes.ALOAD, 2 );
      mv.visitInsn( Opcodes.MONITOREXIT );
      mv.visitLabel( cbcend );
      mv.visitInsn( Opcodes.ATHROW );

      mv.visitLabel( l16 );
    }
  }

  /**
   * Turns the checked ClassNotFoundException into an unchecked error so the lookup can sit inside
   * the expressions above.
   */
  private static Class classForName( String name ) {
    try {
      return Class.forName( name );
    } catch( ClassNotFoundException e ) {
      throw new NoClassDefFoundError( e.getMessage() );
    }
  }

  private static Class rebelClassLoaderClass;

  private static Class rebelRuntimeLoaderClass;

  private static Class rebelRuntimeClass;
}
