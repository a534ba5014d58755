/*
 * Collects references to members of other classes while passing every event on to a delegate. The
 * method visitors it creates append field and method references to its lists. At visitEnd, a
 * reference is reported to the listener unless it targets a member declared in this same class,
 * matched by name plus descriptor.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RecordingClassVisitor extends DelegatingClassVisitor implements Opcodes {

  private final String className;

  final CallRecordingListener listener;

  private final Set<String> declaredFields = new HashSet<>();

  private final Set<String> declaredMethods = new HashSet<>();

  final List<MemberReference> fieldReferences = new ArrayList<>();

  final List<MemberReference> methodReferences = new ArrayList<>();

  public RecordingClassVisitor(ClassVisitor cv, String className, CallRecordingListener listener) {
    super(cv);
    this.className = className;
    this.listener = listener;
  }

  @Override
  public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
    declaredFields.add(name + desc);
    return super.visitField(access, name, desc, signature, value);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    declaredMethods.add(name + desc);

    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    return new RecordingMethodVisitor(this, mv);
  }

  @Override
  public void visitEnd() {
    for (MemberReference field : fieldReferences) {
      // A reference to this class's own field is dropped, but one with the same name and a
      // different descriptor, or one naming another owner, is reported.
      if (!className.equals(field.getOwner()) || !declaredFields.contains(field.getName() + field.getDescriptor())) {
        listener.onFieldReference(field);
      }
    }
    for (MemberReference method : methodReferences) {
      if (!className.equals(method.getOwner()) || !declaredMethods.contains(method.getName() + method.getDescriptor())) {
        listener.onMethodReference(method);
      }
    }
    super.visitEnd();
  }

  /**
   * Excludes JDK classes and the two agent packages by internal-name prefix.
   */
  final boolean isTrackable(String owner) {
    return !owner.startsWith("java/") &&
        !owner.startsWith("com/talnolio/javarebel/") &&
        !owner.startsWith("org/zeroturnaround/javarebel/");
  }

}
