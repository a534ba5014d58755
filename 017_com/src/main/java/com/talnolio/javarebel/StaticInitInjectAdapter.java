/*
 * Strips constant values from static fields and turns them into PUTSTATIC assignments in <clinit>.
 * Fields and <clinit> are buffered while the class streams past. At visitEnd the existing <clinit>
 * is replayed through a wrapper whose callback emits the assignments; if the class has none, a new
 * one is generated.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Moves the constant values of static fields into assignments in <code>&lt;clinit&gt;</code>.
 * If the <code>&lt;clinit&gt;</code> is missing, we create one from scratch and if it is present
 * we extend it with our assignments.
 *
 */
public class StaticInitInjectAdapter extends ClassAdapter implements Opcodes {

    private final String className;

    private CodeBlock clinitMethod;

    /**
     * Holds fields in declaration order, and the assignments are emitted in that same order.
     */
    private List staticInitializers = new ArrayList();

    public StaticInitInjectAdapter(ClassVisitor delegate, String className) {
        super(delegate);
        this.className = className;
    }

    public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
        // The field is forwarded with a null value, so it carries no constant and gets its value
        // only from the emitted assignment.
        if (Modifier.isStatic(access) && value != null) {
            staticInitializers.add(new BufferedField(access, name, desc, signature, value));
            return super.visitField(access, name, desc, signature, null);
        }
        return super.visitField(access, name, desc, signature, value);
    }

    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        // The body is captured and not forwarded yet; if there are several <clinit> methods, only
        // the last is kept.
        if (name.equals("<clinit>")) {
            clinitMethod = new CodeBlock(access, name, desc, signature, exceptions);
            return clinitMethod;
        }
        return super.visitMethod(access, name, desc, signature, exceptions);
    }

    public void visitEnd() {
        if (clinitMethod != null) {
            // Opens the downstream method with the original header, then replays the buffered body
            // through wrapClinit so the callback can add the assignments.
            MethodVisitor mv = super.visitMethod(clinitMethod.access,
                                               clinitMethod.name,
                                               clinitMethod.desc,
                                               clinitMethod.signature,
                                               clinitMethod.exceptions.toArray(new String[clinitMethod.exceptions.size()]));
            clinitMethod.accept(wrapClinit(mv, clinitMethod.access, clinitMethod.name, clinitMethod.desc));
        } else if (staticInitializers.size() > 0) {
            // Without an existing <clinit>, one is generated only if there is at least one
            // buffered constant; otherwise no method is added.
            CodeEmitter clinit = new CodeEmitter(ACC_STATIC, new MethodDescriptor("<clinit>", "()V"),
                                                         null, null, cv);
            clinit.visitCode();
            emitStaticInitializers(clinit, ACC_STATIC, "<clinit>", "()V");
            clinit.returnValue();
            clinit.visitMaxs(0, 0);
            clinit.visitEnd();
        }
        // This runs last, so the <clinit> method is emitted before the class ends.
        super.visitEnd();
    }

    private MethodVisitor wrapClinit(MethodVisitor mv, int access, String name, String desc) {
        return new ConditionalClassVisitor(mv, true,
                new ClinitEmitCallback(this, access, name, desc), null);
    }

    /**
     * Example: static final int X = 5 pushes 5, then PUTSTATIC className.X I. Values of any type
     * not listed throw IllegalArgumentException.
     */
    private void emitStaticInitializers(MethodVisitor mv, int access, String name, String desc) {
        CodeEmitter bw = new CodeEmitter(mv, access, name, desc);
        for (Iterator it = staticInitializers.iterator(); it.hasNext();) {
            BufferedField fw = (BufferedField) it.next();
            Object val = fw.value;
            if (val instanceof Integer) {
                bw.push(((Integer) val).intValue());
            } else if (val instanceof Byte) {
                bw.push(((Byte) val).byteValue());
            } else if (val instanceof Character) {
                bw.push(((Character) val).charValue());
            } else if (val instanceof Short) {
                bw.push(((Short) val).shortValue());
            } else if (val instanceof Boolean) {
                bw.push(((Boolean) val).booleanValue());
            } else if (val instanceof Float) {
                bw.push(((Float) val).floatValue());
            } else if (val instanceof Long) {
                bw.push(((Long) val).longValue());
            } else if (val instanceof Double) {
                bw.push(((Double) val).doubleValue());
            } else if (val instanceof String) {
                bw.push((String) val);
            } else {
                throw new IllegalArgumentException("Invalid value " + val);
            }
            mv.visitFieldInsn(PUTSTATIC, className, fw.name, fw.desc);
        }
    }

    /**
     * Lets ClinitEmitCallback call the private emitter.
     */
    static void accessEmitStaticInitializers(StaticInitInjectAdapter adapter, MethodVisitor mv, int access, String name, String desc) {
        adapter.emitStaticInitializers(mv, access, name, desc);
    }
}
