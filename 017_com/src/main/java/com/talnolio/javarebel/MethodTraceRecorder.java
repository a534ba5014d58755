/*
 * Traces one method into a fresh buffer of its own. At visitEnd, after the delegate has finished,
 * it stores the trace's hash in the name table under owner and method name, and appends the raw
 * trace text to out when one was given.
 */
package com.talnolio.javarebel;

public class MethodTraceRecorder extends TraceMethodAdapter {

    private final String methodName;

    private final String owner;

    private final StringBuffer output;

    MethodTraceRecorder(MethodVisitor v,  SignatureHashTable nameTable, String owner, String methodName, StringBuffer out) {
        super(v, nameTable, new StringBuffer());
        this.owner = owner;
        this.methodName = methodName;
        this.output = out;
    }

    public void visitEnd() {
        super.visitEnd();
        names.put(owner, methodName, getTrace());
        if (output != null) {
            output.append(trace);
        }
    }
}
