/*
 * Base for method adapters that replace a field access instruction with calls on a generated field
 * holder. The constructor loads the target class through classSource's loader, wrapping
 * ClassNotFoundException in RebelClassNotFoundException, and binds a CodeEmitter to the downstream
 * visitor, opcode, name and descriptor. Each emit helper puts the holder on the stack, pushes a
 * key made of the action name and the field descriptor, and emits a getter or setter dispatch for
 * that field type. For static fields the holder is __JR_STATIC_FIELDS__ on the owner; for instance
 * fields it is the method named by RebelNames.makeFieldsHolder.
 */
package com.talnolio.javarebel;

public abstract class FieldAccessGenerator extends MethodAdapter implements ReservedNames,
    Opcodes {

  protected final ResourceContext2 classSource;
  protected final CodeEmitter codeGen;
  protected final String internalName;
  protected final Class targetClass;
  protected final ClassFileEntry classInfo;
  protected final ReflectiveLookup classHelper;
  protected final String fieldName;
  protected final String fieldDescriptor;

  public FieldAccessGenerator(MethodVisitor v, String internalName, ResourceContext2 classSource,
      int opcode, String name, String desc) {
    super(v);
    this.classSource = classSource;
    this.fieldName = name;
    this.fieldDescriptor = desc;
    this.codeGen = new CodeEmitter(v, opcode, name, desc);
    this.internalName = internalName;
    try {
      // Example: the internal name com/a/B loads com.a.B, so building an adapter can trigger class
      // loading.
      this.targetClass = this.classSource.getClassLoader().loadClass(internalName.replace('/', '.'));
    }
    catch (ClassNotFoundException e) {
      throw new RebelClassNotFoundException(e);
    }
    this.classInfo = this.classSource.getResourceInfo();
    this.classHelper = new ReflectiveLookup(this.classSource, targetClass);
  }

  /**
   * Maps the four field access opcodes to their mnemonics; any other opcode throws
   * IllegalArgumentException, with the number as the message.
   */
  protected String opcodeName(int opcode) {
    String opcodeName;
    switch (opcode) {
      case 178:
        opcodeName = "GETSTATIC";
        break;
      case 179:
        opcodeName = "PUTSTATIC";
        break;
      case 180:
        opcodeName = "GETFIELD";
        break;
      case 181:
        opcodeName = "PUTFIELD";
        break;
      default:
        throw new IllegalArgumentException(opcode+"");
    }
    return opcodeName;
  }

  // 178 = GETSTATIC, 184 = INVOKESTATIC
  protected void loadStaticFields(String owner, boolean isStatic) {
    // isStatic chooses between reading a static field named __JR_STATIC_FIELDS__ and calling a
    // static no-argument method of that name on owner.
    if (isStatic) {
      codeGen.visitFieldInsn(178, owner, "__JR_STATIC_FIELDS__", RETURN_TYPE_DESC);
    }
    else {
      codeGen.visitMethodInsn(184, owner, "__JR_STATIC_FIELDS__", NO_ARG_METHOD_DESC_ALT, false);
    }
  }

  /**
   * Stack afterward: the holder, then the key. For example, actionName "get" and fieldType "I"
   * push "getI"; the getter dispatch for fieldType runs next.
   */
  protected void emitFieldSet(String owner, String actionName, String fieldType, boolean isStatic) {
    loadStaticFields(owner, isStatic);
    codeGen.push(actionName + fieldType);
    BytecodeHelper2.emitGetterDispatch(codeGen, fieldType);
  }

  /**
   * Expects the value to store already on the stack. Trace: [v] → load holder [v,h] → swap [h,v] →
   * push key [h,v,k] → swap [h,k,v], then the setter dispatch.
   */
  protected void emitFieldSetCast(String owner, String actionName, String fieldType,
      boolean isStatic) {
    loadStaticFields(owner, isStatic);
    codeGen.swap(TypeDescriptor.getType(fieldType), TypeDescriptor.getType(RETURN_TYPE_DESC));
    codeGen.push(actionName + fieldType);
    codeGen.swap(TypeDescriptor.getType(fieldType), TypeDescriptor.getType(stringClass == null ? stringClass=new String[0].getClass().getComponentType() : stringClass));
    BytecodeHelper2.emitSetterDispatch(codeGen, fieldType);
  }

  // 182 = INVOKEVIRTUAL
  protected void emitVirtualCall(String owner, String actionName, String fieldType) {
    codeGen.visitMethodInsn(182, owner, RebelNames.makeFieldsHolder(owner), NO_ARG_METHOD_DESC, false);
    codeGen.push(actionName + fieldType);
    BytecodeHelper2.emitGetterDispatch(codeGen, fieldType);
  }

  /**
   * Starts from the PUTFIELD layout [obj,v]: swap [v,obj] → invoke holder [v,h] → swap [h,v] →
   * push key [h,v,k] → swap [h,k,v], then the setter dispatch.
   */
  protected void emitVirtualCallCast(String owner, String actionName, String fieldType) {
    codeGen.swap(TypeDescriptor.getObjectType(internalName), TypeDescriptor.getType(fieldType));
    codeGen.visitMethodInsn(182, owner, RebelNames.makeFieldsHolder(owner), NO_ARG_METHOD_DESC, false);
    codeGen.swap(TypeDescriptor.getType(fieldType), TypeDescriptor.getType(RETURN_TYPE_DESC));
    codeGen.push(actionName + fieldType);
    codeGen.swap(TypeDescriptor.getType(fieldType), TypeDescriptor.getType(stringClass == null ? stringClass=new String[0].getClass().getComponentType() : stringClass));
    BytecodeHelper2.emitSetterDispatch(codeGen, fieldType);
  }

  /**
   * String class, cached lazily the first time a swap needs its type.
   */
  static Class stringClass;
  
}
