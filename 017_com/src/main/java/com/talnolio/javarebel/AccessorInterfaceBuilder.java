/*
 * Builds the bytes of a public abstract interface that extends RebelSelectors. For each indexed
 * member of the class it declares an abstract method plus a ()Z has-check, and for each
 * constructor of the first class version it declares an abstract "__init__" pair; __rebel_clinit
 * and __jr_is_default_method_override__ are then added. The interface name comes from
 * RebelNames.markIndexed, the same naming SelectorClassGenerator uses for the interface it
 * implements without full capability. addMethodStub rewrites names and descriptors the same way as
 * that generator's delegates.
 */
package com.talnolio.javarebel;

import java.util.Iterator;

public class AccessorInterfaceBuilder implements Opcodes {
    
    /**
     * Holds RebelSelectors' Class, taken as the component type of an empty RebelSelectors array on
     * the first build and reused after that.
     */
    static Class objectClass;

    public static byte[] buildAccessorInterface(ClassFileEntry classInfo) {
        PerfTimer t = PerfTimer.start("buildAccessorInterface");
        try {
            ClassWriter classWriter = new ClassWriter(0);
            int version = BytecodeHelper2.isJava5OrLater(classInfo.getFirstClass().version) ? 49 : 47;
            Class aClass = objectClass == null ? objectClass = new RebelSelectors[0].getClass().getComponentType() : objectClass;
            String objectInternalName = TypeDescriptor.getInternalName(aClass);
            String interfaceName = RebelNames.markIndexed(classInfo.getClassInfo().className);
            // Access 1537 is ACC_PUBLIC | ACC_INTERFACE | ACC_ABSTRACT, and an interface's
            // superclass has to be java/lang/Object.
            classWriter.visit(version, 1537, 
                    interfaceName, null, "java/lang/Object", new String[]{objectInternalName});

            for (Iterator it = classInfo.getClassInfo().getIndexedMembers().iterator(); it.hasNext(); ) {
                MethodInfo mi = (MethodInfo) it.next();
                addMethodStub(classWriter, classInfo.getClassInfo().getClassName(), mi);
            }
            for (Iterator it = classInfo.getFirstClass().getConstructors().iterator(); it.hasNext(); ) {
                MethodInfo mi = (MethodInfo) it.next();
                // Constructors are renamed "__init__" because "<init>" cannot be an abstract
                // interface method.
                addMethodStub(classWriter, classInfo.getClassInfo().getClassName(), 
                        new MethodInfo(mi.getAccess(), "__init__", mi.getDescriptor(), mi.getExceptions()));
            }

            // Access 5121 is ACC_PUBLIC | ACC_ABSTRACT | ACC_SYNTHETIC.
            classWriter.visitMethod(5121, "__rebel_clinit", "()V", null, null);
            classWriter.visitMethod(5121, "__jr_is_default_method_override__", "(I)Z", null, null);

            return classWriter.toByteArray();
        } finally {
            if (t != null) t.stop();
        }
    }

    /** Adds an abstract method and its ()Z check method. */
    private static void addMethodStub(ClassVisitor cv, String ownerClass, MethodInfo mi) {
        String desc = mi.getDescriptor();
        String name = mi.getName();
        // Bit 8 is ACC_STATIC. Instance members keep their name and gain the owner type in the
        // descriptor, while static members keep the descriptor and get a marked name.
        if ((mi.getAccess() & 8) == 0) {
            desc = TypeUtil.prependReceiverType(ownerClass.replace('.','/'), mi.getDescriptor());
        } else {
            name = RebelNames.markRsSuffix(name);
        }
        cv.visitMethod(1025, name, desc, null, mi.getExceptions());
        cv.visitMethod(1025, RebelNames.makeHasName(name, desc), "()Z", null, null);
    }

}
