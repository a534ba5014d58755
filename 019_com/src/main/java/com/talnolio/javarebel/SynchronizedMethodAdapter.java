/*
 * Wraps a method visitor so that synchronized methods with a body get their locking written out by
 * a SynchronizedMethodWriter. Any other method, including native or abstract synchronized ones,
 * keeps the visitor passed in.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;

public class SynchronizedMethodAdapter extends MethodAdapter {

    /**
     * Static because it runs inside the super(...) argument, before the instance exists.
     */
    private static MethodVisitor wrapSynchronized(MethodVisitor mv, String mClassName, int mAccess, String mName, String mDesc) {
        boolean special = (mAccess & (Modifier.NATIVE | Modifier.ABSTRACT)) != 0;
        if (Modifier.isSynchronized(mAccess) && !special) {
            BaseMethodAdapter baseMethodWriter = new BaseMethodAdapter(mv, mAccess, mName, mDesc);
            return new SynchronizedMethodWriter(baseMethodWriter, mv, mClassName, mAccess, mDesc);
        }

        return mv;
    }

    public SynchronizedMethodAdapter(MethodVisitor mv, String mClassName, int mAccess, String mName, String mDesc) {
        super(wrapSynchronized(mv, mClassName, mAccess, mName, mDesc));
    }

}
