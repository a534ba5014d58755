/*
 * Builds and loads companion classes that expose static fields of a class owned by a
 * ModuleRegistry module through public static synthetic accessors, and emits calls to them.
 * getOrCreateCompanion derives the companion name and returns an already loaded class when found.
 * Otherwise it generates bytes, dumps them and defines the class in the original class's loader.
 * Each accessor goes through FinalFieldHooks for final fields (reads only when short-named),
 * through ShadowFieldGenerator's accessors for non-public ones, and by direct static access
 * otherwise. emitGetterCall and emitSetterCall must produce the names and descriptors the
 * generator writes.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.ReloadableObject;
import com.talnolio.jrebelbase.VersionedObject;
import com.talnolio.reload.ModuleRegistry;
import com.talnolio.reload.ReloadModule;

public class FieldCompanions {

  /**
   * Matches the marker that companionName inserts.
   */
  public static boolean isCompanionClass(Class<?> clazz) {
    return clazz.getName().contains("$$F$");
  }
  
  // The companion marker goes before a method-version suffix when there is one
  private static String companionName(String className)
  {
    // Example: a/B$$M$_jr_X becomes a/B$$F$$$M$_jr_X, while a/B becomes a/B$$F$. With lastIndexOf,
    // only the last version suffix is split off.
    if (className.contains("$$M$_jr_")) {
      int index = className.lastIndexOf("$$M$_jr_");
      return className.substring(0, index) + "$$F$" + className.substring(index);
    }
    return className + "$$F$";
  }
  

  private static Class<?> loadClassOrNull(ClassLoader loader, String cname)
  {
    Class<?> cls = null;
    // A null loader falls back to the system class loader without initializing the class; a
    // missing class yields null instead of an exception.
    if (loader != null) {
      cls = ClassLoaders.findLoaded(loader, cname);
    } else {
      try
      {
        cls = Class.forName(cname, false, ClassLoader.getSystemClassLoader());
      } catch (ClassNotFoundException e) {
        cls = null;
      }
    }
    
    return cls;
  }

  public static Class<?> getOrCreateCompanion(Class<?> clazz)
  {
    if (clazz == null) {
      return null;
    }
    
    // The root types and classes that no module owns get no companion.
    if ((clazz == Object.class) || (clazz == VersionedObject.class) || (clazz == ReloadableObject.class))
      return null;
    if (ModuleRegistry.getModuleForClass(clazz) == null) {
      return null;
    }
    
    ClassLoader loader = clazz.getClassLoader();
    
    String cname = companionName(ClassNames.toInternalName(clazz.getName()));
    
    Class<?> cls = loadClassOrNull(loader, ClassNames.toExternalName(cname));
    // An already loaded companion is returned without generating bytes again.
    if (cls != null) return cls;
    try
    {
      byte[] bs = generateCompanionBytes(clazz, cname);
      AgentArgsParser.getInstance().dumpClass(cname, bs, ClassDumpStage.INSTRUMENTED, loader);
      cls = ClassLoaders.defineClass(loader, ClassNames.toExternalName(cname), bs);
      return cls;
    } catch (Throwable e) {
      // Any failure in generating, dumping or defining is logged and turns into a null result.
      BootLogs.getInstance("FieldCompanion").info("Failed loading companion class", e);
    }
    return null;
  }
  
  private static byte[] generateCompanionBytes(Class<?> clazz, String cname)
  {
    // pushTrue is paired with pop2 in the finally block, so the flag stack is restored even if
    // generation throws.
    FlagStack.pushTrue();
    try {
      ClassWriter writer = new ClassWriter(3);
      ClassWriter writer2 = writer;
      ReloadModule module = ModuleRegistry.getModuleForClass(clazz);
      ClassMetadata metadata = new ClassMetadata(cname, module);
      module.getContainer().registerClass(cname);
      ClassVisitor cv = ClassTransformer2.wrapWithClassInfo(writer2, cname, module, metadata);
      MethodTable methodsInfo = module.getContainer().getMethodTable(clazz.getName());
      
      String origClassName = ClassNames.toInternalName(clazz.getName());
      
      // Class file version 50, public, extending Object; the private synthetic constructor only
      // calls Object's.
      cv.visit(50, 1, cname, null, KnownNames.OBJECT_INTERNAL, null);
      MethodVisitor ctor = cv.visitMethod(4098, "<init>", "()V", null, null);
      
      ctor.visitCode();
      ReflectionCallRewriter.visitJumpToLabel(ctor, 50001);
      ctor.visitVarInsn(25, 0);
      ctor.visitMethodInsn(183, KnownNames.OBJECT_INTERNAL, "<init>", "()V", false);
      ctor.visitInsn(177);
      ctor.visitMaxs(1, 1);
      ctor.visitEnd();
      

      // A static getter and setter on the companion for every field
      for (MethodInfo2 method : methodsInfo.getBridgeMethods()) {
        // Each accessor is named by the field name from getDescriptor(), the same name
        // emitGetterCall and emitSetterCall receive. Flags 4097|8 make it public, static and
        // synthetic.
        MethodVisitor getter = cv.visitMethod(4097 | 0x8, method.getDescriptor(), "()" + method.getName(), null, null);
        getter.visitCode();
        ReflectionCallRewriter.pushMarker0(getter);
        
        // Final short-named fields are fetched by class and name through FinalFieldHooks, then
        // unboxed. Non-public fields use the class's _jr$$sg$ accessor, and public ones use
        // GETSTATIC.
        if ((method.hasShortName()) && (AccessFlags.isFinal(method.access))) {
          getter.visitLdcInsn(TypeDescriptor.getObjectType(origClassName));
          getter.visitLdcInsn(method.getDescriptor());
          FinalFieldHooks.emitGetFinalFieldFromOrigin(getter);
          ModeEnum.valueOf(method.getName()).emitUnbox(getter);
        } else if (!AccessFlags.isPublic(method.access)) {
          getter.visitMethodInsn(184, origClassName, ShadowFieldGenerator.accessorName(method.getDescriptor(), true), ShadowFieldGenerator.accessorDescriptor(method.getName(), true), false);
        } else {
          getter.visitFieldInsn(178, origClassName, method.getDescriptor(), method.getName());
        }
        getter.visitInsn(TypeDescriptor.getType(method.getName()).getOpcode(172));
        getter.visitMaxs(1, 1);
        getter.visitEnd();
        
        MethodVisitor setter = cv.visitMethod(4097 | 0x8, method.getDescriptor(), "(" + method.getName() + ")V", null, null);
        setter.visitCode();
        ReflectionCallRewriter.pushMarker0(setter);
        setter.visitVarInsn(TypeDescriptor.getType(method.getName()).getOpcode(21), 0);
        
        // Every final field is written through FinalFieldHooks, boxed first when short-named.
        // Other fields use the _jr$$sp$ accessor when non-public, or PUTSTATIC.
        if (AccessFlags.isFinal(method.access)) {
          if (method.hasShortName()) {
            ModeEnum.valueOf(method.getName()).emitBox(setter);
          }
          setter.visitLdcInsn(TypeDescriptor.getObjectType(origClassName));
          setter.visitLdcInsn(method.getDescriptor());
          FinalFieldHooks.emitPutFinalFieldFromOrigin(setter);
        } else if (!AccessFlags.isPublic(method.access)) {
          setter.visitMethodInsn(184, origClassName, ShadowFieldGenerator.accessorName(method.getDescriptor(), false), ShadowFieldGenerator.accessorDescriptor(method.getName(), false), false);
        } else {
          setter.visitFieldInsn(179, origClassName, method.getDescriptor(), method.getName());
        }
        setter.visitInsn(177);
        setter.visitMaxs(1, 1);
        setter.visitEnd(); }
      return writer.toByteArray();
    } finally {
      FlagStack.pop2();
    }
  }
  

  public static void emitGetterCall(MethodVisitor code, String origOwner, String name, String type)
  {
    FlagStack.pushFalse();
    try {
      // The target is the companion name as marked by VersionRemapper, with descriptor ()type
      // matching the generated getter. The pushFalse is undone by pop2 in finally.
      code.visitMethodInsn(184, VersionRemapper.markName(companionName(origOwner)), name, "()" + type, false);
    } finally {
      FlagStack.pop2();
    }
  }
  
  public static void emitSetterCall(MethodVisitor code, String origOwner, String name, String type) {
    FlagStack.pushFalse();
    try {
      code.visitMethodInsn(184, VersionRemapper.markName(companionName(origOwner)), name, "(" + type + ")V", false);
    } finally {
      FlagStack.pop2();
    }
  }
}
