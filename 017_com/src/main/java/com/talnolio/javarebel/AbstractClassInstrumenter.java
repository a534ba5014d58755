/*
 * Turns a class being loaded into a reloadable proxy form by visiting its header, adding synthetic
 * bookkeeping fields and generating helper methods around the class's own members. visit checks
 * the class name and records the version, access flags and superclass. It then loads the
 * superclass and interfaces through the LoaderContext's class loader and, from their members,
 * emits super-calling delegates, protected-field accessors and, in some modes, marker
 * constructors, followed by the accessor check, update, selector and getter methods; interfaces
 * get a shorter set and return early. Flags set in visit (isInterface, hasInheritedDefaults,
 * hasDefaultMethodsFlag, hasDefaultMethods) steer the later generators, emitInvocation and
 * generateStaticInitializer, so visit must run before them. Subclasses supply the
 * MethodProxyStrategy that builds what newMethod, newMethodEntry and createInit request, and
 * visitEnd adds a constructor under full capability.
 */
package com.talnolio.javarebel;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Common functionality for generating proxy classes
 */
public abstract class AbstractClassInstrumenter extends ClassAdapter implements ReservedNames, Opcodes {
  /**
   * Supplies the class loader used to resolve the superclass, interfaces and members; its
   * getName() also names the class whose static REBEL_RUNTIME field emitStaticFieldInit reads.
   */
  private final LoaderContext classLoaderProvider;
  /**
   * When false, emitCheckAccessor reads __JR_ACCESSOR__ directly instead of calling __jr_check__,
   * emitCheckAccessorWithFlag pushes null, and emitSuperInvocation emits nothing.
   */
  private final boolean emitBodies;
  /**
   * Superclass loaded in visit from superName; it stays null until then, and isModularLoader walks
   * its superclass chain.
   */
  Class targetClass;
  /**
   * Set from the ACC_INTERFACE bit in visit; it makes emitFieldLoad and emitFieldStore go through
   * the static holder instead of real static fields, and makes the check methods public instead of
   * protected.
   */
  protected boolean isInterface;
  /**
   * Set by createInit when the class's own static initializer is visited;
   * generateStaticInitializer then skips the stub for classes and emits nothing for interfaces.
   */
  protected boolean clinitGenerated;
  protected final String internalName;
  protected final String packageName;
  /**
   * Type of __JR_ACCESSOR__ and owner of the accessor selector calls: the RebelSelectors interface
   * under full capability, otherwise the name RebelNames.markIndexed derives from internalName.
   */
  protected final String accessorName;
  /**
   * Superclass internal name from visit, defaulted to java/lang/Object when the class file gives
   * none; it is the target of the INVOKESPECIAL and INVOKESTATIC fallbacks.
   */
  private String superName;
  /**
   * Raw access flags from visit; emitStaticFieldInit tests the interface bit here.
   */
  private int classAccess;
  /**
   * Class file version from visit; it decides between an LDC class constant and a cached
   * Class.forName, and whether an interface gets method bodies.
   */
  protected int classVersion;
  
  /**
   * Visible methods collected from the superclass hierarchy only; emitInvocation calls super
   * directly for an instance method found here. It is empty until visit and stays empty for
   * interfaces.
   */
  private Set hasDefaultMethods = new HashSet();
  /**
   * Non-final methods among all visible superclass and interface methods, replaced in visit; it
   * stays empty for interfaces.
   */
  protected Set cachedMembers = new HashSet();
  /**
   * True when ClassScanner reports an instrumented class in the superclass's hierarchy; it enables
   * the fallbacks to the superclass's selectors.
   */
  private boolean hasInheritedDefaults;
  /**
   * Result of ClassScanner.hasDefaultMethod over both hierarchies; it enables the
   * getAccessorForDefaultMethod lookup in generateSelector and emitInvocation.
   */
  private boolean hasDefaultMethodsFlag = false;
  
  /**
   * Created once in the constructor and reset at the end of visit; it receives the method, field
   * and stub requests that newMethod, newField, createInit, newMethodEntry and emitClinitStub
   * forward.
   */
  private final MethodProxyStrategy methodGenerator;

  private static final RebelLogger log = RebelLogger.getInstance("Core");

  /**
   * internalName must be in slash form; packageName is taken from its dotted form.
   * createMethodGenerator runs as the last step here, so a subclass override runs before that
   * subclass's own field initializers and sees those fields at their default values.
   */
  public AbstractClassInstrumenter(ClassVisitor visitor, String internalName, LoaderContext loaderContext, boolean emitBodies) {
    super(visitor);
    this.internalName = internalName;
    this.packageName = RebelJarUtil.getPackageName(internalName.replace('/','.'));
    this.accessorName = JvmCapabilities.isFullCapabilityAvailable() ? TypeDescriptor.getInternalName(RebelSelectors.class) : RebelNames.markIndexed(internalName);
    this.classLoaderProvider = loaderContext;
    this.emitBodies = emitBodies;
    this.methodGenerator = createMethodGenerator();
  }

  /**
   * Both flags are assigned only during visit for non-interface classes, so this returns false
   * before visit and for interfaces.
   */
  protected boolean requiresSelectorGeneration() {
    return hasInheritedDefaults || hasDefaultMethodsFlag;
  }

  private String getSuperName()
  {
    return superName;
  }

  private int getClassAccess()
  {
    return classAccess;
  }

  /**
   * Called once, from the constructor; the result is kept in methodGenerator.
   */
  protected abstract MethodProxyStrategy createMethodGenerator();

  /**
   * The order is fixed: the header and synthetic fields first, then the hierarchy scan and
   * delegates, then the generated methods that read the flags the scan sets. A type that cannot be
   * loaded ends visit with one of the Rebel exception types caught below.
   */
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    // The visited name must equal the name given to the constructor; a mismatch throws
    // ClassNameMismatchException before anything reaches the next visitor.
    if (!internalName.equals(name)) {
      throw new ClassNameMismatchException(internalName, name);
    }

