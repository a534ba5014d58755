package com.talnolio.javarebel;

class ModifierFixingMethodAdapter extends mO { 
  final ModifierFixingClassAdapter adapter;
  
  public ModifierFixingMethodAdapter(ModifierFixingClassAdapter adapter, mP methodVisitor) {
    super(methodVisitor);
    this.adapter = adapter;
  }
  
  // Replaces Class.getModifiers() calls with a static call on ModifierResolver
  public void a(int opcode, String owner, String name,
      String desc, boolean isInterface) {
    // Only an exact Class.getModifiers() returning int matches; every other call passes through
    // unchanged.
    if (182 == opcode && "java/lang/Class".equals(owner) && "getModifiers"
        .equals(name) && "()I".equals(desc)) {
      
      if (ModifierFixingClassAdapter.shouldFixModifiers(adapter)) { 
        mN ifNot = new mN();
        mN done = new mN();
        
        // Both paths must reach done with one int on the stack where the Class receiver was, so
        // the code after the call sees the same stack either way.
        AccessFlags.emitConditionalJump(mv, ifNot);
            
            // Cached in a static field; concurrent first calls each compute and store the same
            // class.
            Class<?> theClass = cachedClass;
            if (null == theClass) { 
              theClass = new ModifierResolver[0].getClass().getComponentType(); 
              cachedClass = theClass; 
            }
            super.a(184, mS.a_6(theClass),
                "getModifiers", "(Ljava/lang/Class;)I", false);
            super.a(167, done);
          super.a(ifNot);
            super.a(opcode, owner, name, desc, isInterface);
        super.a(done);
      } else { 
        Class<?> theClass = cachedClass;
        if (null == theClass) { 
          theClass = new ModifierResolver[0].getClass().getComponentType(); 
          cachedClass = theClass; 
        }
        // The static replacement takes the Class already on the stack as its argument and leaves
        // an int, so the stack effect matches the original call.
        super.a(184, mS.a_6(theClass),
            "getModifiers", "(Ljava/lang/Class;)I", false);
      } 
    } else { 
      super.a(opcode, owner, name, desc, isInterface);
    }
  }
  
  static Class cachedClass;
}
