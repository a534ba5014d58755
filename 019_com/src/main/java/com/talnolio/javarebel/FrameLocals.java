/*
 * Builds the locals list of a stack-map frame for a method's entry state. It adds an entry for the
 * receiver unless the method is static, then one entry per parameter.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;

import java.util.List;

public class FrameLocals {
  public static Object[] buildFrameLocals(String name, int access, String descriptor) {
    List<Object> frameLocals = new ArrayList<Object>();
    // 8 is ACC_STATIC
    if ((access & Opcodes.ACC_STATIC) == 0) {
      frameLocals.add(name);
    }
    // For a static method with descriptor "(J[ILjava/lang/String;)V", the result is [LONG, "[I",
    // "java/lang/String"]; a long or double takes a single entry here.
    TypeDescriptor[] parameters = TypeDescriptor.getArgumentTypes(descriptor);
    for (int typeIx = 0; typeIx < parameters.length; ++typeIx) {
      // map each parameter's type sort to its frame entry
      switch (parameters[typeIx].getSort()) {
        case TypeDescriptor.BOOLEAN :
        case TypeDescriptor.CHAR :
        case TypeDescriptor.BYTE :
        case TypeDescriptor.SHORT :
        case TypeDescriptor.INT : frameLocals.add(Opcodes.INTEGER); break;
        case TypeDescriptor.FLOAT : frameLocals.add(Opcodes.FLOAT); break;
        case TypeDescriptor.LONG : frameLocals.add(Opcodes.LONG); break;
        case TypeDescriptor.DOUBLE : frameLocals.add(Opcodes.DOUBLE); break;
        case TypeDescriptor.ARRAY : frameLocals.add(parameters[typeIx].getDescriptor()); break;
        default : frameLocals.add(parameters[typeIx].getInternalName()); break;
      }
    }
    return frameLocals.toArray(new Object[frameLocals.size()]);
  }
}
