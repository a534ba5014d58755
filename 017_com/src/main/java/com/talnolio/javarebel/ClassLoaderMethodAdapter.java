/*
 * Injects bytecode into class loader methods chosen by exact name and descriptor: findClass first
 * asks ReloadableClassFinder, findResource and findResources defer to the integration when it
 * replaces a resource, defineClass records the class resource URL, and addURL tells the
 * integration to reinitialize the loader. The first four patches go at method entry from
 * visitCode, the addURL one before each RETURN from visitInsn; other methods pass through
 * unchanged. The generated code assumes the loader is a java.net.URLClassLoader, since it reads
 * that class's acc field and passes this where a URLClassLoader is expected.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;

public class ClassLoaderMethodAdapter extends MethodAdapter implements Opcodes {

  private String methodName;

  private String methodDesc;

  /**
   * Resolved on first use and shared by all adapters; every generated interface call names this
   * type.
   */
  static Class integrationClass;

  public ClassLoaderMethodAdapter(CodeEmitter mv, String methodName, String methodDesc) {
    super(mv);
    this.methodName = methodName;
    this.methodDesc = methodDesc;
  }

  public void visitCode() {
    super.visitCode();

    // visitCode runs before the original instructions are visited, so this code executes on entry
    // to findClass.
    if (methodName.equals("findClass") && methodDesc.equals("(Ljava/lang/String;)Ljava/lang/Class;")) {

      // Registers this loader, then returns the reloadable class found by
      // ReloadableClassFinder if there is one; otherwise the original method runs.

      Label overrideFindClass = new Label();
      BytecodeEmitter.markLabel(mv, overrideFindClass);

      // register this class loader
      mv.visitVarInsn(25, 0); // ALOAD this
      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(RebelClassLoaders.class), "registerRebelClassLoader", "(Ljava/net/URLClassLoader;)V", false);

      Label nullResult = new Label();
      mv.visitVarInsn(25, 0); // ALOAD this
      mv.visitVarInsn(25, 1); // ALOAD name
      mv.visitVarInsn(25, 0); // ALOAD this
      // The loader's acc field is read directly and passed as the third argument.
      mv.visitFieldInsn(180, "java/net/URLClassLoader", "acc", "Ljava/security/AccessControlContext;"); // GETFIELD
      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(ReloadableClassFinder.class), "findReloadableClass", "(Ljava/lang/ClassLoader;Ljava/lang/String;Ljava/security/AccessControlContext;)Ljava/lang/Class;", false);

      // Stack trace: after the call it holds [cls]; DUP makes [cls, cls]; IFNULL pops one.
      // Non-null: ARETURN returns cls. Null: POP drops the remaining copy so the original body
      // starts with an empty operand stack.
      mv.visitInsn(89); // DUP
      mv.visitJumpInsn(198, nullResult); // IFNULL

      // not null - fine! 
      mv.visitInsn(176); // ARETURN

      // null - drop it and continue with the original method
      mv.visitLabel(nullResult);
      mv.visitInsn(87); // POP

      mv.visitLabel(overrideFindClass);
    }

    if (methodName.equals("findResource") && methodDesc.equals("(Ljava/lang/String;)Ljava/net/URL;")) {

      // If the integration replaces the resource, return its version;
      // otherwise the original method runs.

      Label overrideFindResource = new Label();
      BytecodeEmitter.markLabel(mv, overrideFindResource);

      // get integration instance
      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(IntegrationFactory.class), "getInstance", "()" + TypeDescriptor.getDescriptor(integrationClass == null ? integrationClass = new Integration[0].getClass().getComponentType() : integrationClass), false);
      // The integration is kept in local slot 3 so it can be loaded again for the second call.
      mv.visitVarInsn(58, 3); // v3 = integration

      mv.visitVarInsn(25, 3); // integration

      mv.visitVarInsn(25, 0); // classloader
      mv.visitVarInsn(25, 1); // name

      // Leaves a boolean; IFEQ below jumps past the override when it is false (zero).
      mv.visitMethodInsn(185, TypeDescriptor.getInternalName(integrationClass == null ? integrationClass = new Integration[0].getClass().getComponentType() : integrationClass), "isResourceReplaced", "(Ljava/lang/ClassLoader;Ljava/lang/String;)Z", true);

      Label okToContinue = new Label();
      mv.visitJumpInsn(153, okToContinue); // IFEQ

      // patch to resource
      mv.visitVarInsn(25, 3); // integration
      mv.visitVarInsn(25, 0); // classloader
      mv.visitVarInsn(25, 1); // name
      // Returns whatever URL the integration gives, even null, without running the original
      // method.
      mv.visitMethodInsn(185, TypeDescriptor.getInternalName(integrationClass == null ? integrationClass = new Integration[0].getClass().getComponentType() : integrationClass), "findResource", "(Ljava/lang/ClassLoader;Ljava/lang/String;)Ljava/net/URL;", true);
      mv.visitInsn(176); // ARETURN

      // okToContinue          
      mv.visitLabel(okToContinue);
    }

    // Same pattern as findResource, but the loader is also registered first and the integration's
    // findResources Enumeration is returned.
    if (methodName.equals("findResources") && methodDesc.equals("(Ljava/lang/String;)Ljava/util/Enumeration;")) {

      Label overrideFindResources = new Label();
      BytecodeEmitter.markLabel(mv, overrideFindResources);

      // register this class loader
      mv.visitVarInsn(25, 0); // this
      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(RebelClassLoaders.class), "registerRebelClassLoader", "(Ljava/net/URLClassLoader;)V", false);
      
      // get integration instance
      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(IntegrationFactory.class), "getInstance", "()" + TypeDescriptor.getDescriptor(integrationClass == null ? integrationClass = new Integration[0].getClass().getComponentType() : integrationClass), false);
      mv.visitVarInsn(58, 3); // v3 = integration

      mv.visitVarInsn(25, 3); // integration

      mv.visitVarInsn(25, 0); // classloader
      mv.visitVarInsn(25, 1); // name

      mv.visitMethodInsn(185, TypeDescriptor.getInternalName(integrationClass == null ? integrationClass = new Integration[0].getClass().getComponentType() : integrationClass), "isResourceReplaced", "(Ljava/lang/ClassLoader;Ljava/lang/String;)Z", true);

      Label okToContinue = new Label();
      mv.visitJumpInsn(153, okToContinue); // IFEQ

      // patch to resource
      mv.visitVarInsn(25, 3); // integration
      mv.visitVarInsn(25, 0); // classloader
      mv.visitVarInsn(25, 1); // name
      mv.visitMethodInsn(185, TypeDescriptor.getInternalName(integrationClass == null ? integrationClass = new Integration[0].getClass().getComponentType() : integrationClass), "findResources", "(Ljava/lang/ClassLoader;Ljava/lang/String;)Ljava/util/Enumeration;", true);
      mv.visitInsn(176); // ARETURN

      // okToContinue          
      mv.visitLabel(okToContinue);
    }

    // Matches the defineClass forms taking a sun.misc.Resource, with or without a trailing
    // boolean.
    if (methodName.equals("defineClass")
        && (methodDesc.equals("(Ljava/lang/String;Lsun/misc/Resource;Z)Ljava/lang/Class;") || methodDesc.equals("(Ljava/lang/String;Lsun/misc/Resource;)Ljava/lang/Class;"))) {

      // Records the URL of the class resource with the integration.

      Label overrideDefineClass = new Label();
      BytecodeEmitter.markLabel(mv, overrideDefineClass);

      // The integration is pushed first so it ends up as the receiver below the three arguments.
      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(IntegrationFactory.class), "getInstance", "()" + TypeDescriptor.getDescriptor(integrationClass == null ? integrationClass = new Integration[0].getClass().getComponentType() : integrationClass), false);

      mv.visitVarInsn(25, 0); // classloader
      mv.visitVarInsn(25, 1); // name
      mv.visitVarInsn(25, 2); // resource
      // Replaces the Resource on the stack with its URL; nothing is left on the stack after
      // recordClassResource, so the original body runs as before.
      mv.visitMethodInsn(182, "sun/misc/Resource", "getURL", "()Ljava/net/URL;", false);

      mv.visitMethodInsn(185, TypeDescriptor.getInternalName(integrationClass == null ? integrationClass = new Integration[0].getClass().getComponentType() : integrationClass), "recordClassResource", "(Ljava/lang/ClassLoader;Ljava/lang/String;Ljava/net/URL;)V", true);

      mv.visitLabel(overrideDefineClass);
    }
  }

  /**
   * Runs for every instruction; the check on opcode 177 places the call before each void return in
   * addURL, so a method with several exits gets it at each.
   */
  public void visitInsn(int opcode) {
    // opcode 177 is RETURN
    if (opcode == 177 && methodName.equals("addURL") && methodDesc.equals("(Ljava/net/URL;)V")) {

      // Lets the integration reinitialize this class loader after a URL is added.

      Label overrideAddUrl = new Label();
      BytecodeEmitter.markLabel(mv, overrideAddUrl);

      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(IntegrationFactory.class), "getInstance", "()Lorg/zeroturnaround/javarebel/Integration;", false);

      mv.visitVarInsn(25, 0); // classloader        

      mv.visitMethodInsn(185, TypeDescriptor.getInternalName(integrationClass == null ? integrationClass = new Integration[0].getClass().getComponentType() : integrationClass), "reinitializeClassLoader", "(Ljava/lang/ClassLoader;)V", true);

      mv.visitLabel(overrideAddUrl);
    }
    // The original instruction is always emitted after any injected code, keeping the method's own
    // return in place.
    super.visitInsn(opcode);
  }
}
