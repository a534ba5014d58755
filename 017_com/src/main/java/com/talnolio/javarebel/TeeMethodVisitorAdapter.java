/*
 * Only annotations and attributes are copied to the second visitor; code and every other method
 * event reach only the first.
 */
package com.talnolio.javarebel;

/**
 * This adapter passes the method annotations and attributes into
 * the second provided visitor as well.
 *
 */
public class TeeMethodVisitorAdapter extends MethodAdapter {

    private final MethodVisitor secondVisitor;

    public TeeMethodVisitorAdapter(MethodVisitor firstVisitor, MethodVisitor secondVisitor) {
        super(firstVisitor);
        this.secondVisitor = secondVisitor;
    }

    /**
     * Annotation, default-value and type-annotation visitors from both sides are joined in a
     * TeeAnnotationVisitor, so each value is written to both.
     */
    public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
        return new TeeAnnotationVisitor(this,
                super.visitAnnotation(desc, visible),
                secondVisitor.visitAnnotation(desc, visible));
    }

    public AnnotationVisitor visitAnnotationDefault() {
        return new TeeAnnotationVisitor(this,
                super.visitAnnotationDefault(),
                secondVisitor.visitAnnotationDefault());
    }

    public AnnotationVisitor visitTypeAnnotation(int typeRef, TypePath typePath, String desc, boolean visible) {
        return new TeeAnnotationVisitor(this,
                super.visitTypeAnnotation(typeRef, typePath, desc, visible),
                secondVisitor.visitTypeAnnotation(typeRef, typePath, desc, visible));
    }

    /**
     * Attributes reach the second visitor before the first.
     */
    public void visitAttribute(Attribute attr) {
        secondVisitor.visitAttribute(attr);
        super.visitAttribute(attr);
    }

}
