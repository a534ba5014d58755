package com.talnolio.javarebel;

import com.talnolio.javarebel.internalsdk.InternalFactory;

class ModifierFixingMethodAdapter extends MethodAdapter { 
  final ModifierFixingClassAdapter adapter;
  
  public ModifierFixingMethodAdapter(ModifierFixingClassAdapter adapter, MethodVisitor methodVisitor) {
    super(methodVisitor);
    this.adapter = adapter;
  }
  
  // Replaces Class.getModifiers() calls with a static call on ReflectionHelper3
  public void visitMethodInsn(int opcode, String owner, String name,
      String desc, boolean isInterface) {
    if (182 == opcode && "java/lang/Class".equals(owner) && "getModifiers"
        .equals(name) && "()I".equals(desc)) {
      
      // With fixing on, the code emitted by startupDoneCheck may jump to ifNot, where the original
      // virtual call is kept; on fall-through the helper call runs and a goto (167) skips past it
      // to done.
      if (ModifierFixingClassAdapter.shouldFixModifiers(adapter)) { 
        Label ifNot = new Label();
        Label done = new Label();
        
        InternalFactory.getInstance().getPluginIntegration().startupDoneCheck(mv, ifNot);
            
            Class<?> theClass = cachedClass;
            if (null == theClass) { 
              // The class comes from an empty array's component type and is cached in the static
              // field shared by all adapter instances.
              theClass = new ReflectionHelper3[0].getClass().getComponentType(); 
              cachedClass = theClass; 
            }
            super.visitMethodInsn(184, TypeDescriptor.getInternalName(theClass),
                "getModifiers", "(Ljava/lang/Class;)I", false);
            super.visitJumpInsn(167, done);
          super.visitLabel(ifNot);
            super.visitMethodInsn(opcode, owner, name, desc, isInterface);
        super.visitLabel(done);
      } else { 
        Class<?> theClass = cachedClass;
        if (null == theClass) { 
          theClass = new ReflectionHelper3[0].getClass().getComponentType(); 
          cachedClass = theClass; 
        }
        super.visitMethodInsn(184, TypeDescriptor.getInternalName(theClass),
            "getModifiers", "(Ljava/lang/Class;)I", false);
      } 
    } else { 
      super.visitMethodInsn(opcode, owner, name, desc, isInterface);
    }
  }
  
  static Class cachedClass;
}
