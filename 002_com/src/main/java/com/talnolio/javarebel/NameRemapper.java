package com.talnolio.javarebel;

import java.util.ArrayDeque;
import java.util.Deque;

import org.objectweb.asm.signature.SignatureReader;
import org.objectweb.asm.signature.SignatureWriter;

/**
 * Maps the class names, descriptors, signatures, constants and member names of a class to new
 * ones. Subclasses override map (internal names) and the member name hooks; this one maps
 * nothing. MethodVisitorBase and RemappingClassAdapter apply it to a class's events.
 */
public abstract class NameRemapper {

  protected final int api;

  protected NameRemapper() {
    this(Opcodes.ASM9);
  }

  protected NameRemapper(int api) {
    this.api = api;
  }

  /** The new internal name of a class or interface; this one keeps it. */
  public String map(String internalName) {
    return internalName;
  }

  /** The new internal name of an object or array type (an array by its descriptor). */
  public String mapType(String internalName) {
    if (internalName == null) {
      return null;
    }
    if (internalName.startsWith("[")) {
      return mapDesc(internalName);
    }
    String mapped = map(internalName);
    return mapped == null ? internalName : mapped;
  }

  public String[] mapTypes(String[] internalNames) {
    if (internalNames == null) {
      return null;
    }
    String[] result = null;
    for (int i = 0; i < internalNames.length; i++) {
      String mapped = mapType(internalNames[i]);
      if (!mapped.equals(internalNames[i])) {
        if (result == null) {
          result = internalNames.clone();
        }
        result[i] = mapped;
      }
    }
    return result == null ? internalNames : result;
  }

  /** The new descriptor of a field type. */
  public String mapDesc(String descriptor) {
    if (descriptor == null) {
      return null;
    }
    if (descriptor.startsWith("[")) {
      int dims = 0;
      while (descriptor.charAt(dims) == '[') {
        dims++;
      }
      return descriptor.substring(0, dims) + mapDesc(descriptor.substring(dims));
    }
    if (descriptor.startsWith("L")) {
      String name = descriptor.substring(1, descriptor.length() - 1);
      return "L" + mapType(name) + ";";
    }
    return descriptor;
  }

  /** The new descriptor of a method: each argument and the return type mapped. */
  public String mapMethodDesc(String methodDescriptor) {
    if (methodDescriptor == null || "()V".equals(methodDescriptor)) {
      return methodDescriptor;
    }
    StringBuilder result = new StringBuilder("(");
    for (TypeDescriptor argument : TypeDescriptor.getArgumentTypes(methodDescriptor)) {
      result.append(mapDesc(argument.getDescriptor()));
    }
    TypeDescriptor returnType = TypeDescriptor.getReturnType(methodDescriptor);
    result.append(')').append(mapDesc(returnType.getDescriptor()));
    return result.toString();
  }

  /**
   * The mapped constant: types (TypeDescriptor) and method handles (Handle) are mapped, other
   * values are returned as they are.
   */
  public Object mapValue(Object value) {
    if (value instanceof TypeDescriptor) {
      TypeDescriptor type = (TypeDescriptor) value;
      switch (type.getSort()) {
        case TypeDescriptor.METHOD:
          return TypeDescriptor.getMethodType(mapMethodDesc(type.getDescriptor()));
        case TypeDescriptor.OBJECT:
        case TypeDescriptor.ARRAY:
          return TypeDescriptor.getType(mapDesc(type.getDescriptor()));
        default:
          return type;
      }
    }
    if (value instanceof Handle) {
      Handle handle = (Handle) value;
      boolean field = handle.getTag() <= Opcodes.H_PUTSTATIC;
      return new Handle(handle.getTag(), mapType(handle.getOwner()),
          field ? mapFieldName(handle.getOwner(), handle.getName(), handle.getDesc())
              : mapMethodName(handle.getOwner(), handle.getName(), handle.getDesc()),
          field ? mapDesc(handle.getDesc()) : mapMethodDesc(handle.getDesc()), handle.isInterface());
    }
    return value;
  }

  /**
   * The mapped generic signature.
   *
   * @param typeSignature whether it is a field or local variable type signature, not a class or
   *     method signature
   */
  public String mapSignature(String signature, boolean typeSignature) {
    if (signature == null) {
      return null;
    }
    SignatureWriter writer = new RemappingSignatureWriter();
    SignatureReader reader = new SignatureReader(signature);
    if (typeSignature) {
      reader.acceptType(writer);
    } else {
      reader.accept(writer);
    }
    return writer.toString();
  }

  /** Writes the signature it is shown with each class name mapped. */
  private final class RemappingSignatureWriter extends SignatureWriter {
    private final Deque<String> classNames = new ArrayDeque<String>();

    public void visitClassType(String name) {
      classNames.push(name);
      super.visitClassType(mapType(name));
    }

    public void visitInnerClassType(String name) {
      String outerClassName = classNames.pop();
      String className = outerClassName + '$' + name;
      classNames.push(className);
      String remappedOuter = mapType(outerClassName) + '$';
      String remappedName = mapType(className);
      int index = remappedName.startsWith(remappedOuter) ? remappedOuter.length()
          : remappedName.lastIndexOf('$') + 1;
      super.visitInnerClassType(remappedName.substring(index));
    }

    public void visitEnd() {
      super.visitEnd();
      classNames.pop();
    }
  }

  public String mapMethodName(String owner, String name, String descriptor) {
    return name;
  }

  public String mapInvokeDynamicMethodName(String name, String descriptor) {
    return name;
  }

  public String mapFieldName(String owner, String name, String descriptor) {
    return name;
  }
}
