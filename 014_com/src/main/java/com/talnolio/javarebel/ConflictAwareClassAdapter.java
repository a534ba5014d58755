/*
 * Rewrites class bytecode through a VersionedRemapper. When a remapped call raises a
 * ConflictException, it emits private static synthetic bridge methods into the same class.
 * visitMethod remaps each method's name, descriptor, signature and exceptions, then wraps the
 * delegate visitor in a ConflictAwareMethodVisitor. That visitor calls back into
 * generateConflictMethod or generateArrayConflictMethod. Both generators share conflictNames, so
 * each receiver type, name and original descriptor gets one bridge, numbered by map size.
 */
package com.talnolio.javarebel;

class ConflictAwareClassAdapter extends RemappingClassAdapter {
  /**
   * Cache from the key type + name + original descriptor to the bridge name already generated;
   * both generator methods read it and add to it.
   */
  private final DefaultHashMap<String, String> conflictNames = new DefaultHashMap<>();
  private final VersionedRemapper remapper;
  private final CoreLogger logger = CoreLogger.getInstance("Conflict");

  public ConflictAwareClassAdapter(ClassVisitor cv, VersionedRemapper remapper) {
    super(cv, remapper);
    this.remapper = remapper;
  }

  @Override
  protected MethodVisitor createMethodVisitor(int access, String mappedDesc, MethodVisitor mv) {
    return new ConflictAwareMethodVisitor(access, mappedDesc, mv, this.remapper, this);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    String mappedName = this.remapper.mapMethodName(className, name, desc);
    String mappedDesc = this.remapper.mapMethodDesc(desc);
    String mappedSignature = this.remapper.mapSignature(signature, false);
    String[] mappedExceptions = exceptions == null ? null : this.remapper.mapTypes(exceptions);
    // The class visitor is called directly with the mapped values, and only a non-null result is
    // wrapped.
    MethodVisitor mv = cv.visitMethod(access, mappedName, mappedDesc, mappedSignature, mappedExceptions); 
    return mv == null ? null : createMethodVisitor(access, mappedDesc, mv);
  }

  String generateConflictMethod(int opcode, String type, String name, String desc, ConflictException exception)
  {
    String owner = exception.getOriginalDesc();
    String targetDesc = exception.getTargetDesc();
    String mapKey = type + name + owner;
    String conflictName = this.conflictNames.get(mapKey);
    if (conflictName != null) return conflictName;
    if (this.logger.isTraceEnabled()) {
      this.logger.trace("Generating conflict method in '" + exception.getHostClassName() + "' for owner '" + type + "' with name '" + name + "' and desc '" + desc + "'");
    }
    // Names come from the current map size, so the first bridge is _jr$$flc$0 and the next
    // _jr$$flc$1; the put must follow so the count advances.
    conflictName = "_jr$$flc$" + this.conflictNames.size();
    this.conflictNames.put(mapKey, conflictName);
    boolean isStatic = opcode == 184;
    boolean isConstructor = "<init>".equals(name);
    // Access 4106 is ACC_PRIVATE | ACC_STATIC | ACC_SYNTHETIC (2 + 8 + 4096), so any receiver
    // arrives as an ordinary first argument in local 0.
    MethodVisitor mv = cv.visitMethod(4106, conflictName, desc, null, null);
    mv.visitCode(); 

    TypeDescriptor[] parameters = TypeDescriptor.getArgumentTypes(owner);
    TypeDescriptor returnType = TypeDescriptor.getReturnType(owner);
    TypeDescriptor[] targetParameters = TypeDescriptor.getArgumentTypes(targetDesc);
    TypeDescriptor targetReturnType = TypeDescriptor.getReturnType(targetDesc);

    int i = 0;

    // A constructor bridge starts with NEW and DUP on the owner. An instance bridge loads local 0
    // as the receiver, casts it when the owner differs from the receiver type, and then starts i
    // at 1.
    if (isConstructor)
    {
      mv.visitTypeInsn(187, exception.getOwner()); 
      mv.visitInsn(89);
    } else if (!isStatic) {
      mv.visitVarInsn(25, 0); 

      if (!type.equals(exception.getOwner())) {
        emitLoadAndCast(mv, TypeDescriptor.getObjectType(exception.getOwner()));
      }
      i++;
    }

    // Each argument is widened against the target parameter type, loaded with the load opcode for
    // its type, and cast when it differs from the target; i advances by the slot size, 2 for long
    // or double.
    for (int p = 0; p < parameters.length; p++) {
      parameters[p] = widenType(parameters[p], targetParameters[p]);
      mv.visitVarInsn(parameters[p].getOpcode(21), i); 
      i += parameters[p].getSize();

      if (!parameters[p].equals(targetParameters[p])) {
        emitLoadAndCast(mv, parameters[p]);
      }
    }

    TypeDescriptor widenedReturnType = widenType(returnType, targetReturnType);
    String newDesc = TypeDescriptor.getMethodDescriptor(widenedReturnType, parameters);
    if (this.logger.isTraceEnabled()) {
      this.logger.trace("generate bytecode to invoke conflict method in '" + exception.getHostClassName() + "' with owner '" + exception.getOwner() + "', name '" + name + "' and desc '" + newDesc + "'");
    }
    
    // 185 is INVOKEINTERFACE, so the interface flag is set only for that opcode.
    mv.visitMethodInsn(opcode, exception.getOwner(), name, newDesc, opcode == 185);

    // Constructors return the new object with ARETURN, cast back to the receiver type when the
    // owner differs; other calls cast a widened return value and use the return opcode of the
    // target return type.
    if (isConstructor) {
      if (!type.equals(exception.getOwner())) {
        emitLoadAndCast(mv, TypeDescriptor.getObjectType(type));
      }
      mv.visitInsn(176);
    } else {
      if (!widenedReturnType.equals(targetReturnType)) {
        emitLoadAndCast(mv, targetReturnType);
      }
      mv.visitInsn(targetReturnType.getOpcode(172));
    }

    // i counts the argument slots, and one extra slot bounds both locals and stack depth here.
    mv.visitMaxs(i + 1, i + 1);
    mv.visitEnd();
    return conflictName;
  }

