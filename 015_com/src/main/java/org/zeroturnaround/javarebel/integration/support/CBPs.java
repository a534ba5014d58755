/*
 * Fluent helpers for editing a Javassist class. DirectProcessorImpl applies each call at once to
 * the held CtClass through its ClassPool and returns itself. The skipIf checks instead return the
 * shared NopDirectProcessor when a field, method or class is missing, so every later call in that
 * chain is ignored. DelayedProcessor only records package imports, interface names and method
 * sources, and replays them through a fresh DirectProcessor on each process call.
 * replaceMethodCall builds an ExprEditor for use with instrument and instrumentAll.
 */
package org.zeroturnaround.javarebel.integration.support;

import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

/**
 * Contains integration helpers for common tasks.
 * <p>
 * You can use this class in two ways:
 * <ul>
 * <li>Use a {@link DelayedProcessor}, which records imports, interfaces and methods
 * and applies them to each class it processes.
 * </li>
 * <li>Use {@link CBPs#process(ClassPool, CtClass)} to apply changes directly to a class
 * in your custom bytecode processor.
 * </ul>
 */
public abstract class CBPs {
    /**
     * Starts a delayed chain; the given name becomes the first interface added to every class the
     * processor handles.
     */
    public static DelayedProcessor implement(String matchingClassName) {
        return new DelayedProcessor().addInterface(matchingClassName);
    }
    
    public static DelayedProcessor implement(Class<?> matchingClassName) {
        return new DelayedProcessor().addInterface(matchingClassName);
    }
    
    /**
     * Edits take effect immediately on ctClass, and the returned chain keeps using cp for lookups
     * and imports.
     */
    public static DirectProcessor process(ClassPool cp, CtClass ctClass) {
        return new DirectProcessorImpl(cp, ctClass);
    }

    public static class DelayedProcessor extends JavassistClassBytecodeProcessor {
        public DelayedProcessor importPackage(String packageName) {
            imports.add(packageName);
            return this;
        }

        public DelayedProcessor addInterface(String intf) {
            intfs.add(intf);
            return this;
        }

        public DelayedProcessor addInterface(Class<?> intf) {
            intfs.add(intf.getName());
            return this;
        }
        
        public DelayedProcessor addMethod(String methodSource) {
            methods.add(methodSource);
            return this;
        }
        
        /**
         * Alias of addMethod, so a chain can read implement(X).withMethod(...).
         */
        public DelayedProcessor withMethod(String methodSource) {
            return addMethod(methodSource);
        }

        /**
         * These lists are filled in call order and never cleared, so one instance applies the same
         * edits to each class it processes.
         */
        private List<String> intfs = new ArrayList<String>();
        private List<String> imports = new ArrayList<String>();
        private List<String> methods = new ArrayList<String>();

        
        @Override
        public void process(ClassPool cp, ClassLoader loader, CtClass ctClass)
            throws Exception
        {
            // Imports are replayed before any method source is compiled, because CtNewMethod.make
            // resolves simple names against the pool's imports.
            DirectProcessor p = CBPs.process(cp, ctClass);
                
            for (String imp: imports) {
                p = p.importPackage(imp);
            }

            // addInterface looks each name up in the pool, so a name the pool cannot find throws
            // NotFoundException out of process.
            for (String intf: intfs) {
                p = p.addInterface(intf);
            }
            
            // Each source is compiled afresh for every processed class; a compile error surfaces
            // as CannotCompileException.
            for (String meth: methods) {
                p = p.addMethod(meth);
            }
        }
    }

    /**
     * Every method returns the processor to continue with. Callers must keep using the returned
     * one, since a skipIf call may hand back the no-op instance.
     */
    public interface DirectProcessor {
        DirectProcessor skipIfNoField(String name);

        DirectProcessor skipIfNoMethod(String name);

        DirectProcessor skipIfNoClass(String name);

        DirectProcessor importPackage(String name);

        DirectProcessor importClass(Class<?> clazz);

        DirectProcessor addInterface(String name) throws NotFoundException;
        
        DirectProcessor addInterface(Class<?> clazz) throws NotFoundException;

        DirectProcessor addField(String src) throws CannotCompileException;

        DirectProcessor removeFinalFromField(String name) throws CannotCompileException;
        
        DirectProcessor addLoggerField(String fieldName, String comment) throws CannotCompileException;

        DirectProcessor addMethod(String src) throws CannotCompileException;
        
        DirectProcessor addLocalVariableTo(String methodName, Class<?> type, String name,
                String initialValueExpr) throws CannotCompileException, NotFoundException;
        
        DirectProcessor insertAfterClinit(String src) throws CannotCompileException;

        DirectProcessor insertBeforeLeafCtors(String src) throws CannotCompileException;

        DirectProcessor insertAfterLeafCtors(String src) throws CannotCompileException;

