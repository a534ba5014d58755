/*
 * Remapping class adapter that gives each method body a RemappingVisitor holding the
 * DependencyResolver context, so instruction owners can be recorded.
 */
package com.talnolio.javarebel;

class NestedTypeRemapper extends RemappingClassAdapter {

    final DependencyResolver context;
    final String typeName;

    NestedTypeRemapper(ClassVisitor cv, NameRemapper remapper, DependencyResolver context, String typeName) {
        super(cv, remapper);

        this.context = context;
        this.typeName = typeName;
    }

    @Override
    protected MethodVisitor createMethodVisitor(MethodVisitor parent) {
        return new RemappingVisitor(this, api, parent, remapper);
    }

}
