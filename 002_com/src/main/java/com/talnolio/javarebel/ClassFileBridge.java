package com.talnolio.javarebel;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Carries visitor events between the visitors of this package and the class-file library
 * (org.ow2.asm) that ClassReader and ClassWriter read and write class files with. The "In" visitors
 * take the library's events to this package's visitors; the "Out" visitors take this package's
 * events to the library's. Labels, handles, types and attributes are translated on the way.
 */
final class ClassFileBridge {

  static final int API = org.objectweb.asm.Opcodes.ASM9;

  private ClassFileBridge() {
  }

  // ---------------------------------------------------------------- constants

  static Object in(Object value) {
    if (value instanceof org.objectweb.asm.Type) {
      org.objectweb.asm.Type type = (org.objectweb.asm.Type) value;
      return type.getSort() == org.objectweb.asm.Type.METHOD
          ? TypeDescriptor.getMethodType(type.getDescriptor())
          : TypeDescriptor.getType(type.getDescriptor());
    }
    if (value instanceof org.objectweb.asm.Handle) {
      org.objectweb.asm.Handle h = (org.objectweb.asm.Handle) value;
      return new Handle(h.getTag(), h.getOwner(), h.getName(), h.getDesc(), h.isInterface());
    }
    // numbers, strings, arrays of primitives and dynamic constants go through as they are
    return value;
  }

  static Object out(Object value) {
    if (value instanceof TypeDescriptor) {
      return org.objectweb.asm.Type.getType(((TypeDescriptor) value).getDescriptor());
    }
    if (value instanceof Handle) {
      return out((Handle) value);
    }
    return value;
  }

  static org.objectweb.asm.Handle out(Handle h) {
    return h == null ? null
        : new org.objectweb.asm.Handle(h.getTag(), h.getOwner(), h.getName(), h.getDesc(), h.isInterface());
  }

  static Object[] in(Object[] values) {
    if (values == null) {
      return null;
    }
    Object[] result = new Object[values.length];
    for (int i = 0; i < values.length; i++) {
      result[i] = in(values[i]);
    }
    return result;
  }

  static Object[] out(Object[] values) {
    if (values == null) {
      return null;
    }
    Object[] result = new Object[values.length];
    for (int i = 0; i < values.length; i++) {
      result[i] = out(values[i]);
    }
    return result;
  }

  // ---------------------------------------------------------------- attributes

  /**
   * An attribute that the reader does not know, kept as the library read it so that a writer puts
   * it back unchanged.
   */
  static final class ReadAttribute extends Attribute {
    final org.objectweb.asm.Attribute attribute;

    ReadAttribute(org.objectweb.asm.Attribute attribute) {
      super(attribute.type);
      this.attribute = attribute;
    }
  }

  static Attribute in(org.objectweb.asm.Attribute attribute) {
    return new ReadAttribute(attribute);
  }

  static org.objectweb.asm.Attribute out(Attribute attribute) {
    if (attribute instanceof ReadAttribute) {
      return ((ReadAttribute) attribute).attribute;
    }
    return new WrittenAttribute(attribute.type, attribute.content);
  }

  /** An attribute of this package, written as its raw content. */
  static final class WrittenAttribute extends org.objectweb.asm.Attribute {
    private final byte[] content;

    WrittenAttribute(String type, byte[] content) {
      super(type);
      this.content = content;
    }

    protected org.objectweb.asm.ByteVector write(org.objectweb.asm.ClassWriter classWriter, byte[] code,
                                                 int codeLength, int maxStack, int maxLocals) {
      return new org.objectweb.asm.ByteVector(content.length).putByteArray(content, 0, content.length);
    }
  }

  // ---------------------------------------------------------------- annotations

  static AnnotationVisitor in(org.objectweb.asm.AnnotationVisitor av) {
    return av == null ? null : new AnnotationOut(av);
  }

  static org.objectweb.asm.AnnotationVisitor out(AnnotationVisitor av) {
    return av == null ? null : new AnnotationIn(av);
  }

  /** Library annotation events to an annotation visitor of this package. */
  static final class AnnotationIn extends org.objectweb.asm.AnnotationVisitor {
    private final AnnotationVisitor target;

