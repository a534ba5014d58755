/*
 * Maps a method onto a replacement member that always has access value 9. Constructors become
 * __init__ and instance methods keep their name, and both get the owning class prepended as the
 * first parameter. <clinit> becomes __rebel_clinit, and other static methods get a suffixed name
 * unless the name is reserved.
 */
package com.talnolio.javarebel;

public class MethodRemapper implements Opcodes, ConstantPool {

  public static MemberDescriptor remapMethod(String className, MemberDescriptor m) {
    if (m.getName().equals("<init>")) {
      // For class a/B and descriptor (I)V, prependClassToDescriptor yields (La/B;I)V.
      String newDesc = TypeResolver.prependClassToDescriptor(className, m.getDescriptor());
      return new MemberDescriptor(9, "__init__", newDesc);
    } else if (m.getName().equals("<clinit>")) {
      return new MemberDescriptor(9, "__rebel_clinit", m.getDescriptor());
    } else {
      String methodDesc = m.getDescriptor();
      String methodName = m.getName();
      if ((m.getAccess() & 8) == 0) {
        methodDesc = TypeResolver.prependClassToDescriptor(className, methodDesc);
      } else { // static method
        if (!VersionedNames.isReservedName(methodName)) {
          methodName = VersionedNames.withRsSuffix(methodName);
        }
      }
      return new MemberDescriptor(9, methodName, methodDesc);
    }
  }
}
