/*
 * Class visitor that appends a MemberInfo4 with access flags, name and descriptor for every method
 * of the visited class, then passes the visit on.
 */
package com.talnolio.javarebel;

import java.util.List;

class MemberRefCollector extends DelegatingClassVisitor {

    final List members;

    MemberRefCollector(ClassVisitor cv, List members) {
        super(cv);

        this.members = members;
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
        members.add(new MemberInfo4(access, name, descriptor));
        return super.visitMethod(access, name, descriptor, signature, exceptions);
    }

}
