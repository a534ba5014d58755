/*
 * Instruments Class by picking a method adapter from each visited method's name, descriptor and VM
 * kind. Lookups of forName, fields, methods and declared constructors and the IBM cache methods
 * each get their own adapter. visitEnd adds hashCode and equals when the class lacks them, plus
 * the _jr$def and _jr$isRel fields, the field names that DefiningReloadModuleMethod,
 * FlipReloadedMethod and IsReloadedMethod read and write.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.VmBooted;

public class ReflectionClass extends PlainClassDefinition {
  
  /**
   * useCache is true on an IBM VM. There the plural lookups and getDeclaredConstructors are left
   * unwrapped, and cacheMethods, cacheFields and cacheConstructors are wrapped instead.
   */
  private final boolean useCache = RebelEnvironment.isIbmVm();
  private boolean hasEqualsMethod = false;
  private boolean hasHashCodeMethod = false;

  public ReflectionClass(String desc, ClassVisitor cv, ClassLoader cl) {
    super(desc, cv, cl);
  }

  @Override
  public MethodVisitor visitMethod(int acc, String name, String desc, String signature, String[] exceptions) {
    // Only the one-argument forName is matched by descriptor. The other flags match on names
    // alone, so every overload counts.
    boolean forNameNative = name.equals("forName") && desc.equals("(Ljava/lang/String;)Ljava/lang/Class;");
    boolean fieldNative = name.equals("getField") || name.equals("getFields") || name.equals("getDeclaredFields");
    boolean methodNative = name.equals("getMethod") || name.equals("getMethods") || name.equals("getDeclaredMethods");
    boolean constructorNative = name.equals("getDeclaredConstructors");
    // logging is set before super.visitMethod and is true only for these lookup methods.
    logging = forNameNative || fieldNative || methodNative || constructorNative;

    // The |= keeps each flag once set. visitEnd uses them to decide whether to add hashCode and
    // equals.
    hasEqualsMethod |= name.equals("equals");
    hasHashCodeMethod |= name.equals("hashCode");

    MethodVisitor mv = super.visitMethod(acc, name, desc, signature, exceptions);

    if (forNameNative) {
      mv = new ForNameAdapter2(this, mv);
    } else if (fieldNative || methodNative) {
      // Names without a trailing s, getField and getMethod, are single lookups and get the _jr$
      // check on any VM. getFields, getMethods, getDeclaredFields and getDeclaredMethods are
      // filtered only when useCache is false.
      boolean singleResult = !name.endsWith("s");
      if (singleResult || !useCache) {
        // fieldNative selects field exceptions and the field filter, and singleResult becomes
        // checksPrefix.
        mv = new NoSuchMemberAdapter(mv, acc, name, desc, this, fieldNative, singleResult);
      }
    } else if (constructorNative && !useCache) {
      mv = new GetDeclaredConstructorsAdapter(this, mv);
    } else if (name.equals("getParameterTypesSignature") && RebelEnvironment.isIbmVm()) {
      mv = new ParameterTypesSignatureAdapter(this, mv);
    } else if (AgentBootstrap.reflectionEnabled && FeatureSettings.isUnusedFlag() && RebelEnvironment.isIbmVm()
            && (name.equals("lookupCachedConstructor")
              || name.equals("lookupCachedMethod")
              || name.equals("lookupCachedField")
              || name.equals("copyConstructors")
              || name.equals("copyMethods")
              || name.equals("copyFields")
              || name.equals("cacheConstructor")
              || name.equals("cacheMethod")
              || name.equals("cacheField")
              )) {
      mv = new CacheLookupAdapter(this, mv);
    } else if (useCache && (name.equals("cacheMethods") || name.equals("cacheFields") || name.equals("cacheConstructors"))) {
      mv = new CacheMethodsAdapter(this, mv, name);
    }

    return mv;
  }

  public void visitEnd() {
    if (!hasHashCodeMethod) {
      // This calls the class's own visitMethod, so the added method also goes through adapter
      // selection, where hashCode matches none of the branches.
      MethodVisitor mw = visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC, "hashCode", "()I", null, null);
      Label nextIf = new Label();
      mw.visitCode();
      mw.visitFieldInsn(Opcodes.GETSTATIC, TypeDescriptor.getInternalName(VmBooted.class), "booted", "Z");
      // While booted is false, the method returns Object.hashCode through INVOKESPECIAL. After
      // boot it returns the value from HashCodeEmitter.
      mw.visitJumpInsn(Opcodes.IFEQ, nextIf);
      mw.visitVarInsn(Opcodes.ALOAD, 0);
      HashCodeEmitter.emitGetClassHashCode(mw);
      mw.visitInsn(Opcodes.IRETURN);
      mw.visitLabel(nextIf);
      mw.visitVarInsn(Opcodes.ALOAD, 0);
      mw.visitMethodInsn(Opcodes.INVOKESPECIAL, TypeDescriptor.getInternalName(Object.class), "hashCode", "()I");
      mw.visitInsn(Opcodes.IRETURN);
      mw.visitMaxs(1, 1);
      mw.visitEnd();
    }
    if (!hasEqualsMethod) {
      MethodVisitor mw = visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC, "equals", "(Ljava/lang/Object;)Z", null, null);
      Label nextIf = new Label();
      mw.visitCode();
      // INSTANCEOF gives 0 for null and for any non-Class argument, so both return false.
      mw.visitVarInsn(Opcodes.ALOAD, 1);
      mw.visitTypeInsn(Opcodes.INSTANCEOF, "java/lang/Class");
      mw.visitJumpInsn(Opcodes.IFNE, nextIf);
      mw.visitInsn(Opcodes.ICONST_0);
      mw.visitInsn(Opcodes.IRETURN);
      mw.visitLabel(nextIf);
      mw.visitVarInsn(Opcodes.ALOAD, 0);
      mw.visitVarInsn(Opcodes.ALOAD, 1);
      mw.visitTypeInsn(Opcodes.CHECKCAST, "java/lang/Class");
      // this and the cast argument are the two stack values for the compare, hence a max stack of
      // 2 and two locals.
      CompareHelperCalls.emitCompareClass(mw);
      mw.visitInsn(Opcodes.IRETURN);
      mw.visitMaxs(2, 2);
      mw.visitEnd();
    }
    // These fields go through super.visitField after any added methods. Both are public, volatile,
    // transient and synthetic.
    super.visitField(Opcodes.ACC_PUBLIC | Opcodes.ACC_VOLATILE | Opcodes.ACC_TRANSIENT | Opcodes.ACC_SYNTHETIC, "_jr$def", RuntimeNames.DEF_FIELD_DESC, null, null).visitEnd();
    super.visitField(Opcodes.ACC_PUBLIC | Opcodes.ACC_VOLATILE | Opcodes.ACC_TRANSIENT | Opcodes.ACC_SYNTHETIC, "_jr$isRel", "Z", null, null).visitEnd();
    super.visitEnd();
  }
}
