package com.talnolio.javarebel;

import com.talnolio.jrebelbase.methodhandle.LookupFactory;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.HashMap;
import java.util.Map;

/**
 * Emits CHECKCAST and INSTANCEOF replacements for redirectable types, either inline or through a
 * static helper added to the class being transformed.
 */
public class LdcMethodGenerator {

  /**
   * One Object in, one Object out; ldcMethodExists looks up the same shape.
   */
  private static final String LDC_HELPER_DESC = "(" + ClassSetHolder.OBJECT_DESC + ")" + ClassSetHolder.OBJECT_DESC;
  private final ExtendedClassVisitor reloadable;

  /**
   * Keyed by helper name, holds both hits and misses, and is filled only for classes already
   * loaded.
   */
  private final Map<String, Boolean> methodExistsCache = new HashMap<String, Boolean>();

  LdcMethodGenerator(ExtendedClassVisitor reloadable) {
    this.reloadable = reloadable;
  }

  /**
   * Returns null for types never redirected: primitive arrays, String, Class or Object elements, a
   * non-array Enum, types the source owns, and "void". Otherwise "com/a/B" becomes "Lcom/a/B;" and
   * array descriptors stay as given.
   */
  private static TypeDescriptor resolveRedirectType(String type, ExtendedClassVisitor owner) {
    // for arrays the array type is returned, but the element type is checked
    String elementName = type;
    boolean isArray = type.charAt(0) == '[';
    if (isArray) {
      // arrays of primitives are not redirected
      TypeDescriptor arrayType = TypeDescriptor.getType(type);
      int baseSort = arrayType.getElementType().getSort();
      if (baseSort != TypeDescriptor.OBJECT) {
        return null;
      }
      elementName = arrayType.getElementType().getInternalName();
    }
    // if the type is not change-able we must not redirect to it
    if (elementName.equals(ClassSetHolder.STRING_NAME) || elementName.equals(ClassSetHolder.CLASS_NAME)
        || elementName.equals(ClassSetHolder.OBJECT_NAME) || type.equals(ClassSetHolder.ENUM_NAME)
        || (owner != null && owner.isSourceOwned(elementName)) || "void".equals(type)) {
      return null;
    }

    TypeDescriptor desc = null;
    if (isArray) {
      desc = TypeDescriptor.getType(type);
    } else {
      desc = TypeDescriptor.getType("L" + type + ";");
    }

    return desc;
  }

  /**
   * Emits a redirected type check or cast.
   *
   * @param mv
   *          Bytecode emitter
   * @param opcode
   *          CHECKCAST or INSTANCEOF
   * @param type
   *          internal name or array descriptor of the checked type
   * @param owner
   *          class being transformed, may be null
   */
  public static void emitRedirect(final MethodVisitor mv, int opcode, String type, ExtendedClassVisitor owner) {
    // Each guard returns without emitting anything.
    if (mv == null) {
      return;
    }

    if (opcode != Opcodes.CHECKCAST && opcode != Opcodes.INSTANCEOF) {
      return;
    }

    if (owner != null && owner.isAnonymousClass()) {
      return;
    }

    TypeDescriptor desc = resolveRedirectType(type, owner);
    if (desc == null) {
      // if the type is not change-able we must not redirect to it
      return;
    }

    String internalName = desc.getInternalName();
    // For arrays, the helper conditions below are checked against the element type.
    if (internalName.charAt(0) == '[') {
      internalName = desc.getElementType().getInternalName();
    }

    // use a generated helper method where possible, otherwise convert inline
    if (RebelFlags.isCastSafeLdc() && !internalName.startsWith("java/") && owner != null && owner.getClassLoader() != null
        && !owner.getClassName().equals(internalName) && !owner.isStaticBlocked() && !owner.isInterfaceType()
        && owner.getAnnotationHelper().ldcMethodExists(desc, opcode)) {
      // The helper is used only for a non-java/ type other than the owner itself, in a class with
      // a non-null loader, not static-blocked or an interface, and when ldcMethodExists allows it.
      owner.getAnnotationHelper().emitLdcHelper(mv, desc, opcode);
    } else {
      // Inline form: push the type constant, then let CastForwarding convert the value on the
      // stack.
      mv.visitLdcInsn(desc);
      if (opcode == Opcodes.CHECKCAST) {
        CastForwarding.emitConvertForCast(mv);
      } else {
        CastForwarding.emitConvertForInstanceOf(mv);
      }
    }
  }