    AnnotationIn(AnnotationVisitor target) {
      super(API);
      this.target = target;
    }

    public void visit(String name, Object value) {
      target.visit(name, in(value));
    }

    public void visitEnum(String name, String descriptor, String value) {
      target.visitEnum(name, descriptor, value);
    }

    public org.objectweb.asm.AnnotationVisitor visitAnnotation(String name, String descriptor) {
      return out(target.visitAnnotation(name, descriptor));
    }

    public org.objectweb.asm.AnnotationVisitor visitArray(String name) {
      return out(target.visitArray(name));
    }

    public void visitEnd() {
      target.visitEnd();
    }
  }

  /** Annotation events of this package to a library annotation visitor. */
  static final class AnnotationOut implements AnnotationVisitor {
    private final org.objectweb.asm.AnnotationVisitor target;

    AnnotationOut(org.objectweb.asm.AnnotationVisitor target) {
      this.target = target;
    }

    public void visit(String name, Object value) {
      target.visit(name, out(value));
    }

    public void visitEnum(String name, String descriptor, String value) {
      target.visitEnum(name, descriptor, value);
    }

    public AnnotationVisitor visitAnnotation(String name, String descriptor) {
      return in(target.visitAnnotation(name, descriptor));
    }

    public AnnotationVisitor visitArray(String name) {
      return in(target.visitArray(name));
    }

    public void visitEnd() {
      target.visitEnd();
    }
  }

  // ---------------------------------------------------------------- classes

  /** Library class events (from a ClassReader) to a class visitor of this package. */
  static final class ClassIn extends org.objectweb.asm.ClassVisitor {
    private final ClassVisitor target;
    private final Map<org.objectweb.asm.Label, Label> readLabels;

    /** @param readLabels the labels the reader's readLabel gave for the library's labels */
    ClassIn(ClassVisitor target, Map<org.objectweb.asm.Label, Label> readLabels) {
      super(API);
      this.target = target;
      this.readLabels = readLabels;
    }

    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
      target.visit(version, access, name, signature, superName, interfaces);
    }

    public void visitSource(String source, String debug) {
      target.visitSource(source, debug);
    }

    public org.objectweb.asm.ModuleVisitor visitModule(String name, int access, String version) {
      ModuleVisitor mv = target.visitModule(name, access, version);
      return mv == null ? null : new ModuleIn(mv);
    }

    public void visitNestHost(String nestHost) {
      target.visitNestHost(nestHost);
    }

    public void visitOuterClass(String owner, String name, String descriptor) {
      target.visitOuterClass(owner, name, descriptor);
    }

