package com.talnolio.javarebel;

/**
 * A reference to a field or method as a constant: the bootstrap method of an invokedynamic, or an
 * ldc of a method handle. tag is one of the Opcodes.H_* kinds.
 */
public final class Handle {

  private final int tag;
  private final String owner;
  private final String name;
  private final String descriptor;
  private final boolean isInterface;

  public Handle(int tag, String owner, String name, String descriptor) {
    this(tag, owner, name, descriptor, tag == Opcodes.H_INVOKEINTERFACE);
  }

  public Handle(int tag, String owner, String name, String descriptor, boolean isInterface) {
    this.tag = tag;
    this.owner = owner;
    this.name = name;
    this.descriptor = descriptor;
    this.isInterface = isInterface;
  }

  public int getTag() {
    return tag;
  }

  public String getOwner() {
    return owner;
  }

  public String getName() {
    return name;
  }

  public String getDesc() {
    return descriptor;
  }

  public boolean isInterface() {
    return isInterface;
  }

  public boolean equals(Object object) {
    if (object == this) {
      return true;
    }
    if (!(object instanceof Handle)) {
      return false;
    }
    Handle handle = (Handle) object;
    return tag == handle.tag && isInterface == handle.isInterface && owner.equals(handle.owner)
        && name.equals(handle.name) && descriptor.equals(handle.descriptor);
  }

  public int hashCode() {
    return tag + (isInterface ? 64 : 0) + owner.hashCode() * name.hashCode() * descriptor.hashCode();
  }

  public String toString() {
    return owner + '.' + name + descriptor + " (" + tag + (isInterface ? " itf" : "") + ')';
  }
}