    // The finally block stops the timer on every exit, including the early interface return and
    // thrown exceptions.
    PerfTimer t = PerfTimer.createStopWatch("BaseProxyClassVisitor");
    try {
      // Only a class file without a superclass, such as java/lang/Object itself, has a null
      // superName here; the default gives loadClass and the super calls a name.
      if (superName == null) {
        superName = "java/lang/Object";
      }

      // 0x200 is ACC_INTERFACE; the same bit is tested again below from the access argument.
      isInterface = (0x200 & access) != 0;
      classVersion = version;
      this.superName = superName;
      classAccess = access;

      super.visit(version, access, name, signature, superName, interfaces);
      // 4121 is public static final synthetic; every class and interface gets this holder field,
      // which emitStaticFieldInit fills with an ObjectFieldStore.
      cv.visitField(4121, "__JR_STATIC_FIELDS__", RETURN_TYPE_DESC, null, null);
      // Interfaces stop here without the class-only fields or the hierarchy scan. Before Java 8 an
      // interface can hold no method bodies, so only an abstract __jr_selector__ is declared (5121
      // is public abstract synthetic); from Java 8 on it gets the class manager field, the check
      // and update methods and the selectors.
      if ((0x200 & access) != 0) {
        if (!ClassVersionCheck.isJava8OrLater(classVersion)) {
          super.visitMethod(5121, "__jr_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;", null, null);
        } else {
          cv.visitField(4121, "__JR_CLASS_MANAGER__", TypeDescriptor.getDescriptor(ClassManager.class), null, null);
          generateCheckMethod();
          generateUpdateMethod();
          generateInternalSelector();
          generateSelector();
          generateStaticSelector();
          if (JvmCapabilities.isFullCapabilityAvailable()) {
            generateCheckMethodWithFlag();
          }
        }
        
        return;
      }
      // 4225 is public transient synthetic: a per-instance field, filled lazily by the method that
      // generateFieldsMethod emits.
      cv.visitField(
        4225,
        "__JR_FIELDS__", RETURN_TYPE_DESC,
        null, null
      );
      // 4170 is private static volatile synthetic, used for the check counter, class manager and
      // accessor fields that the __jr_check__ methods read and update.
      cv.visitField(
        4170,
        "_JR_CHECK_COUNTER_", "I",
        null, null
      );
      cv.visitField(
        4170,
        "__JR_CLASS_MANAGER__", TypeDescriptor.getDescriptor(ClassManager.class),
        null, null 
      );
      cv.visitField(
        4170,
        "__JR_ACCESSOR__", "L" + accessorName + ";",
        null, null
      );

      if (JvmCapabilities.isHotswapCapable()) {
        addHotswapField();
      }
      
      // Class files older than Java 5 cannot load a class constant with LDC, so
      // generateClassGetter caches the Class in this private static synthetic field instead.
      if (!BytecodeHelper2.isJava5OrLater(classVersion)) {
        cv.visitField(4106, "__JR_CLASS__", "Ljava/lang/Class;", null, null);
      }

      try {
        String targetClassName = superName.replace('/', '.');
        // A loader that returns null instead of throwing is logged, and the null becomes a
        // ClassNotFoundException, which the catch below wraps as RebelClassNotFoundException.
        targetClass = classLoaderProvider.getClassLoader().loadClass(targetClassName);
        if (targetClass == null) {
          log.info("Class loader '{}' returned null for class '{}' while instrumenting '{}'.", new Object[] {
            RebelJarUtil.identityToString(classLoaderProvider.getClassLoader()),
            targetClassName,
            internalName.replace('/', '.')
          });
          throw new ClassNotFoundException(targetClassName);
        }

        // LinkedHashSet keeps the superclass-first order from ClassHierarchies while dropping
        // duplicates.
        Set superHierarchy = new LinkedHashSet(ClassHierarchies.getSuperFirstHierarchy(targetClass));
        Set ifaceHierarchy = new LinkedHashSet();
        if (interfaces != null) {
          for (int i = 0; i < interfaces.length; i++) {
            Class c = classLoaderProvider.getClassLoader().loadClass(interfaces[i].replace('/', '.'));
            if (superHierarchy.contains(c) || ifaceHierarchy.contains(c)) {
              continue;
            }
            ifaceHierarchy.addAll(ClassHierarchies.getSuperFirstHierarchy(c));
          }
          ifaceHierarchy.removeAll(superHierarchy);
        }

        hasInheritedDefaults = ClassScanner.isInstrumentedInHierarchy(targetClass);
        hasDefaultMethodsFlag = ClassScanner.hasDefaultMethod(superHierarchy, ifaceHierarchy);

        // Under a modular loader, the collected methods, constructors and fields are filtered
        // through ClassScanner against a loader before use.
        boolean modularLoader = isModularLoader();
        ResourceLookup2 ll = ClassScanner.newLoaderContext(classLoaderProvider.getClassLoader(), FeatureFlags.isFilterConflictingTypes());
        // hasDefaultMethods keeps only the superclass-hierarchy methods; copying it into a new
        // HashSet lets the interface methods be added without changing that field.
        hasDefaultMethods = ClassScanner.collectVisibleMethods(classLoaderProvider, superHierarchy, packageName, ll);
        Set methods = new HashSet(hasDefaultMethods);
        methods.addAll(ClassScanner.collectVisibleMethods(classLoaderProvider, ifaceHierarchy, packageName, ll));
        if (modularLoader) {
          methods = ClassScanner.filterMissingMethods(classLoaderProvider.getClassLoader(), methods, null, ll);
        }
        // overridables get super-calling delegates below, while cachedMembers keeps the non-final
        // methods; both come from the possibly filtered union.
        Set overridables = ClassScanner.overridableMethods(methods);
        cachedMembers = ClassScanner.notFinalMethods(methods);

        // In fast-boot mode no delegates, marker constructors or field accessors are emitted, but
        // the generated methods after the try still are.
        if (!FeatureFlags.isFastBoot()) {
          // Class.getClassLoader returns null for bootstrap classes, so the system loader is used
          // for filtering in that case.
          ClassLoader vcl = targetClass.getClassLoader();
          if (vcl == null) {
            vcl = RebelJarUtil.getSystemClassLoader();
          }

          // Emit unverifiable delegating constructors
          if (JvmCapabilities.isUnverifiableAvailable() && !JvmCapabilities.isFullCapabilityAvailable()) {
            // This path and generateConstructor in visitEnd exclude each other: marker
            // constructors are emitted only without full capability, the single generated
            // constructor only with it.
            Set ctors = ClassScanner.collectConstructors(classLoaderProvider, targetClass);
            if (modularLoader) {
              ctors = ClassScanner.filterMissingMethods(vcl, ctors, null, ll);
            }
            for (Iterator it = ctors.iterator(); it.hasNext(); ) {
              MethodInfo m = (MethodInfo) it.next();
              String descriptor = m.getDescriptor();
              // skip constructors that already take the marker argument
              if (descriptor.indexOf(RebelMarker.class.getName().replace('.', '/')) == -1) {
                emitConstructorDelegate(superName, m);
              }
            }
          }

          // Emit protected methods delegating
          for (Iterator it = overridables.iterator(); it.hasNext();) {
            // Each overridable method gets a delegate named by RebelNames.makeJrmaName that calls
            // the superclass version; emitDelegate skips names the strategy does not allow.
            MethodInfo m = (MethodInfo) it.next();
            emitDelegate(superName, m);
          }

          // Emit protected fields accessors
          Collection fields = ClassScanner.collectProtectedFields(classLoaderProvider, targetClass);
          if (modularLoader) {
            fields = ClassScanner.filterMissingFields(vcl, fields, ll);
          }
          for (Iterator it = fields.iterator(); it.hasNext();) {
            FieldInfo3 f = (FieldInfo3) it.next();
            generateFieldGetter(f);
            generateFieldSetter(f);
          }
        }
      }
      catch (ClassNotFoundException e) {
        // A ClassNotFoundException from any loadClass above becomes RebelClassNotFoundException,
        // and a plain NoClassDefFoundError becomes RebelNoClassDefException.
        throw new RebelClassNotFoundException(e);
      }
      // already wrapped, rethrow as is
      catch (RebelClassDefNotFoundError e) {
        throw e;
      }
      catch (NoClassDefFoundError e) {
        throw new RebelNoClassDefException(e);
      }

      // These run after the scan because the selectors and fallbacks read hasInheritedDefaults and
      // hasDefaultMethodsFlag; generateSelector calls __jr_internal_selector__ and __JR_CLASS__,
      // both emitted here.
      generateCheckMethod();
      generateUpdateMethod();
      generateFieldsMethod();
      generateStaticFieldsMethod();
      generateClassGetter();
      generateInternalSelector();
      generateSelector();
      generateStaticSelector();

      // The delegate calls the superclass's __jr_selector__, so it is emitted only when visit
      // found an instrumented class in the superclass's hierarchy.
      if (hasInheritedDefaults) {
        generateSelectorDelegate();
      }

      generateDefaultSelector();
      generatePackageSelector();
      generatePackageTopMethod();

      // The (Z) overload of __jr_check__ is what emitSuperInvocation calls through
      // emitAccessorLoad.
      if (JvmCapabilities.isFullCapabilityAvailable()) {
        generateCheckMethodWithFlag();
      }

      // The strategy is reset after all header-time methods are generated, before the class's own
      // methods are visited.
      methodGenerator.reset();
    }
    finally {
      if (t != null) {
        t.stop();
      }
    }
  }

  /**
   * The constructor is added last, only for classes under full capability, before the end of the
   * class is passed on.
   */
  public void visitEnd() {
    if (!isInterface && JvmCapabilities.isFullCapabilityAvailable()) {
      generateConstructor();
    }
    super.visitEnd();
  }

  /**
   * Also true when any class loader along targetClass's superclass chain is modular; while
   * targetClass is still null the loop is skipped, so this is only meaningful after visit has
   * loaded the superclass.
   */
  protected boolean isModularLoader() {
    if (FeatureFlags.isFilteringAnyTypes() || SDKIntegrationImpl.isModularClassLoader(classLoaderProvider.getClassLoader())) {
      return true;
    }

    for (Class klass = targetClass; klass != null; klass = klass.getSuperclass()) {
      if (SDKIntegrationImpl.isModularClassLoader(klass.getClassLoader())) {
        return true;
      }
    }
    return false;
  }

  /**
   * 4122 is private static final synthetic; the field is added only under hotswap capability.
   */
  private void addHotswapField() {
    cv.visitField(4122, "__JR_HOTSWAP__", TypeDescriptor.getDescriptor(boolean.class), null, null);
  }

  /**
   * Emits a public synchronized synthetic instance method (4129) that lazily creates this
   * instance's __JR_FIELDS__ and returns it; the synchronized flag makes the null test and the
   * initialization run under the instance's monitor.
   */
  private void generateFieldsMethod() {
    CodeEmitter code = new CodeEmitter(4129, new MethodDescriptor(RebelNames.makeFieldsHolder(internalName), NO_ARG_METHOD_DESC), null, null, cv);
    code.visitCode();

    emitLabelJump(code, 65533);

    Label notNull = new Label();
    // try get
    code.visitVarInsn(25, 0);
    // IFNONNULL skips the initialization when the field is already set.
    code.visitFieldInsn(180, internalName, "__JR_FIELDS__", RETURN_TYPE_DESC);
    code.visitJumpInsn(199, notNull);
    // otherwise
    BytecodeHelper2.emitFieldsInit(code, internalName);
    code.visitLabel(notNull);
    // The full frame at notNull lists only this and an empty stack, so emitFieldsInit must leave
    // the stack as it found it.
    Object[] frame = BytecodeHelper2.frameLocals(internalName, 0, NO_ARG_METHOD_DESC, new String[0]);
    code.visitFrame(-1, frame.length, frame, 0, FrameArgs.EMPTY_ARGS);
    code.visitVarInsn(25, 0);
    code.visitFieldInsn(180, internalName, "__JR_FIELDS__", RETURN_TYPE_DESC);
    code.returnValue();
    code.visitMaxs(0, 0);
    code.visitEnd();
  }

  /**
   * Emits a public static synthetic method that runs the accessor check, discards the accessor,
   * and returns the static holder field.
   */
  private void generateStaticFieldsMethod() {
    CodeEmitter code = new CodeEmitter(4105, new MethodDescriptor("__JR_STATIC_FIELDS__", NO_ARG_METHOD_DESC_ALT), null, null, cv);
    code.visitCode();
    emitLabelJump(code, 50001);
    // When bodies are emitted, only the reload check inside __jr_check__ matters here, so the
    // accessor it returns is popped.
    emitCheckAccessor(code);
    code.pop();
    code.visitFieldInsn(178, internalName, "__JR_STATIC_FIELDS__", RETURN_TYPE_DESC);
    code.returnValue();
    code.visitMaxs(0, 0);
    code.visitEnd();
  }

  /**
   * Emits a public static synthetic getter for this class's Class object.
   */
  private void generateClassGetter() {
    CodeEmitter code = new CodeEmitter(4105, new MethodDescriptor("__JR_CLASS__", "()Ljava/lang/Class;"), null, null, cv);
    code.visitCode();
    emitLabelJump(code, 50001);
    
    // Java 5 and later class files push the class constant directly with LDC.
    if (BytecodeHelper2.isJava5OrLater(classVersion)) {
      code.visitLdcInsn((Object) TypeDescriptor.getType("L" + internalName + ";"));
    }
    else {
      Label notNull = new Label();
      // For older versions, GETSTATIC, DUP and IFNONNULL return the cached value; on null the copy
      // is popped, Class.forName loads the class, and DUP plus PUTSTATIC caches it before the
      // remaining copy is returned.
      code.visitFieldInsn(178, internalName, "__JR_CLASS__", "Ljava/lang/Class;");
      code.visitInsn(89);
      code.visitJumpInsn(199, notNull);
      code.visitInsn(87);
    
      BytecodeHelper2.emitClassForName(code, internalName.replace('/','.'));
    
      code.visitInsn(89);
      code.visitFieldInsn(179, internalName, "__JR_CLASS__", "Ljava/lang/Class;");
      code.visitLabel(notNull);
    }
    code.returnValue();
    code.visitMaxs(0, 0);
    code.visitEnd();
  }

  /**
   * Emits a package-private synthetic instance method that returns whatever emitJrClassCall
   * pushes.
   */
  private void generatePackageTopMethod() {
    CodeEmitter code = new CodeEmitter(4096, new MethodDescriptor("__jr_get_package_top__", "()Ljava/lang/Class;"), null, null, cv);
    code.visitCode();
    emitLabelJump(code, 50001);
    BytecodeHelper2.emitJrClassCall(code, internalName);
    code.returnValue();
    code.visitMaxs(0, 0);
    code.visitEnd();
  }

  /**
   * Emits a public instance getter using GETFIELD (180) on the declaring superclass; the name
   * comes from the field's name, descriptor and this class, and the descriptor is "()" plus the
   * field type, e.g. "()I" for an int field.
   */
  private void generateFieldGetter(FieldInfo3 field) {
    String owner = field.owner.getName().replace('.', '/');
    MethodDescriptor method = new MethodDescriptor(RebelNames.makeJrGetName(field.name, field.descriptor, internalName), "()" + field.descriptor);
    emitForwarder(owner, field.name, field.descriptor, method, 180);
  }

  /**
   * Setter counterpart using PUTFIELD (181): the descriptor is "(" + type + ")V", e.g. "(I)V", so
   * loadArgs pushes the new value after this.
   */
  private void generateFieldSetter(FieldInfo3 field) {
    String owner = field.owner.getName().replace('.', '/');
    MethodDescriptor method = new MethodDescriptor(RebelNames.makeJrSetName(field.name, field.descriptor, internalName), "(" + field.descriptor + ")V");
    emitForwarder(owner, field.name, field.descriptor, method, 181);
  }

  /**
   * storeOpcode is GETFIELD for getters and PUTFIELD for setters; with no parameters loadArgs
   * pushes nothing, so one body shape serves both. Methods the strategy rejects are not emitted.
   */
  private void emitForwarder(String owner, String name, String descriptor, MethodDescriptor method, int storeOpcode) {
    if (!methodGenerator.isAllowed(method.getName(), method.getDescriptor())) return;
    CodeEmitter code = new CodeEmitter(4097, method, null, null, cv);
    code.visitCode();
    emitLabelJump(code, 50001);
    code.loadThis();
    code.loadArgs();
    code.visitFieldInsn(storeOpcode, owner, name, descriptor);
    code.returnValue();
    code.visitMaxs(0, 0);
    code.visitEnd();
  }

  /**
   * Emits a public synthetic <init> with CONSTRUCTOR_DESC whose body ends by throwing the
   * NoSuchMethodError returned by ReloadableMethods.resolveSelectorError.
   */
  protected void generateConstructor() {
    int access = 4097;
    String name = "<init>";
    String descriptor = CONSTRUCTOR_DESC;
    final CodeEmitter code = new CodeEmitter(access, new MethodDescriptor(name, descriptor), null, null, cv);
    code.visitCode();
    // The conditional accessor dispatch from emitSuperInvocation is left out only when constructor
    // dispatch is skipped and the class version has constructor checks.
    if (!JvmCapabilities.isConstructorDispatchSkipped() || !AccessFlags.hasConstructorChecks(classVersion)) {
      emitSuperInvocation(code, access, name, descriptor);
    }
    emitLabelJump(code, 65533);
    code.visitLdcInsn(internalName);
    code.loadArg(1);
    code.invokeStatic(TypeDescriptor.getType(ReloadableMethods.class),
        MethodDescriptor.getMethod("NoSuchMethodError resolveSelectorError(String, int)")
    );
    code.throwException();
    code.endMethod();
  }

  /**
   * Emits a public synthetic instance method, named by RebelNames.makeSuperSelector, that forwards
   * its index and argument array to the superclass's __jr_selector__.
   */
  private void generateSelectorDelegate() {
    int access = 4097;
    MethodDescriptor method = new MethodDescriptor(RebelNames.makeSuperSelector(internalName), "(I[Ljava/lang/Object;)Ljava/lang/Object;");
    final CodeEmitter code = new CodeEmitter(access, method, null, null, cv);
    code.visitCode();
    emitLabelJump(code, 65531);
    code.loadThis();
    code.loadArgs();
    // INVOKESPECIAL binds to the superclass implementation, so an override of __jr_selector__ in
    // this class is not called.
    code.visitMethodInsn(183, getSuperName(), "__jr_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;", false);
    emitLabelJump(code, 65533);
    code.returnValue();
    code.visitMaxs(0, 0);
    code.visitEnd();
  }

  /**
   * Emits the public static synthetic __jr_static_selector__: it obtains the accessor and calls
   * the accessor's own static selector with the index and arguments; on RebelException2 it either
   * tries the superclass's static selector or throws from resolveSelectorError.
   */
  private void generateStaticSelector() {
    int access = 4105;
    MethodDescriptor method = new MethodDescriptor("__jr_static_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;");
    final CodeEmitter code = new CodeEmitter(access, method, null, null, cv);

    code.visitCode();
    emitLabelJump(code, 50001);
    // Frame flag 8 marks a static method, so the frame locals hold only the int and the Object[]
    // arguments.
    emitSelectorCall(code, 8);

    // call the accessor's selector, falling back if it throws
    emitLabelJump(code, 65531);
    // The accessor left by emitSelectorCall is the receiver, followed by the index and the
    // argument array.
    code.loadArgs();
    Label tryStart = new Label();
    Label tryEnd = new Label();
    Label catchBlock = new Label();
    code.visitTryCatchBlock(tryStart, tryEnd, catchBlock, TypeDescriptor.getInternalName(RebelException2.class));
    code.visitLabel(tryStart);
    code.visitMethodInsn(185, accessorName, "__jr_static_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;", true);
    code.visitLabel(tryEnd);
    code.visitJumpInsn(65533, tryEnd);
    code.returnValue();

    // exception in an accessor
    code.visitLabel(catchBlock);
    Object[] frames = BytecodeHelper2.frameLocals(internalName, 8, "(I[Ljava/lang/Object;)Ljava/lang/Object;", new String[0]);
    // At the handler the stack holds only the caught RebelException2, which the pop below
    // discards.
    code.visitFrame(-1, frames.length, frames, 1, new Object[]{TypeDescriptor.getInternalName(RebelException2.class)});
    code.pop();

    if (hasInheritedDefaults) {
      code.visitJumpInsn(65531, catchBlock);
      code.loadArgs();
      // A static method cannot reach super through INVOKESPECIAL, so the superclass's static
      // selector is called with INVOKESTATIC by owner name.
      code.visitMethodInsn(184, getSuperName(), "__jr_static_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;", false);
      emitLabelJump(code, 65533);
      code.returnValue();
    }
    else {
      emitLabelJump(code, 65533);
      code.visitLdcInsn(internalName);
      code.loadArg(0);
      code.invokeStatic(TypeDescriptor.getType(ReloadableMethods.class),
          MethodDescriptor.getMethod("NoSuchMethodError resolveSelectorError(String, int)")
      );
      code.throwException();
    }

    code.visitMaxs(0, 0);
    code.visitEnd();
  }

  /**
   * Emits the public synthetic instance __jr_internal_selector__, which calls the accessor's
   * __jr_selector__ with the index, this and the argument array.
   */
  private void generateInternalSelector() {
    int access = 4097;
    MethodDescriptor method = new MethodDescriptor("__jr_internal_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;");
    final CodeEmitter code = new CodeEmitter(access, method, null, null, cv);

    code.visitCode();
    emitLabelJump(code, 50001);
    emitSelectorCall(code, 0);
    emitLabelJump(code, 65531);
    // Stack order for the interface call: the accessor left by emitSelectorCall as receiver, then
    // the index, this and the argument array.
    code.loadArg(0);
    code.loadThis();
    code.loadArg(1);

    // Without an instrumented superclass, a RebelException2 from the accessor is left to reach
    // the caller.
    if (!hasInheritedDefaults) {
      code.visitMethodInsn(185, accessorName, "__jr_selector__", "(ILjava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;", true);
      code.returnValue();
    }
    else {
      // call the accessor and fall back to the superclass selector if it throws
      Label tryStart = new Label();
      Label tryEnd = new Label();
      Label catchBlock = new Label();
      // On RebelException2 the handler pops the exception and calls the superclass's
      // __jr_internal_selector__ with INVOKESPECIAL, passing this and the same arguments.
      code.visitTryCatchBlock(tryStart, tryEnd, catchBlock, TypeDescriptor.getInternalName(RebelException2.class));
      code.visitLabel(tryStart);
      code.visitMethodInsn(185, accessorName, "__jr_selector__", "(ILjava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;", true);
      code.visitLabel(tryEnd);
      code.visitJumpInsn(65533, tryEnd);
      code.returnValue();

      // exception in an accessor
      code.visitLabel(catchBlock);
      Object[] frames = BytecodeHelper2.frameLocals(internalName, 0, "(I[Ljava/lang/Object;)Ljava/lang/Object;", new String[0]);
      code.visitFrame(-1, frames.length, frames, 1, new Object[]{TypeDescriptor.getInternalName(RebelException2.class)});
      code.pop();
      code.visitJumpInsn(65531, catchBlock);
      code.loadThis();
      code.loadArgs();
      code.visitMethodInsn(183, getSuperName(), "__jr_internal_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;", false);
      emitLabelJump(code, 65533);
      code.returnValue();
    }

    code.visitMaxs(0, 0);
    code.visitEnd();
  }

  /**
   * Emits the public synthetic instance __jr_selector__: it calls this class's
   * __jr_internal_selector__ non-virtually (INVOKESPECIAL) and returns its result. A
   * RebelException2 leads to the default-method accessor when hasDefaultMethodsFlag is set, and
   * otherwise to the NoSuchMethodError from resolveSelectorError.
   */
  private void generateSelector() {
    MethodDescriptor method = new MethodDescriptor("__jr_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;");
    final CodeEmitter code = new CodeEmitter(4097, method, null, null, cv);

    code.visitCode();
    emitLabelJump(code, 50001);
    code.loadThis();
    code.loadArgs();

    // call internal selector or do fall back to default method invocation in case of exception
    Label tryStart = new Label();
    Label tryEnd = new Label();
    Label catchBlock = new Label();
    code.visitTryCatchBlock(tryStart, tryEnd, catchBlock, TypeDescriptor.getInternalName(RebelException2.class));
    code.visitLabel(tryStart);
    code.visitMethodInsn(183, internalName, "__jr_internal_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;", false);
    code.visitLabel(tryEnd);
    code.visitJumpInsn(65533, tryEnd);
    code.returnValue();

    // exception in an accessor
    code.visitLabel(catchBlock);
    Object[] frameLocals = BytecodeHelper2.frameLocals(internalName, 0, "(I[Ljava/lang/Object;)Ljava/lang/Object;", new String[0]);
    code.visitFrame(-1, frameLocals.length, frameLocals, 1, new Object[]{TypeDescriptor.getInternalName(RebelException2.class)});
    code.pop();

    if (hasDefaultMethodsFlag) {
      // getAccessorForDefaultMethod receives this class's Class object, this, the index and the
      // arguments, and returns a RebelSelectors accessor or null.
      code.visitMethodInsn(184, internalName, "__JR_CLASS__", "()Ljava/lang/Class;", false);
      code.loadThis();
      code.loadArgs();

      // retrieve accessor responsible for default methods of the interface
      code.invokeStatic(
          TypeDescriptor.getType(ReloadableMethods.class),
          MethodDescriptor.getMethod(
              RebelSelectors.class.getName() + " getAccessorForDefaultMethod(Class, Object, int, Object[])"
          )
      );
      
      // if it was retrieved then call proxy from it
      code.dup();
      // IFNULL consumes the duplicate; a null result jumps to noAccessor, where the remaining null
      // is popped before the error path.
      Label noAccessor = new Label();
      code.visitJumpInsn(198, noAccessor);
      
      emitLabelJump(code, 65531);
      code.loadArg(0);
      code.loadThis();
      code.loadArg(1);
      // The found accessor stays below the index, this and the argument array as the receiver of
      // its __jr_selector__.
      code.visitMethodInsn(185, TypeDescriptor.getInternalName(RebelSelectors.class), "__jr_selector__", "(ILjava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;", true);
      emitLabelJump(code, 65533);
      
      code.returnValue();
      
      code.visitLabel(noAccessor);
      code.visitFrame(-1, frameLocals.length, frameLocals, 1, new Object[]{accessorName});
      code.pop();
    }

    // Reached when no fallback returned: the error is built from this class's name and the
    // requested index.
    emitLabelJump(code, 65533);
    code.visitLdcInsn(internalName);
    code.loadArg(0);
    code.invokeStatic(
      TypeDescriptor.getType(ReloadableMethods.class),
      MethodDescriptor.getMethod("NoSuchMethodError resolveSelectorError(String, int)")
    );
    code.throwException();

    code.visitMaxs(0, 0);
    code.visitEnd();
  }

  /**
   * Emits a public synthetic instance selector, named by RebelNames.makePrivateSelector, that
   * calls the accessor's __jr_selector__ with the index, this and the argument array.
   */
  private void generateDefaultSelector() {
    int access = 4097;
    // Unlike the other selectors, this one has no superclass fallback: any RebelException2 ends
    // in resolveSelectorError.
    MethodDescriptor method = new MethodDescriptor(RebelNames.makePrivateSelector(internalName), "(I[Ljava/lang/Object;)Ljava/lang/Object;");
    final CodeEmitter code = new CodeEmitter(access, method, null, null, cv);

    code.visitCode();
    emitLabelJump(code, 50001);
    emitSelectorCall(code, 0);
    code.loadArg(0);
    code.loadThis();
    code.loadArg(1);

    Label tryStart = new Label();
    Label tryEnd = new Label();
    Label catchBlock = new Label();
    code.visitTryCatchBlock(tryStart, tryEnd, catchBlock, TypeDescriptor.getInternalName(RebelException2.class));
    code.visitLabel(tryStart);
    code.visitJumpInsn(65531, tryStart);
    code.visitMethodInsn(185, accessorName, "__jr_selector__", "(ILjava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;", true);
    code.visitLabel(tryEnd);
    code.visitJumpInsn(65533, tryEnd);
    code.returnValue();

    // exception in an accessor
    code.visitLabel(catchBlock);
    Object[] frameLocals = BytecodeHelper2.frameLocals(internalName, 0, "(I[Ljava/lang/Object;)Ljava/lang/Object;", new String[0]);
    code.visitFrame(-1, frameLocals.length, frameLocals, 1, new Object[] { TypeDescriptor.getInternalName(RebelException2.class) });
    code.visitJumpInsn(65533, catchBlock);

    code.pop();
    code.visitLdcInsn(internalName);
    code.loadArg(0);
    code.invokeStatic(
      TypeDescriptor.getType(ReloadableMethods.class),
      MethodDescriptor.getMethod("NoSuchMethodError resolveSelectorError(String, int)")
    );
    code.throwException();

    code.visitMaxs(0, 0);
    code.visitEnd();
  }

  /**
   * Emits the package-private synthetic instance __jr_package_selector__ (4096 has no visibility
   * bit), which is routed to the accessor's __jr_package_selector__.
   */
  private void generatePackageSelector() {
    int access = 4096;
    MethodDescriptor method = new MethodDescriptor("__jr_package_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;");
    final CodeEmitter code = new CodeEmitter(access, method, null, null, cv);

    code.visitCode();
    emitLabelJump(code, 50001);
    emitSelectorCall(code, 0);
    emitLabelJump(code, 65531);
    code.loadArg(0);
    code.loadThis();
    code.loadArg(1);

    Label tryStart = new Label();
    Label tryEnd = new Label();
    Label catchBlock = new Label();
    code.visitTryCatchBlock(tryStart, tryEnd, catchBlock, TypeDescriptor.getInternalName(RebelException2.class));
    code.visitLabel(tryStart);
    code.visitMethodInsn(185, accessorName, "__jr_package_selector__", "(ILjava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;", true);
    code.visitLabel(tryEnd);
    code.visitJumpInsn(65533, tryEnd);
    code.returnValue();

    code.visitLabel(catchBlock);
    Object[] frameLocals = BytecodeHelper2.frameLocals(internalName, 0, "(I[Ljava/lang/Object;)Ljava/lang/Object;", new String[0]);
    code.visitFrame(-1, frameLocals.length, frameLocals, 1, new Object[] { TypeDescriptor.getInternalName(RebelException2.class) });
    code.pop();

    // With an instrumented superclass hierarchy the superclass's package selector is tried through
    // INVOKESPECIAL; otherwise the error from resolveSelectorError is thrown.
    if (hasInheritedDefaults) {
      code.visitJumpInsn(65531, catchBlock);
      code.loadThis();
      code.loadArgs();
      code.visitMethodInsn(183, getSuperName(), "__jr_package_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;", false);
      emitLabelJump(code, 65533);
      code.returnValue();
    }
    else {
      emitLabelJump(code, 65533);
      code.visitLdcInsn(internalName);
      code.loadArg(0);
      code.invokeStatic(
        TypeDescriptor.getType(ReloadableMethods.class),
        MethodDescriptor.getMethod("NoSuchMethodError resolveSelectorError(String, int)")
      );
      code.throwException();
    }

    code.visitMaxs(0, 0);
    code.visitEnd();
  }

  /**
   * Expects the current accessor on the stack and leaves one accessor there on both paths. A
   * non-null value passes straight to end; a null one is popped, the class manager's
   * newAccessor(false) is called, and __JR_ACCESSOR__ is read again, so whatever that call stored
   * there becomes the result.
   */
  private void emitClassManagerInit(final CodeEmitter code, Label end) {
    code.dup();
    code.ifNonNull(end);
    code.pop();
    code.visitFieldInsn(178, internalName, "__JR_CLASS_MANAGER__", TypeDescriptor.getDescriptor(ClassManager.class));
    code.visitInsn(3); // newAccessor(false)
    emitLabelJump(code, 1000);
    code.visitMethodInsn(182, TypeDescriptor.getInternalName(ClassManager.class), "newAccessor", "(Z)V", false);
    emitLabelJump(code, 1001);
    emitFieldLoad(code, "__JR_ACCESSOR__", "L" + accessorName + ";");
    emitLabelJump(code, 1002);
  }

  /**
   * frame is passed to frameLocals as access flags: 0 for the instance selectors (locals this,
   * int, Object[]) and 8 for the static one (int, Object[]). The frame at end declares a single
   * accessor on the stack, which both paths of emitClassManagerInit leave.
   */
  void emitSelectorCall(CodeEmitter code, int frame) {
    emitCheckAccessor(code);

    // if accessor is absent then create it first
    Label end = new Label();
    emitClassManagerInit(code, end);

    code.visitLabel(end);
    Object[] frames = BytecodeHelper2.frameLocals(internalName, frame, "(I[Ljava/lang/Object;)Ljava/lang/Object;", new String[0]);
    code.visitFrame(-1, frames.length, frames, 1, new Object[]{accessorName});
  }

  /**
   * Emits into staticCode a prefix that asks __jr_check__(true) for the accessor. If it is
   * non-null, the prefix calls the same-named method on this class non-virtually and returns its
   * result; a null accessor jumps past this to the following code. Nothing is emitted when bodies
   * are off.
   */
  protected void emitSuperInvocation(MethodVisitor staticCode, int access, String name, String descriptor) {
    if (!emitBodies) return;
    CodeEmitter code = new CodeEmitter(staticCode, access, name, descriptor);
    Label notNull = new Label();
    emitLabelJump(code, 65532);
    emitAccessorLoad(code);
    code.visitJumpInsn(198, notNull);
    emitLabelJump(code, 65531);
    // Bit 8 is ACC_STATIC: static methods use INVOKESTATIC and push no this.
    if ((access & 8) == 0) {
      code.loadThis();
    }
    code.loadArgs();
    code.visitMethodInsn(
      (access & 8) == 0 ? 183 : 184, internalName,
      name, descriptor, false
    );
    code.returnValue();

    code.visitLabel(notNull);
    
    // In a constructor this is still uninitialized here, so local 0 is typed UNINITIALIZED_THIS;
    // the empty stack matches the IFNULL jump, which consumed the accessor.
    Object[] frame = BytecodeHelper2.frameLocals("<init>".equals(name) ? Opcodes.UNINITIALIZED_THIS : internalName, access, descriptor, new String[0]);
    staticCode.visitFrame(-1, frame.length, frame, 0, FrameArgs.EMPTY_ARGS);
    staticCode.visitInsn(0);
  }

  /**
   * Pushes the current accessor: through __jr_check__() when bodies are emitted, otherwise by
   * reading __JR_ACCESSOR__ (through the static holder for interfaces).
   */
  void emitCheckAccessor(MethodVisitor code) {
    if (emitBodies) {
      emitLabelJump(code, 65532);
      code.visitMethodInsn(184, internalName, "__jr_check__", "()L" + accessorName + ";", false);
    } else {
      emitFieldLoad(code, "__JR_ACCESSOR__", "L" + accessorName + ";");
    }
  }

  /**
   * Always passes true, so __jr_check__(Z) compares the counters before checking for a reload.
   */
  private void emitAccessorLoad(CodeEmitter code) {
    emitCheckAccessorWithFlag(code, true);
  }

  /**
   * Pushes ICONST_1 or ICONST_0 as the flag, or ACONST_NULL when bodies are off, so callers that
   * test for null take their null branch.
   */
  private void emitCheckAccessorWithFlag(CodeEmitter code, boolean startup) {
    if (emitBodies) {
      emitLabelJump(code, 65532);
      code.visitInsn(startup ? 4 : 3); // ICONST_1 or ICONST_0
      code.visitMethodInsn(184, internalName, "__jr_check__", "(Z)L" + accessorName + ";", false);
    } else {
      code.visitInsn(1);
    }
  }

  /**
   * Generates the "__jr_check__" method that returns the current accessor.
   * When the global reload counter differs from the class's own counter,
   * the counter is updated and the class manager is asked to check for a reload.
   */
  private void generateCheckMethod() {
    // Protected static synthetic on classes, public on interfaces; the name is shared with the (Z)
    // overload, which differs only by descriptor.
    CodeEmitter code = new CodeEmitter(
      (isInterface ? 1 : 4) | 8 | 0x1000,
      new MethodDescriptor("__jr_check__", "()L" + accessorName + ";"),
      null, null, cv
    );
    code.visitCode();
    emitLabelJump(code, 65533);

    // Without redefinition support a class also runs the static setup here; it is guarded by a
    // null test on __JR_STATIC_FIELDS__, so it does its work only once.
    if (!JvmCapabilities.isRedefinitionAllowed() && !isInterface) {
      emitStaticFieldInit(code);
    }

    Label end = new Label();
    // IF_ICMPEQ takes the fast path when the global ForceCheckCounter.counter equals this class's
    // copy. Example: global 7 and copy 7 return the accessor at once; global 8 and copy 7 store 8
    // in the copy and call checkReload if a class manager exists.
    code.visitFieldInsn(178, TypeDescriptor.getInternalName(ForceCheckCounter.class), "counter", "I");
    emitFieldLoad(code, "_JR_CHECK_COUNTER_", "I");
    code.visitJumpInsn(159, end);

    // update if needed
    emitLabelJump(code, 50001);
    code.visitFieldInsn(178, TypeDescriptor.getInternalName(ForceCheckCounter.class), "counter", "I");
    emitFieldStore(code, "_JR_CHECK_COUNTER_", "I");
    code.visitFieldInsn(178, internalName, "__JR_CLASS_MANAGER__", TypeDescriptor.getDescriptor(ClassManager.class));
    // With no class manager yet there is nothing to check, so the accessor field is returned as it
    // is.
    code.visitJumpInsn(198, end);
    emitLabelJump(code, 50002);
    code.visitFieldInsn(178, internalName, "__JR_CLASS_MANAGER__", TypeDescriptor.getDescriptor(ClassManager.class));
    code.visitMethodInsn(182, TypeDescriptor.getInternalName(ClassManager.class), "checkReload", "()V", false);

    // otherwise fast get
    code.visitLabel(end);
    // Access 8 and an empty parameter list give a frame with no locals and an empty stack,
    // matching both jumps to end.
    Object[] frame = BytecodeHelper2.frameLocals(
      internalName, 8,
      "()L" + accessorName + ";", new String[0]
    );
    code.visitFrame(-1, frame.length, frame, 0, FrameArgs.EMPTY_ARGS);
    emitFieldLoad(code, "__JR_ACCESSOR__", "L" + accessorName + ";");
    code.visitInsn(176);
    code.visitMaxs(0, 0);
    code.visitEnd();
  }

  /**
   * The (Z) overload returns a new accessor only when the reload check replaced __JR_ACCESSOR__,
   * and null otherwise; with hotswap capability it also returns null when isPartiallyReloaded was
   * true before the check.
   */
  private void generateCheckMethodWithFlag() {
    CodeEmitter code = new CodeEmitter(
      (isInterface ? 1 : 4) | 8 | 0x1000,
      new MethodDescriptor("__jr_check__", "(Z)L" + accessorName + ";"),
      null, null, cv
    );
    code.visitCode();
    emitLabelJump(code, 65533);

    Label useFast = new Label();
    Label skip = new Label();
    Label end = new Label();
    Label done = new Label();

    // A false flag (IFEQ) skips the counter comparison and always runs the update path; a true
    // flag returns null at once when the counters match.
    code.visitVarInsn(21, 0);
    code.visitJumpInsn(153, skip);

    code.visitFieldInsn(178, TypeDescriptor.getInternalName(ForceCheckCounter.class), "counter", "I");
    emitFieldLoad(code, "_JR_CHECK_COUNTER_", "I");
    code.visitJumpInsn(159, useFast);

    // update if needed
    code.visitLabel(skip);
    Object[] frame = BytecodeHelper2.frameLocals(internalName, 8, "(Z)L" + accessorName + ";", new String[0]);
    code.visitFrame(-1, frame.length, frame, 0, FrameArgs.EMPTY_ARGS);
    emitLabelJump(code, 50001);
    code.visitFieldInsn(178, TypeDescriptor.getInternalName(ForceCheckCounter.class), "counter", "I");
    emitFieldStore(code, "_JR_CHECK_COUNTER_", "I");
    // Without a class manager, the update stops after copying the counter and the method returns
    // null.
    code.visitFieldInsn(178, internalName, "__JR_CLASS_MANAGER__", TypeDescriptor.getDescriptor(ClassManager.class));
    code.visitJumpInsn(198, useFast);
    emitLabelJump(code, 50002);

    // The isPartiallyReloaded result is pushed first and stays under the accessors until the end
    // label.
    if (JvmCapabilities.isHotswapCapable()) {
      code.visitFieldInsn(178, internalName, "__JR_CLASS_MANAGER__", TypeDescriptor.getDescriptor(ClassManager.class));
      code.visitMethodInsn(182, TypeDescriptor.getInternalName(ClassManager.class), "isPartiallyReloaded", "()Z", false);
    }

    // The accessor read before checkReload stays on the stack so it can be compared with the one
    // read afterwards.
    emitFieldLoad(code, "__JR_ACCESSOR__", "L" + accessorName + ";");
    code.visitFieldInsn(178, internalName, "__JR_CLASS_MANAGER__", TypeDescriptor.getDescriptor(ClassManager.class));
    code.visitMethodInsn(182, TypeDescriptor.getInternalName(ClassManager.class), "checkReload", "()V", false);

    // compare the accessor before and after the reload check
    emitFieldLoad(code, "__JR_ACCESSOR__", "L" + accessorName + ";");
    // DUP_X1 turns [old, new] into [new, old, new]; IF_ACMPNE consumes old and new and, when they
    // differ, jumps with the new accessor left. For the same object, the remaining values are
    // popped and null is returned.
    code.visitInsn(90);
    code.visitJumpInsn(166, end);

    if (JvmCapabilities.isHotswapCapable()) {
      code.visitInsn(87); // drop the isPartiallyReloaded result
    }
    code.visitInsn(87);

    code.visitLabel(useFast);
    code.visitFrame(-1, frame.length, frame, 0, FrameArgs.EMPTY_ARGS);
    code.visitInsn(1);
    code.visitJumpInsn(167, done);
    // The stack here is [new] or, with hotswap capability, [flag, new], as the frame declares.
    code.visitLabel(end);
    if (JvmCapabilities.isHotswapCapable()) {
      code.visitFrame(-1, frame.length, frame, 2, new Object[]{Opcodes.INTEGER, accessorName});
    } else {
      code.visitFrame(-1, frame.length, frame, 1, new Object[]{accessorName});
    }

    if (JvmCapabilities.isHotswapCapable()) {
      // SWAP brings the isPartiallyReloaded result to the top; zero (IFEQ) returns the new
      // accessor, otherwise the accessor is replaced by null.
      code.visitInsn(95);
      code.visitJumpInsn(153, done);
      code.visitInsn(87);
      code.visitInsn(1);
    }

    code.visitLabel(done);
    code.visitFrame(-1, frame.length, frame, 1, new Object[]{accessorName});
    code.visitInsn(176);
    code.visitMaxs(0, 0);
    code.visitEnd();
  }

  /**
   * Emits a public static synthetic __jr_update__ that stores its single argument into
   * __JR_ACCESSOR__ (the holder entry for interfaces), which __jr_check__() then returns.
   */
  private void generateUpdateMethod() {
    CodeEmitter code = new CodeEmitter(
      4105, new MethodDescriptor("__jr_update__",
      "(L" + accessorName + ";)V"),
      null, null, cv
    );
    code.visitCode();
    code.visitVarInsn(25, 0);
    emitFieldStore(code, "__JR_ACCESSOR__", "L" + accessorName + ";");
    code.visitInsn(177);
    code.visitMaxs(1, 1);
    code.visitEnd();
  }

  /**
   * Store a static field value; for interfaces the value is kept in
   * the static {@link ObjectFieldStore} holder.
   *
   * @param code emitter
   * @param checker field name
   * @param descriptor field descriptor
   */
  private void emitFieldStore(CodeEmitter code, String checker, String descriptor) {
    // For interfaces the stack goes from [value] to [value, holder], SWAP gives [holder, value],
    // the key is pushed, and SWAP gives [holder, key, value] for the holder's setter. The key is
    // the name plus the descriptor, e.g. "_JR_CHECK_COUNTER_I".
    if (isInterface) {
      code.visitFieldInsn(178, internalName, "__JR_STATIC_FIELDS__", RETURN_TYPE_DESC);
      code.visitInsn(95);
      code.visitLdcInsn(checker + descriptor);
      code.visitInsn(95);

      // The sorts handled by set are those that emitFieldLoad casts with CHECKCAST, so reference
      // types; the int and double sorts have typed setters.
      switch (TypeDescriptor.getType(descriptor).getSort()) {
        case 9:
        case 10:
          code.visitMethodInsn(182, TypeDescriptor.getInternalName(ObjectFieldStore.class),
              "set", "(Ljava/lang/String;Ljava/lang/Object;)V", false);
          break;
        case 5:
          code.visitMethodInsn(182, TypeDescriptor.getInternalName(ObjectFieldStore.class),
              "setInt", "(Ljava/lang/String;I)V", false);
          break;
        case 8:
          code.visitMethodInsn(182, TypeDescriptor.getInternalName(ObjectFieldStore.class),
              "setDouble", "(Ljava/lang/String;D)V", false);
          break;
        default:
          break;
      }
    } else {
      code.visitFieldInsn(179, internalName, checker, descriptor);
    }
  }

  /**
   * Mirror of emitFieldStore: for interfaces the holder and the same name-plus-descriptor key are
   * pushed and read back, so a store and a load of one field meet on one key.
   */
  private void emitFieldLoad(MethodVisitor code, String checker, String descriptor) {
    if (isInterface) {
      code.visitFieldInsn(178, internalName, "__JR_STATIC_FIELDS__", RETURN_TYPE_DESC);
      code.visitLdcInsn(checker + descriptor);

      TypeDescriptor type = TypeDescriptor.getType(descriptor);
      switch (type.getSort()) {
        case 9:
        case 10:
          code.visitMethodInsn(182, TypeDescriptor.getInternalName(ObjectFieldStore.class),
              "get", "(Ljava/lang/String;)Ljava/lang/Object;", false);
          // get returns Object, so the value is cast back to the field's type.
          code.visitTypeInsn(192, type.getInternalName());
          break;
        case 5:
          code.visitMethodInsn(182, TypeDescriptor.getInternalName(ObjectFieldStore.class),
              "getInt", "(Ljava/lang/String;)I", false);
          break;
        case 8:
          code.visitMethodInsn(182, TypeDescriptor.getInternalName(ObjectFieldStore.class),
              "getDouble", "(Ljava/lang/String;)D", false);
          break;
        default:
          break;
      }
    } else {
      code.visitFieldInsn(178, internalName, checker, descriptor);
    }
  }

  /**
   * Proxy static initializer that prepares the static field holder and,
   * for classes, calls the renamed original initializer.
   */
  protected void generateStaticInitializer() {
    // clinitGenerated is set only by createInit, so this reads it correctly only after the class's
    // methods have been visited; an interface whose own initializer was seen keeps it through
    // createInstanceFallback and gets no generated <clinit>.
    if (clinitGenerated && isInterface) return;

    // here we create a rebel_clinit stub in the case if we haven't found any original clinit
    if (!clinitGenerated && !isInterface) {
      emitClinitStub();
    }

    CodeEmitter code = new CodeEmitter(8, new MethodDescriptor("<clinit>", "()V"), null, null, cv);
    code.visitCode();
    // For classes the static setup runs before __rebel_clinit, so the class's own initializer code
    // already finds the holder and the class manager set.
    emitStaticFieldInit(code);

    if (!isInterface) {
      code.visitMethodInsn(184, internalName, "__rebel_clinit", "()V", false);
    }
    
    code.returnValue();
    code.visitMaxs(0, 0);
    code.visitEnd();
  }

  private void emitClinitStub() {
    methodGenerator.emitClinitStub();
  }

  /**
   * Keeps the original static initializer of an interface, wrapped
   * by a conditional visitor.
   */
  private MethodVisitor createInstanceFallback(int access, String name, String descriptor, String signature, String[] exceptions) {
    MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
    return new ConditionalClassVisitor(mv, true, new GeneratorCallback(this), null);
  }

  /**
   * For classes the class's own static initializer is redirected through the strategy into a
   * public static (9) method __rebel_clinit, which the generated <clinit> calls.
   */
  protected MethodVisitor createInit(int access, String name, String descriptor, String signature, String[] exceptions) {
    clinitGenerated = true;

    if (isInterface) {
      return createInstanceFallback(access, name, descriptor, signature, exceptions);
    }

    return methodGenerator.delegateMethod(
      9, "__rebel_clinit", descriptor, signature, exceptions);
  }

  /**
   * Emits static setup guarded by a null test on __JR_STATIC_FIELDS__, so it runs once: a new
   * ObjectFieldStore is stored there, then the class manager is registered through the
   * REBEL_RUNTIME catalog. The closing frame declares no locals and an empty stack, so it fits
   * only methods without live locals, such as <clinit> and __jr_check__().
   */
  void emitStaticFieldInit(MethodVisitor code) {
    Label notNull = new Label();
    code.visitFieldInsn(178, internalName, "__JR_STATIC_FIELDS__", RETURN_TYPE_DESC);
    code.visitJumpInsn(199, notNull);
    // NEW, DUP and INVOKESPECIAL <init> leave one initialized ObjectFieldStore for PUTSTATIC.
    code.visitTypeInsn(187, TypeDescriptor.getInternalName(ObjectFieldStore.class));
    code.visitInsn(89);
    code.visitMethodInsn(183, TypeDescriptor.getInternalName(ObjectFieldStore.class), "<init>", "()V", false);
    code.visitFieldInsn(179, internalName, "__JR_STATIC_FIELDS__", RETURN_TYPE_DESC);

    // interfaces only register the class manager
    if ((0x200 & getClassAccess()) != 0) {
      code.visitFieldInsn(178, classLoaderProvider.getName(), "REBEL_RUNTIME", TypeDescriptor.getDescriptor(ClassCatalog.class));
      code.visitLdcInsn(internalName.replace('/', '.'));
      code.visitMethodInsn(
        182, TypeDescriptor.getInternalName(ClassCatalog.class),
        "initClassManager", "(Ljava/lang/String;)" + TypeDescriptor.getDescriptor(ClassManager.class),
        false
      );
      // Only Java 8 and later interfaces declare __JR_CLASS_MANAGER__ in visit, so older ones
      // discard the returned manager.
      if (ClassVersionCheck.isJava8OrLater(classVersion)) {
        code.visitFieldInsn(179, internalName, "__JR_CLASS_MANAGER__", TypeDescriptor.getDescriptor(ClassManager.class));
      } else {
        code.visitInsn(87);
      }
    } else {
      // Copying the global counter makes the counters equal at this point, so a later __jr_check__
      // calls checkReload only after the global counter moves on.
      code.visitFieldInsn(178, TypeDescriptor.getInternalName(ForceCheckCounter.class), "counter", "I");
      code.visitFieldInsn(179, internalName, "_JR_CHECK_COUNTER_", "I");

      emitLabelJump(code, 50001);
      code.visitFieldInsn(178, classLoaderProvider.getName(), "REBEL_RUNTIME", TypeDescriptor.getDescriptor(ClassCatalog.class));
      emitLabelJump(code, 50002);
      code.visitLdcInsn(internalName.replace('/', '.'));
      code.visitMethodInsn(
        182,
        TypeDescriptor.getInternalName(ClassCatalog.class),
        "initClassManager", "(Ljava/lang/String;)" + TypeDescriptor.getDescriptor(ClassManager.class),
        false
      );
      // DUP keeps the manager on the stack after PUTSTATIC, as the receiver of newAccessor(true).
      code.visitInsn(89);
      code.visitFieldInsn(179, internalName, "__JR_CLASS_MANAGER__", TypeDescriptor.getDescriptor(ClassManager.class));

      // then create the accessor
      emitLabelJump(code, 50003);
      code.visitInsn(4); // newAccessor(true)
      code.visitMethodInsn(
        182,
        TypeDescriptor.getInternalName(ClassManager.class),
        "newAccessor", "(Z)V", false
      );
    }

    code.visitLabel(notNull);
    code.visitFrame(-1, 0, FrameArgs.EMPTY_ARGS, 0, FrameArgs.EMPTY_ARGS);
  }

  /**
   * Forwards to the strategy, passing the source and proxy access flags unchanged.
   */
  protected MethodVisitor newMethod(int sourceAccess, int proxyAccess, String name, String descriptor, String signature, String[] exceptions) {
    return methodGenerator.createMethod(sourceAccess, proxyAccess, name, descriptor, signature, exceptions);
  }

  /**
   * Forwards field declarations to the strategy's emitStub.
   */
  protected void newField(int access, String name, String descriptor) {
    methodGenerator.emitStub(access, name, descriptor);
  }

  /**
   * Emits a body that looks for an implementation of name and descriptor outside this class. For
   * an instance method, a superclass-hierarchy method is called with INVOKESPECIAL; otherwise the
   * superclass's internal selector and then the default-method accessor are tried in turn before
   * NoSuchMethodError is thrown.
   */
  protected void emitInvocation(final CodeEmitter code, int access, String name, String descriptor) {
    if ((access & 8) == 0) {
      if (hasDefaultMethods.contains(new MethodInfo(name, descriptor))) {
        // the superclass hierarchy declares the method, call super
        code.loadThis();
        code.loadArgs();
        code.visitMethodInsn(183, getSuperName(), name, descriptor, false);
        code.returnValue();
      } else {
        // otherwise try the superclass selector and the default method accessor
        if (hasInheritedDefaults) {
          code.loadThis();
          // Selectors identify the method by SymbolTable.indexOf(name, descriptor), with the
          // arguments boxed into an Object[] by loadArgArray.
          code.push(SymbolTable.indexOf(name, descriptor));
          code.loadArgArray();
          Label tryStart = new Label();
          Label tryEnd = new Label();
          Label catchBlock = new Label();
          code.visitTryCatchBlock(tryStart, tryEnd, catchBlock, TypeDescriptor.getInternalName(RebelException2.class));
          code.visitLabel(tryStart);
          code.visitJumpInsn(65531, tryStart);
          code.visitMethodInsn(183, getSuperName(), "__jr_internal_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;", false);
          code.visitLabel(tryEnd);
          code.visitJumpInsn(65533, tryEnd);
          // The selector returns Object, so emitCastToReturnType converts the result to the
          // method's return type before it is returned.
          BytecodeHelper2.emitCastToReturnType(code, null, descriptor);
          code.returnValue();
          code.visitLabel(catchBlock);
          // For a constructor this is still uninitialized, so local 0 is typed UNINITIALIZED_THIS;
          // the stack holds only the caught RebelException2.
          Object[] frames = BytecodeHelper2.frameLocals(
            "<init>".equals(name) ? Opcodes.UNINITIALIZED_THIS : internalName, access,
            descriptor, new String[0]
          );
          code.visitFrame(-1, frames.length, frames, 1, new Object[]{TypeDescriptor.getInternalName(RebelException2.class)});
          // A RebelException2 from the superclass selector falls through to the next option.
          code.pop();
        }

        if (hasDefaultMethodsFlag) {
          emitLabelJump(code, 65531);
          
          code.loadThis();
          code.push(SymbolTable.indexOf(name, descriptor));
          code.loadArgArray();
          // This overload takes no Class argument, unlike the one in generateSelector; a null
          // result falls through to the error below.
          code.invokeStatic(
              TypeDescriptor.getType(ReloadableMethods.class),
              MethodDescriptor.getMethod(
                  RebelSelectors.class.getName() + " getAccessorForDefaultMethod(Object, int, Object[])"
              )
          );
          
          code.dup();
          Label noAccessor = new Label();
          code.visitJumpInsn(198, noAccessor);
          
          code.push(SymbolTable.indexOf(name, descriptor));
          code.loadThis();
          code.loadArgArray();
          code.visitMethodInsn(185, TypeDescriptor.getInternalName(RebelSelectors.class), "__jr_selector__", "(ILjava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;", true);
          BytecodeHelper2.emitCastToReturnType(code, null, descriptor);
          
          emitLabelJump(code, 65533);
          
          code.returnValue();

          code.visitLabel(noAccessor);
          Object[] frames = BytecodeHelper2.frameLocals(
            "<init>".equals(name) ? Opcodes.UNINITIALIZED_THIS : internalName, access,
            descriptor, new String[0]
          );
          code.visitFrame(-1, frames.length, frames, 1, new Object[]{accessorName});
          code.pop();
        }

        // otherwise fail there is no suitable superclass implementation at all
        code.newInstance(TypeDescriptor.getType(NoSuchMethodError.class));
        code.dup();
        // The message is the internal name, a dot, the method name and the descriptor, e.g.
        // "com/a/B.foo(I)V".
        code.visitLdcInsn(internalName + '.' + name + descriptor);
        code.invokeConstructor(
          TypeDescriptor.getType(NoSuchMethodError.class),
          MethodDescriptor.getMethod("void <init>(String)")
        );
        code.throwException();
      }
    } else {
      // Static methods get no default-method lookup: with an instrumented superclass hierarchy the
      // superclass's static selector answers, otherwise a NoSuchMethodError with the same message
      // form is thrown.
      if (hasInheritedDefaults) {
        code.push(SymbolTable.indexOf(name, descriptor));
        code.loadArgArray();
        code.visitMethodInsn(184, getSuperName(), "__jr_static_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;", false);
        BytecodeHelper2.emitCastToReturnType(code, null, descriptor);
        code.returnValue();
      } else {
        code.newInstance(TypeDescriptor.getType(NoSuchMethodError.class));
        code.dup();
        code.visitLdcInsn(internalName + '.' + name + descriptor);
        code.invokeConstructor(
          TypeDescriptor.getType(NoSuchMethodError.class),
          MethodDescriptor.getMethod("void <init>(String)")
        );
        code.throwException();
      }
    }
  }

  /**
   * Forwards to the strategy's delegateMethod with the arguments unchanged, the same call
   * createInit uses for __rebel_clinit.
   */
  protected MethodVisitor newMethodEntry(int access, String name, String descriptor, String signature, String[] exceptions) {
    return methodGenerator.delegateMethod(access, name, descriptor, signature, exceptions);
  }

  /**
   * Emits a protected synthetic (4100) constructor whose descriptor is the superclass
   * constructor's with a RebelMarker parameter appended; it calls that superclass constructor with
   * the superclass constructor's own arguments only.
   */
  private void emitConstructorDelegate(String superName, MethodInfo constructor) {
    if (!methodGenerator.isAllowed(constructor.getName(), constructor.getDescriptor())) return;
    String superDescriptor = constructor.getDescriptor();
    TypeDescriptor[] types = TypeDescriptor.getArgumentTypes(superDescriptor);
    String descriptor = TypeUtil.appendParamType(TypeDescriptor.getType(RebelMarker.class), superDescriptor);
    CodeEmitter code = new CodeEmitter(4100, new MethodDescriptor("<init>", descriptor), null, null, cv);
    code.visitCode();

    emitLabelJump(code, 50001);
    code.loadThis();
    // loadArgs(0, types.length) loads just the superclass constructor's parameters and leaves the
    // appended marker unused. Example: for a super descriptor (Ljava/lang/String;I)V, the String
    // and the int are forwarded.
    code.loadArgs(0, types.length);
    code.visitMethodInsn(183, superName, "<init>", superDescriptor, false);
    code.returnValue();
    code.endMethod();
  }

  /**
   * Emits a protected synthetic method, named by RebelNames.makeJrmaName with the same descriptor,
   * that calls the superclass version with INVOKESPECIAL, so any override in this class is
   * bypassed.
   */
  protected void emitDelegate(String superName, MethodInfo method) {
    if (!methodGenerator.isAllowed(method.getName(), method.getDescriptor())) return;
    CodeEmitter code = new CodeEmitter(
      4100,
      new MethodDescriptor(
        RebelNames.makeJrmaName(method.getName(), method.getDescriptor(), internalName),
        method.getDescriptor()
      ),
      null, null, cv
    );
    code.visitCode();
    emitLabelJump(code, 50001);
    code.loadThis();
    code.loadArgs();
    code.visitMethodInsn(183, superName, method.getName(), method.getDescriptor(), false);
    code.returnValue();
    code.endMethod();
  }

  /**
   * Places a fresh label at the current position and emits a jump whose opcode is dropFlag and
   * whose target is that label, so the jump leads to its own location.
   */
  protected void emitLabelJump(MethodVisitor code, int dropFlag) {
    // tag a fresh label at the current position
    Label end = new Label();
    code.visitLabel(end);
    code.visitJumpInsn(dropFlag, end);
  }
}