    public org.objectweb.asm.AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
      return out(target.visitAnnotation(descriptor, visible));
    }

    public org.objectweb.asm.AnnotationVisitor visitTypeAnnotation(int typeRef, org.objectweb.asm.TypePath typePath,
                                                                   String descriptor, boolean visible) {
      return out(target.visitTypeAnnotation(typeRef, TypePath.of(typePath), descriptor, visible));
    }

    public void visitAttribute(org.objectweb.asm.Attribute attribute) {
      target.visitAttribute(in(attribute));
    }

    public void visitNestMember(String nestMember) {
      target.visitNestMember(nestMember);
    }

    public void visitPermittedSubclass(String permittedSubclass) {
      target.visitPermittedSubclass(permittedSubclass);
    }

    public void visitInnerClass(String name, String outerName, String innerName, int access) {
      target.visitInnerClass(name, outerName, innerName, access);
    }

    public org.objectweb.asm.FieldVisitor visitField(int access, String name, String descriptor, String signature,
                                                      Object value) {
      FieldVisitor fv = target.visitField(access, name, descriptor, signature, value);
      return fv == null ? null : new FieldIn(fv);
    }

    public org.objectweb.asm.MethodVisitor visitMethod(int access, String name, String descriptor, String signature,
                                                        String[] exceptions) {
      MethodVisitor mv = target.visitMethod(access, name, descriptor, signature, exceptions);
      return mv == null ? null : new MethodIn(mv, readLabels);
    }

    public void visitEnd() {
      target.visitEnd();
    }
  }

  /**
   * Class events of this package to a library class visitor: a ClassWriter's, or (with a map of
   * labels back) a library adapter whose events come back through a ClassIn with that map, so
   * that the visitors behind it get the same labels.
   */
  static final class ClassOut extends ClassVisitor {
    private final org.objectweb.asm.ClassVisitor target;
    private final Map<org.objectweb.asm.Label, Label> labelsBack;

    ClassOut(org.objectweb.asm.ClassVisitor target) {
      this(target, null);
    }

    ClassOut(org.objectweb.asm.ClassVisitor target, Map<org.objectweb.asm.Label, Label> labelsBack) {
      super(Opcodes.ASM9);
      this.target = target;
      this.labelsBack = labelsBack;
    }

    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
      target.visit(version, access, name, signature, superName, interfaces);
    }

    public void visitSource(String source, String debug) {
      target.visitSource(source, debug);
    }

    public ModuleVisitor visitModule(String name, int access, String version) {
      org.objectweb.asm.ModuleVisitor mv = target.visitModule(name, access, version);
      return mv == null ? null : new ModuleOut(mv);
    }

    public void visitNestHost(String nestHost) {
      target.visitNestHost(nestHost);
    }

    public void visitOuterClass(String owner, String name, String descriptor) {
      target.visitOuterClass(owner, name, descriptor);
    }

    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
      return in(target.visitAnnotation(descriptor, visible));
    }

    public AnnotationVisitor visitTypeAnnotation(int typeRef, TypePath typePath, String descriptor, boolean visible) {
      return in(target.visitTypeAnnotation(typeRef, TypePath.unwrap(typePath), descriptor, visible));
    }

    public void visitAttribute(Attribute attribute) {
      target.visitAttribute(out(attribute));
    }

    public void visitNestMember(String nestMember) {
      target.visitNestMember(nestMember);
    }

    public void visitPermittedSubclass(String permittedSubclass) {
      target.visitPermittedSubclass(permittedSubclass);
    }

    public void visitInnerClass(String name, String outerName, String innerName, int access) {
      target.visitInnerClass(name, outerName, innerName, access);
    }

    public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
      org.objectweb.asm.FieldVisitor fv = target.visitField(access, name, descriptor, signature, value);
      return fv == null ? null : new FieldOut(fv);
    }

    public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
      org.objectweb.asm.MethodVisitor mv = target.visitMethod(access, name, descriptor, signature, exceptions);
      return mv == null ? null : new MethodOut(mv, labelsBack);
    }

    public void visitEnd() {
      target.visitEnd();
    }
  }

  // ---------------------------------------------------------------- modules

  static final class ModuleIn extends org.objectweb.asm.ModuleVisitor {
    private final ModuleVisitor target;

    ModuleIn(ModuleVisitor target) {
      super(API);
      this.target = target;
    }

    public void visitMainClass(String mainClass) {
      target.visitMainClass(mainClass);
    }

    public void visitPackage(String packaze) {
      target.visitPackage(packaze);
    }

    public void visitRequire(String module, int access, String version) {
      target.visitRequire(module, access, version);
    }

    public void visitExport(String packaze, int access, String... modules) {
      target.visitExport(packaze, access, modules);
    }

    public void visitOpen(String packaze, int access, String... modules) {
      target.visitOpen(packaze, access, modules);
    }

    public void visitUse(String service) {
      target.visitUse(service);
    }

    public void visitProvide(String service, String... providers) {
      target.visitProvide(service, providers);
    }

    public void visitEnd() {
      target.visitEnd();
    }
  }

  static final class ModuleOut extends ModuleVisitor {
    private final org.objectweb.asm.ModuleVisitor target;

    ModuleOut(org.objectweb.asm.ModuleVisitor target) {
      super(Opcodes.ASM9);
      this.target = target;
    }

    public void visitMainClass(String mainClass) {
      target.visitMainClass(mainClass);
    }

    public void visitPackage(String packaze) {
      target.visitPackage(packaze);
    }

    public void visitRequire(String module, int access, String version) {
      target.visitRequire(module, access, version);
    }

    public void visitExport(String packaze, int access, String... modules) {
      target.visitExport(packaze, access, modules);
    }

    public void visitOpen(String packaze, int access, String... modules) {
      target.visitOpen(packaze, access, modules);
    }

    public void visitUse(String service) {
      target.visitUse(service);
    }

    public void visitProvide(String service, String... providers) {
      target.visitProvide(service, providers);
    }

    public void visitEnd() {
      target.visitEnd();
    }
  }

  // ---------------------------------------------------------------- fields

  static final class FieldIn extends org.objectweb.asm.FieldVisitor {
    private final FieldVisitor target;

    FieldIn(FieldVisitor target) {
      super(API);
      this.target = target;
    }

    public org.objectweb.asm.AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
      return out(target.visitAnnotation(descriptor, visible));
    }

    public org.objectweb.asm.AnnotationVisitor visitTypeAnnotation(int typeRef, org.objectweb.asm.TypePath typePath,
                                                                   String descriptor, boolean visible) {
      return out(target.visitTypeAnnotation(typeRef, TypePath.of(typePath), descriptor, visible));
    }

    public void visitAttribute(org.objectweb.asm.Attribute attribute) {
      target.visitAttribute(in(attribute));
    }

    public void visitEnd() {
      target.visitEnd();
    }
  }

  static final class FieldOut extends FieldVisitor {
    private final org.objectweb.asm.FieldVisitor target;

    FieldOut(org.objectweb.asm.FieldVisitor target) {
      super(Opcodes.ASM9);
      this.target = target;
    }

    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
      return in(target.visitAnnotation(descriptor, visible));
    }

    public AnnotationVisitor visitTypeAnnotation(int typeRef, TypePath typePath, String descriptor, boolean visible) {
      return in(target.visitTypeAnnotation(typeRef, TypePath.unwrap(typePath), descriptor, visible));
    }

    public void visitAttribute(Attribute attribute) {
      target.visitAttribute(out(attribute));
    }

    public void visitEnd() {
      target.visitEnd();
    }
  }

  // ---------------------------------------------------------------- methods

  /**
   * Library method events (from a ClassReader) to a method visitor of this package. Each label the
   * library reads gets one Label of this package for the whole method.
   */
  static final class MethodIn extends org.objectweb.asm.MethodVisitor {
    private final MethodVisitor target;
    private final Map<org.objectweb.asm.Label, Label> labels = new IdentityHashMap<org.objectweb.asm.Label, Label>();
    private final Map<org.objectweb.asm.Label, Label> readLabels;

    MethodIn(MethodVisitor target, Map<org.objectweb.asm.Label, Label> readLabels) {
      super(API);
      this.target = target;
      this.readLabels = readLabels;
    }

    private Label label(org.objectweb.asm.Label label) {
      if (label == null) {
        return null;
      }
      Label result = labels.get(label);
      if (result == null) {
        result = readLabels == null ? null : readLabels.get(label);
      }
      if (result == null) {
        result = new Label();
        labels.put(label, result);
      }
      return result;
    }

    private Label[] labels(org.objectweb.asm.Label[] source) {
      if (source == null) {
        return null;
      }
      Label[] result = new Label[source.length];
      for (int i = 0; i < source.length; i++) {
        result[i] = label(source[i]);
      }
      return result;
    }

    /** Frame entries: an uninitialized type is the label of its NEW instruction. */
    private Object[] frameEntries(int count, Object[] entries) {
      if (entries == null) {
        return null;
      }
      Object[] result = entries.clone();
      for (int i = 0; i < count && i < result.length; i++) {
        if (result[i] instanceof org.objectweb.asm.Label) {
          result[i] = label((org.objectweb.asm.Label) result[i]);
        }
      }
      return result;
    }

    public void visitParameter(String name, int access) {
      target.visitParameter(name, access);
    }

    public org.objectweb.asm.AnnotationVisitor visitAnnotationDefault() {
      return out(target.visitAnnotationDefault());
    }

    public org.objectweb.asm.AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
      return out(target.visitAnnotation(descriptor, visible));
    }

    public org.objectweb.asm.AnnotationVisitor visitTypeAnnotation(int typeRef, org.objectweb.asm.TypePath typePath,
                                                                   String descriptor, boolean visible) {
      return out(target.visitTypeAnnotation(typeRef, TypePath.of(typePath), descriptor, visible));
    }

    public void visitAnnotableParameterCount(int parameterCount, boolean visible) {
      target.visitAnnotableParameterCount(parameterCount, visible);
    }

    public org.objectweb.asm.AnnotationVisitor visitParameterAnnotation(int parameter, String descriptor,
                                                                        boolean visible) {
      return out(target.visitParameterAnnotation(parameter, descriptor, visible));
    }

    public void visitAttribute(org.objectweb.asm.Attribute attribute) {
      target.visitAttribute(in(attribute));
    }

    public void visitCode() {
      target.visitCode();
    }

    public void visitFrame(int type, int numLocal, Object[] local, int numStack, Object[] stack) {
      target.visitFrame(type, numLocal, frameEntries(numLocal, local), numStack, frameEntries(numStack, stack));
    }

    public void visitInsn(int opcode) {
      target.visitInsn(opcode);
    }

    public void visitIntInsn(int opcode, int operand) {
      target.visitIntInsn(opcode, operand);
    }

    public void visitVarInsn(int opcode, int varIndex) {
      target.visitVarInsn(opcode, varIndex);
    }

    public void visitTypeInsn(int opcode, String type) {
      target.visitTypeInsn(opcode, type);
    }

    public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
      target.visitFieldInsn(opcode, owner, name, descriptor);
    }

    public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
      target.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
    }

    public void visitInvokeDynamicInsn(String name, String descriptor, org.objectweb.asm.Handle bootstrapMethodHandle,
                                       Object... bootstrapMethodArguments) {
      target.visitInvokeDynamicInsn(name, descriptor, (Handle) in(bootstrapMethodHandle), in(bootstrapMethodArguments));
    }

    public void visitJumpInsn(int opcode, org.objectweb.asm.Label label) {
      target.visitJumpInsn(opcode, label(label));
    }

    public void visitLabel(org.objectweb.asm.Label label) {
      target.visitLabel(label(label));
    }

    public void visitLdcInsn(Object value) {
      target.visitLdcInsn(in(value));
    }

    public void visitIincInsn(int varIndex, int increment) {
      target.visitIincInsn(varIndex, increment);
    }

    public void visitTableSwitchInsn(int min, int max, org.objectweb.asm.Label dflt, org.objectweb.asm.Label... labels) {
      target.visitTableSwitchInsn(min, max, label(dflt), labels(labels));
    }

    public void visitLookupSwitchInsn(org.objectweb.asm.Label dflt, int[] keys, org.objectweb.asm.Label[] labels) {
      target.visitLookupSwitchInsn(label(dflt), keys, labels(labels));
    }

    public void visitMultiANewArrayInsn(String descriptor, int numDimensions) {
      target.visitMultiANewArrayInsn(descriptor, numDimensions);
    }

    public org.objectweb.asm.AnnotationVisitor visitInsnAnnotation(int typeRef, org.objectweb.asm.TypePath typePath,
                                                                   String descriptor, boolean visible) {
      return out(target.visitInsnAnnotation(typeRef, TypePath.of(typePath), descriptor, visible));
    }

    public void visitTryCatchBlock(org.objectweb.asm.Label start, org.objectweb.asm.Label end,
                                   org.objectweb.asm.Label handler, String type) {
      target.visitTryCatchBlock(label(start), label(end), label(handler), type);
    }

    public org.objectweb.asm.AnnotationVisitor visitTryCatchAnnotation(int typeRef,
                                                                       org.objectweb.asm.TypePath typePath,
                                                                       String descriptor, boolean visible) {
      return out(target.visitTryCatchAnnotation(typeRef, TypePath.of(typePath), descriptor, visible));
    }

    public void visitLocalVariable(String name, String descriptor, String signature, org.objectweb.asm.Label start,
                                   org.objectweb.asm.Label end, int index) {
      target.visitLocalVariable(name, descriptor, signature, label(start), label(end), index);
    }

    public org.objectweb.asm.AnnotationVisitor visitLocalVariableAnnotation(int typeRef,
                                                                            org.objectweb.asm.TypePath typePath,
                                                                            org.objectweb.asm.Label[] start,
                                                                            org.objectweb.asm.Label[] end,
                                                                            int[] index, String descriptor,
                                                                            boolean visible) {
      return out(target.visitLocalVariableAnnotation(typeRef, TypePath.of(typePath), labels(start), labels(end),
                                                     index, descriptor, visible));
    }

    public void visitLineNumber(int line, org.objectweb.asm.Label start) {
      target.visitLineNumber(line, label(start));
    }

    public void visitMaxs(int maxStack, int maxLocals) {
      target.visitMaxs(maxStack, maxLocals);
    }

    public void visitEnd() {
      target.visitEnd();
    }
  }

  /**
   * Method events of this package to a library method visitor (a ClassWriter's). Each Label gets
   * one library label for this method; the Label reads its offset from it once written.
   */
  static final class MethodOut extends MethodVisitor {
    private final org.objectweb.asm.MethodVisitor target;
    private final Map<Label, org.objectweb.asm.Label> labels;
    private final Map<org.objectweb.asm.Label, Label> labelsBack;

    MethodOut(org.objectweb.asm.MethodVisitor target, Map<org.objectweb.asm.Label, Label> labelsBack) {
      this(target, labelsBack, new IdentityHashMap<Label, org.objectweb.asm.Label>());
    }

    private MethodOut(org.objectweb.asm.MethodVisitor target, Map<org.objectweb.asm.Label, Label> labelsBack,
                      Map<Label, org.objectweb.asm.Label> labels) {
      super(Opcodes.ASM9);
      this.target = target;
      this.labelsBack = labelsBack;
      this.labels = labels;
    }

    /**
     * The visitor that the library visitor passes its events to: the visitor of this package it
     * hands them back to, or the next library visitor (with the same labels).
     */
    public MethodVisitor getDelegate() {
      org.objectweb.asm.MethodVisitor next = target.getDelegate();
      if (next instanceof MethodIn) {
        return ((MethodIn) next).target;
      }
      return next == null ? null : new MethodOut(next, labelsBack, labels);
    }

    private org.objectweb.asm.Label label(Label label) {
      if (label == null) {
        return null;
      }
      org.objectweb.asm.Label result = labels.get(label);
      if (result == null) {
        result = new org.objectweb.asm.Label();
        labels.put(label, result);
        if (labelsBack == null) {
          label.written = result;
        } else {
          labelsBack.put(result, label);
        }
      }
      return result;
    }

    private org.objectweb.asm.Label[] labels(Label[] source) {
      if (source == null) {
        return null;
      }
      org.objectweb.asm.Label[] result = new org.objectweb.asm.Label[source.length];
      for (int i = 0; i < source.length; i++) {
        result[i] = label(source[i]);
      }
      return result;
    }

    private Object[] frameEntries(int count, Object[] entries) {
      if (entries == null) {
        return null;
      }
      Object[] result = entries.clone();
      for (int i = 0; i < count && i < result.length; i++) {
        if (result[i] instanceof Label) {
          result[i] = label((Label) result[i]);
        }
      }
      return result;
    }

    public void visitParameter(String name, int access) {
      target.visitParameter(name, access);
    }

    public AnnotationVisitor visitAnnotationDefault() {
      return in(target.visitAnnotationDefault());
    }

    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
      return in(target.visitAnnotation(descriptor, visible));
    }

    public AnnotationVisitor visitTypeAnnotation(int typeRef, TypePath typePath, String descriptor, boolean visible) {
      return in(target.visitTypeAnnotation(typeRef, TypePath.unwrap(typePath), descriptor, visible));
    }

    public void visitAnnotableParameterCount(int parameterCount, boolean visible) {
      target.visitAnnotableParameterCount(parameterCount, visible);
    }

    public AnnotationVisitor visitParameterAnnotation(int parameter, String descriptor, boolean visible) {
      return in(target.visitParameterAnnotation(parameter, descriptor, visible));
    }

    public void visitAttribute(Attribute attribute) {
      target.visitAttribute(out(attribute));
    }

    public void visitCode() {
      target.visitCode();
    }

    public void visitFrame(int type, int numLocal, Object[] local, int numStack, Object[] stack) {
      target.visitFrame(type, numLocal, frameEntries(numLocal, local), numStack, frameEntries(numStack, stack));
    }

    public void visitInsn(int opcode) {
      target.visitInsn(opcode);
    }

    public void visitIntInsn(int opcode, int operand) {
      target.visitIntInsn(opcode, operand);
    }

    public void visitVarInsn(int opcode, int varIndex) {
      target.visitVarInsn(opcode, varIndex);
    }

    public void visitTypeInsn(int opcode, String type) {
      target.visitTypeInsn(opcode, type);
    }

    public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
      target.visitFieldInsn(opcode, owner, name, descriptor);
    }

    public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
      target.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
    }

    public void visitInvokeDynamicInsn(String name, String descriptor, Handle bootstrapMethodHandle,
                                       Object... bootstrapMethodArguments) {
      target.visitInvokeDynamicInsn(name, descriptor, out(bootstrapMethodHandle), out(bootstrapMethodArguments));
    }

    /**
     * A jump whose opcode is no jump instruction (IFEQ..JSR, IFNULL, IFNONNULL, GOTO_W, JSR_W) is a
     * line marker: the visitors send one with the label just placed, e.g. the markers 50001..50003
     * and 65531..65535 of generated code, which the stack trace filters recognize. It is written
     * as that line number at the label.
     */
    public void visitJumpInsn(int opcode, Label label) {
      if (opcode >= Opcodes.IFEQ && opcode <= Opcodes.JSR || opcode >= Opcodes.IFNULL && opcode <= 201) {
        target.visitJumpInsn(opcode, label(label));
      } else {
        target.visitLineNumber(opcode, label(label));
      }
    }

    public void visitLabel(Label label) {
      target.visitLabel(label(label));
    }

    public void visitLdcInsn(Object value) {
      target.visitLdcInsn(out(value));
    }

    public void visitIincInsn(int varIndex, int increment) {
      target.visitIincInsn(varIndex, increment);
    }

    public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
      target.visitTableSwitchInsn(min, max, label(dflt), labels(labels));
    }

    public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
      target.visitLookupSwitchInsn(label(dflt), keys, labels(labels));
    }

    public void visitMultiANewArrayInsn(String descriptor, int numDimensions) {
      target.visitMultiANewArrayInsn(descriptor, numDimensions);
    }

    public AnnotationVisitor visitInsnAnnotation(int typeRef, TypePath typePath, String descriptor, boolean visible) {
      return in(target.visitInsnAnnotation(typeRef, TypePath.unwrap(typePath), descriptor, visible));
    }

    public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
      target.visitTryCatchBlock(label(start), label(end), label(handler), type);
    }

    public AnnotationVisitor visitTryCatchAnnotation(int typeRef, TypePath typePath, String descriptor,
                                                     boolean visible) {
      return in(target.visitTryCatchAnnotation(typeRef, TypePath.unwrap(typePath), descriptor, visible));
    }

    public void visitLocalVariable(String name, String descriptor, String signature, Label start, Label end,
                                   int index) {
      target.visitLocalVariable(name, descriptor, signature, label(start), label(end), index);
    }

    public AnnotationVisitor visitLocalVariableAnnotation(int typeRef, TypePath typePath, Label[] start, Label[] end,
                                                          int[] index, String descriptor, boolean visible) {
      return in(target.visitLocalVariableAnnotation(typeRef, TypePath.unwrap(typePath), labels(start), labels(end),
                                                    index, descriptor, visible));
    }

    public void visitLineNumber(int line, Label start) {
      target.visitLineNumber(line, label(start));
    }

    public void visitMaxs(int maxStack, int maxLocals) {
      target.visitMaxs(maxStack, maxLocals);
    }

    public void visitEnd() {
      target.visitEnd();
    }
  }
}
