/*
 * Rewrites one class as it passes through a class visitor chain so that calls can be routed to a
 * replaceable accessor object. visit checks the class name and loads the superclass through the
 * supplied loader. It scans the superclass's methods, constructors and fields, then emits
 * synthetic fields and helpers: reload checks, accessor refresh, selector dispatch, superclass
 * delegates and field getters and setters. Generated code reads the per-class accessor from
 * __JR_ACCESSOR__, refreshes it through __jr_check__ and __jr_update__, and falls back to
 * superclass selectors or to resolveSelectorError when the accessor cannot serve a call. Method
 * bodies, stubs and the static initializer hook go to a MethodWeaverBase chosen once in the
 * constructor. Because addStaticInit reads clinitVisited, it gives the right result only after all
 * methods have been visited.
 */
package com.talnolio.javarebel;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class BaseProxyClassVisitor extends ClassAdapter implements Opcodes, ConstantPool {

  // Per thread: class name -> class loader, for classes whose superclass is currently being loaded
  private final static ThreadLocal loadingClasses = new ThreadLocalHashMap();

  /**
   * Source of the class loader used both to resolve the superclass and as the value stored in
   * loadingClasses; it is asked each time rather than cached.
   */
  private final ClassLoaderContext classLoaderProvider;
  /**
   * When false, generated code reads __JR_ACCESSOR__ directly and emitDelegatingCall emits
   * nothing; when true, access goes through the __jr_check__ methods, which may first run a reload
   * check.
   */
  private final boolean instrumentChecks;

  /**
   * Starts empty and is replaced in visit by the superclass scan, so it stays empty for
   * interfaces; emitInvoke looks up MemberDescriptor(name, desc) here to choose a direct super
   * call.
   */
  protected Set declaredMethods = new HashSet();
  protected Set inheritedMethods = new HashSet();
  /**
   * Holds the superclass, not the class being visited; it is null for interfaces, and
   * isModularHierarchy walks upward from it.
   */
  protected Class loadedClass;
  protected boolean isInterface;

  /**
   * True when the superclass has selector methods; decides whether generated selectors and
   * emitInvoke fall back to the superclass selector methods or report an error at once.
   */
  protected boolean usesSelectors;
  /**
   * Set by visitOrDelegateMethod; addStaticInit uses it to tell whether the class brought its own
   * static initializer.
   */
  protected boolean clinitVisited;

  protected final String className;
  protected final String packageName;
  /**
   * Internal name of the type that generated code casts the accessor to and invokes selectors on
   * with invokeinterface.
   */
  protected final String accessorName;

  private String superName;
  private int accessFlags;
  /**
   * Whether the class file version allows ldc of a Class constant; when false, a cached
   * __JR_CLASS__ field is used instead.
   */
  private boolean isLdcCapable;
  private final MethodWeaverBase dispatcher;

  public BaseProxyClassVisitor(ClassVisitor delegate,
                           String className,
                           ClassLoaderContext classLoaderProvider,
                           boolean instrumentChecks) {
    super(delegate);
    this.className = className;
    this.packageName = Diagnostics.getPackageName(className.replace('/', '.'));
    // With class redefinition enabled, every class shares the internal name of the type cached in
    // proxyBaseClass; otherwise the name is derived from className by
    // VersionedNames.markInitialized.
    this.accessorName = ol.isClassRedefinitionEnabled() ? TypeDescriptor.getInternalName(proxyBaseClass == null ? (proxyBaseClass = classForName("com.talnolio.javarebel.nJ")) : proxyBaseClass) : VersionedNames.markInitialized(className);
    this.classLoaderProvider = classLoaderProvider;
    this.instrumentChecks = instrumentChecks;

    // createDispatcher can be overridden and runs with this only partly built: className,
    // packageName, accessorName, classLoaderProvider and instrumentChecks are set, but fields
    // declared in a subclass are not yet initialized.
    this.dispatcher = createDispatcher();
  }

  private String getSuperName() {
    return this.superName;
  }

  private int getAccessFlags() {
    return this.accessFlags;
  }

  /**
   * Picks the weaver once per visitor; the class-redefinition setting wins over constructor
   * weaving, and DefaultMethodWeaver is used when neither is on.
   */
  protected MethodWeaverBase createDispatcher() {
    if (ol.isClassRedefinitionEnabled()) {
      return new SuperMethodWeaver(this);
    }
    if (ReloadSupport.isConstructorWeavingEnabled()) {
      return new ConstructorWeaver(this);
    }
    return new DefaultMethodWeaver(this);
  }

  private MethodWeaverBase getDispatcher() {
    return this.dispatcher;
  }

  public void visit(int version, int access, String name, String signature,
                       String superName, String[] interfaces) {
    // The visitor is built for one class, so a different name in the class file aborts the rewrite
    // instead of instrumenting the wrong type.
    if (!this.className.equals(name)) {
      throw new ClassMismatchException(this.className, name);
    }
    // loadingClasses holds this class only while its superclass is loaded below; finding it here
    // with the same loader means that load re-entered visit for the same class, which would
    // otherwise recurse without end.
    if (this.classLoaderProvider.getClassLoader() == ((Map) loadingClasses.get()).get(this.className)) {
      throw new ClassCircularityError(this.className);
    }
    ProfileTimer profiler = ProfileTimer.start2("BaseProxyClassVisitor");
    try {
      // A null superclass is replaced so that the loadClass below and every later superclass call
      // have a name.
      if ((superName == null)) {
        superName = "java/lang/Object";
      }

      this.isInterface = ((0x200 & access) != 0);
      this.isLdcCapable = BytecodeHelper2.isJava5OrLater(version);
      this.superName = superName;
      this.accessFlags = access;

      super.visit(version, access, name, signature, superName, interfaces);

      // 4121 is public, static, final and synthetic; every class, interfaces included, gets this
      // holder, and emitStaticInit fills it.
      cv.visitField(4121, "__JR_STATIC_FIELDS__", FIELDS_HOLDER_DESCRIPTOR, null, null);
      // interfaces that are not annotations get an abstract selector
      if (((0x200 & access) != 0 && (0x2000 & access) == 0)) {
        // 5121 is public, abstract and synthetic, so the interface only declares the selector
        // signature; implementing classes get the concrete body from addSelector.
        super.visitMethod(5121, "__jr_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;", null, null);
      }
      // Interfaces get no instance fields, no superclass scan and none of the generated helpers;
      // their only further change is the static initializer from addStaticInit.
      if (this.isInterface) {
        return;
      }

      // Per-instance holder (public, transient, synthetic) filled lazily by the fields accessor;
      // the next three fields are private, static, volatile and synthetic, and the check, update
      // and selector code shares them.
      cv.visitField(4225, "__JR_FIELDS__", FIELDS_HOLDER_DESCRIPTOR, null, null);
      cv.visitField(4170, "_JR_CHECK_COUNTER_", "I", null, null);
      cv.visitField(4170, "__JR_CLASS_MANAGER__", TypeDescriptor.getDescriptor(classManagerClass == null ? (classManagerClass = classForName("com.talnolio.javarebel.oc")) : classManagerClass), null, null);
      // emitStaticInit stores the first accessor here and __jr_update__ replaces it; the
      // __jr_check__ methods only read it.
      cv.visitField(4170, "__JR_ACCESSOR__", new StringBuffer().append("L").append(this.accessorName).append(";").toString(), null, null);
      if (ol.isClassHotswapEnabled()) {
        addHotswapField();
      }
      if (!this.isLdcCapable) {
        // Needed only for class files older than Java 5, where addClassAccessor caches the Class
        // in this field.
        cv.visitField(4106, "__JR_CLASS__", "Ljava/lang/Class;", null, null);
      }

      ((Map) loadingClasses.get()).put(this.className, this.classLoaderProvider.getClassLoader());
      try {
        // Loading can run this same transformation on the superclass first, which is why the
        // registration above has to come before it.
        this.loadedClass = this.classLoaderProvider.getClassLoader().loadClass(superName.replace('/', '.'));

        this.usesSelectors = MemberLookup.hasSelectors(this.loadedClass);
        this.declaredMethods = MemberLookup.findSuperMethods(this.classLoaderProvider, this.loadedClass, interfaces, this.packageName);

        // Two views of the same scan: the methods that get a delegate accessor and the methods
        // kept as inherited.
        Set methodsToProcess = MemberLookup.selectDelegatedMethods(this.declaredMethods);
        this.inheritedMethods = MemberLookup.selectInheritedMethods(this.declaredMethods);

        // The same visibility filter for the class's loader is applied to both method lists and,
        // further down, to the fields, so delegates, accessors and the inherited set stay
        // consistent.
        boolean modular = isModularHierarchy();
        if (modular) {
          methodsToProcess = MemberLookup.filterVisibleMethods(this.classLoaderProvider.getClassLoader(), methodsToProcess);
          this.inheritedMethods = MemberLookup.filterVisibleMethods(this.classLoaderProvider.getClassLoader(), this.inheritedMethods);
        }

        // With the magic-accessor setting on, no superclass constructors, method delegates or
        // field accessors are generated at all.
        if (!ol.isUseMagicAccessor()) {
          // Only in constructor-weaving mode without class redefinition, which matches the choice
          // made in createDispatcher.
          if (ReloadSupport.isConstructorWeavingEnabled() && !ol.isClassRedefinitionEnabled()) {
            for (MemberDescriptor memberDescriptor : (Set<MemberDescriptor>) MemberLookup.findSuperConstructors(this.classLoaderProvider, this.loadedClass)) {
              // Constructors whose descriptor already names the type in constructorMarkerClass are
              // skipped, so they are not wrapped again with a second marker.
              if (memberDescriptor.getDescriptor().indexOf((constructorMarkerClass == null ? (constructorMarkerClass = classForName("com.talnolio.javarebel.nY")) : constructorMarkerClass).getName().replace('.', '/')) != -1) {
                continue;
              }
              addConstructor(superName, memberDescriptor);
            }
          }

          for (MemberDescriptor memberDescriptor : (Set<MemberDescriptor>) methodsToProcess) {
            addDelegateMethod(superName, memberDescriptor);
          }

          Collection fieldInfos = MemberLookup.findSuperFields(this.classLoaderProvider, this.loadedClass);
          if (modular) {
            fieldInfos = MemberLookup.filterVisibleFields(this.classLoaderProvider.getClassLoader(), fieldInfos);
          }

          // Each superclass field that passed the filter gets a getter and a setter.
          for (FieldInfo3 fieldInfo : (Collection<FieldInfo3>) fieldInfos) {
            addFieldGetter(fieldInfo);
            addFieldSetter(fieldInfo);
          }
        }
      } catch (ClassNotFoundException e) {
        // Both loading failures are rethrown wrapped, and the finally still clears the re-entry
        // mark.
        throw new RebelLoadException(e);
      } catch (NoClassDefFoundError e) {
        throw new MissingClassDefException(e);
      } finally {
        ((Map) loadingClasses.get()).remove(this.className);
      }

      // These helpers are emitted before any original member of the class is visited.
      addCheckMethod();
      addUpdateMethod();
      addFieldsAccessor();
      addStaticFieldsAccessor();
      addClassAccessor();
      addSelector();
      addStaticSelector();
      addSelectorDispatch();
      addInstanceSelector();
      addPackageSelector();
      addPackageTopAccessor();

      if (ol.isClassRedefinitionEnabled()) {
        // The (Z) overload of __jr_check__, reached through emitDelegatingCall, exists only in
        // this mode.
        addCheckMethodWithFlag();
      }

      // Runs last, once all synthetic fields and helpers have been emitted.
      getDispatcher().prepare();
    } finally {
      if (profiler != null) profiler.stop();
    }
  }

  /**
   * Adds the fallback constructor only for classes under class redefinition, and must do so before
   * super.visitEnd closes the class.
   */
  public void visitEnd() {
    if ((!this.isInterface) && (ol.isClassRedefinitionEnabled())) {
      addMissingConstructor();
    }

    super.visitEnd();
  }

  /**
   * Returns true if filtering is forced, if the provider's loader is modular, or if any class from
   * the superclass up to the root was defined by a modular loader; only a chain with no modular
   * loader gives false.
   */
  private boolean isModularHierarchy() {
    if ((ol.isFilterMissingTypes()) || (SDKIntegrationImpl.isModularClassLoader(this.classLoaderProvider.getClassLoader()))) {
      return true;
    }
    for (Class clazz = this.loadedClass; clazz != null; clazz = clazz.getSuperclass()) {
      if (SDKIntegrationImpl.isModularClassLoader(clazz.getClassLoader())) {
        return true;
      }
    }
    return false;
  }

  /**
   * 4122 is private, static, final and synthetic, and the field is declared without a constant
   * value.
   */
  private void addHotswapField() {
    cv.visitField(4122, "__JR_HOTSWAP__", TypeDescriptor.getDescriptor(Boolean.TYPE), null, null);
  }

  /**
   * Generates a public, synchronized, synthetic instance method (4129) that creates the
   * per-instance __JR_FIELDS__ holder on first use and returns it; the synchronized flag makes
   * concurrent first calls on one object run one at a time.
   */
  private void addFieldsAccessor() {
    MethodDescriptor holderDescriptor = new MethodDescriptor(VersionedNames.fieldsHolderName(this.className), NO_ARGS_RETURNS_OBJECT_DESCRIPTOR);
    
    CodeEmitter e = new CodeEmitter(4129, holderDescriptor, null, null, this.cv);
    e.visitCode();
    emitConditionalJump(e, 65533);
    Label l1 = new Label();
    // Local 0 is this; IFNONNULL skips creation when the holder already exists.
    e.visitVarInsn(25, 0);
    
    e.visitFieldInsn(180, this.className, "__JR_FIELDS__", FIELDS_HOLDER_DESCRIPTOR);
    e.visitJumpInsn(199, l1);
    
    // The field is read again after the join label, so both paths return the stored holder.
    BytecodeHelper2.emitFieldsInit((MethodVisitor) e, this.className);
    e.visitLabel(l1);
    e.visitVarInsn(25, 0);
    e.visitFieldInsn(180, this.className, "__JR_FIELDS__", FIELDS_HOLDER_DESCRIPTOR);
    e.returnValue();
    e.visitMaxs(0, 0);
    e.visitEnd();
  }

  /**
   * Public static synthetic getter that shares its name with the static holder field; the accessor
   * is loaded and popped only for the reload check emitAccessorLoad may run, and then the field is
   * returned.
   */
  private void addStaticFieldsAccessor() {
    MethodDescriptor accessDescriptor =
      new MethodDescriptor("__JR_STATIC_FIELDS__",
        FIELDS_HOLDER_GETTER_DESCRIPTOR);
    
    CodeEmitter e = new CodeEmitter(4105, accessDescriptor, null, null, this.cv);
    e.visitCode();
    emitConditionalJump(e, 50001);
    
    emitAccessorLoad(e);
    
    e.pop();
    e.visitFieldInsn(178, this.className, "__JR_STATIC_FIELDS__", FIELDS_HOLDER_DESCRIPTOR);
    e.returnValue();
    e.visitMaxs(0, 0);
    e.visitEnd();
  }

  /**
   * Returns this class's Class object: a class constant where ldc allows it, otherwise a value
   * cached in __JR_CLASS__ and filled by a lookup by name on the first call.
   */
  private void addClassAccessor() {
    MethodDescriptor accessDescriptor =
      new MethodDescriptor("__JR_CLASS__",
        "()Ljava/lang/Class;");

    CodeEmitter e = new CodeEmitter(4105, accessDescriptor, null, null, this.cv);
    e.visitCode();
    emitConditionalJump(e, 50001);
    if (this.isLdcCapable) {
      e.visitLdcInsn((Object) TypeDescriptor.getType(new StringBuffer()
          .append("L").append(this.className).append(";").toString()));
    } else {
      Label l1 = new Label();
      e.visitFieldInsn(178, this.className, "__JR_CLASS__", "Ljava/lang/Class;");
      // DUP keeps one copy for the null test and one to return; on null, that copy is dropped, and
      // the looked-up Class is duplicated, stored in the cache and returned.
      e.visitInsn(89);
      e.visitJumpInsn(199, l1);
      e.visitInsn(87);
      BytecodeHelper2.emitClassForName((MethodVisitor) e, this.className.replace('/', '.'));
      e.visitInsn(89);
      e.visitFieldInsn(179, this.className, "__JR_CLASS__", "Ljava/lang/Class;");
      e.visitLabel(l1);
    }
    e.returnValue();
    e.visitMaxs(0, 0);
    e.visitEnd();
  }
  
  /**
   * Package-private synthetic method (4096) whose body comes entirely from
   * BytecodeHelper2.emitJrClassCall.
   */
  private void addPackageTopAccessor() {
    MethodDescriptor accessDescriptor = new MethodDescriptor("__jr_get_package_top__", "()Ljava/lang/Class;");
    CodeEmitter e = new CodeEmitter(4096, accessDescriptor, null, null, this.cv);
    e.visitCode();
    emitConditionalJump(e, 50001);
    BytecodeHelper2.emitJrClassCall((MethodVisitor) e, this.className);
    e.returnValue();
    e.visitMaxs(0, 0);
    e.visitEnd();
  }

  /**
   * Public synthetic instance getter for a superclass field; the descriptor is () plus the field
   * type, so an int field gives ()I, and GETFIELD targets the declaring class rather than this
   * one.
   */
  private void addFieldGetter(FieldInfo3 fi) {
    String owner = fi.owner.getName().replace('.', '/');
    MethodDescriptor getterDescriptor = new MethodDescriptor(VersionedNames.fieldGetterName(fi.name, fi.descriptor, this.className),
               new StringBuffer().append("()").append(fi.descriptor).toString());
    CodeEmitter e =
      new CodeEmitter(4097, getterDescriptor, null, null, this.cv);
    
    e.visitCode();
    emitConditionalJump(e, 50001);
    e.loadThis();
    e.visitFieldInsn(180, owner, fi.name, fi.descriptor);
    e.returnValue();
    e.visitMaxs(0, 0);
    e.visitEnd();
  }

  /**
   * Matching setter; an int field gives (I)V, and this and the argument are stored with PUTFIELD
   * on the declaring class.
   */
  private void addFieldSetter(FieldInfo3 fi) {
    String owner = fi.owner.getName().replace('.', '/');
    MethodDescriptor setterDescriptor = new MethodDescriptor(VersionedNames.fieldSetterName(fi.name, fi.descriptor, this.className),
                 new StringBuffer().append("(").append(fi.descriptor).append(")V").toString());

    CodeEmitter e = new CodeEmitter(4097, setterDescriptor, null, null, this.cv);
    e.visitCode();
    emitConditionalJump(e, 50001);
    e.loadThis();
    e.loadArgs();
    e.visitFieldInsn(181, owner, fi.name, fi.descriptor);
    e.returnValue();
    e.visitMaxs(0, 0);
    e.visitEnd();
  }

  /**
   * Public synthetic constructor with the selector constructor descriptor; after the optional
   * delegating prologue, it always throws what resolveSelectorError returns for a null cause, the
   * class name and argument 1.
   */
  protected void addMissingConstructor() {
    final int access = 4097;
    final String methodName = "<init>";
    final String desc = SELECTOR_CONSTRUCTOR_DESCRIPTOR;
    CodeEmitter e = new CodeEmitter(access, new MethodDescriptor(
        methodName, 
        desc), null, null, this.cv);
    e.visitCode();
    emitDelegatingCall(e, access, methodName, desc);
    emitConditionalJump(e, 50001);
    e.visitInsn(1);
    e.push(this.className);
    e.loadArg(1);
    e.invokeStatic(TypeDescriptor.getType(selectorErrorClass == null ? (selectorErrorClass = classForName("com.talnolio.javarebel.ys")) : selectorErrorClass), 
                    MethodDescriptor.getMethod("NoSuchMethodError resolveSelectorError(NoSuchMethodError, String, int)"));
    e.throwException();
    e.endMethod();
  }

  /**
   * Public method named after the class that forwards (id, args) straight to the superclass
   * __jr_selector__ through invokespecial, so callers reach the superclass version even though
   * this class defines its own __jr_selector__.
   */
  private void addSelectorDispatch() {
    MethodDescriptor desc = new MethodDescriptor(VersionedNames.superSelectorName(this.className),
        "(I[Ljava/lang/Object;)Ljava/lang/Object;");
    CodeEmitter e = new CodeEmitter(4097, desc, null, null, this.cv);
    
    e.visitCode();
    emitConditionalJump(e, 65531);
    e.loadThis();
    e.loadArgs();
    e.visitMethodInsn(183, getSuperName(), "__jr_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;");
    emitConditionalJump(e, 65533);
    e.returnValue();
    e.visitMaxs(0, 0);
    e.visitEnd();
  }

  /**
   * Static selector that asks the accessor first. If that throws the handler type in
   * selectorHandlerClass, it retries on the superclass static selector, and if that throws
   * NoSuchMethodError, it throws what resolveSelectorError builds from that error, the class name
   * and the id.
   */
  private void addStaticSelector() {
    MethodDescriptor accessDescriptor =
      new MethodDescriptor("__jr_static_selector__",
        "(I[Ljava/lang/Object;)Ljava/lang/Object;");

    CodeEmitter e = new CodeEmitter(4105, accessDescriptor, null, null, this.cv);
    e.visitCode();
    Label l3;
    
    emitConditionalJump(e, 50001);
    
    // Leaves a non-null accessor on the stack, refreshing it through __jr_update__ when the field
    // was null.
    emitCheckedAccessor(e);
    emitConditionalJump(e, 65531);
    
    e.loadArgs();
    Label l0 = new Label();
    Label l1 = new Label();
    Label l2 = new Label();
    e.visitTryCatchBlock(l0, l1, l2, TypeDescriptor.getInternalName(selectorHandlerClass == null ? (selectorHandlerClass = classForName("com.talnolio.javarebel.ul")) : selectorHandlerClass));
    e.visitLabel(l0);
    e.visitMethodInsn(185, this.accessorName, "__jr_static_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;");
    e.visitLabel(l1);
    e.visitLineNumber(65533, l1);
    e.returnValue();

    e.visitLabel(l2);
    e.visitLineNumber(65531, l2);
    // A handler starts with only the caught exception on the stack; the exception is discarded and
    // the arguments are loaded again for the retry.
    e.pop();
    e.loadArgs();
    Label l4 = new Label();
    l3 = new Label();
    e.visitTryCatchBlock(l4, l3, l3, TypeDescriptor.getInternalName(noSuchMethodErrorClass == null ? (noSuchMethodErrorClass = classForName("java.lang.NoSuchMethodError")) : noSuchMethodErrorClass));
    e.visitLabel(l4);
    e.visitMethodInsn(184, getSuperName(), "__jr_static_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;");
    emitConditionalJump(e, 65533);
    e.returnValue();
    
    e.visitLabel(l3);
    e.visitLineNumber(65533, l3);
    // The stack now holds the caught NoSuchMethodError; the class name and argument 0, the int id,
    // complete the resolver's three arguments.
    e.push(this.className);
    e.loadArg(0);
    e.invokeStatic(TypeDescriptor.getType(selectorErrorClass == null ? (selectorErrorClass = classForName("com.talnolio.javarebel.ys")) : selectorErrorClass), 
                    MethodDescriptor.getMethod("NoSuchMethodError resolveSelectorError(NoSuchMethodError, String, int)"));
    e.throwException();
    e.visitMaxs(0, 0);
    e.visitEnd();
  }

  /**
   * Instance selector that calls the accessor with (id, this, args). On the handler type, it tries
   * the superclass __jr_selector__ only when usesSelectors is set; otherwise, or when that call
   * throws NoSuchMethodError, it throws the error from resolveSelectorError.
   */
  private void addSelector() {
    MethodDescriptor desc = new MethodDescriptor("__jr_selector__",
        "(I[Ljava/lang/Object;)Ljava/lang/Object;");
    CodeEmitter e = new CodeEmitter(4097, desc, null, null, this.cv);
    e.visitCode();
    Label l4;
    
    emitConditionalJump(e, 50001);
    
    emitCheckedAccessor(e);
    emitConditionalJump(e, 65531);
    
    // After the accessor come the int id, this and the Object[] arguments, in the order the
    // (ILjava/lang/Object;[Ljava/lang/Object;) descriptor requires.
    e.loadArg(0);
    e.loadThis();
    e.loadArg(1);
    Label l1 = new Label();
    Label l2 = new Label();
    Label l3 = new Label();
    e.visitTryCatchBlock(l1, l2, l3, TypeDescriptor.getInternalName(selectorHandlerClass == null ? (selectorHandlerClass = classForName("com.talnolio.javarebel.ul")) : selectorHandlerClass));
    e.visitLabel(l1);
    e.visitMethodInsn(185, this.accessorName, "__jr_selector__", "(ILjava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;");
    e.visitLabel(l2);
    e.visitLineNumber(65533, l2);
    e.returnValue();
    e.visitLabel(l3);
    e.visitLineNumber(65531, l3);
    e.pop();
    if (this.usesSelectors) {
      e.loadThis();
      e.loadArgs();
      Label l5 = new Label();
      l4 = new Label();
      e.visitTryCatchBlock(l5, l4, l4, TypeDescriptor.getInternalName(noSuchMethodErrorClass == null ? (noSuchMethodErrorClass = classForName("java.lang.NoSuchMethodError")) : noSuchMethodErrorClass));
      e.visitLabel(l5);
      e.visitMethodInsn(183, getSuperName(), "__jr_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;");
      emitConditionalJump(e, 65533);
      e.returnValue();
      e.visitLabel(l4);
      e.visitLineNumber(65533, l4);
    } else {
      l4 = new Label();
      e.visitLabel(l4);
      e.visitLineNumber(65533, l4);
      // Without superclass selectors there is no caught error, so null is passed as the cause.
      e.visitInsn(1);
    }
    e.push(this.className);
    e.loadArg(0);
    e.invokeStatic(TypeDescriptor.getType(selectorErrorClass == null ? (selectorErrorClass = classForName("com.talnolio.javarebel.ys")) : selectorErrorClass), 
                    MethodDescriptor.getMethod("NoSuchMethodError resolveSelectorError(NoSuchMethodError, String, int)"));
    e.throwException();
    e.visitMaxs(0, 0);
    e.visitEnd();
  }

  /**
   * Like addSelector, but under a per-class name, with no line markers and no superclass fallback;
   * any throw of the handler type goes straight to resolveSelectorError with a null cause.
   */
  private void addInstanceSelector() {
    MethodDescriptor desc = new MethodDescriptor(VersionedNames.privateSelectorName(this.className),
        "(I[Ljava/lang/Object;)Ljava/lang/Object;");
    CodeEmitter e = new CodeEmitter(4097, desc, null, null, this.cv);
    e.visitCode();
    emitConditionalJump(e, 50001);
    emitCheckedAccessor(e);
    e.loadArg(0);
    e.loadThis();
    e.loadArg(1);
    Label l1 = new Label();
    Label l2 = new Label();
    Label l3 = new Label();
    e.visitTryCatchBlock(l1, l2, l3, TypeDescriptor.getInternalName(selectorHandlerClass == null ? (selectorHandlerClass = classForName("com.talnolio.javarebel.ul")) : selectorHandlerClass));
    e.visitLabel(l1);
    e.visitMethodInsn(185, this.accessorName, "__jr_selector__", "(ILjava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;");
    e.visitLabel(l2);
    e.returnValue();
    e.visitLabel(l3);
    e.pop();
    e.visitInsn(1);
    e.push(this.className);
    e.loadArg(0);
    e.invokeStatic(TypeDescriptor.getType(selectorErrorClass == null ? (selectorErrorClass = classForName("com.talnolio.javarebel.ys")) : selectorErrorClass), 
                    MethodDescriptor.getMethod("NoSuchMethodError resolveSelectorError(NoSuchMethodError, String, int)"));
    e.throwException();
    e.visitMaxs(0, 0);
    e.visitEnd();
  }
  
  /**
   * Package-private counterpart of addSelector that uses __jr_package_selector__ on the accessor
   * and, when usesSelectors is set, on the superclass, with the same error handling.
   */
  private void addPackageSelector() {
    MethodDescriptor desc = new MethodDescriptor("__jr_package_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;");
    CodeEmitter e = new CodeEmitter(4096, desc, null, null, this.cv);
    e.visitCode();
    Label l4;
    
    emitConditionalJump(e, 50001);
    
    emitCheckedAccessor(e);
    emitConditionalJump(e, 65531);
    
    e.loadArg(0);
    e.loadThis();
    e.loadArg(1);
    Label l1 = new Label();
    Label l2 = new Label();
    Label l3 = new Label();
    e.visitTryCatchBlock(l1, l2, l3, TypeDescriptor.getInternalName(selectorHandlerClass == null ? (selectorHandlerClass = classForName("com.talnolio.javarebel.ul")) : selectorHandlerClass));
    e.visitLabel(l1);
    e.visitMethodInsn(185, this.accessorName, "__jr_package_selector__", "(ILjava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;");
    e.visitLabel(l2);
    e.visitLineNumber(65533, l2);
    e.returnValue();
    e.visitLabel(l3);
    e.visitLineNumber(65531, l3);
    e.pop();
    if (this.usesSelectors) {
      e.loadThis();
      e.loadArgs();
      Label l5 = new Label();
      l4 = new Label();
      e.visitTryCatchBlock(l5, l4, l4, TypeDescriptor.getInternalName(noSuchMethodErrorClass == null ? (noSuchMethodErrorClass = classForName("java.lang.NoSuchMethodError")) : noSuchMethodErrorClass));
      e.visitLabel(l5);
      e.visitMethodInsn(183, getSuperName(), "__jr_package_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;");
      emitConditionalJump(e, 65533);
      e.returnValue();
      e.visitLabel(l4);
      e.visitLineNumber(65533, l4);
    } else {
      l4 = new Label();
      e.visitLabel(l4);
      e.visitLineNumber(65533, l4);
      e.visitInsn(1);
    }
    e.push(this.className);
    e.loadArg(0);
    e.invokeStatic(TypeDescriptor.getType(selectorErrorClass == null ? (selectorErrorClass = classForName("com.talnolio.javarebel.ys")) : selectorErrorClass), 
                    MethodDescriptor.getMethod("NoSuchMethodError resolveSelectorError(NoSuchMethodError, String, int)"));
    e.throwException();
    e.visitMaxs(0, 0);
    e.visitEnd();
  }

  /**
   * Expects an accessor, possibly null, on the stack; a non-null one jumps to l0 untouched, while
   * a null one is dropped, __jr_update__ creates a new one and the field is read again, so both
   * paths reach l0 with one value.
   */
  private void emitAccessorRefresh(CodeEmitter e, Label l0) {
    e.dup();
    e.ifNonNull(l0);
    e.pop();
    e.visitMethodInsn(184, this.className, "__jr_update__", "()V");
    e.visitFieldInsn(178, this.className, "__JR_ACCESSOR__", new StringBuffer().append("L").append(this.accessorName).append(";").toString());
  }

  private void emitCheckedAccessor(CodeEmitter e) {
    emitAccessorLoad(e);
    Label l0 = new Label();
    emitAccessorRefresh(e, l0);
    e.visitLabel(l0);
  }

  /**
   * Emits a prologue into an existing body. When instrumentChecks is set, it calls
   * __jr_check__(true), and a non-null result re-invokes name/desc on this class with the same
   * arguments (invokespecial, or invokestatic when the 0x8 static bit is set) and returns; a null
   * result falls through to l0 and the original code.
   */
  protected void emitDelegatingCall(MethodVisitor mv, int access, String name, String desc) {
    if (!this.instrumentChecks) return;
    
    CodeEmitter e = new CodeEmitter(mv, access, name, desc);
    
    Label l0 = new Label();
    emitConditionalJump(mv, 65532);
    
    emitCheckCall(mv);
    e.visitJumpInsn(198, l0);
    emitConditionalJump(mv, 65531);
    if ((access & 8) == 0) {
      e.loadThis();
    }

    e.loadArgs();
    e.visitMethodInsn((access & 8) == 0 ? 183 : 184, this.className, name, desc);
    e.returnValue();
    e.visitLabel(l0);
  }

  /**
   * Leaves the accessor on the stack: a plain read of __JR_ACCESSOR__ without checks, or with them
   * the result of __jr_check__(), which may first run a reload check.
   */
  private void emitAccessorLoad(MethodVisitor mv) {
    if (!this.instrumentChecks) {
      mv.visitFieldInsn(178, this.className, "__JR_ACCESSOR__",
               new StringBuffer().append("L").append(this.accessorName).append(";").toString());
    }
    else {
      emitConditionalJump(mv, 65532);
      mv.visitMethodInsn(184, this.className, "__jr_check__",
               new StringBuffer().append("()L").append(this.accessorName).append(";").toString());
    }
  }

  private void emitCheckCall(MethodVisitor mv) {
    emitCheckWithFlag(mv, true);
  }

  /**
   * Without checks, pushes null so a following IFNULL always takes the ordinary path; with checks,
   * pushes the flag as ICONST_1 or ICONST_0 and calls __jr_check__(Z).
   */
  private void emitCheckWithFlag(MethodVisitor mv, boolean initialize) {
    if (!this.instrumentChecks) {
      mv.visitInsn(1);
    }
    else {
      emitConditionalJump(mv, 65532);
      mv.visitInsn(initialize ? 4 : 3);
      mv.visitMethodInsn(184, this.className, "__jr_check__",
               new StringBuffer().append("(Z)L").append(this.accessorName).append(";").toString());
    }
  }

  /**
   * Static __jr_check__() that returns __JR_ACCESSOR__ at once when the counter in
   * checkCounterClass equals this class's copy. Otherwise it copies the counter, calls checkReload
   * when a class manager is set, and then returns the accessor. For example, a counter of 7
   * against a stored 6 gives one checkReload, and later calls see 7 and 7 until the counter moves
   * again.
   */
  private void addCheckMethod() {
    MethodVisitor mv =
      this.cv.visitMethod(4108,
               "__jr_check__",
               new StringBuffer().append("()L").append(this.accessorName).append(";").toString(),
               null, null);
    mv.visitCode();

    Label end1 = new Label();

    mv.visitFieldInsn(178, TypeDescriptor.getInternalName(checkCounterClass == null ? (checkCounterClass = classForName("com.talnolio.javarebel.nW")) : checkCounterClass), "counter", "I");
    mv.visitFieldInsn(178, this.className, "_JR_CHECK_COUNTER_", "I");
    mv.visitJumpInsn(159, end1);
    
    emitConditionalJump(mv, 50001);
    
    mv.visitFieldInsn(178, TypeDescriptor.getInternalName(checkCounterClass == null ? (checkCounterClass = classForName("com.talnolio.javarebel.nW")) : checkCounterClass), "counter", "I");
    // The copy is stored before checkReload runs, so a check reached again during that call sees
    // equal counters.
    mv.visitFieldInsn(179, this.className, "_JR_CHECK_COUNTER_", "I");

    mv.visitFieldInsn(178, this.className, "__JR_CLASS_MANAGER__", 
                             TypeDescriptor.getDescriptor(classManagerClass == null ? (classManagerClass = classForName("com.talnolio.javarebel.oc")) : classManagerClass));
    // A null manager skips straight to returning the accessor.
    mv.visitJumpInsn(198, end1);
    
    emitConditionalJump(mv, 50002);

    mv.visitFieldInsn(178, this.className, "__JR_CLASS_MANAGER__", 
                             TypeDescriptor.getDescriptor(classManagerClass == null ? (classManagerClass = classForName("com.talnolio.javarebel.oc")) : classManagerClass));
    mv.visitMethodInsn(182, TypeDescriptor.getInternalName(classManagerClass == null ? (classManagerClass = classForName("com.talnolio.javarebel.oc")) : classManagerClass), "checkReload", "()V");
    
    mv.visitLabel(end1);
    mv.visitFieldInsn(178, this.className, "__JR_ACCESSOR__", 
                             new StringBuffer().append("L").append(this.accessorName).append(";").toString());
    mv.visitInsn(176);
    
    mv.visitMaxs(0, 0);
    mv.visitEnd();
  }

  /**
   * Static __jr_check__(Z) that returns the new accessor only when checkReload replaced it, and
   * null otherwise. When the flag is false, the counter comparison is skipped, so the manager is
   * checked even when the counters match.
   */
  private void addCheckMethodWithFlag() {
    MethodVisitor mv =
      this.cv.visitMethod(4108,
               "__jr_check__",
               new StringBuffer().append("(Z)L").append(this.accessorName).append(";").toString(),
               null, null);

    mv.visitCode();

    Label end = new Label();
    Label counterEnd = new Label();
    Label counterReloaded = new Label();
    Label reurnAccessor = new Label();

    mv.visitVarInsn(21, 0);
    mv.visitJumpInsn(153, counterEnd);
    mv.visitFieldInsn(178, TypeDescriptor.getInternalName(checkCounterClass == null ? (checkCounterClass = classForName("com.talnolio.javarebel.nW")) : checkCounterClass), "counter", "I");
    mv.visitFieldInsn(178, this.className, "_JR_CHECK_COUNTER_", "I");
    mv.visitJumpInsn(159, end);

    mv.visitLabel(counterEnd);
    emitConditionalJump(mv, 50001);
    
    mv.visitFieldInsn(178, TypeDescriptor.getInternalName(checkCounterClass == null ? (checkCounterClass = classForName("com.talnolio.javarebel.nW")) : checkCounterClass), "counter", "I");
    mv.visitFieldInsn(179, this.className, "_JR_CHECK_COUNTER_", "I");

    mv.visitFieldInsn(178, this.className, "__JR_CLASS_MANAGER__", 
                             TypeDescriptor.getDescriptor(classManagerClass == null ? (classManagerClass = classForName("com.talnolio.javarebel.oc")) : classManagerClass));
    mv.visitJumpInsn(198, end);
    
    emitConditionalJump(mv, 50002);

    // Under hotswap, the partial-reload flag is pushed below the accessors and is consumed at
    // counterReloaded.
    if (ol.isClassHotswapEnabled()) {
      mv.visitFieldInsn(178, this.className, "__JR_CLASS_MANAGER__", 
                                     TypeDescriptor.getDescriptor(classManagerClass == null ? (classManagerClass = classForName("com.talnolio.javarebel.oc")) : classManagerClass));
      mv.visitMethodInsn(182, TypeDescriptor.getInternalName(classManagerClass == null ? (classManagerClass = classForName("com.talnolio.javarebel.oc")) : classManagerClass), "isPartiallyReloaded", "()Z");
    }

    // The accessor read before checkReload stays on the stack so it can be compared with the one
    // read afterwards.
    mv.visitFieldInsn(178, this.className, "__JR_ACCESSOR__",
                             new StringBuffer().append("L").append(this.accessorName).append(";").toString());

    mv.visitFieldInsn(178, this.className, "__JR_CLASS_MANAGER__",
                             TypeDescriptor.getDescriptor(classManagerClass == null ? (classManagerClass = classForName("com.talnolio.javarebel.oc")) : classManagerClass));
    mv.visitMethodInsn(182, TypeDescriptor.getInternalName(classManagerClass == null ? (classManagerClass = classForName("com.talnolio.javarebel.oc")) : classManagerClass), "checkReload", "()V");
    
    mv.visitFieldInsn(178, this.className, "__JR_ACCESSOR__", 
                             new StringBuffer().append("L").append(this.accessorName).append(";").toString());
    
    // DUP_X1 copies the new accessor below the old one, and IF_ACMPNE compares old with new while
    // leaving that copy. Equal references mean nothing changed, so the leftovers are popped and
    // null is returned.
    mv.visitInsn(90);
    mv.visitJumpInsn(166, counterReloaded);
    
    if (ol.isClassHotswapEnabled()) {
      mv.visitInsn(87);
    }
    mv.visitInsn(87);
    
    mv.visitLabel(end);
    mv.visitInsn(1);
    mv.visitJumpInsn(167, reurnAccessor);
    
    mv.visitLabel(counterReloaded);
    
    if (ol.isClassHotswapEnabled()) {
      // SWAP brings the partial-reload flag to the top; false returns the new accessor, while true
      // drops it and returns null.
      mv.visitInsn(95);
      mv.visitJumpInsn(153, reurnAccessor);
      mv.visitInsn(87);
      mv.visitInsn(1);
    }
    
    mv.visitLabel(reurnAccessor);
    
    mv.visitInsn(176);
    
    mv.visitMaxs(0, 0);
    mv.visitEnd();
  }

  /**
   * Static __jr_update__() that asks the class manager for a new accessor with argument false,
   * casts it to the accessor type and stores it in __JR_ACCESSOR__.
   */
  private void addUpdateMethod() {
    MethodVisitor mv =
      this.cv.visitMethod(4108,
               "__jr_update__", "()V", null, null);
    mv.visitCode();
    emitConditionalJump(mv, 50001);
    
    mv.visitFieldInsn(178, this.className, "__JR_CLASS_MANAGER__", 
                             TypeDescriptor.getDescriptor(classManagerClass == null ? (classManagerClass = classForName("com.talnolio.javarebel.oc")) : classManagerClass));
    mv.visitInsn(3);
    mv.visitMethodInsn(182, TypeDescriptor.getInternalName(classManagerClass == null ? (classManagerClass = classForName("com.talnolio.javarebel.oc")) : classManagerClass), "newAccessor", "(Z)Ljava/lang/Object;");
    mv.visitTypeInsn(192, this.accessorName);
    mv.visitFieldInsn(179, this.className, "__JR_ACCESSOR__",
                             new StringBuffer().append("L").append(this.accessorName).append(";").toString());
    mv.visitInsn(177);
    
    mv.visitMaxs(0, 0);
    mv.visitEnd();
  }

  /**
   * Emits the replacement static <clinit>. For an interface whose own initializer was already kept
   * and wrapped, nothing is added.
   */
  protected void addStaticInit() {
    if ((this.clinitVisited) && (this.isInterface)) {
      return;
    }

    // A class without its own initializer lets the dispatcher emit one, since the new <clinit>
    // below always calls __rebel_clinit.
    if ((!this.clinitVisited) && (!this.isInterface)) {
      notifyDispatcher();
    }

    CodeEmitter e = new CodeEmitter(8, new MethodDescriptor("<clinit>",
            "()V"), null, null, this.cv);

    e.visitCode();
    emitStaticInit(e);
    // For classes, initClass runs only after emitStaticInit has stored the manager and a first
    // accessor, and the original initializer code runs last.
    if (!this.isInterface) {
      emitClassManagerInit(e);
      e.visitMethodInsn(184, this.className, "__rebel_clinit", "()V");
    }
    e.returnValue();
    e.visitMaxs(0, 0);
    e.visitEnd();
  }

  private void notifyDispatcher() {
    this.getDispatcher().emitClinit();
  }

  private MethodVisitor visitMethodWrapped(int access, String name, String desc, String signature, String[] exceptions) {
    return new ConditionalClassVisitor(super.visitMethod(access, name, desc, signature, exceptions),
            true, new MethodHookWrapper(this), null);
  }

  /**
   * Sets clinitVisited. Interfaces keep the method under its own name, while classes have it woven
   * by the dispatcher as public static __rebel_clinit (access 9), the method the generated
   * <clinit> calls; the incoming access and name are not used on that path.
   */
  protected MethodVisitor visitOrDelegateMethod(int access, String name, String desc, String signature, String[] exceptions) {
    this.clinitVisited = true;
    
    if (this.isInterface) {
      return visitMethodWrapped(access, name, desc, signature, exceptions);
    }
    return getDispatcher().visitClinitMethod(9, "__rebel_clinit", desc, signature, exceptions);
  }

  /**
   * First stores a new instance of the type in reloadTriggerClass into __JR_STATIC_FIELDS__.
   * Interfaces then get their class manager by dotted class name and call initClass on it, while
   * classes copy the check counter, store the manager in __JR_CLASS_MANAGER__ and create their
   * first accessor.
   */
  private void emitStaticInit(MethodVisitor mv) {
    mv.visitTypeInsn(187, TypeDescriptor.getInternalName(reloadTriggerClass == null ? (reloadTriggerClass = classForName("com.talnolio.javarebel.nX")) : reloadTriggerClass));
    mv.visitInsn(89);
    mv.visitMethodInsn(183, TypeDescriptor.getInternalName(reloadTriggerClass == null ? (reloadTriggerClass = classForName("com.talnolio.javarebel.nX")) : reloadTriggerClass), "<init>", "()V");
    
    mv.visitFieldInsn(179, this.className, "__JR_STATIC_FIELDS__", FIELDS_HOLDER_DESCRIPTOR);
    
    if ((0x200 & getAccessFlags()) != 0) {
      BytecodeHelper2.emitRuntimeLoad(mv, this.classLoaderProvider);

      mv.visitLdcInsn(this.className.replace('/', '.'));
      mv.visitMethodInsn(182, TypeDescriptor.getInternalName(classManagerFactoryClass == null ? (classManagerFactoryClass = classForName("com.talnolio.javarebel.oz")) : classManagerFactoryClass), 
                               "getClassManager", 
                               new StringBuffer().append("(Ljava/lang/String;)").append(TypeDescriptor.getDescriptor(classManagerClass == null ? (classManagerClass = classForName("com.talnolio.javarebel.oc")) : classManagerClass)).toString());
      mv.visitInsn(89);
      mv.visitMethodInsn(182, TypeDescriptor.getInternalName(classManagerClass == null ? (classManagerClass = classForName("com.talnolio.javarebel.oc")) : classManagerClass), "initClass", "()V");
    } else {
      // Copying the counter first means the first __jr_check__() call finds equal counters and
      // does not call checkReload until the counter changes.
      mv.visitFieldInsn(178, TypeDescriptor.getInternalName(checkCounterClass == null ? (checkCounterClass = classForName("com.talnolio.javarebel.nW")) : checkCounterClass), "counter", "I");
      mv.visitFieldInsn(179, this.className, "_JR_CHECK_COUNTER_", "I");
      
      emitConditionalJump(mv, 50001);
      
      BytecodeHelper2.emitRuntimeLoad(mv, this.classLoaderProvider);
      
      emitConditionalJump(mv, 50002);
      
      mv.visitLdcInsn(this.className.replace('/', '.'));
      mv.visitMethodInsn(182, TypeDescriptor.getInternalName(classManagerFactoryClass == null ? (classManagerFactoryClass = classForName("com.talnolio.javarebel.oz")) : classManagerFactoryClass), 
                               "getClassManager", 
                               new StringBuffer().append("(Ljava/lang/String;)").append(TypeDescriptor.getDescriptor(classManagerClass == null ? (classManagerClass = classForName("com.talnolio.javarebel.oc")) : classManagerClass)).toString());
      
      mv.visitInsn(89);
      mv.visitFieldInsn(179, this.className, "__JR_CLASS_MANAGER__", 
                               TypeDescriptor.getDescriptor(classManagerClass == null ? (classManagerClass = classForName("com.talnolio.javarebel.oc")) : classManagerClass));
      
      emitConditionalJump(mv, 50003);

      // newAccessor gets true here, while __jr_update__ passes false.
      mv.visitInsn(4);
      mv.visitMethodInsn(182, TypeDescriptor.getInternalName(classManagerClass == null ? (classManagerClass = classForName("com.talnolio.javarebel.oc")) : classManagerClass), "newAccessor", "(Z)Ljava/lang/Object;");
      mv.visitTypeInsn(192, this.accessorName);
      mv.visitFieldInsn(179, this.className, "__JR_ACCESSOR__",
                               new StringBuffer().append("L").append(this.accessorName).append(";").toString());
    }
  }

  private void emitClassManagerInit(MethodVisitor mv) {
    mv.visitFieldInsn(178, this.className, "__JR_CLASS_MANAGER__", 
                             TypeDescriptor.getDescriptor(classManagerClass == null ? (classManagerClass = classForName("com.talnolio.javarebel.oc")) : classManagerClass));
    mv.visitMethodInsn(182, TypeDescriptor.getInternalName(classManagerClass == null ? (classManagerClass = classForName("com.talnolio.javarebel.oc")) : classManagerClass), "initClass", "()V");
  }

  /**
   * This method, emitStub and visitDelegated are thin forwarders to the weaver chosen in the
   * constructor.
   */
  protected MethodVisitor createMethodVisitor(int mopts, int gopts, String name, String desc, String sig, String[] exceptions) {
    return getDispatcher().createMethodBody(mopts, gopts, name, desc, sig, exceptions);
  }

  protected void emitStub(int access, String name, String desc) {
    getDispatcher().emitStub(access, name, desc);
  }

  /**
   * Emits a body that forwards to the superclass. Instance methods in declaredMethods use
   * invokespecial; otherwise, with superclass selectors, the call goes through __jr_selector__
   * with MemberNames.selectorId(name, desc) and a boxed argument array, and the result is cast
   * back. Failing both, it throws NoSuchMethodError, and static methods skip the declaredMethods
   * test and use __jr_static_selector__.
   */
  protected void emitInvoke(CodeEmitter e, int access, String name, String desc) {
    if ((access & 8) == 0) {
      if (this.declaredMethods.contains(new MemberDescriptor(name, desc))) {
        e.loadThis();
        e.loadArgs();
        e.visitMethodInsn(183, getSuperName(), name, desc);
        e.returnValue();
      } else if (this.usesSelectors) {
        e.loadThis();
        e.push(MemberNames.selectorId(name, desc));
        e.loadArgArray();
        e.visitMethodInsn(183, getSuperName(), "__jr_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;");
        BytecodeHelper2.emitCastToReturnType(e, this.classLoaderProvider, desc);
        e.returnValue();
      } else {
        e.newInstance(TypeDescriptor.getType(noSuchMethodErrorClass == null ? (noSuchMethodErrorClass = classForName("java.lang.NoSuchMethodError")) : noSuchMethodErrorClass));
        e.dup();
        // The message is class, dot, name and descriptor: run with ()V in a/B gives a/B.run()V.
        e.push(new StringBuffer().append(this.className).append('.').append(name).append(desc).toString());
        e.invokeConstructor(TypeDescriptor.getType(noSuchMethodErrorClass == null ? (noSuchMethodErrorClass = classForName("java.lang.NoSuchMethodError")) : noSuchMethodErrorClass), 
                        MethodDescriptor.getMethod("void <init>(String)"));
        e.throwException();
      }
    } else {
      if (this.usesSelectors) {
        e.push(MemberNames.selectorId(name, desc));
        e.loadArgArray();
        e.visitMethodInsn(184, getSuperName(), "__jr_static_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;");
        BytecodeHelper2.emitCastToReturnType(e, this.classLoaderProvider, desc);
        e.returnValue();
      } else {
        e.newInstance(TypeDescriptor.getType(noSuchMethodErrorClass == null ? (noSuchMethodErrorClass = classForName("java.lang.NoSuchMethodError")) : noSuchMethodErrorClass));
        e.dup();
        e.push(new StringBuffer().append(this.className).append('.').append(name).append(desc).toString());
        e.invokeConstructor(TypeDescriptor.getType(noSuchMethodErrorClass == null ? (noSuchMethodErrorClass = classForName("java.lang.NoSuchMethodError")) : noSuchMethodErrorClass), 
                        MethodDescriptor.getMethod("void <init>(String)"));
        e.throwException();
      }
    }
  }

  protected MethodVisitor visitDelegated(int access, String name, String desc, String signature, String[] exceptions) {
    return getDispatcher().visitPlainMethod(access, name, desc, signature, exceptions);
  }

  /**
   * Protected synthetic constructor (4100) whose descriptor is the superclass one with the marker
   * type added by SignatureUtils.prependClassToDescriptor; it loads this and types.length
   * arguments from index 0 and calls the superclass constructor with the original descriptor.
   */
  private void addConstructor(String superName, MemberDescriptor method) {
    String desc = method.getDescriptor();
    TypeDescriptor[] types = TypeDescriptor.getArgumentTypes(desc);
    String newDesc =
      SignatureUtils.prependClassToDescriptor(TypeDescriptor.getType(constructorMarkerClass == null ? (constructorMarkerClass = classForName("com.talnolio.javarebel.nY")) : constructorMarkerClass), desc);

    CodeEmitter c =
      new CodeEmitter(4100,
              new MethodDescriptor("<init>",
                      newDesc),
              null, null, this.cv);

    c.visitCode();
    emitConditionalJump(c, 50001);
    
    c.loadThis();
    c.loadArgs(0, types.length);
    c.visitMethodInsn(183, superName, "<init>", desc);
    c.returnValue();
    c.endMethod();
  }

  /**
   * Protected synthetic method (4100) named by VersionedNames.methodAccessorName, with the
   * inherited descriptor; invokespecial makes it run the superclass code even when this class
   * overrides the method.
   */
  private void addDelegateMethod(String superName, MemberDescriptor method) {
    MethodDescriptor promotedDescriptor =
      new MethodDescriptor(VersionedNames.methodAccessorName(method.getName(), method.getDescriptor(), this.className),
              method.getDescriptor());

    CodeEmitter m =
      new CodeEmitter(4100, promotedDescriptor, null, null, this.cv);

    m.visitCode();
    emitConditionalJump(m, 50001);
    
    m.loadThis();
    m.loadArgs();
    m.visitMethodInsn(183, superName, method.getName(), method.getDescriptor());
    m.returnValue();
    m.endMethod();
  }

  // Places a new label and tags it with the given synthetic line number
  protected void emitConditionalJump(MethodVisitor mv, int opcode) {
    Label l0 = new Label();
    mv.visitLabel(l0);
    mv.visitLineNumber(opcode, l0);
  }

  /**
   * Turns a missing class into NoClassDefFoundError carrying the original cause, so the lazy
   * caches below can be filled inside expressions without checked exceptions.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }

  /**
   * Static bridges through which other classes reach private helpers of this visitor; every
   * getVisitor variant returns the same delegate cv.
   */
  static void delegateEmitStaticInit(BaseProxyClassVisitor inst, MethodVisitor mv) {
    inst.emitStaticInit(mv);
  }
  static ClassVisitor getVisitorOne(BaseProxyClassVisitor inst) {
    return inst.cv;
  }
  static void delegateEmitAccessor(BaseProxyClassVisitor inst, MethodVisitor mv) {
    inst.emitAccessorLoad(mv);
  }
  static ClassVisitor getVisitorTwo(BaseProxyClassVisitor inst) {
    return inst.cv;
  }
  static ClassVisitor getVisitorThree(BaseProxyClassVisitor inst) {
    return inst.cv;
  }
  static ClassVisitor getVisitorFour(BaseProxyClassVisitor inst) {
    return inst.cv;
  }
  static ClassVisitor getVisitorFive(BaseProxyClassVisitor inst) {
    return inst.cv;
  }
  static ClassVisitor getVisitorSix(BaseProxyClassVisitor inst) {
    return inst.cv;
  }
  static ClassVisitor getVisitorSeven(BaseProxyClassVisitor inst) {
    return inst.cv;
  }
  static void delegateEmitDispatch(BaseProxyClassVisitor inst, CodeEmitter e) {
    inst.emitCheckedAccessor(e);
  }
  static ClassVisitor getVisitorEight(BaseProxyClassVisitor inst) {
    return inst.cv;
  }
  static ClassVisitor getVisitorNine(BaseProxyClassVisitor inst) {
    return inst.cv;
  }
  static ClassVisitor getVisitorTen(BaseProxyClassVisitor inst) {
    return inst.cv;
  }
  static ClassVisitor getVisitorEleven(BaseProxyClassVisitor inst) {
    return inst.cv;
  }
  static ClassVisitor getVisitorTwelve(BaseProxyClassVisitor inst) {
    return inst.cv;
  }
  static ClassVisitor getVisitorThirteen(BaseProxyClassVisitor inst) {
    return inst.cv;
  }
  /**
   * Class caches filled on first use by the x == null ? (x = classForName(...)) : x expressions;
   * each stays null until code that needs it runs.
   */
  static Class proxyBaseClass;
  static Class classManagerClass;
  static Class constructorMarkerClass;
  static Class selectorErrorClass;
  static Class selectorHandlerClass;
  static Class noSuchMethodErrorClass;
  static Class checkCounterClass;
  static Class reloadTriggerClass;
  static Class classManagerFactoryClass;
  static Class rebelClass;

}
