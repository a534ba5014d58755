/*
 * Duplicates an annotation stream: every event goes to the first visitor and then to the second.
 */
package com.talnolio.javarebel;

class TeeAnnotationVisitor extends AnnotationVisitorBase {

    private final AnnotationVisitor firstVisitor;
    private final AnnotationVisitor secondVisitor;
    final TeeMethodVisitorAdapter owner;

    public TeeAnnotationVisitor(TeeMethodVisitorAdapter owner, AnnotationVisitor firstVisitor, AnnotationVisitor secondVisitor) {
        super(Opcodes.ASM5);
        this.owner = owner;
        this.firstVisitor = firstVisitor;
        this.secondVisitor = secondVisitor;
    }

    public void visit(String name, Object value) {
        firstVisitor.visit(name, value);
        secondVisitor.visit(name, value);
    }

    /**
     * Nested annotations and arrays get a new tee over both sides' nested visitors, so the whole
     * value tree reaches both.
     */
    public AnnotationVisitor visitAnnotation(String name, String desc) {
        return new TeeAnnotationVisitor(owner, firstVisitor.visitAnnotation(name, desc), secondVisitor.visitAnnotation(name, desc));
    }

    public AnnotationVisitor visitArray(String name) {
        return new TeeAnnotationVisitor(owner, firstVisitor.visitArray(name), secondVisitor.visitArray(name));
    }

    /**
     * Both visitors are closed, first then second.
     */
    public void visitEnd() {
        firstVisitor.visitEnd();
        secondVisitor.visitEnd();
    }

    public void visitEnum(String name, String desc, String value) {
        firstVisitor.visitEnum(name, desc, value);
        secondVisitor.visitEnum(name, desc, value);
    }
}
