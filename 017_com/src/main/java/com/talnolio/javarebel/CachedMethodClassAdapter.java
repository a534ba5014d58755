package com.talnolio.javarebel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Buffers all visited methods and replays to the delegate only those
 * listed in the class descriptor of the resource context.
 *
 */
public class CachedMethodClassAdapter extends ClassAdapter {

    private final ClassDescriptor3 methodIds;

    private final ClassVisitor delegate;

    /**
     * Keyed by SymbolTable.getOrAddIndex(name, desc). A duplicate name and descriptor replaces the
     * earlier method.
     */
    private final Map methodsByKey = new HashMap();

    public CachedMethodClassAdapter(ClassVisitor cv, ResourceContext2 resourceContext) {
        super(cv);
        this.delegate = cv;
        this.methodIds = resourceContext.getResourceInfo().getClassInfo();
    }

    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        // Nothing reaches the delegate now. Fields and other events still pass straight through,
        // ahead of all methods.
        CodeBlock me = new CodeBlock(access, name, desc, signature, exceptions);
        methodsByKey.put(SymbolTable.getOrAddIndex(name, desc), me);
        return me;
    }

    public void visitEnd() {
        // Methods are replayed in the descriptor's reference order, not source order. Unlisted
        // methods are dropped, and listed ids with no method are skipped.
        for (Iterator it = methodIds.getReferences().iterator(); it.hasNext();) {
            Integer id = (Integer) it.next();
            CodeBlock mw = (CodeBlock) methodsByKey.get(id);
            if (mw != null) {
                mw.accept(delegate);
            }
        }
        super.visitEnd();
    }

}