  /**
   * Tells whether the ldc helper method may be used. For an already loaded class the method cannot be added on
   * redefine, so it must already exist there. Results are cached per method name.
   */
  private boolean ldcMethodExists(TypeDescriptor td, int opCode) {
    // only checked when the class is already loaded
    if (reloadable.getClassFilter().getBootClass() != null) {
      String ldcMethodName = ldcMethodName(td, opCode);

      if (methodExistsCache.containsKey(ldcMethodName)) {
        return methodExistsCache.get(ldcMethodName);
      }

      // A loaded class cannot gain this method on redefine, so the helper must already be there.
      // For an unloaded class the method returns true without caching.
      MethodHandles.Lookup lookup = LookupFactory.forClassDirect(reloadable.getClassFilter().getBootClass());
      try {
        lookup.findStatic(reloadable.getClassFilter().getBootClass(), ldcMethodName,
            MethodType.methodType(Object.class, Object.class));
      } catch (NoSuchMethodException | IllegalAccessException e) {
        // Misses are cached too, so the lookup and this log line happen once per helper name.
        methodExistsCache.put(ldcMethodName, Boolean.FALSE);
        Logger2.getLogger("Transform").info("Adding ldc method {}.{} for {} on redefine not allwed because of: {}",
            reloadable.getClassName(), ldcMethodName, td.getInternalName(), e.getMessage());
        return false;
      }
      Logger2.getLogger("Transform").info("Existing ldc method {}.{} for {} on redefine found", reloadable.getClassName(),
          ldcMethodName, td.getInternalName());
      methodExistsCache.put(ldcMethodName, Boolean.TRUE);
    }
    return true;
  }

  private void emitLdcHelper(MethodVisitor mv, TypeDescriptor td, int opCode) {
    String ldcMethodName = ldcMethodName(td, opCode);
    // the helper method is generated only when the owner asks for it
    if (reloadable.matchesMember(ldcMethodName, LDC_HELPER_DESC)) {
      MethodVisitor mvFor_ldc = reloadable.getClassPath().visitMethod(Opcodes.ACC_PRIVATE | Opcodes.ACC_FINAL | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC, ldcMethodName, LDC_HELPER_DESC, null, null);

      Object[] frame = FrameArgs.buildArgsFromAccess(reloadable.getClassName(), 8, LDC_HELPER_DESC);

      mvFor_ldc.visitCode();
      ClassReadUtil.readAll(mvFor_ldc);

      // Labels: l0..l1 try range, l2 handler, l3 return the argument unchanged
      Label l0 = new Label();
      Label l1 = new Label();
      Label l2 = new Label();
      Label l3 = new Label();
      mvFor_ldc.visitVarInsn(Opcodes.ALOAD, 0);
      // A null argument jumps straight to the plain return, skipping conversion.
      mvFor_ldc.visitJumpInsn(Opcodes.IFNULL, l3);

      // Any Throwable from the conversion lands at l2, and the helper then returns the argument
      // unchanged instead of failing.
      mvFor_ldc.visitTryCatchBlock(l0, l1, l2, "java/lang/Throwable");
      mvFor_ldc.visitLabel(l0);
      mvFor_ldc.visitVarInsn(Opcodes.ALOAD, 0);
      mvFor_ldc.visitLdcInsn(td);
      if (opCode == Opcodes.CHECKCAST) {
        CastForwarding.emitConvertForCast(mvFor_ldc);
      } else {
        CastForwarding.emitConvertForInstanceOf(mvFor_ldc);
      }

      mvFor_ldc.visitLabel(l1);
      mvFor_ldc.visitInsn(Opcodes.ARETURN);

      mvFor_ldc.visitLabel(l2);
      // drop the caught throwable
      FrameArgs.emitFrame(mvFor_ldc, frame, new Object[] { ClassSetHolder.THROWABLE_NAME });
      mvFor_ldc.visitInsn(Opcodes.POP);

      mvFor_ldc.visitLabel(l3);
      FrameArgs.emitFrame(mvFor_ldc, frame, null);

      mvFor_ldc.visitVarInsn(Opcodes.ALOAD, 0);
      mvFor_ldc.visitInsn(Opcodes.ARETURN);

      // Two stack slots cover the argument and the type constant; the one local is the argument.
      mvFor_ldc.visitMaxs(2, 1);
      mvFor_ldc.visitEnd();
    }
    // call the helper with the value on the stack
    mv.visitMethodInsn(Opcodes.INVOKESTATIC, reloadable.getClassName(), ldcMethodName, LDC_HELPER_DESC, false);
  }

  /**
   * Example: com/foo/Bar$$X with CHECKCAST (192) gives _jr$ldcBar14<hex hashCode>o192. The
   * full-name length and hash help separate types sharing a simple name, and the opcode separates
   * cast from instanceof helpers.
   */
  private String ldcMethodName(TypeDescriptor td, int opCode) {
    String runtimeType = td.getInternalName();
    String elementName = runtimeType;
    if (runtimeType.charAt(0) == '[') {
      // we got a native array
      elementName = td.getElementType().getInternalName();
    }

    // simple name, cut at the first "$$" and at ';'
    int lastSlash = elementName.lastIndexOf('/');
    String simpleName = lastSlash != -1 ? elementName.substring(lastSlash + 1) : elementName;
    int punktPunkt = simpleName.indexOf("$$");
    String punktPunktLess = punktPunkt != -1 ? simpleName.substring(0, punktPunkt) : simpleName;
    int semi = punktPunktLess.indexOf(';');
    String cleanSimple = semi != -1 ? punktPunktLess.substring(0, semi) : punktPunktLess;

    // The "b" marks helpers of classes preserved on reload.
    return ClassSetHolder.PREFIX + "ldc" + ((reloadable.isPreservedOnReload()) ? "b" : "") + cleanSimple + runtimeType.length()
        + Integer.toHexString(runtimeType.hashCode()) + "o" + opCode;
  }

}
