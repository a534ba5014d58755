/*
 * One local-variable debug entry, replayed through visitLocalVariable. start and end must be set
 * before accept, because their labels are read through getLabel only at that point.
 */
package com.talnolio.javarebel;

public class LocalVariable {

    public String name;
    public String descriptor;
    public String signature;
    public LabelInsn start;
    public LabelInsn end;
    public int index;
    
    public LocalVariable(String name, String descriptor, String signature, LabelInsn start, LabelInsn end, int index) {
        super();
        this.name = name;
        this.descriptor = descriptor;
        this.signature = signature;
        this.start = start;
        this.end = end;
        this.index = index;
    }
    
    public void accept(MethodVisitor mv) {
        mv.visitLocalVariable(name, descriptor, signature, start.getLabel(), end.getLabel(), index);
    }
}
