/*
 * ClassReader.accept feeds this visitor a class's bytes, and it appends the version, the access
 * flags and the index-stripped names of the class, its fields and its methods into one
 * StringBuffer. Method bodies go through TraceMethodAdapter or MethodTraceRecorder, which write
 * into the same buffer and the shared table. Alongside, it records the outer class, the enclosing
 * method, anonymous inner entries, constructor descriptors and a superclass/interface string.
 * writeHash must run after accept has finished; it turns the buffer into an MD5 Base64 string and
 * copies everything onto a ClassDependency.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.List;

/**
 * This visitor computes hash of a class to be able to find changed anonymous classes.
 * Anonymous class index numbers in names are ignored.
 */
class ClassHashAdapter
    extends ClassAdapter
{
    private final StringBuffer hashBuffer;

    private final SignatureHashTable hashRegistry;

    private String className;

    private String signature;

    private String outerClassName = null;

    private List ownNames = new ArrayList();

    private String outerSignature;

    private List innerClassNames = new ArrayList();

    public ClassHashAdapter(SignatureHashTable hashRegistry, byte[] original) {
        super(null);
        // The initial capacity is the class file length, used only as a size hint.
        this.hashBuffer = new StringBuffer(original.length);
        this.hashRegistry = hashRegistry;
    }

    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        hashBuffer.append(version);
        hashBuffer.append(access);
        hashBuffer.append(SignatureHashTable.stripAnonymousIndex(name));
        hashBuffer.append(SignatureHashTable.stripAnonymousIndex(superName));
        // The buffer starts with the unstripped superclass and has no separator between entries;
        // superclass "java/lang/Object" plus interface "a/B$2" give "java/lang/Objecta/B#X a/B$2".
        StringBuffer buffer = new StringBuffer(superName);
        for (String intName : interfaces) {
            // Each interface is added both stripped and with its original name.
            buffer.append(SignatureHashTable.stripAnonymousIndex(intName)).append(" ").append(intName);
        }
        this.className = name;
        this.signature = buffer.toString();
    }

    public void visitOuterClass(String owner, String name, String desc) {
        // A null name or descriptor is concatenated as "null".
        outerSignature = name + desc;
        this.outerClassName = owner;
        super.visitOuterClass(owner, name, desc);
    }

    public void visitInnerClass(String name, String outerName, String innerName, int access) {
        // Entries with no outer name are anonymous or local classes in the InnerClasses attribute,
        // and only those are listed.
        if (name != null && outerName == null)
            innerClassNames.add(name);
        super.visitInnerClass(name, outerName, innerName, access);
    }

    public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
        hashBuffer.append(access);
        hashBuffer.append(SignatureHashTable.stripAnonymousIndex(name));
        hashBuffer.append(SignatureHashTable.stripAnonymousIndex(desc));
        return super.visitField(access, name, desc, signature, value);
    }

    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        hashBuffer.append(access);
        hashBuffer.append(SignatureHashTable.stripAnonymousIndex(name));
        hashBuffer.append(SignatureHashTable.stripAnonymousIndex(desc));

        // Remember the descriptors of all constructors
        if (RebelNames.isConstructor(name))
            ownNames.add(desc);

        MethodVisitor p = super.visitMethod(access, name, desc, signature, exceptions);
        // Synthetic access$ methods are recorded under this class's name; every other method body
        // is traced into hashBuffer.
        if (name.startsWith("access$") && (access & Opcodes.ACC_SYNTHETIC) != 0)
            return new MethodTraceRecorder(p, hashRegistry, className, name, hashBuffer);
        else
            return new TraceMethodAdapter(p, hashRegistry, hashBuffer);
    }

    public String getOuterName() {
        return outerClassName;
    }

    public void writeHash(ClassDependency inner) {
        // The hash, the superclass/interface string, the constructor descriptors, the enclosing
        // method and the inner names go into the source-file, super-name, interfaces,
        // enclosing-class and inner-classes slots respectively.
        inner.setSourceFile(SignatureHashTable.md5Hex(hashBuffer));
        inner.setSuperName(signature);
        inner.setInterfaces(ownNames);
        inner.setEnclosingClass(outerSignature);
        inner.setInnerClasses(innerClassNames);
    }
}
