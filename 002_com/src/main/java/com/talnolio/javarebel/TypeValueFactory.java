/*
 * Basic interpreter whose newValue keeps exact descriptors for reference types instead of a
 * generic reference value; other cases use the superclass result.
 */
package com.talnolio.javarebel;

final class TypeValueFactory extends BasicInterpreter {

  TypeValueFactory() {
    // ASM API version (ASM9)
    super(Opcodes.ASM9);
  }

  @Override
  public BasicValue newValue(TypeDescriptor type) {
    if (type == null) {
      return BasicValue.UNINITIALIZED;
    }

    boolean isArray = type.getSort() == TypeDescriptor.ARRAY;

    if (isArray)
    {

      switch (type.getElementType().getSort()) {
      case TypeDescriptor.BOOLEAN:
      case TypeDescriptor.CHAR:
      case TypeDescriptor.BYTE:
      case TypeDescriptor.SHORT:
        return new BasicValue(type);
      }

    }

    BasicValue value = super.newValue(type);

    if (BasicValue.REFERENCE.equals(value)) {
      if (isArray) {
        // The element value is computed recursively, then one '[' is added per dimension. Example:
        // [[Ljava/lang/String; has element Ljava/lang/String; and 2 dimensions, giving
        // [[Ljava/lang/String; again.
        String descriptor = newValue(type.getElementType()).getType().getDescriptor();
        for (int i = 0; i < type.getDimensions(); i++) {
          descriptor = '[' + descriptor;
        }
        value = new BasicValue(TypeDescriptor.getType(descriptor));
      } else {
        value = new BasicValue(type);
      }
    }

    return value;

  }
}
