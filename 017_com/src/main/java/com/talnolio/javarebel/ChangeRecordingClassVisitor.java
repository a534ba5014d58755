/*
 * Copies each class event into a shared ClassDescriptorBuilder before forwarding it unchanged,
 * apart from a cleared access bit on methods. The header must arrive first: visitMethod reads the
 * recorded version to decide whether to add a LambdaMetafactoryTracer, and visitInnerClass
 * compares against the recorded class name.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;

/**
 * Records the visited class header, methods, fields, inner and outer
 * class information into a <code>ClassDescriptorBuilder</code>.
 *
 */
public class ChangeRecordingClassVisitor extends ClassAdapter implements Opcodes {

    private ClassDescriptorBuilder recorder;

    public ChangeRecordingClassVisitor(ClassDescriptorBuilder descriptor, ClassVisitor delegate) {
        super(delegate);
        this.recorder = descriptor;
    }

    /**
     * Header fields are written before forwarding, so adapters downstream already see the recorded
     * class name and version.
     */
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        recorder.version = version;
        recorder.modifiers = access;
        recorder.className = name;
        recorder.superClassName = superName;
        recorder.interfaces = interfaces;

        super.visit(version, access, name, signature, superName, interfaces);
    }

    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        // The cleared value is what gets both recorded and passed on.
        if ((access & 0x20000) != 0) {
            // Clear the deprecated marker bit.
            access ^= 0x20000;
        }
        if (recorder != null) {
            // Constructors go into the virtual-method list and every other method into the plain
            // list; generic signatures are kept only when the JVM is fully capable.
            if (RebelNames.isConstructor(name)) {
                recorder.addVirtualMethod(new MethodInfo(access, name, desc, JvmCapabilities.isFullyCapable() ? signature : null, exceptions));
            } else {
                recorder.addMethod(new MethodInfo(access, name, desc, JvmCapabilities.isFullyCapable() ? signature : null, exceptions));
            }
        }
        // A <clinit> method sets the recorder's isInterface flag; visitField sets the same flag
        // for static fields carrying a constant value.
        if (name.equals("<clinit>")) {
            recorder.isInterface = true;
        }
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        // The tracer is added only for class-file versions at Java 8 or later and shares the same
        // recorder.
        if (ClassVersionCheck.isJava8OrLater(recorder.version)) {
            mv = new LambdaMetafactoryTracer(mv, recorder);
        }
        return mv;
    }

    public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
        if (recorder != null) {
            recorder.addField(new FieldDescriptor(access, name, desc, JvmCapabilities.isFullyCapable() ? signature : null));
        }
        if (Modifier.isStatic(access) && value != null) {
            recorder.isInterface = true;
        }

        return super.visitField(access, name, desc, signature, value);
    }

    public void visitInnerClass(String name, String outerName, String innerName, int access) {
        // An InnerClasses entry naming the visited class itself is not recorded as a member.
        if (!recorder.className.equals(name)) {
            ClassDependency id = new ClassDependency(name, outerName, access);
            recorder.addMember(id);
        }
        super.visitInnerClass(name, outerName, innerName, access);
    }

    public void visitOuterClass(String owner, String name, String desc) {
        // The enclosing-method triple is stored as the recorder's source.
        recorder.setSource(owner, name, desc);
        super.visitOuterClass(owner, name, desc);
    }

}
