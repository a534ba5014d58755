/*
 * Generates, registers and defines a companion class for a given class name whose static synthetic
 * methods read and write that class's members, and emits calls to those methods from other
 * generated code. For each member in the class's settings, the companion gets a getter with
 * descriptor ()T and a setter (T)V under the member's own name. Static boxed members go through
 * StaticFieldAccess, non-private ones through the owner's accessor methods, and private ones
 * through direct static field instructions. A companion the context already knows is reused
 * instead of being generated again.
 */
package com.talnolio.javarebel;

import com.talnolio.reload.NameUtils;
import com.talnolio.reload.ReloadTarget;

public class FieldCompanion
{
  public static boolean isFacadeClass(Class<?> clazz)
  {
    // FacadeFactory's $$FA$ names do not contain $$F$, so only names carrying the exact marker
    // match.
    return clazz.getName().contains("$$F$");
  }
  
  private static String companionName(String className)
  {
    return NameUtils.insertBeforeMarker(className, "$$F$");
  }
  
  public static Class<?> loadCompanionClass(ReloadTarget target, String className)
  {
    // A null target yields null without touching any loader.
    if (target == null) {
      return null;
    }
    ClassLoader loader = target.getContext().getLoader();
    String internalName = AccessChecker.toInternalName(className);
    String companionInternalName = companionName(internalName);
    String companionBinaryName = AccessChecker.toBinaryName(companionInternalName);
    
    Class existing = target.getContext().findClass(companionBinaryName);
    if (existing != null) {
      return existing;
    }
    try
    {
      byte[] bytes = generateCompanionBytes(target, className, companionInternalName);
      // The bytes are registered as INSTRUMENTED for the owner's loader before the class is
      // defined.
      ClassReloadersRegistry.instance().register(companionInternalName, bytes, LoadMode.INSTRUMENTED, loader);
      
      return CompanionDefiner.define(loader, companionBinaryName, bytes);
    }
    catch (Throwable e)
    {
      // another thread may have defined it in the meantime
      Class definedMeanwhile = target.getContext().findClass(companionBinaryName);
      if (definedMeanwhile != null) {
        return definedMeanwhile;
      }
      // When no class appeared in the meantime, the failure is logged and the method returns null.
      Logger2.getLogger("FieldCompanion").error("Failed loading companion class", e);
    }
    return null;
  }
  
  private static byte[] generateCompanionBytes(ReloadTarget target, String className, String companionInternalName)
  {
    ClassWriter writer = new ClassWriter(3);
    
    ClassVisitor builder = writer;
    
    target.getContext().track(companionInternalName);
    builder = CompanionClassWriter.create(builder, companionInternalName, new CompanionInfo(companionInternalName, target));
    
    CompanionSettings settings = target.getContext().settingsFor(className);
    
    builder.visit(50, 1, companionInternalName, null, ClassNames.BASE, null);
    
    // Access 4098 is private and synthetic, while the member methods use 4105, which is public,
    // static and synthetic.
    MethodVisitor init = builder.method(4098, "<init>", "()V", null, null);
    init.visitCode();
    MethodGuard.guard(init, 50001);
    init.visitVarInsn(25, 0);
    init.visitMethodInsn(183, ClassNames.BASE, "<init>", "()V", false);
    init.visitInsn(177);
    init.visitMaxs(1, 1);
    init.visitEnd();
    
    String owner = AccessChecker.toInternalName(className);
    
    for (MethodInfo2 member : settings.methods())
    {
      MethodVisitor method = builder.method(4105, member.name(), "()" + member.descriptor(), null, null);
      method.visitCode();
      MethodGuard.guard(method);
      // Only static members that need boxing are read through StaticFieldAccess, with the result
      // unboxed to the primitive; the other members use an accessor unless they are private.
      if ((member.needsBoxing()) && (AccessFlags.isStatic(member.access)))
      {
        method.ldc(JavaType.fromInternalName(owner));
        method.ldc(member.name());
        
        StaticFieldAccess.fetchStatic(method);
        
        PrimitiveBoxer.valueOf(member.descriptor()).unbox(method);
      }
      else if (!AccessFlags.isPrivate(member.access))
      {
        method.visitMethodInsn(184, owner, AccessorNames.accessorName(member.name(), true), AccessorNames.accessorDescriptor(member.descriptor(), true), false);
      }
      else
      {
        // Private members are read with GETSTATIC (178) on the owner.
        method.visitFieldInsn(178, owner, member.name(), member.descriptor());
      }
      method.visitInsn(JavaType.fromDescriptor(member.descriptor()).opcode(172));
      
      method.visitMaxs(1, 1);
      method.visitEnd();
      
      method = builder.method(4105, member.name(), "(" + member.descriptor() + ")V", null, null);
      method.visitCode();
      MethodGuard.guard(method);
      // The new value is parameter 0 of the static setter and is loaded with the opcode for its
      // type.
      method.visitVarInsn(JavaType.fromDescriptor(member.descriptor()).opcode(21), 0);
      if (AccessFlags.isStatic(member.access))
      {
        if (member.needsBoxing()) {
          // Boxing happens before the class and name constants are pushed, so the value sits
          // beneath them for storeStatic.
          PrimitiveBoxer.valueOf(member.descriptor()).box(method);
        }
        method.ldc(JavaType.fromInternalName(owner));
        method.ldc(member.name());
        StaticFieldAccess.storeStatic(method);
      }
      else if (!AccessFlags.isPrivate(member.access))
      {
        method.visitMethodInsn(184, owner, AccessorNames.accessorName(member.name(), false), AccessorNames.accessorDescriptor(member.descriptor(), false), false);
      }
      else
      {
        // PUTSTATIC (179) writes private members directly.
        method.visitFieldInsn(179, owner, member.name(), member.descriptor());
      }
      method.visitInsn(177);
      method.visitMaxs(1, 1);
      method.visitEnd();
    }
    return writer.toByteArray();
  }
  
  public static void emitStaticGetter(MethodVisitor method, String className, String name, String descriptor)
  {
    // The called owner is derived with the same companionName rule used during generation, and the
    // descriptors ()T and (T)V match the generated getter and setter pairs.
    String owner = BaseRemapper.internalNameOf(companionName(className));
    method.visitMethodInsn(184, owner, name, "()" + descriptor, false);
  }
  
  public static void emitStaticSetter(MethodVisitor method, String className, String name, String descriptor)
  {
    String owner = BaseRemapper.internalNameOf(companionName(className));
    method.visitMethodInsn(184, owner, name, "(" + descriptor + ")V", false);
  }
}
