/*
 * Instruments java.lang.Class-style reflection methods. visitMethod picks at most one adapter by
 * method name from the main else-if chain; on IBM/OpenJ9, some lookup methods are wrapped by an
 * extra adapter first. visitEnd adds synthetic hashCode and equals when the class declares none.
 * It also adds a _jr$descriptorString copy of descriptorString and three synthetic fields, each
 * only when missing.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.VmBooted;

public class ReflectionClassAdapter extends MemberTrackingVisitor {
  /**
   * Fixed at construction. When true, members are filtered in cacheMethods, cacheFields and
   * cacheConstructors; when false, filtering happens on the list-returning lookups.
   */
  private final boolean cacheEnabled = EnvironmentCheck.isIbmOrOpenJ9();
  /**
   * Both flags are set once any visited method has that name and are never cleared; visitEnd reads
   * them.
   */
  private boolean equalsChecked = false;
  private boolean hashCodeChecked = false;
  
  /**
   * Set by DescriptorStringAdapter.visitEnd once the descriptorString body has been recorded.
   */
  CodeBlock descriptorGenerator;
  /**
   * These four fields keep the descriptorString header so visitEnd can declare the copy with the
   * same descriptor, signature, exceptions and base access.
   */
  private int access;
  private String descriptor;
  private String signature;
  private String[] exceptions;
  
  public ReflectionClassAdapter(String className, ClassVisitor writer, TypeCache typeCache) {
    super(className, writer, typeCache);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    boolean withFields = name.equals("getField") || name.equals("getFields") || name.equals("getDeclaredFields");
    boolean withMethods = name.equals("getMethod") || name.equals("getMethods") || name.equals("getDeclaredMethods");
    boolean withConstructors = name.equals("getConstructors") || name.equals("getDeclaredConstructors");
    // forwardingEnabled is true for exactly the eight field, method and constructor lookups named
    // above and false for every other method.
    forwardingEnabled = withFields || withMethods || withConstructors;
    
    equalsChecked |= name.equals("equals");
    hashCodeChecked |= name.equals("hashCode");
    
    MethodVisitor mw = super.visitMethod(access, name, desc, signature, exceptions);
    
    if (EnvironmentCheck.isIbmOrOpenJ9()) {
      if (name.equals("getDeclaredConstructor") || name.equals("getConstructor")) {
        // Adapters stack: for getMethod, MethodHelperAdapter wraps first and FieldLookupAdapter
        // below then wraps it, so FieldLookupAdapter sees events first.
        mw = new ConstructorLookupAdapter(this, mw);
      } else if (name.equals("getMethod") || name.equals("getMethodHelper")) {
        mw = new MethodHelperAdapter(mw, name, desc);
      } else if (name.equals("getMethodSet")) {
        mw = new MethodSetAdapter(this, api, access, desc, mw);
      }
    }
    
    if (name.equals("newInstance")) {
      mw = new NewInstanceAdapter(this, mw);
    } else if (withFields || withMethods) {
      // A name not ending in s is a single lookup: getField and getMethod give true, while
      // getFields and getDeclaredMethods give false.
      boolean singleResult = !name.endsWith("s");
      if (singleResult || !cacheEnabled) {
        // getMethods never gets FieldLookupAdapter. The list forms get it only when cacheEnabled
        // is false; the single forms always get it.
        if (!name.equals("getMethods")) {
          mw = new FieldLookupAdapter(mw, withFields , singleResult);
        }
      }
    } else if (withConstructors && !cacheEnabled) {
      // With cacheEnabled, constructors are filtered in cacheConstructors by CacheMembersAdapter
      // instead.
      mw = new ConstructorsReturnAdapter(this, mw);
    } else if (name.equals("getParameterTypesSignature") && EnvironmentCheck.isIbmOrOpenJ9()) {
      // Example: a descriptor starting (Z gives n = 3; any other gives n = 2.
      int n = desc.startsWith("(Z") ? 3 : 2;
      mw = new ParameterTypesAdapter(this, mw, n);
    } else if (name.equals("searchMethods")) {
      mw = new SearchMethodsAdapter(this, mw);
    } else if (cacheEnabled && (name.equals("cacheMethods") || name.equals("cacheFields") || name.equals("cacheConstructors"))) {
      mw = new CacheMembersAdapter(this, mw, name);
    } else if (name.equals("privateGetDeclaredMethods")) {
      mw = new DeclaredMethodsAdapter(this, mw);
    } else if (name.equals("forName")) {
      mw = new ForNameAdapter(this, mw);
    } else if (name.equals("getSignature")) {
      mw = new ClassGetNameAdapter(this, mw);
    } else if (name.equals("getSimpleBinaryName")) {
      mw = new SimpleBinaryNameAdapter(this, mw);
    } else if (name.equals("getSimpleName")) {
      mw = new SimpleNameAdapter(this, mw);
    } else if (name.equals("descriptorString")) {
      this.access = access;
      this.descriptor = desc;
      this.signature = signature;
      this.exceptions = exceptions;
      // DescriptorStringAdapter records the body and replays it to mw only at visitEnd, so the
      // method is emitted unchanged while a copy is kept.
      mw = new DescriptorStringAdapter(this, Opcodes.ASM9, mw);
    }
    
    return mw;
  }
  
  @Override
  public void visitEnd() {
    if (!hashCodeChecked) {
      // This calls this class's own visitMethod, so the synthetic method passes through the same
      // name checks as a declared one.
      MethodVisitor m = visitMethod(Opcodes.ACC_SYNTHETIC | Opcodes.ACC_PUBLIC, "hashCode", "()I", null, null);
      Label l = new Label();
      m.visitCode();
      m.visitFieldInsn(Opcodes.GETSTATIC, TypeDescriptor.getInternalName(VmBooted.class), "booted", "Z");
      // Before boot, falls back to Object.hashCode through INVOKESPECIAL; after boot, uses
      // HashCodeForwarding's class hash code.
      m.visitJumpInsn(Opcodes.IFEQ, l);
      m.visitVarInsn(Opcodes.ALOAD, 0);
      HashCodeForwarding.emitGetClassHashCode(m);
      m.visitInsn(Opcodes.IRETURN);
      m.visitLabel(l);
      m.visitVarInsn(Opcodes.ALOAD, 0);
      m.visitMethodInsn(Opcodes.INVOKESPECIAL, TypeDescriptor.getInternalName(Object.class), "hashCode", "()I", false);
      m.visitInsn(Opcodes.IRETURN);
      m.visitMaxs(1, 1);
      m.visitEnd();
    }
    
    if (!equalsChecked) {
      MethodVisitor m = visitMethod(Opcodes.ACC_SYNTHETIC | Opcodes.ACC_PUBLIC, "equals", "(Ljava/lang/Object;)Z", null, null);
      Label l = new Label();
      m.visitCode();
      m.visitVarInsn(Opcodes.ALOAD, 1);
      m.visitTypeInsn(Opcodes.INSTANCEOF, "java/lang/Class");
      // INSTANCEOF gives 0 for null or any non-Class argument, so equals returns false without
      // reaching the comparison.
      m.visitJumpInsn(Opcodes.IFNE, l);
      m.visitInsn(Opcodes.ICONST_0);
      m.visitInsn(Opcodes.IRETURN);
      m.visitLabel(l);
      m.visitVarInsn(Opcodes.ALOAD, 0);
      m.visitVarInsn(Opcodes.ALOAD, 1);
      m.visitTypeInsn(Opcodes.CHECKCAST, "java/lang/Class");
      ObjectComparisonForwarding.emitCompareClass(m);
      m.visitInsn(Opcodes.IRETURN);
      m.visitMaxs(2, 2);
      m.visitEnd();
    }
    
    // descriptorGenerator is set only once a descriptorString body has been fully visited. The
    // copy is emitted through the delegate cv, not through this adapter's visitMethod.
    if (descriptorGenerator != null && !hasMember("_jr$descriptorString", descriptor)) {
      // The copy keeps the original access flags plus ACC_SYNTHETIC, and it is built by replaying
      // the recorded body into the new method.
      MethodVisitor m = cv.visitMethod(access | Opcodes.ACC_SYNTHETIC, "_jr$descriptorString", descriptor, signature, exceptions);
      descriptorGenerator.accept(m);
    }
    
    // This boolean field is the one read by the _jr$curMem code in CurrentMemberClassAdapter
    // through GETFIELD on Class.
    if (!isJaveleonMember("_jr$isRel")) {
      super.visitField(Opcodes.ACC_PUBLIC | Opcodes.ACC_VOLATILE | Opcodes.ACC_TRANSIENT | Opcodes.ACC_SYNTHETIC, "_jr$isRel", "Z", null, null).visitEnd();
    }
    
    // The remaining two fields, of type ClassSetHolder.CLASS_META_DESC and long, are likewise
    // added only when isJaveleonMember reports them missing.
    if (!isJaveleonMember("_jr$$mta")) {
      super.visitField(Opcodes.ACC_PUBLIC | Opcodes.ACC_VOLATILE | Opcodes.ACC_TRANSIENT | Opcodes.ACC_SYNTHETIC, "_jr$$mta", ClassSetHolder.CLASS_META_DESC, null, null).visitEnd();
    }
    
    if (!isJaveleonMember("_jr$sco")) {
      super.visitField(Opcodes.ACC_PUBLIC | Opcodes.ACC_VOLATILE | Opcodes.ACC_TRANSIENT | Opcodes.ACC_SYNTHETIC, "_jr$sco", "J", null, null).visitEnd();
    }
    
    super.visitEnd();
  }
}
