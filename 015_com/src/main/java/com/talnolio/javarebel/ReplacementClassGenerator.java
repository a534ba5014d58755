/*
 * defineImplClass builds the class name, gets bytes from generateImplBytes and defines the class
 * in the original's loader. It then dumps the class at the INSTRUMENTED stage and marks it changed
 * in the module registry. Any Throwable is logged together with the bytes and makes the result
 * null. The class extends the reloadable base, implements the original type and gets one method
 * per distinct public method.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Method;
import java.util.Set;

import org.zeroturnaround.javarebel.integration.util.MiscUtil;

import com.talnolio.reload.ModuleRegistry;

/**
 * Generates a synthetic class implementing the given type whose methods
 * redirect the call and otherwise throw an {@link Error}.
 */
public class ReplacementClassGenerator {

    public static final String IMPL_SUFFIX = "$$I$_jr$Impl";

    public static Class<?> defineImplClass(Class<?> originalClass) {
        String originalClassName = originalClass.getName();
        String baseClassName = MethodNames.stripMethodSuffix(originalClassName);
        // The suffix is inserted before any method suffix the name carries, so that tail stays at
        // the end. For example com.a.Foo with no suffix becomes com.a.Foo$$I$_jr$Impl.
        String implClassName = baseClassName + IMPL_SUFFIX + originalClassName.substring(baseClassName.length());

        byte[] bytecode = generateImplBytes(implClassName, originalClass);

        try {
            ClassLoader classLoader = originalClass.getClassLoader();
            Class<?> implClass = ClassDefiner.defineClass(classLoader, implClassName, bytecode);
            // The dump and the registry mark happen only after the class is defined successfully,
            // and both use slash-separated names.
            AgentArgsParser.getInstance().dumpClass(implClassName.replace('.', '/'), bytecode, ClassDumpStage.INSTRUMENTED, classLoader);
            ModuleRegistry.markChanged(classLoader, implClassName.replace('.', '/'));
            return implClass;
        } catch (Throwable t) {
            BootLogs logger = BootLogs.getInstance("ReplacementClassGenerator");
            logger.error("Failed generating dummy convert impl class for {} in {} with {}",
                    implClassName, MiscUtil.identityToString(originalClass.getClassLoader()), t);
            logger.dumpUnchecked(implClassName, bytecode);
            return null;
        }
    }

    private static byte[] generateImplBytes(String implClassName, Class<?> originalClass) {
        // Keyed on name plus descriptor, so only the first method with a given signature from
        // getMethods is generated.
        Set keyset = new OrderedSet();
        String originalClassInt = originalClass.getName().replace('.', '/');
        String implClassInt = implClassName.replace('.', '/');

        ClassFileWriter cfw = new ClassFileWriter(1);
        // class file version 49, public synthetic class
        cfw.visit(49, 4097, implClassInt,
                null, KnownNames.RELOADABLE_OBJECT_INTERNAL, new String[] { originalClassInt });

        // Ties the generated class to the module group of the original's loader. finish runs only
        // after every method has been emitted.
        GeneratedClassInfo classInfo = new GeneratedClassInfo(implClassInt, ModuleRegistry.getModuleGroup(originalClass.getClassLoader())) ;
        GeneratedClassAdapter eraser = new GeneratedClassAdapter(cfw, classInfo);

        Method[] methods = originalClass.getMethods();
        for (Method m : methods) {
            String name = m.getName();
            String desc = JType.getMethodDescriptor(m);
            // The argument size is used below for maxs; the two extra slots hold the new Error and
            // its dup.
            int maxCtr = JType.getArgumentsSize(desc);
            //noinspection unchecked
            if (!keyset.add(name + desc))
                continue;

            Label start = new Label(),
                    end = new Label();

            CodeEmitter mv = eraser.visitMethod(4097, name, desc, null, null);
            mv.visitCode();
            // Emits the redirect using the method's index from the class node's method index.
            // Control reaching the end label continues into the throw.
            MethodRedirectEmitter.emitRedirect(mv, RedirectMethodKind.DEFAULTINSTANCEMETHOD,
                    implClassInt, name, desc, classInfo.getClassNode().getMethodIndex().lookup(name, desc).index, start, end, 49);
            mv.visitLabel(end);
            // throw new Error()
            mv.visitTypeInsn(187, "java/lang/Error");
            mv.visitInsn(89);
            mv.visitMethodInsnWithItf(183, "java/lang/Error", "<init>", "()V", false);
            mv.visitInsn(191);
            mv.visitMaxs(maxCtr + 2, maxCtr + 2);
            mv.visitEnd();
        }

        eraser.visitEnd();
        classInfo.finish();
        return cfw.toByteArray();
    }
}
