/*
 * Builds and defines a synthetic "dummy" class for a given class or interface; the dummy's name
 * has $$D$ inserted before the reload marker. The dummy extends the class, or implements the
 * interface over ClassSetHolder.OBJECT_NAME. Each non-private abstract method gets a stub that
 * first emits an invocation through MethodCallEmitter and otherwise throws a plain Error. Two hook
 * methods report false and true, and a constructor forwards its VersionedBase constructor argument
 * to the superclass. The bytes are registered with the source's class info, then defined in the
 * source's own loader; if definition fails, an already loaded class of that name is reused.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.integration.util.MiscUtil;

import com.talnolio.jrebelbase.SharedStateObject;
import com.talnolio.jrebelbase.VersionedBase;
import com.talnolio.reload.ReloadSupport;

public class ReplacementClassGenerator
{
  public static boolean isDummyClass(Class<?> clazz)
  {
    // A name check only, so any class whose name contains $$D$ counts as a dummy.
    return clazz.getName().contains("$$D$");
  }

  public static String toDummyName(String name)
  {
    return ReloadSupport.insertBeforeMarker(name, "$$D$");
  }

  /**
   * Interfaces and abstract classes are the cases reported as needing a stub.
   */
  public static boolean needsStub(boolean isInterface, int mod)
  {
    return isInterface || Modifier.isAbstract(mod);
  }

  public static Class<?> generateDummyClass(Class<?> original)
  {
    String dummyName = toDummyName(original.getName());
    ClassLoader cl = original.getClassLoader();
    byte[] dummyBytes = generateDummyBytes(dummyName, original);
    try
    {
      // The dummy is defined in the same loader as the original, initialized at once, and its name
      // is then passed to ReloadSupport.forgetClass.
      Class<?> result = ClassDefiner.defineClass(cl, dummyName, dummyBytes);
      UnsafeHelper.ensureInitialized(result);
      ReloadSupport.forgetClass(cl, dummyName);
      return result;
    }
    catch (Throwable e)
    {
      // If definition throws but the loader already has a class of that name, that class is
      // returned; otherwise the error and the generated bytes are logged and null is returned.
      Class<?> loaded = LoadedClassFinder.findLoadedClass(cl, dummyName);
      if (loaded != null)
      {
        return loaded;
      }

      Logger2 logger = Logger2.getLogger("ReplacementClassGenerator");
      logger.error("Failed generating dummy convert impl class for {} in {} with {}",
          dummyName, MiscUtil.identityToString(original.getClassLoader()), e);
      logger.dumpClassInternal(dummyName, dummyBytes);
    }
    return null;
  }

  private static byte[] generateDummyBytes(String name, Class<?> source)
  {
    name = name.replace('.', '/');
    boolean injectSharedState = false;
    String superClass;
    String[] interfaces;
    if (source.isInterface())
    {
      superClass = ClassSetHolder.OBJECT_NAME;
      interfaces = new String[] { source.getName().replace('.', '/') };
    }
    else
    {
      superClass = source.getName().replace('.', '/');
      interfaces = new String[0];
      // The shared-state field is added only to classes that are not already SharedStateObject
      // subtypes, never to interfaces.
      injectSharedState = !SharedStateObject.class.isAssignableFrom(source);
    }

    // COMPUTE_MAXS makes ASM compute max stack and locals from the code, so the visitMaxs(0, 0)
    // placeholders in the stubs are harmless.
    ClassWriter raw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
    // Version 1.5 class files need no stack map frames, which is why no frames are emitted below.
    raw.visit(Opcodes.V1_5, Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC, name, null, superClass, interfaces);

    ClassVisitor out = raw;
    // The stubs are the first methods visited, so each one's method-table index is its position.
    int methodIndex = 0;

    // every abstract method gets a stub that throws an Error when not redirected
    for (Method method : collectMethods(source))
    {
      String mname = method.getName();
      String mdesc = TypeDescriptor.getMethodDescriptor(method);
      Label l0 = new Label();
      Label l1 = new Label();
      MethodVisitor emitter = out.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC, mname, mdesc, null, null);
      emitter.visitCode();
      MethodCallEmitter.emitMethodInvoke(emitter, MethodKind.DEFAULTINSTANCEMETHOD, name, mname, mdesc,
          methodIndex++, l0, l1, Opcodes.V1_5, false, false);
      // Code after l1 is the fallback: it creates and throws a new Error with no message.
      emitter.visitLabel(l1);
      emitter.visitTypeInsn(Opcodes.NEW, "java/lang/Error");
      emitter.visitInsn(Opcodes.DUP);
      emitter.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/Error", "<init>", "()V", false);
      emitter.visitInsn(Opcodes.ATHROW);
      emitter.visitMaxs(0, 0);
      emitter.visitEnd();
    }

    {
      // The isCurrent hook returns 0, meaning false, for every dummy.
      MethodVisitor me = JrHookRefs.refIsCurrent(out);
      me.visitCode();
      me.visitInsn(Opcodes.ICONST_0);
      me.visitInsn(Opcodes.IRETURN);
      me.visitMaxs(1, 1);
      me.visitEnd();
    }

    {
      // The isDummy hook returns 1, meaning true.
      MethodVisitor me = JrHookRefs.refIsDummy(out);
      me.visitCode();
      me.visitInsn(Opcodes.ICONST_1);
      me.visitInsn(Opcodes.IRETURN);
      me.visitMaxs(1, 1);
      me.visitEnd();
    }

    if (injectSharedState)
    {
      ClassReloadGenerator.emitShrField(out, name);
    }

    // The superclass must itself have a constructor with VERSIONED_BASE_CTOR_DESC, because this
    // one loads this and argument 1 and passes them straight to that constructor.
    MethodVisitor c = out.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC,
        "<init>", ClassSetHolder.VERSIONED_BASE_CTOR_DESC, null, null);
    c.visitCode();
    c.visitVarInsn(Opcodes.ALOAD, 0);
    c.visitVarInsn(Opcodes.ALOAD, 1);
    c.visitMethodInsn(Opcodes.INVOKESPECIAL, superClass, "<init>", ClassSetHolder.VERSIONED_BASE_CTOR_DESC, false);
    c.visitInsn(Opcodes.RETURN);
    c.visitMaxs(2, 2);
    c.visitEnd();

    out.visitEnd();

    // The class info is read from the finished bytes and stored in the source's module group.
    byte[] bytes = raw.toByteArray();
    ClassInfoBuilder.resolveClassInfo(name, bytes, ReloadSupport.forClass(source));
    return bytes;
  }

  /**
   * Collects the methods that need stubs, keyed by name plus descriptor, so the first occurrence
   * of a signature wins. For a class, declared methods are walked from the class upward, stopping
   * at VersionedBase or SharedStateObject. After that, getMethods adds public methods, including
   * abstract interface methods the class inherits.
   */
  private static List<Method> collectMethods(Class<?> clazz)
  {
    List<Method> methods = new ArrayList<>();
    Set<String> seen = new HashSet<>();
    if (!clazz.isInterface())
    {
      Class<?> c = clazz;
      while (c != null && c != VersionedBase.class && c != SharedStateObject.class)
      {
        collectAbstract(SecureReflection.declaredMethods(c), methods, seen);
        c = c.getSuperclass();
      }
    }
    // For an interface this is the only source, and getMethods includes methods declared in
    // superinterfaces.
    collectAbstract(clazz.getMethods(), methods, seen);
    return methods;
  }

  private static void collectAbstract(Method[] candidates, List<Method> out, Set<String> seen)
  {
    for (Method method : candidates)
    {
      String name = method.getName();
      String desc = TypeDescriptor.getMethodDescriptor(method);
      // The key is recorded before the abstract test, so a concrete m()V in subclass B marks the
      // signature and hides the abstract m()V of its superclass A.
      if (seen.add(name + desc))
      {
        // Private abstract methods are never given stubs, and neither are concrete ones.
        if (!Modifier.isPrivate(method.getModifiers()) && Modifier.isAbstract(method.getModifiers()))
        {
          out.add(method);
        }
      }
    }
  }
}
