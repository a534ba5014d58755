/*
 * Describes one member access that is routed through a generated static accessor on the class that
 * classInfo describes.
 */
package com.talnolio.javarebel;

class AccessorDescriptor {
    final int accessorIndex;
    final int opcode;
    final String owner;
    final String name;
    final String descriptor;
    final boolean isInterface;
    final ClassInfoSource classInfo;

    AccessorDescriptor(ClassInfoSource classInfo, int opcode, String owner, String name, String descriptor, boolean isInterface) {
        this.classInfo = classInfo;
        // The index is the size of classInfo.accessors at construction, so descriptors made in
        // turn get distinct indexes only if each is added to that list before the next is built.
        this.accessorIndex = this.classInfo.accessors.size();
        this.opcode = opcode;
        this.owner = owner;
        this.name = name;
        this.descriptor = descriptor;
        this.isInterface = isInterface;
    }

    /**
     * Index 2 and name foo give "_jr$acs$2$foo", so accessors to two members with the same name
     * still get different names.
     */
    String accessorName() {
        return "_jr$acs$" + this.accessorIndex + "$" + this.name;
    }

    // static accessor taking the owner instance as its first argument
    String accessorDescriptor() {
        // substring(1) drops the opening parenthesis, so "(I)V" becomes "(L" plus the owner class
        // name plus ";I)V".
        return "(L" + this.classInfo.classInfo.getClassName() + ";" + this.descriptor.substring(1);
    }
}
