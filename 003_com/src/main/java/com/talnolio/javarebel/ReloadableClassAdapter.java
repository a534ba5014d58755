/*
 * Rewrites each visited class so its code can be swapped at run time: the class and its
 * inner-class entries become public, fields become public and mostly non-final, synthetic static
 * fields and helper methods are added, and ordinary methods and constructors are wrapped by
 * MethodGuard hooks. visitHeader must run first, since it stores the rewritten access flags and
 * superclass name, loads that superclass and collects its members, and visitMethod and visitEnd
 * read those sets. Generated code compares a global counter with the class's own copy, calls
 * __jr_check__ when they differ, and routes calls through an accessor object held in
 * __JR_ACCESSOR__, falling back to the superclass when the accessor is absent or its check returns
 * false. Members seen are recorded in a ClassDescriptor that visitEnd stores in the class path.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Each visit call is rewritten and forwarded through super, while the extra synthetic fields and
 * methods are written through classWriter directly.
 */
public class ReloadableClassAdapter
        extends ClassAdapter implements MethodInstructionListener, Opcodes {

    final String className;
    private final ClassPath classSource;
    /**
     * Members of the superclass as collected in visitHeader; emitInvocation checks it to choose
     * between a direct super call and the superclass selector. Empty until visitHeader runs.
     */
    private Set declaredMethods = new HashSet();
    /**
     * Superclass members chosen by selectForwarded; visitMethod removes each one the class defines
     * itself, and visitEnd gives the rest a static bridge.
     */
    private Set inheritedMethods = new HashSet();
    private String superName;
    /**
     * Class access flags after rewriting; the interface bit (0x200) decides which synthetic
     * members, bridges and final-stripping apply.
     */
    private int access;
    /**
     * Collects the rewritten class's members and is handed to the class path in visitEnd.
     */
    private ClassDescriptor memberRecorder;
    private Class loadedClass;
    boolean clinitAdded = false;
    /**
     * Replacement descriptors keyed by name followed by descriptor, e.g. "run()V" for methods and
     * "countI" for fields; either map may be null.
     */
    private final Map methodOverrides;
    private final Map fieldOverrides;

    public ReloadableClassAdapter(ClassVisitor cv, String cname,
            ClassPath source, Map superFields, Map superMethods)
    {
        super(cv);
        this.className = cname;
        this.classSource = source;
        this.methodOverrides = superMethods;
        this.fieldOverrides = superFields;
        // The recorder gets the dotted form of the internal name, e.g. "a/b/C" becomes "a.b.C",
        // while the class path entry in visitEnd uses the slashed form.
        memberRecorder = new ClassDescriptor(source, cname.replace('/', '.'));
    }

    public void visitSource(String name, String debug) {
        // The suffix check ignores case, so "Main.SCALA" is flagged too.
        memberRecorder.setScala(name.toLowerCase().endsWith(".scala"));
        super.visitSource(name, debug);
    }

    /**
     * Besides passing the rewritten header on, this declares the synthetic fields, emits the
     * helper methods and derives the superclass member sets that later visits depend on.
     */
    public void visitHeader(int version, int access, String className,
            String signature, String superName, String[] interfaces)
    {
        // Only a header without a superclass reaches this; defaulting it keeps superName usable as
        // the owner of the generated super calls and as the class loaded below.
        if (superName == null) {
            superName = "java/lang/Object";
        }

        // make the class public and non-final
        access = BytecodeHelpers.removeFinal(
                BytecodeHelpers.toPublicAccess(access));

        // Stored after rewriting, so the interface checks in visitMethod, visitField,
        // emitStaticInit and visitEnd see the same flags that were written.
        this.access = access;
        this.superName = superName;
        memberRecorder.setSuperName(superName);
        memberRecorder.setInterfaces(interfaces);

        super.visitHeader(version, access, className,
                signature, superName, interfaces);

        // public static final
        classWriter.visitField(25, "__JR_STATIC_FIELDS__",
                staticFieldsDescriptor,
                null, null);

        // interfaces that are not annotations get an abstract synthetic selector
        if ((access & 0x200) != 0 &&
                (access & 0x2000) == 0)
        {
            // 5121 is public, abstract and synthetic; the condition above admits interfaces
            // (0x200) but not annotation types (0x2000).
            super.visitMethod(5121,
                    "__jr_selector__",
                    "(I[Ljava/lang/Object;)Ljava/lang/Object;", null, null);
        }

        // Interfaces stop here with only the static-fields holder and the abstract selector;
        // everything below assumes a class that can hold instance state and method bodies.
        if ((access & 0x200) != 0) {
            return;
        }

        // public transient synthetic
        classWriter.visitField(4225,
                "__JR_FIELDS__",
                staticFieldsDescriptor,
                null, null);

        // private static volatile synthetic
        classWriter.visitField(4170,
                "_JR_CHECK_COUNTER_", "I", null, null);

        // The field's type is the class cached in classManagerClass, loaded on first use by the
        // ternary and reused afterwards; the other cached Class fields follow the same pattern.
        classWriter.visitField(4170,
                "__JR_CLASS_MANAGER__",
                DescriptorUtil.toDescriptor(classManagerClass == null ? (classManagerClass = loadClass("com.talnolio.javarebel.hL")) : classManagerClass),
                null, null);

        classWriter.visitField(4170,
                "__JR_CLASS__", DescriptorUtil.toDescriptor(classClass == null ? (classClass = loadClass("java.lang.Class")) : classClass),
                null, null);

        classWriter.visitField(4170,
                "__JR_ACCESSOR__",
                "L" + NameMangler.accessorClassName(this.className) + ";",
                null, null);

        // These helpers read and write the synthetic fields declared just above, so their names
        // and descriptors must match; __jr_new__ and the selector-update method are added only
        // when reloading is enabled.
        addCheckMethod();
        addUpdateMethod();
        addInstanceSelector();
        addStaticSelector();
        addSelectorDelegate();
        if (RewriteOptions.isReloadEnabled()) {
            addSelectorMethod();
            addNewInstanceMethod();
        }
        
        // loadedClass holds the superclass, not the visited class, resolved through the class
        // path's own loader; a ClassNotFoundException is rethrown wrapped in RewriteException,
        // which aborts the rewrite.
        try {
            this.loadedClass = classSource.getClassLoader()
                    .loadClass(superName.replace('/', '.'));

            this.declaredMethods =
                    MemberCollector.collectDeclared(classSource, this.loadedClass);

            // The overridable members get forwarding methods below, and the forwarded ones become
            // the starting inheritedMethods set that visitMethod shrinks.
            Set overridable = MemberCollector.selectOverridable(
                    this.declaredMethods);
            this.inheritedMethods =
                    MemberCollector.selectForwarded(this.declaredMethods);

            // add super constructor bridges if enabled
            if (RewriteOptions.isReloadEnabled()) {
                // Superclass constructors whose descriptor already contains the internal name of
                // markerClass are skipped; each other one gets a bridge whose descriptor
                // addSuperConstructor builds with that same name.
                for (Iterator i = MemberCollector.collectInherited(classSource,
                    this.loadedClass).iterator(); i.hasNext();)
                {
                    MemberDescriptor next = (MemberDescriptor) i.next();
                    if (next.getName().indexOf((markerClass == null ? (markerClass = loadClass("com.talnolio.javarebel.cD")) : markerClass)
                            .getName().replace('.', '/')) == -1)
                    {
                        addSuperConstructor(this.superName, next);
                    }
                }
            }

            for (Iterator i = overridable.iterator(); i.hasNext();) {
                MemberDescriptor next = (MemberDescriptor) i.next();
                addMethodForward(this.superName, next);
            }

            // Each field collected from the superclass gets a getter and a setter, both named
            // through NameMangler with this class's name.
            for (Iterator i = MemberCollector.collectFields(classSource,
                    this.loadedClass).iterator(); i.hasNext();)
            {
                Field next = (Field) i.next();
                addFieldGetter(next);
                addFieldSetter(next);
            }
        } catch (ClassNotFoundException cnfe) {
            throw new RewriteException(cnfe);
        }
    }

    /**
     * Emits public static synthetic __jr_new__, whose body creates an instance of the visited
     * class through CodeEmitter.newInstance and returns it.
     */
    private void addNewInstanceMethod() {
        // public static synthetic
        CodeEmitter me = new CodeEmitter(4105,
                new MethodDescriptor("__jr_new__", "()" +
                DescriptorUtil.toDescriptor(className)), null, null,
                classWriter);
        me.visitCode();
        Label start = new Label();
        me.visitLabel(start);
        me.visitJumpInsn(50001, start);
        me.newInstance(DescriptorUtil.toDescriptor(className));
        me.returnValue();
        me.visitMaxs(0, 0);
        me.visitEnd();
    }

    /**
     * Getter named from the field name, its type descriptor and this class, taking no arguments.
     * For an int field x declared in a/B the descriptor is "()I" and the body reads a/B.x with
     * GETFIELD; the declaring class may sit further up the hierarchy than superName.
     */
    private void addFieldGetter(Field f) {
        String declaringClass = f.getDeclaringClass().getName()
                .replace('.', '/');
        // public synthetic
        CodeEmitter me = new CodeEmitter(4097,
                new MethodDescriptor(
                NameMangler.getterName(
                f.getName(), DescriptorUtil.toDescriptor(f.getType()),
                className), "()" + DescriptorUtil.toDescriptor(f.getType())),
                null, null, classWriter);
        me.visitCode();
        Label start = new Label();
        me.visitLabel(start);
        me.visitJumpInsn(50001, start);
        me.loadThis();
        // GETFIELD
        me.visitFieldInsn(180, declaringClass, f.getName(),
                DescriptorUtil.toDescriptor(f.getType()));
        me.returnValue();

        me.visitMaxs(0, 0);
        me.visitEnd();
    }

    /**
     * Setter counterpart with descriptor "(T)V" for field type T, e.g. "(I)V" for an int, storing
     * the single argument into the field on this with PUTFIELD.
     */
    private void addFieldSetter(Field f) {
        String declaringClass = f.getDeclaringClass().getName()
                .replace('.', '/');
        // public synthetic
        CodeEmitter me = new CodeEmitter(4097,
                new MethodDescriptor(
                NameMangler.setterName(
                f.getName(), DescriptorUtil.toDescriptor(f.getType()),
                className), "(" + DescriptorUtil.toDescriptor(f.getType()) +
                ")V"), null, null, classWriter);
        me.visitCode();
        Label start = new Label();
        me.visitLabel(start);
        me.visitJumpInsn(50001, start);
        me.loadThis();
        me.loadArgs();
        // PUTFIELD
        me.visitFieldInsn(181, declaringClass, f.getName(),
                DescriptorUtil.toDescriptor(f.getType()));
        me.returnValue();
        me.visitMaxs(0, 0);
        me.visitEnd();
    }

    /**
     * Takes a selector id and an argument array; after setting up the fields holder and making
     * sure an accessor is loaded, it forwards both, with this between them, to the accessor's
     * instance selector.
     */
    private void addSelectorMethod() {
        CodeEmitter me = new CodeEmitter(4097,
                new MethodDescriptor(
                NameMangler.selectorUpdateName(className),
                "(I[Ljava/lang/Object;)V"), null, null, classWriter);
        me.visitCode();
        Label start = new Label();
        me.visitLabel(start);
        me.visitJumpInsn(50001, start);

        BytecodeHelpers.emitFieldsHolderInit(me, className);

        String accessorClass = NameMangler.accessorClassName(className);
        emitAccessorLoad(me);

        Label label1 = new Label();
        emitUpdateCall(me, label1);

        me.visitLabel(label1);
        // Argument 0 is the int selector id and argument 1 the array; this is pushed between them
        // to match the (int, Object, Object[]) descriptor of the accessor method.
        me.loadLocal(0);
        me.loadThis();
        me.loadLocal(1);
        // INVOKEINTERFACE
        me.visitMethodInsn(185, accessorClass,
                "__jr_selector__",
                "(ILjava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;");
        me.returnValue();

        me.visitMaxs(0, 0);
        me.visitEnd();
    }

    /**
     * The emitted method reaches the superclass's __jr_selector__ with INVOKESPECIAL, which does
     * not dispatch back into this class's own selector as a virtual call would.
     */
    private void addSelectorDelegate() {
        CodeEmitter me = new CodeEmitter(4097,
                new MethodDescriptor(
                NameMangler.delegateSelectorName(className),
                "(I[Ljava/lang/Object;)Ljava/lang/Object;"), null, null,
                classWriter);
        me.visitCode();
        Label start = new Label();
        me.visitLabel(start);
        me.visitJumpInsn(50001, start);
        me.loadThis();
        me.loadArgs();
        // INVOKESPECIAL
        me.visitMethodInsn(183, this.superName,
                "__jr_selector__",
                "(I[Ljava/lang/Object;)Ljava/lang/Object;");
        me.returnValue();
        me.visitMaxs(0, 0);
        me.visitEnd();
    }

    /**
     * Builds __jr_static_selector__ as a three-stage chain: first the accessor's static selector;
     * if that throws the type cached in reloadErrorClass, the exception is dropped and the
     * superclass's static selector is tried; if that throws NoSuchMethodError,
     * resolveSelectorError gets the error, this class name and the selector id, and the error it
     * returns is thrown.
     */
    private void addStaticSelector() {
        CodeEmitter me = new CodeEmitter(4105,
                new MethodDescriptor("__jr_static_selector__",
                "(I[Ljava/lang/Object;)Ljava/lang/Object;"), null, null,
                classWriter);
        me.visitCode();
        Label start = new Label();
        me.visitLabel(start);
        me.visitJumpInsn(50001, start);

        String accessorClass = NameMangler.accessorClassName(className);
        emitAccessorLoad(me);

        Label update = new Label();
        emitUpdateCall(me, update);

        me.visitLabel(update);
        // The arguments are pushed before the protected range starts, so the accessor and both
        // arguments are already on the stack when the interface call inside the range runs.
        me.loadArgs();
        Label begin1 = new Label();
        Label end1 = new Label();
        Label handler1 = new Label();
        me.visitTryCatchBlock(begin1, end1, handler1, DescriptorUtil.toClassName((reloadErrorClass == null ? (reloadErrorClass = loadClass("com.talnolio.javarebel.dj")) : reloadErrorClass)));
        me.visitLabel(begin1);
        me.visitMethodInsn(185, accessorClass,
                "__jr_static_selector__",
                "(I[Ljava/lang/Object;)Ljava/lang/Object;");
        me.visitLabel(end1);
        me.returnValue();
        me.visitLabel(handler1);
        // The handler starts with only the caught exception on the stack; popping it leaves the
        // stack empty before the arguments are pushed again for the superclass call.
        me.pop();

        me.loadArgs();
        Label begin2 = new Label();
        Label handler2 = new Label();
        me.visitTryCatchBlock(begin2, handler2, handler2, DescriptorUtil.toClassName((noSuchMethodErrorClass == null ? (noSuchMethodErrorClass = loadClass("java.lang.NoSuchMethodError")) : noSuchMethodErrorClass)));
        me.visitLabel(begin2);
        // INVOKESTATIC
        me.visitMethodInsn(184,
                this.superName, "__jr_static_selector__",
                "(I[Ljava/lang/Object;)Ljava/lang/Object;");
        me.returnValue();

        // The stack holds the caught NoSuchMethodError; with the class name and selector id pushed
        // it matches the (NoSuchMethodError, String, int) parameters.
        me.visitLabel(handler2);
        me.push(className);
        me.loadLocal(0); // selector id
        me.invokeStatic(DescriptorUtil.toInternalName((selectorErrorHandlerClass == null ? (selectorErrorHandlerClass = loadClass("com.talnolio.javarebel.jE")) : selectorErrorHandlerClass)),
                MethodDescriptor.getMethod("NoSuchMethodError " +
                "resolveSelectorError(NoSuchMethodError, String, int)"));
        me.throwException();

        me.visitMaxs(0, 0);
        me.visitEnd();
    }

    /**
     * Instance version of the same chain: accessor selector with this, then the superclass
     * selector through INVOKESPECIAL, then resolveSelectorError on NoSuchMethodError.
     */
    private void addInstanceSelector() {
        CodeEmitter me = new CodeEmitter(4097,
                new MethodDescriptor("__jr_selector__",
                "(I[Ljava/lang/Object;)Ljava/lang/Object;"), null, null,
                classWriter);
        me.visitCode();
        Label start = new Label();
        me.visitLabel(start);
        me.visitJumpInsn(50001, start);

        String accessorClass = NameMangler.accessorClassName(className);
        emitAccessorLoad(me);

        Label begin1 = new Label();
        emitUpdateCall(me, begin1);

        me.visitLabel(begin1);
        me.loadLocal(0);
        me.loadThis();
        me.loadLocal(1);

        Label begin2 = new Label();
        Label end2 = new Label();
        Label handler2 = new Label();
        me.visitTryCatchBlock(begin2, end2, handler2, DescriptorUtil.toClassName((reloadErrorClass == null ? (reloadErrorClass = loadClass("com.talnolio.javarebel.dj")) : reloadErrorClass)));
        me.visitLabel(begin2);
        me.visitMethodInsn(185, accessorClass,
                "__jr_selector__",
                "(ILjava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;");
        me.visitLabel(end2);
        me.returnValue();
        me.visitLabel(handler2);
        me.pop();

        // this and the two arguments are loaded again because the JVM clears the operand stack
        // when the handler is entered.
        me.loadThis();
        me.loadArgs();
        Label begin3 = new Label();
        Label handler3 = new Label();
        me.visitTryCatchBlock(begin3, handler3, handler3, DescriptorUtil.toClassName((noSuchMethodErrorClass == null ? (noSuchMethodErrorClass = loadClass("java.lang.NoSuchMethodError")) : noSuchMethodErrorClass)));
        me.visitLabel(begin3);
        me.visitMethodInsn(183,
                this.superName, "__jr_selector__",
                "(I[Ljava/lang/Object;)Ljava/lang/Object;");
        me.returnValue();

        me.visitLabel(handler3);
        me.push(className);
        me.loadLocal(0); // selector id
        me.invokeStatic(DescriptorUtil.toInternalName((selectorErrorHandlerClass == null ? (selectorErrorHandlerClass = loadClass("com.talnolio.javarebel.jE")) : selectorErrorHandlerClass)),
                MethodDescriptor.getMethod("NoSuchMethodError " +
                "resolveSelectorError(NoSuchMethodError, String, int)"));
        me.throwException();

        me.visitMaxs(0, 0);
        me.visitEnd();
    }

    /**
     * Emits the refresh step used by the selectors: after the accessor load and the jump to
     * resume, the following path pops the stack top, calls __jr_update__ to build a new accessor
     * and reads __JR_ACCESSOR__ again, leaving that reference on the stack.
     */
    private void emitUpdateCall(CodeEmitter me, Label resume) {
        me.loadAccessor();
        me.visitJump(resume);

        me.pop();
        me.visitMethodInsn(184, this.className, "__jr_update__",
                "()V");

        // GETSTATIC
        me.visitFieldInsn(178, this.className, "__JR_ACCESSOR__",
                "L" + NameMangler.accessorClassName(className) + ";");
    }

    /**
     * Emits the counter check that precedes each accessor read: the global counter is compared
     * with this class's _JR_CHECK_COUNTER_, __jr_check__ runs only when they differ, then
     * __JR_ACCESSOR__ is pushed. With a global value of 3 and a stored 2 the check runs and stores
     * 3, so later loads skip it until the global value changes again.
     */
    private void emitAccessorLoad(MethodVisitor me) {
        String accessorClass = NameMangler.accessorClassName(className);

        Label accessorInit = new Label();

        me.visitFieldInsn(178, DescriptorUtil.toClassName((reloadCounterClass == null ? (reloadCounterClass = loadClass("com.talnolio.javarebel.eW")) : reloadCounterClass)),
                "counter", "I");
        me.visitFieldInsn(178, this.className,
                "_JR_CHECK_COUNTER_", "I");
        // IF_ICMPEQ
        me.visitJumpInsn(159, accessorInit);
        me.visitMethodInsn(184, this.className, "__jr_check__",
                "()V");
        me.visitLabel(accessorInit);

        me.visitFieldInsn(178, this.className, "__JR_ACCESSOR__",
                "L" + accessorClass + ";");
    }

    /**
     * Emits protected static synthetic __jr_check__: it copies the global counter into
     * _JR_CHECK_COUNTER_, then calls checkReload on the object in __JR_CLASS_MANAGER__ unless that
     * field is null.
     */
    private void addCheckMethod() {
        // protected static synthetic
        MethodVisitor me = classWriter.visitMethod(4108,
                "__jr_check__", "()V", null, null);
        me.visitCode();

        Label l0 = new Label();
        me.visitLabel(l0);
        me.visitJumpInsn(50001, l0);

        Label l1 = new Label();

        // The counter is stored before checkReload is called, so an accessor load of this class
        // reached during the reload check would see equal values and not enter __jr_check__ again.
        me.visitFieldInsn(178, DescriptorUtil.toClassName((reloadCounterClass == null ? (reloadCounterClass = loadClass("com.talnolio.javarebel.eW")) : reloadCounterClass)),
                "counter", "I");
        // PUTSTATIC
        me.visitFieldInsn(179, this.className,
                "_JR_CHECK_COUNTER_", "I");
        // IFNULL consumes this read; while the field is null the method returns right after
        // updating the counter.
        me.visitFieldInsn(178, this.className,
                "__JR_CLASS_MANAGER__", DescriptorUtil.toDescriptor((classManagerClass == null ? (classManagerClass = loadClass("com.talnolio.javarebel.hL")) : classManagerClass)));
        // IFNULL
        me.visitJumpInsn(198, l1);

        Label l3 = new Label();
        me.visitLabel(l3);
        me.visitJumpInsn(50002, l3);

        me.visitFieldInsn(178, this.className,
                "__JR_CLASS_MANAGER__", DescriptorUtil.toDescriptor((classManagerClass == null ? (classManagerClass = loadClass("com.talnolio.javarebel.hL")) : classManagerClass)));
        // INVOKEVIRTUAL
        me.visitMethodInsn(182,
                DescriptorUtil.toClassName((classManagerClass == null ? (classManagerClass = loadClass("com.talnolio.javarebel.hL")) : classManagerClass)),
                "checkReload", "()V");

        me.visitLabel(l1);
        // RETURN
        me.visitInsn(177);

        me.visitMaxs(0, 0);
        me.visitEnd();
    }

    /**
     * Emits protected static synthetic __jr_update__, which asks the object pushed by
     * emitRebelRuntimeLoad for a new accessor for __JR_CLASS__ with false as second argument,
     * casts it to the accessor interface and stores it in __JR_ACCESSOR__; the static initializer
     * makes the same call with true.
     */
    private void addUpdateMethod() {
        // protected static synthetic
        MethodVisitor me = classWriter.visitMethod(4108,
                "__jr_update__", "()V", null, null);
        me.visitCode();

        Label involkedClass = new Label();
        me.visitLabel(involkedClass);
        me.visitJumpInsn(50001, involkedClass);

        String accessorClass = NameMangler.accessorClassName(className);
        BytecodeHelpers.emitRebelRuntimeLoad(me, classSource);

        me.visitFieldInsn(178, this.className, "__JR_CLASS__",
                DescriptorUtil.toDescriptor((classClass == null ? (classClass = loadClass("java.lang.Class")) : classClass)));

        // ICONST_0
        me.visitInsn(3);
        me.visitMethodInsn(182,
                DescriptorUtil.toClassName((accessorFactoryClass == null ? (accessorFactoryClass = loadClass("com.talnolio.javarebel.fQ")) : accessorFactoryClass)),
                "newAccessor",
                "(Ljava/lang/Class;Z)Ljava/lang/Object;");
        // CHECKCAST
        me.visitTypeInsn(192, accessorClass);
        me.visitFieldInsn(179, this.className,
                "__JR_ACCESSOR__", "L" + accessorClass + ";");

        me.visitInsn(177);

        me.visitMaxs(0, 0);
        me.visitEnd();
    }

    /**
     * Adds a static initializer unless clinitAdded was set, gives non-interface classes a static
     * bridge for every forwarded superclass member the class did not redefine, and registers the
     * recorder under the slashed class name before passing visitEnd on.
     */
    public void visitEnd() {
        if (!clinitAdded)
            addStaticInitializer();

        if ((access & 0x200) == 0) {
            for (Iterator i = this.inheritedMethods.iterator(); i.hasNext();) {
                MemberDescriptor md = (MemberDescriptor) i.next();
                // Each bridge takes the member's getReturnType value as method name and its
                // getName value as descriptor, the same pairing addMethodForward uses.
                addStaticBridge(md.getModifiers(), md.getReturnType(),
                        md.getName(), null, md.getExceptions());
            }
        }

        this.classSource.putClassDescriptor(this.className, memberRecorder);
        super.visitEnd();
    }

    /**
     * Called from visitEnd only when clinitAdded is false; access 9 is public static and the body
     * is just the emitStaticInit sequence.
     */
    private void addStaticInitializer() {
        // public static
        CodeEmitter me = new CodeEmitter(9,
                new MethodDescriptor("<clinit>", "()V"), null, null, classWriter);
        me.visitCode();
        emitStaticInit(me);
        me.returnValue();
        me.visitMaxs(0, 0);
        me.visitEnd();
    }

    /**
     * Routes each declared method by kind; every branch except <clinit> updates the recorder, and
     * every branch except <init> and <clinit> removes the method from inheritedMethods so visitEnd
     * doesn't bridge it.
     */
    public MethodVisitor visitMethod(int access, String methodName,
            String descriptor, String signature, String[] exceptions)
    {
        MemberDescriptor md = new MemberDescriptor(access, methodName,
                descriptor, exceptions);
        // Lookup key is name followed by descriptor, e.g. "run()V"; a hit replaces the descriptor
        // used for the recorder and for the removal from inheritedMethods, but the method is still
        // emitted with its own name and descriptor.
        if (this.methodOverrides != null &&
                this.methodOverrides.containsKey(new StringBuffer().append(
                methodName).append(descriptor).toString()))
        {
            md = (MemberDescriptor) this.methodOverrides.get(
                    new StringBuffer().append(methodName).append(
                    descriptor).toString());
        }

        // abstract methods of interfaces
        if ((this.access & 0x200) != 0 &&
                (access & 0x400) != 0)
        {
            // An abstract interface method has no body to wrap, so apart from being recorded it is
            // passed on unchanged; non-abstract interface methods fall through to the later
            // branches.
            inheritedMethods.remove(md);
            memberRecorder.addMethod(md);
            memberRecorder.addWrapper(md);
            return super.visitMethod(access, methodName, descriptor,
                    signature, exceptions);
        } else if ((access & 0x100) != 0) {
            // Native methods have no bytecode body either; they are only made protected and passed
            // on.
            inheritedMethods.remove(md);
            memberRecorder.addMethod(md);
            memberRecorder.addWrapper(md);
            access = BytecodeHelpers.toProtectedAccess(access);
            return super.visitMethod(access, methodName, descriptor,
                    signature, exceptions);
        } else if (methodName.equals("<init>")) {
            // Constructors become protected and the recorder's entry is swapped for one carrying
            // that access. With reloading enabled the body goes through wrapConstructor, otherwise
            // MethodGuard gets true in place of the wrap setting together with a ConstructorHook.
            access = BytecodeHelpers.toProtectedAccess(access);
            MemberDescriptor updatedDescriptor = new MemberDescriptor(access,
                    methodName, descriptor, exceptions);
            this.memberRecorder.removeConstructor(md);
            this.memberRecorder.addConstructor(updatedDescriptor);
            if (RewriteOptions.isReloadEnabled()) {
                return wrapConstructor(access, methodName, descriptor,
                        signature, exceptions);
            } else {
                return new MethodGuard(super.visitMethod(access, methodName,
                        descriptor, signature, exceptions), true,
                        new ConstructorHook(this), null);
            }
        } else if (methodName.equals("<clinit>")) {
            // The class's own static initializer keeps its access and gets a ChangeNotifier hook.
            return new MethodGuard(super.visitMethod(access, methodName,
                    descriptor, signature, exceptions),
                    true, new ChangeNotifier(this), null);
        } else {
            // Ordinary methods go through wrapMethod, which records them with their adjusted
            // access.
            this.inheritedMethods.remove(md);
            this.memberRecorder.addWrapper(md);
            return wrapMethod(access, methodName, descriptor, signature,
                    exceptions);
        }
    }

    /**
     * Stack trace of the body: the runtime object is pushed and duplicated; getClassManager(dotted
     * name) consumes one copy and its result goes to __JR_CLASS_MANAGER__; Class.forName pushes
     * the class and DUP lets one copy go to __JR_CLASS__; true is pushed and newAccessor(Class,
     * true) consumes the remaining runtime copy and the class; the result is cast and stored in
     * __JR_ACCESSOR__.
     */
    protected void emitStaticInit(MethodVisitor me) {

        // NEW
        me.visitTypeInsn(187, DescriptorUtil.toClassName((staticFieldHolderClass == null ? (staticFieldHolderClass = loadClass("com.talnolio.javarebel.I")) : staticFieldHolderClass)));
        // DUP
        me.visitInsn(89);
        me.visitMethodInsn(183, DescriptorUtil.toClassName((staticFieldHolderClass == null ? (staticFieldHolderClass = loadClass("com.talnolio.javarebel.I")) : staticFieldHolderClass)),
                "<init>", "()V");
        me.visitFieldInsn(179, this.className,
                "__JR_STATIC_FIELDS__", staticFieldsDescriptor);

        // Interfaces get only the static-fields holder, matching the fields declared for them in
        // visitHeader.
        if ((access & 0x200) != 0) return;

        String accessorClass = NameMangler.accessorClassName(className);

        // The counter is copied first, so unless the global counter changes in between, the first
        // accessor load after initialization finds equal values and skips __jr_check__.
        me.visitFieldInsn(178, DescriptorUtil.toClassName((reloadCounterClass == null ? (reloadCounterClass = loadClass("com.talnolio.javarebel.eW")) : reloadCounterClass)),
                "counter", "I");
        me.visitFieldInsn(179, this.className,
                "_JR_CHECK_COUNTER_", "I");

        Label sr_begin = new Label();
        me.visitLabel(sr_begin);
        me.visitJumpInsn(50001, sr_begin);
        BytecodeHelpers.emitRebelRuntimeLoad(me, classSource);
        me.visitInsn(89);

        Label managerInit = new Label();
        me.visitLabel(managerInit);
        me.visitJumpInsn(50002, managerInit);

        String internalClassName = className.replace('/', '.');
        me.visitLdcInsn(internalClassName);

        // Invoked on the runtime object left by emitRebelRuntimeLoad, with the dotted class name
        // such as "a.b.C".
        me.visitMethodInsn(182,
                DescriptorUtil.toClassName((accessorFactoryClass == null ? (accessorFactoryClass = loadClass("com.talnolio.javarebel.fQ")) : accessorFactoryClass)),
                "getClassManager",
                "(Ljava/lang/String;)" +
                DescriptorUtil.toDescriptor((classManagerClass == null ? (classManagerClass = loadClass("com.talnolio.javarebel.hL")) : classManagerClass)));
        me.visitFieldInsn(179, this.className,
                "__JR_CLASS_MANAGER__", DescriptorUtil.toDescriptor((classManagerClass == null ? (classManagerClass = loadClass("com.talnolio.javarebel.hL")) : classManagerClass)));

        Label ctorInit = new Label();
        me.visitLabel(ctorInit);
        me.visitJumpInsn(50003, ctorInit);

        BytecodeHelpers.emitClassForName(me, className.replace('/', '.'));

        me.visitInsn(89);
        me.visitFieldInsn(179, this.className,
                "__JR_CLASS__", DescriptorUtil.toDescriptor((classClass == null ? (classClass = loadClass("java.lang.Class")) : classClass)));

        // ICONST_1
        me.visitInsn(4);
        // The second argument is true here, while __jr_update__ passes false.
        me.visitMethodInsn(182,
                DescriptorUtil.toClassName((accessorFactoryClass == null ? (accessorFactoryClass = loadClass("com.talnolio.javarebel.fQ")) : accessorFactoryClass)),
                "newAccessor",
                "(Ljava/lang/Class;Z)Ljava/lang/Object;");
        me.visitTypeInsn(192, accessorClass);
        me.visitFieldInsn(179, this.className,
                "__JR_ACCESSOR__", "L" + NameMangler.accessorClassName(
                className) + ";");
    }

    /**
     * Access is adjusted with false as second argument, whereas addStaticBridge passes true. Both
     * hooks share the initStart label so they refer to one point in the emitted body;
     * MethodEntryHook gets the original access, InvokeEmitter the adjusted one.
     */
    private MethodVisitor wrapMethod(int access, String methodName,
            String descriptor, String signature, String[] exceptions)
    {
        int newAccess = BytecodeHelpers.adjustMethodAccess(access, false);
        Label initStart = new Label();
        MemberDescriptor md = new MemberDescriptor(newAccess, methodName,
                descriptor, exceptions);
        this.memberRecorder.addMethod(md);

        return new MethodGuard(super.visitMethod(newAccess,
                methodName, descriptor, signature, exceptions),
                RewriteOptions.isWrapEnabled(),
                new MethodEntryHook(this, access, initStart),
                new InvokeEmitter(this, newAccess,
                methodName, descriptor, initStart, signature, exceptions));
    }

    /**
     * Emits a bridge for a forwarded superclass member: access adjusted with true, the method
     * recorded, then the accessor load followed by emitInvocation with inPool set, which adds a
     * null check on the accessor.
     */
    private void addStaticBridge(int access, String methodName,
                                 String descriptor, String signature, String[] exceptions)
    {
        access = BytecodeHelpers.adjustMethodAccess(access, true);
        MemberDescriptor md = new MemberDescriptor(access, methodName, descriptor, exceptions);
        this.memberRecorder.addMethod(md);

        CodeEmitter me = new CodeEmitter(access,
                new MethodDescriptor(methodName, descriptor), signature, null, this.classWriter);
        me.visitCode();

        Label l0 = new Label();
        me.visitLabel(l0);
        me.visitJumpInsn(50001, l0);

        emitAccessorLoad(me);

        emitInvocation(me, access, methodName, descriptor, signature, exceptions, true);
        me.visitMaxs(0, 0);
        me.visitEnd();
    }

    /**
     * Emits the dispatch tail shared by bridges and wrapped methods, expecting one value already
     * on the stack (the accessor, for bridges). The accessor's check method for the member is
     * asked first; on true the accessor's version is called and its result returned. Otherwise, at
     * startBlock, that value is popped and the superclass handles the call: directly when
     * declaredMethods contains the member, else through the superclass selector by id, with
     * NoSuchMethodError passed to resolveSelectorError and the result thrown.
     */
    final void emitInvocation(CodeEmitter me,
            int access, String methodName,
            String descriptor, String signature, String[] exceptions, boolean inPool)
    {
        String accessorClass = NameMangler.accessorClassName(className);

        // Instance members keep their name but map the descriptor through DescriptorUtil2 with
        // this class name; static ones keep the descriptor but get a mangled name. The pair also
        // names the check method via NameMangler.checkName.
        String guardDescriptor = descriptor;
        String guardMethod = methodName;
        // 8 = static
        if ((access & 8) == 0) {
            guardDescriptor = DescriptorUtil2.mapDescriptor(className,
                    guardDescriptor);
        } else {
            guardMethod = NameMangler.mangleStaticName(guardMethod);
        }

        Label startBlock = new Label();
        // DUP then IFNULL leaves the accessor on the stack and skips to startBlock when it is
        // null, so a null accessor never reaches the interface calls.
        if (inPool) {
            me.visitInsn(89);
            me.visitJumpInsn(198, startBlock);
        }

        // IFEQ consumes the boolean, so every path reaches startBlock with exactly the one value
        // that was there before, which the code after the label pops.
        me.loadAccessor();
        me.visitMethodInsn(185,
                accessorClass, NameMangler.checkName(
                guardMethod, guardDescriptor), "()Z");
        // IFEQ
        me.visitJumpInsn(153, startBlock);

        // Instance members pass this as first argument of the accessor method, matching the
        // descriptor mapped above.
        if ((access & 8) == 0) {
            me.loadThis();
        }
        me.loadArgs();
        me.visitMethodInsn(185,
                accessorClass, guardMethod, guardDescriptor);
        me.returnValue();
        me.visitLabel(startBlock);

        if ((access & 8) == 0) {
            me.pop();
            // A member the superclass declares is called with INVOKESPECIAL on superName under the
            // same name and descriptor, which runs the superclass body without virtual dispatch.
            if (this.declaredMethods.contains(
                    new MemberDescriptor(methodName, descriptor)))
            {
                me.loadThis();
                me.loadArgs();
                me.visitMethodInsn(183, this.superName,
                        methodName, descriptor);
                me.returnValue();
            } else {
                Label sr_jr_selector_begin = new Label();
                Label sr_jr_selector_handler = new Label();
                me.visitTryCatchBlock(sr_jr_selector_begin,
                        sr_jr_selector_handler,
                        sr_jr_selector_handler, DescriptorUtil.toClassName((noSuchMethodErrorClass == null ? (noSuchMethodErrorClass = loadClass("java.lang.NoSuchMethodError")) : noSuchMethodErrorClass)));
                me.visitLabel(sr_jr_selector_begin);

                me.loadThis();
                // The selector id computed from name and descriptor is the int first parameter of
                // __jr_selector__, with the arguments packed into an Object array.
                me.push(SelectorUtil.selectorName(
                        methodName, descriptor));
                me.loadArgArray();
                me.visitMethodInsn(183,
                        this.superName, "__jr_selector__",
                        "(I[Ljava/lang/Object;)Ljava/lang/Object;");
                // emitResultPop receives the descriptor to deal with the Object returned by the
                // selector before returnValue.
                BytecodeHelpers.emitResultPop(me, this.classSource, descriptor);

                me.returnValue();

                // The handler passes this class name and name+descriptor, e.g. "foo(I)V", to the
                // (NoSuchMethodError, String, String) overload and throws what it returns.
                me.visitLabel(sr_jr_selector_handler);
                me.push(this.className);
                me.push(methodName + descriptor);
                me.invokeStatic(DescriptorUtil.toInternalName((selectorErrorHandlerClass == null ? (selectorErrorHandlerClass = loadClass("com.talnolio.javarebel.jE")) : selectorErrorHandlerClass)),
                        MethodDescriptor.getMethod("NoSuchMethodError " +
                        "resolveSelectorError(NoSuchMethodError, String, String)"));
                me.throwException();
            }
        } else {
            me.pop();
            // Static counterpart: no this, INVOKESTATIC on superName, and __jr_static_selector__
            // for the selector route.
            if (this.declaredMethods.contains(
                    new MemberDescriptor(methodName, descriptor)))
            {
                me.loadArgs();
                me.visitMethodInsn(184, this.superName,
                        methodName, descriptor);
                me.returnValue();
            } else {
                Label sr_jr_selector_begin = new Label();
                Label sr_jr_selector_handler = new Label();
                me.visitTryCatchBlock(sr_jr_selector_begin,
                        sr_jr_selector_handler,
                        sr_jr_selector_handler,
                        DescriptorUtil.toClassName((noSuchMethodErrorClass == null ? (noSuchMethodErrorClass = loadClass("java.lang.NoSuchMethodError")) : noSuchMethodErrorClass)));
                me.visitLabel(sr_jr_selector_begin);

                me.push(SelectorUtil.selectorName(
                        methodName, descriptor));
                me.loadArgArray();
                me.visitMethodInsn(184,
                        this.superName, "__jr_static_selector__",
                        "(I[Ljava/lang/Object;)Ljava/lang/Object;");
                BytecodeHelpers.emitResultPop(me, this.classSource, descriptor);
                me.returnValue();

                me.visitLabel(sr_jr_selector_handler);
                me.push(this.className);
                me.push(methodName + descriptor);
                me.invokeStatic(DescriptorUtil.toInternalName((selectorErrorHandlerClass == null ? (selectorErrorHandlerClass = loadClass("com.talnolio.javarebel.jE")) : selectorErrorHandlerClass)),
                        MethodDescriptor.getMethod("NoSuchMethodError " +
                        "resolveSelectorError(NoSuchMethodError, String, String)"));
                me.throwException();
            }
        }
    }

    /**
     * Every field becomes public, and the recorder entry for the field is replaced by one with the
     * new access.
     */
    public FieldVisitor visitField(int access, String name,
            String descriptor, String signature, Object value)
    {
        MemberSignature fs = new MemberSignature(access, name, descriptor);
        // An override found under name+descriptor, e.g. "countI", decides which signature is
        // removed from the recorder; the added entry always uses the field's own name and
        // descriptor.
        if (this.fieldOverrides != null &&
                this.fieldOverrides.containsKey(
                new StringBuffer().append(name).append(descriptor).toString()))
        {
            fs = (MemberSignature) this.fieldOverrides.get(
                    new StringBuffer().append(name).append(descriptor).toString());
        }
        this.memberRecorder.removeField(fs);

        // make all fields public
        access = BytecodeHelpers.toPublicAccess(access);

        // drop final from non-interface fields except serialVersionUID
        if ((this.access & 0x200) == 0 &&
            !name.equals("serialVersionUID"))
        {
            // Interface fields must stay final for the JVM, and Java serialization only honours
            // serialVersionUID when it is static and final.
            access = BytecodeHelpers.removeFinal(access);
        }

        this.memberRecorder.addField(new MemberSignature(access,
                name, descriptor));
        return super.visitField(access, name, descriptor, signature, value);
    }

    /**
     * Constructor counterpart of wrapMethod: ConstructorEntryHook and InitDelegateWriter share the
     * startInit label, and the wrap option is passed to the guard.
     */
    private MethodVisitor wrapConstructor(int access, String methodName,
            String descriptor, String signature, String[] exceptions)
    {
        Label startInit = new Label();

        return new MethodGuard(super.visitMethod(access, methodName, descriptor,
                signature, exceptions), RewriteOptions.isWrapEnabled(),
                new ConstructorEntryHook(this, startInit),
                new InitDelegateWriter(this, access, methodName, descriptor,
                startInit));
    }

    /**
     * Emits a protected synthetic <init> whose descriptor is the superclass constructor's mapped
     * through DescriptorUtil2 with markerClass's internal name; its body just calls that
     * superclass constructor.
     */
    private void addSuperConstructor(String superClass, MemberDescriptor md) {
        String superName = md.getName();

        DescriptorUtil[] argTypes = DescriptorUtil.parseArgumentTypes(superName);
        String newName = DescriptorUtil2.mapDescriptor(
                DescriptorUtil.toInternalName((markerClass == null ? (markerClass = loadClass("com.talnolio.javarebel.cD")) : markerClass)),
                superName);

        // protected synthetic
        CodeEmitter me = new CodeEmitter(4100,
                new MethodDescriptor("<init>", newName), null, null, classWriter);
        me.visitCode();
        Label label0 = new Label();
        me.visitLabel(label0);
        me.visitJumpInsn(50001, label0);
        me.loadThis();
        // Only the original parameters are passed on: for "(ILjava/lang/String;)V" argTypes has
        // two entries, so arguments 0 and 1 go to the super call.
        me.loadArgs(0, argTypes.length);
        me.visitMethodInsn(183,
                superClass, "<init>", superName);
        me.returnValue();

        me.endMethod();
    }

    /**
     * Emits a protected synthetic forwarder named via forwardName from the member's getReturnType
     * value and this class; INVOKESPECIAL makes the superclass body run even when this class
     * overrides the method.
     */
    private void addMethodForward(String superClass, MemberDescriptor md) {
        // protected synthetic
        CodeEmitter me = new CodeEmitter(4100,
                new MethodDescriptor(NameMangler.forwardName(
                md.getReturnType(), this.className), md.getName()), null, null,
                this.classWriter);
        me.visitCode();
        Label methodStart = new Label();
        me.visitLabel(methodStart);
        me.visitJumpInsn(50001, methodStart);
        me.loadThis();
        me.loadArgs();
        me.visitMethodInsn(183, superClass,
                md.getReturnType(), md.getName());
        me.returnValue();
        me.endMethod();
    }

    /**
     * Inner-class attributes are made public like the class itself in visitHeader.
     */
    public void visitInnerClass(String innerClassName, String outerName,
            String innerName, int access)
    {
        super.visitInnerClass(innerClassName, outerName, innerName,
                BytecodeHelpers.toPublicAccess(access));
    }

	/**
	 * Class references filled lazily by the ternaries at each use site and reused afterwards; they
	 * are only read for names and descriptors when emitting code.
	 */
	static Class classManagerClass;
	static Class classClass;
	static Class markerClass;
	static Class reloadErrorClass;
	static Class noSuchMethodErrorClass;
	static Class selectorErrorHandlerClass;
	static Class reloadCounterClass;
	static Class accessorFactoryClass;
	static Class staticFieldHolderClass;

    /**
     * Class.forName resolves through the loader that defined this class; a missing class becomes
     * an unchecked NoClassDefFoundError with the same message, which lets the lookup sit inside
     * the field-caching expressions.
     */
    static Class loadClass(String className) {
    	try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
    }

}