  /**
   * Array types with object elements are rebuilt with a widened element type. Object types whose
   * target is a reloadable anonymous inner class in a module group become its versioned name for
   * the group's version. Any other case returns type unchanged.
   */
  private TypeDescriptor widenType(TypeDescriptor type, TypeDescriptor targetType)
  {
    if (type.getSort() == 9) {
      int numDims = type.getDimensions();
      TypeDescriptor elementType = type.getElementType();
      if (elementType.getSort() == 10) {
        return BytecodeHelper.arrayOf(numDims, widenType(elementType, targetType.getElementType()));
      }

    }
    else if (type.getSort() == 10)
    {
      String originalType = targetType.getInternalName();
      if (MethodNameUtil.isReloadableName(originalType))
      {
        if (ClassHierarchyUtil.isAnonymousInner(originalType)) {
          ReloadModuleGroup group = ReloadRegistry.getModule(originalType).getGroup(); 
          if (group != null) {
            String versionSuffix = ReloadRegistry.getVersioning(originalType).getVersionedName(originalType, group.getVersion()); 
            return TypeDescriptor.getObjectType(versionSuffix);
          }
        }
      }
    }
    return type;
  }

  /**
   * Packs each argument into a new Object[] and returns it. BIPUSH holds at most 127, which bounds
   * the parameter count. Arguments are read from their own local slots, after the receiver when
   * there is one, and primitives are boxed.
   */
  String generateArrayConflictMethod(int opcode, String type, String name, String desc, ConflictException exception)
  {
    String owner = exception.getOriginalDesc();
    String mapKey = type + name + owner;
    String conflictName = this.conflictNames.get(mapKey);
    if (conflictName != null) return conflictName;
    conflictName = "_jr$$flc$" + this.conflictNames.size();
    this.conflictNames.put(mapKey, conflictName);
    MethodVisitor mv = cv.visitMethod(4106, conflictName, desc, null, null);
    mv.visitCode(); 

    // Locals start at 1 when slot 0 holds a receiver, and at 0 for static calls and constructors.
    int i = opcode == 184 || "<init>".equals(name) ? 0 : 1;
    TypeDescriptor[] parameters = TypeDescriptor.getArgumentTypes(owner);
    // BIPUSH the length, then ANEWARRAY of Object. For each element, DUP the array, push the
    // index, load the argument, convert it, and AASTORE.
    mv.visitIntInsn(16, parameters.length);
    mv.visitTypeInsn(189, "java/lang/Object");
    for (int p = 0; p < parameters.length; p++) {
      mv.visitInsn(89);
      mv.visitIntInsn(16, p);
      mv.visitVarInsn(parameters[p].getOpcode(21), i);
      i += parameters[p].getSize();
      // box a primitive and convert it as its wrapper
      if (parameters[p].getDescriptor().length() == 1) {
        PrimitiveType pt = PrimitiveType.valueOf(parameters[p].getDescriptor());
        pt.emitBox(mv);
        parameters[p] = TypeDescriptor.getType(pt.boxedClass);
      }
      // The element's class constant is pushed for the conversion hook; for an int argument that
      // is Integer after boxing.
      mv.visitLdcInsn(TypeDescriptor.getObjectType(parameters[p].getInternalName()));
      CastHooks.emitConvertArgument(mv);
      mv.visitInsn(83);
    }
    mv.visitInsn(176);

    // Stack and locals are both sized as the slot count i plus one.
    mv.visitMaxs(i + 1, i + 1);
    mv.visitEnd();
    return conflictName;
  }

  /**
   * Pushes the host class constant and the target name for the check-and-define call. It then
   * converts the value on the stack to targetType and ends with a name check and CHECKCAST.
   */
  private void emitLoadAndCast(MethodVisitor mv, TypeDescriptor targetType) {
    BytecodeRewriter.pushClassConstant(mv, TypeDescriptor.getObjectType(this.remapper.getClassName()));
    mv.visitLdcInsn(targetType.getInternalName());
    ClassRegistryCalls.emitCheckAndDefine(mv);

    mv.visitLdcInsn(targetType);
    CastHooks.emitConvertArgument(mv);

    BytecodeRewriter.emitClassNameCheck(mv, targetType.getInternalName());
    mv.visitTypeInsn(192, targetType.getInternalName());
  }
}