        DirectProcessor insertBefore(String methodName, String src)
                throws NotFoundException, CannotCompileException;

        DirectProcessor insertBefore(String methodName, CtClass[] parameterTypes, String src)
                throws NotFoundException, CannotCompileException;

        DirectProcessor insertAfter(String methodName, String src)
                throws NotFoundException, CannotCompileException;

        DirectProcessor instrument(String methodName, ExprEditor editor)
                throws NotFoundException, CannotCompileException;
        
        DirectProcessor instrumentAll(String methodName, ExprEditor editor)
                throws NotFoundException, CannotCompileException;
    }

    static class DirectProcessorImpl implements DirectProcessor {
        DirectProcessorImpl(ClassPool cp, CtClass ctClass) {
            this.cp = cp;
            this.ctClass = ctClass;
        }

        private ClassPool cp;

        private CtClass ctClass;

        @Override
        public DirectProcessor skipIfNoField(String name) {
            try {
                ctClass.getDeclaredField(name);
                return this;
            } catch (NotFoundException e) {
                return NopDirectProcessor.INSTANCE;
            }
        }

        @Override
        public DirectProcessor skipIfNoMethod(String name) {
            try {
                ctClass.getDeclaredMethod(name);
                return this;
            } catch (NotFoundException e) {
                return NopDirectProcessor.INSTANCE;
            }
        }

        @Override
        public DirectProcessor skipIfNoClass(String name) {
            // getOrNull yields null when the pool cannot locate the class, which turns the rest of
            // the chain into no-ops.
            if (cp.getOrNull(name) == null) {
                return NopDirectProcessor.INSTANCE;
            } else {
                return this;
            }
        }

        @Override
        public DirectProcessor importPackage(String name) {
            cp.importPackage(name);
            return this;
        }

        @Override
        public DirectProcessor addInterface(String intf) throws NotFoundException {
            ctClass.addInterface(cp.get(intf));
            return this;
        }

        @Override
        public DirectProcessor addInterface(Class<?> intf) throws NotFoundException {
            ctClass.addInterface(cp.get(intf.getName()));
            return this;
        }

        @Override
        public DirectProcessor addMethod(String src) throws CannotCompileException {
            ctClass.addMethod(CtNewMethod.make(src, ctClass));
            return this;
        }

        @Override
        public DirectProcessor addLocalVariableTo(String methodName, Class<?> type, String name,
                String initialValueExpr) throws CannotCompileException, NotFoundException
        {
            // Picks a declared method by name, adds the local, then inserts the assignment at
            // method entry. For example, name "t" and initialValueExpr "$1" insert "t = $1;",
            // which is evaluated on every call.
            CtMethod method = ctClass.getDeclaredMethod(methodName);
            method.addLocalVariable(name, cp.get(type.getName()));
            method.insertBefore(name + " = " + initialValueExpr + ";");
            return this;
        }

        @Override
        public DirectProcessor insertAfterClinit(String src) throws CannotCompileException {
            // makeClassInitializer returns the existing static initializer or creates an empty
            // one, so this works whether or not the class had a static block.
            ctClass.makeClassInitializer().insertAfter(src);
            return this;
        }

        @Override
        public DirectProcessor insertAfterLeafCtors(String src)
                throws CannotCompileException
        {
            // Only constructors that call super(...) rather than this(...) are patched, so a
            // constructor that delegates to another does not run the code twice per object.
            // insertAfter runs on normal return only.
            for (CtConstructor ctCtor: ctClass.getDeclaredConstructors()) {
                if (ctCtor.callsSuper()) {
                    ctCtor.insertAfter(src);
                }
            }
            return this;
        }

        @Override
        public DirectProcessor instrument(String methodName, ExprEditor editor)
            throws NotFoundException, CannotCompileException
        {
            // Edits only the one method found by name; instrumentAll below covers every overload
            // with that name.
            ctClass.getDeclaredMethod(methodName).instrument(editor);
            return this;
        }

        @Override
        public DirectProcessor instrumentAll(String methodName, ExprEditor editor)
            throws NotFoundException, CannotCompileException
        {
            CtMethod[] ctMethods = ctClass.getDeclaredMethods(methodName);
            for (CtMethod m: ctMethods) {
                m.instrument(editor);
            }
            return this;
        }

        @Override
        public DirectProcessor importClass(Class<?> clazz) {
            // Javassist's importPackage also accepts a fully qualified class name, which makes
            // just that class resolvable by its simple name.
            cp.importPackage(clazz.getName());
            return this;
        }

        @Override
        public DirectProcessor addField(String src) throws CannotCompileException {
            ctClass.addField(CtField.make(src, ctClass));
            return this;
        }

        @Override
        public DirectProcessor removeFinalFromField(String name) {
            try {
                CtField f = ctClass.getDeclaredField(name);
                // Clears only the FINAL bit, so public static final becomes public static and the
                // other modifiers stay as they were.
                f.setModifiers(f.getModifiers() & ~Modifier.FINAL);
                return this;
            } catch (NotFoundException e) {
                return this;
            }
        }

