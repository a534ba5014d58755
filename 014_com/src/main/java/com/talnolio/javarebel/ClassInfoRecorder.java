/*
 * Passes every class event on to the next visitor unchanged while keeping a text copy of what it
 * saw. visit stores the header fields, visitField and visitMethod each add one rendered line to a
 * list, and visitEnd joins header, fields and methods into one block and hands it to the ClassInfo
 * logger at trace level. visit must run before visitEnd, because describeClass dereferences
 * className.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;
import java.util.List;

/**
 * Records the class header, field and method signatures and traces them when the class ends.
 */
public class ClassInfoRecorder extends ClassAdapter {
    private static final CoreLogger logger = CoreLogger.getInstance("ClassInfo");

    // Class info
    public int version;
    public int access;
    public String className;
    public String superName;
    public String[] interfaces;

    /**
     * Filled in visit order, one string per member; describeClass prints them in that same order.
     */
    private final List<String> methodSignatures = new ArrayCollection<String>();
    private final List<String> fieldSignatures = new ArrayCollection<String>();

    public ClassInfoRecorder(ClassVisitor cv) {
        super(cv);
    }

    @Override
    public void visit(int version, int access, String className, String signature, String superName, String[] interfaces) {
        this.version = version;
        this.access = access;
        this.className = className;
        this.superName = superName;
        this.interfaces = interfaces;
        super.visit(version, access, className, signature, superName, interfaces);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        // Recorded before forwarding, so the line exists even when the next visitor returns null.
        methodSignatures.add(describeMethod(access, name, desc, exceptions));
        return super.visitMethod(access, name, desc, signature, exceptions);
    }

    private static String describeMethod(int access, String name, String desc, String[] exceptions) {
        StringBuffer sb = new StringBuffer(64);
        // Modifier.toString renders the access bits as keywords, e.g. 0x0009 gives "public
        // static".
        sb.append(Modifier.toString(access));
        sb.append(" ");
        sb.append(TypeDescriptor.getReturnType(desc));
        sb.append(" ");
        sb.append(name);
        sb.append("(");
        TypeDescriptor[] params = TypeDescriptor.getArgumentTypes(desc);
        for (int i = 0; i < params.length; ++i) {
            sb.append(params[i]);
            if (i != params.length - 1)
                sb.append(", ");
        }
        sb.append(")");
        // exceptions is null when the method declares none, and then nothing follows the closing
        // parenthesis.
        if (exceptions != null) {
            for (int i = 0; i < exceptions.length; ++i) {
                sb.append(exceptions[i]);
                if (i != exceptions.length - 1)
                    sb.append(", ");
            }
        }
        return sb.toString();
    }

    @Override
    public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
        fieldSignatures.add(describeField(access, name, desc));
        return super.visitField(access, name, desc, signature, value);
    }

    private static String describeField(int access, String name, String desc) {
        // The type is the raw descriptor, not a source-style type name.
        return Modifier.toString(access) + " " + desc + " " + name;
    }

    @Override
    public void visitEnd() {
        logger.trace(describeClass());
        super.visitEnd();
    }

    private String describeClass() {
        StringBuffer sb = new StringBuffer();
        // Internal names use '/', so "java/lang/Object" becomes "java.lang.Object".
        sb.append(Modifier.toString(access)).append(" class ").append(className.replace('/', '.'));
        // superName is null for a class with no superclass, such as java.lang.Object, and then the
        // extends clause is left out.
        if (superName != null) {
            sb.append(" extends ").append(superName.replace('/', '.'));
        }
        if (interfaces != null && interfaces.length > 0) {
            sb.append(" implements ");
            for (int i = 0; i < interfaces.length; ++i) {
                sb.append(interfaces[i].replace('/', '.'));
                if (i != interfaces.length - 1) {
                    sb.append(", ");
                }
            }
        }
        sb.append(" {");
        sb.append(Newlines.LINE_SEPARATOR);
        for (String fieldSignature : fieldSignatures) {
            sb.append("  ");
            sb.append(fieldSignature);
            sb.append(Newlines.LINE_SEPARATOR);
        }
        // A blank line separates the field block from the method block.
        sb.append(Newlines.LINE_SEPARATOR);
        for (String methodSignature : methodSignatures) {
            sb.append("  ");
            sb.append(methodSignature);
            sb.append(Newlines.LINE_SEPARATOR);
        }
        return sb.toString();
    }
}