        @Override
        public DirectProcessor addLoggerField(String fieldName, String comment)
            throws CannotCompileException
        {
            // For fieldName "log" and comment "Foo", the source is "private final static
            // org.zeroturnaround.javarebel.Logger log =
            // org.zeroturnaround.javarebel.LoggerFactory.getLogger("Foo");", whose initializer
            // runs when the class initializes.
            return addField("private final static org.zeroturnaround.javarebel.Logger " +
                fieldName +
                " = org.zeroturnaround.javarebel.LoggerFactory.getLogger(\"" +
                comment +
                "\");");
        }

        @Override
        public DirectProcessor insertBefore(String methodName, String src)
            throws NotFoundException, CannotCompileException
        {
            // Lookup is by name only, so with overloads one declared method is patched; use the
            // parameter-typed variant below to pick an exact signature.
            ctClass.getDeclaredMethod(methodName).insertBefore(src);
            return this;
        }

        @Override
        public DirectProcessor insertBefore(String methodName, CtClass[] parameterTypes, String src)
            throws NotFoundException, CannotCompileException
        {
            ctClass.getDeclaredMethod(methodName, parameterTypes).insertBefore(src);
            return this;
        }

        @Override
        public DirectProcessor insertAfter(String methodName, String src)
            throws NotFoundException, CannotCompileException
        {
            ctClass.getDeclaredMethod(methodName).insertAfter(src);
            return this;
        }
        
        @Override
        public DirectProcessor insertBeforeLeafCtors(String src) throws CannotCompileException {
            // insertBeforeBody places the code after the super(...) call, so the inserted code may
            // use the object's fields, though field initializers that follow may not have run yet.
            for (CtConstructor ctCtor: ctClass.getDeclaredConstructors()) {
                if (ctCtor.callsSuper()) {
                    ctCtor.insertBeforeBody(src);
                }
            }
            return this;
        }
    }
    
    /**
     * A stateless singleton that ignores every call and returns itself, so a chain stays silent
     * after a failed skipIf check.
     */
    static class NopDirectProcessor implements DirectProcessor {
        private NopDirectProcessor() {}

        static final NopDirectProcessor INSTANCE = new NopDirectProcessor();

        @Override public DirectProcessor skipIfNoField(String name) { return this; }
        @Override public DirectProcessor skipIfNoMethod(String name) { return this; }
        @Override public DirectProcessor skipIfNoClass(String name) { return this; }
        @Override public DirectProcessor importPackage(String name) { return this; }
        @Override public DirectProcessor importClass(Class<?> clazz) { return this; }
        @Override public DirectProcessor addInterface(String name) throws NotFoundException { return this; }
        @Override public DirectProcessor addInterface(Class<?> clazz) throws NotFoundException { return this; }
        @Override public DirectProcessor addField(String src) throws CannotCompileException { return this; }
        @Override public DirectProcessor removeFinalFromField(String name) throws CannotCompileException { return this; }
        @Override public DirectProcessor addLoggerField(String fieldName, String comment) throws CannotCompileException { return this; }
        @Override public DirectProcessor addMethod(String src) throws CannotCompileException { return this; }
        @Override public DirectProcessor addLocalVariableTo(String methodName, Class<?> type, String name, String initialValueExpr) throws CannotCompileException, NotFoundException { return this; }
        @Override public DirectProcessor insertAfterClinit(String src) { return this; }
        @Override public DirectProcessor insertBeforeLeafCtors(String src) throws CannotCompileException { return this; }
        @Override public DirectProcessor insertAfterLeafCtors(String src) throws CannotCompileException { return this; }
        @Override public DirectProcessor insertBefore(String name, String src) throws NotFoundException, CannotCompileException { return this; }
        @Override public DirectProcessor insertBefore(String name, CtClass[] types, String src) throws NotFoundException, CannotCompileException { return this; }
        @Override public DirectProcessor insertAfter(String name, String src) throws NotFoundException, CannotCompileException { return this; }
        @Override public DirectProcessor instrument(String target, ExprEditor editor) throws NotFoundException, CannotCompileException { return this; }
        @Override public DirectProcessor instrumentAll(String methodName, ExprEditor editor) throws NotFoundException, CannotCompileException { return this; }
    }

    /**
     * Matches calls by method name only, whatever the declaring class or signature. src is a
     * Javassist replacement statement that may use its $-variables such as $_ and $$.
     */
    public static ExprEditor replaceMethodCall(final String methodName, final String src) {
        return new ExprEditor() {
            @Override
            public void edit(MethodCall call) throws CannotCompileException {
                if (call.getMethodName().equals(methodName)) {
                    call.replace(src);
                }
            }
        };
    }
}
