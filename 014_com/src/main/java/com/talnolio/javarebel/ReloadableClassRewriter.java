/*
 * Rewrites a class in phases that share state. visit resolves the superclass and sets
 * superNotVersioned, which isTransformable returns; for renamed classes it also fills
 * methodRenames. visitField and visitMethod record facts such as switch-map fields, <clinit>,
 * _jr$init and __rebelReload, and wrap each method body in an adapter chosen by name and flags.
 * visitEnd uses those facts to emit field bridges, accessors, init code and the class initializer
 * through ClassInitWriter. onInitBlocks, the InitCallback hook, supplies the spec that visitEnd
 * needs for reference fixups, and facts from visitField only affect methods visited after them.
 */
package com.talnolio.javarebel;

import com.talnolio.GetDefiningClass;
import com.talnolio.reload.ClassReloadException;

import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.FeatureStats;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Rewrites a reloadable class. Classes gain reloadMarkerName as an interface. An Object superclass
 * becomes metaBaseObjectName. A non-interface <clinit> body moves into _jr$$rebel_clinit. Method
 * bodies are wrapped in adapters, and bridge methods are added for descriptors that map
 * differently.
 */
public class ReloadableClassRewriter extends ReloadableClassVisitor2 implements InitCallback {
  
  /**
   * Set by onInitBlocks; constructors visited after that are no longer wrapped in InitCallTracker.
   */
  private boolean hasClassInfo;
  /**
   * True when the internal name differs from the original name; only then does visit collect
   * bridge renames.
   */
  private final boolean classRenamed;
  /**
   * Set for enums, ignored or registered-package names, switch-map fields and markChanged. Its
   * value at the time <clinit> is visited goes to the clinit adapter, and its final value goes to
   * writeClinit.
   */
  private boolean hasChanges = false;
  /**
   * Set when a $SwitchMap$ int-array field is visited. Methods visited later then use
   * ClinitEnumSwitchAdapter for <clinit> and skip SwitchMapOrdinalAdapter.
   */
  private boolean usesSwitchMap = false;
  /**
   * Set by static no-argument methods named ajc$preClinit and __rebelReload; both flags go to
   * writeClinit.
   */
  private boolean hasAjcPreClinit = false;
  private boolean hasRebelReload = false;
  /**
   * An existing _jr$init means visitEnd writes no init code of its own.
   */
  private boolean hasInitMethod;
  /**
   * Passed to writeClinit; it also stops visitEnd from adding a <clinit> to Java 8 self-contained
   * classes.
   */
  private boolean hasClinit;

  /**
   * When set, visitEnd skips writeReferenceFixups.
   */
  private boolean fieldInitDisabled = false;
  /**
   * Only stored and returned here.
   */
  private boolean superReload;
  private boolean usesSuperReload; // does this class actually use JrReloadSuper?
  private boolean superNotVersioned = false; // is the superclass known and not a ReloadMarker?
  
  /**
   * classSpec, accessFlags and version2 come from onInitBlocks and feed writeReferenceFixups; if
   * onInitBlocks never runs, they keep their defaults.
   */
  private List<MemberEntries> classSpec;
  private int accessFlags;
  private int version2;
  /**
   * Visitor for the original <clinit>, handed to writeClinit while the body itself goes into
   * _jr$$rebel_clinit; it stays null for interfaces and for classes without <clinit>.
   */
  private MethodVisitor clinitVisitor;
  /**
   * Keyed by name plus original descriptor, holding the descriptor mapped for this class and the
   * one mapped for the declaring class; visitMethod emits a bridge for each matching method.
   */
  private final Map<String, String[]> methodRenames = new DefaultHashMap<String, String[]>();
  /**
   * Passed through to writeClinit.
   */
  private boolean useAuxTable;

  /**
   * superClassChanged, interfacesChanged and numAutoFieldInitializers are sent as feature
   * statistics at the end of visitEnd.
   */
  private boolean superClassChanged = false;
  private boolean interfacesChanged = false;
  private int numAutoFieldInitializers = 0;
  /**
   * Shared with the InvokeTrackingMethodVisitor used for <clinit>; its count is added in visitEnd.
   */
  private final CounterHolder autoFieldCounter = new CounterHolder();
  
  public ReloadableClassRewriter(ClassVisitor visit, String origClassInternalName, String internalName,
      ClassLoader classLoader, boolean transformable) {
    super(visit, origClassInternalName, internalName, classLoader, false, true, transformable);
    classRenamed = !origClassInternalName.equals(internalName);
    // Without a loader state the class is marked scanned, so visitMethod routes ordinary methods
    // only to ConstantTypeFilterAdapter.
    if(getLoaderState() == null) {
      Logger log = LoggerFactory.getInstance();
      if(log.isInfoEnabled())
        log.info("Failed finding ReloadModule for class flagged as updateable: " + internalName + " [" + classLoader + "]");
      scanned = true;
    }
  }
  
  /**
   * Looks up the instance field first, then the static one; a missing field counts as not final.
   */
  public boolean isFinalField(String name, String desc) {
    FieldInfo fi = getInfoMethods().findInstanceField(name, desc);
    if (fi == null)
      fi = getInfoMethods().findStaticField(name, desc);
    if(fi != null && AccessFlags.isFinal(fi.access))
      return true;
    else
      return false;
  }
  
  public void setUseAuxTable(boolean useAuxTable) {
    this.useAuxTable = useAuxTable;
  }

  @Override
  public void visit(int version, int access, String name,
      String signature, String superName, String[] interfaces) {
    
    // Only classes with the magic suffix compare against the descriptor registered under the
    // parent module's mangled name, to record superclass or interface changes for statistics.
    if(MethodNameUtil.hasMagicSuffix(getOriginalName())) {
      Module module = getLoaderState();
      ReloadModuleGroup context = getReloadContext();
      Module parent = module.getParent();
      if(parent != null) {
        LambdaRegistry prev = context.getDescriptor(parent.mangleName(getInternalName()));
        if(prev != null) {
          if(!superName.equals(prev.getSuperName()))
            superClassChanged = true;
          List<String> prevInterfaces = prev.getInterfaces();
          // Interfaces are compared by count and membership only, so reordering is no change:
          // previous [A, B] and current [B, A] leave interfacesChanged false. A null list on
          // either side skips the test.
          if(prevInterfaces != null && interfaces != null) {
            if(prevInterfaces.size() != interfaces.length)
              interfacesChanged = true;
            else for(String iface : interfaces)
              if(!prevInterfaces.contains(iface))
                interfacesChanged = true;
          }
        }
      }
    }
    
    String[] implementedInterfaces = interfaces;
    
    // Interfaces keep their list. Classes always end up with reloadMarkerName, and removing before
    // re-adding keeps a single copy even if it was already declared.
    if(!AccessFlags.hasFlag(access, Opcodes.ACC_INTERFACE)) {
      if(interfaces != null && interfaces.length != 0) {
        Set<String> classReloadSet = new HashSetBase<String>(interfaces.length + 1);
        classReloadSet.addAll(java.util.Arrays.asList(interfaces));
        // enforce consistent ordering of interfaces
        classReloadSet.remove(ClassNameConstants.reloadMarkerName);
        classReloadSet.add(ClassNameConstants.reloadMarkerName);

        implementedInterfaces = classReloadSet.toArray(new String[classReloadSet.size()]);
      } else {
        // With no declared interfaces, the marker becomes the only one.
        implementedInterfaces = new String[] {ClassNameConstants.reloadMarkerName};
      }
    }
    
    // A non-interface class extending Object is moved under metaBaseObjectName, and both
    // usesSuperReload and superNotVersioned are set.
    if (superName != null && superName.equals(ClassNameConstants.objectName) && !Modifier.isInterface(access)) {
      usesSuperReload = true;
      superNotVersioned = true;
      superName = ClassNameConstants.metaBaseObjectName;
    } else if (superName != null) {
      // Only an already loaded superclass is seen; one that is not yet loaded yields null here.
      Class<?> superClass = ClassLoaderReflection.findLoadedClass(getClassLoader(), superName.replace('/', '.'));
      if (superClass != null && Modifier.isFinal(superClass.getModifiers())
          && GetDefiningClass.isReloaded(superClass)) {
        String originalName = getOriginalName();
        // A final, reloaded superclass is rejected. For an unrenamed class this always throws. A
        // renamed class throws only if the versioned superclass is loaded and final; that class
        // comes from the change set, or else from the loader module's first change set.
        if (originalName.equals(getInternalName())) {
          throw new ClassReloadException(superClass);
        } else {
          ChangeSet config = ReloadRegistry.getChangeSetByName(originalName).findChangeSet(superClass);
          if (config == null)
            config = ReloadRegistry.getLoaderModule(superClass.getClassLoader()).getFirstChangeSet(superClass);
          String versionedName = config.getClassName(superClass);
          Class<?> versionedClass = ClassLoaderReflection.findLoadedClass(superClass.getClassLoader(), versionedName.replace('/', '.'));
          if (versionedClass != null && Modifier.isFinal(versionedClass.getModifiers()))
            throw new ClassReloadException(superClass);
        }
      }
      // An unloaded superclass leaves superNotVersioned false, which also makes isTransformable
      // false.
      superNotVersioned = superClass != null && !ReloadMarker.class.isAssignableFrom(superClass);
      if (superClass != null && MetaBaseObject.class.isAssignableFrom(superClass)) {
        usesSuperReload = true;
      } else if (superClass == null) {
        CoreLogger.getInstance("Transform").error("Detection of JrReloadSuper failed for " + getOriginalName());
      }
    }

    // Runs after superNotVersioned is set, because collectBridgeRenames calls isTransformable. It
    // gets the rewritten superName and the declared interfaces, without the marker.
    if(classRenamed)
      collectBridgeRenames(superName, interfaces);
    
    super.visit(version, access, name, signature, superName, implementedInterfaces);
    // Enums and ignored or registered-package names always count as changed.
    hasChanges |= isEnum() || getReloadContext().isIgnoredName(getInternalName()) || ReloadModuleGroup
        .isRegisteredPackageName(getInternalName());
  }

  /**
   * Walks depth-first through superclasses and interfaces and stops at null or at any class
   * without a defining module, so a non-reloadable class also hides its ancestors. An ancestor
   * reached twice is stored once.
   */
  private static void collectHierarchy(HashSetBase<Class<?>> collected, Class<?> clazz) {
    if (clazz != null && ReloadRegistry.getDefiningModule(clazz) != null) {
      collected.add(clazz);
      collectHierarchy(collected, clazz.getSuperclass());
      for (Class<?> iface : clazz.getInterfaces())
        collectHierarchy(collected, iface);
    }
  }

  private void collectBridgeRenames(String superName, String[] interfaces) {
    // Runs when the class declares interfaces or is not transformable; only the second case walks
    // the superclass.
    if (interfaces != null && interfaces.length != 0 || !isTransformable()) {
      ChangeSet changeSet = ReloadRegistry.getChangeSetByName(getOriginalName());
      HashSetBase<Class<?>> inheritance = new HashSetBase<Class<?>>();
      if (!isTransformable()) {
        String dotName = superName.replace('/', '.');
        Class<?> superClass = ClassLoaderReflection.findLoadedClass(getClassLoader(), dotName);
        // Falls back to loading the superclass without initializing it; if that fails too, an
        // error is logged and the superclass walk is skipped.
        if (superClass == null)
          try {
            superClass = Class.forName(dotName, false, getClassLoader());
          } catch (ClassNotFoundException exc) {
            CoreLogger.getInstance("Transform").error(
                "super class " + dotName + " of " + getOriginalName() + " was not found!");
          }
        if (superClass != null) {
          ChangeSet scc = changeSet.findChangeSet(superClass);
          // When the superclass belongs to a change set, its versioned class is walked instead.
          if (scc != null) {
            Class<?> defining = superClass;
            String versionedName = scc.getClassName(defining);
            try {
              superClass = Class.forName(versionedName.replace('/', '.'), false, getClassLoader());
            } catch (ClassNotFoundException e) {
              CoreLogger.getInstance("Transform").error(
                  "versioned super class " + dotName + " of " + getOriginalName() + " was not found!");
            }
          }
          collectHierarchy(inheritance, superClass);
        }
      }
      if (interfaces != null)
        for (String name : interfaces) {
          String dotName = name.replace('/', '.');
          // Interfaces are looked up only among loaded classes, then swapped for their versioned
          // class in the same way as the superclass.
          Class<?> iface = ClassLoaderReflection.findLoadedClass(getClassLoader(), dotName);
          ChangeSet scc = changeSet.findChangeSet(iface);
          if (scc != null) {
            Class<?> defining = iface;
            String versionedName = scc.getClassName(defining);
            try {
              iface = Class.forName(versionedName.replace('/', '.'), false, getClassLoader());
            } catch (ClassNotFoundException e) {
              CoreLogger.getInstance("Transform").error(
                  "versioned interface class " + versionedName + " of " + getOriginalName() + " was not found!");
            }
          }
          collectHierarchy(inheritance, iface);
        }
      // skipCheck is saved and restored around the scan so that the caller's setting survives.
      boolean res = ConflictException.skipCheck.get();
      ConflictException.skipCheck.set(true);
      VersionedRemapper remapper = new VersionedRemapper(getOriginalName(), getLoaderState());
      for (Class<?> klass : inheritance) {
        MethodInfos classInfo = MethodInfos.forClass(klass);
        if (classInfo == null) continue;
        Module module = ReloadRegistry.getDefiningModule(klass);
        String className = klass.getName();
        String internalName = className.replace('.', '/');
        for (ChangeListener2 listener : classInfo.getMethods()) {
          // Private methods are never inherited, so they need no bridge.
          if (listener.isPrivate()) continue;
          if (listener.referencesLoader()) {
            remapper.mapMethodName(getInternalName(), listener.getName(), listener.getDescriptor());
            String desc = remapper.mapMethodDesc(listener.getDescriptor());
            // A rename is recorded only when this class maps the descriptor differently from the
            // original and from the declaring class's own mapping.
            if (!desc.equals(listener.getDescriptor())) {
              VersionedRemapper parentRemapper = new VersionedRemapper(
                  internalName, module);
              parentRemapper.mapMethodName(className, listener.getName(), listener.getDescriptor());
              String parentDesc = parentRemapper.mapMethodDesc(listener.getDescriptor());
              if (!parentDesc.equals(desc)) methodRenames.put(listener.getName() + listener.getDescriptor(), new String[] { desc, parentDesc });
            }
          }
        }
      }
      ConflictException.skipCheck.set(res);
    }
  }
  
  protected void markChanged() {
    hasChanges = true;
  }
  
  protected void markFieldInitDisabled() {
    fieldInitDisabled = true;
  }
  
  protected void setSuperReload(boolean superReload) {
    this.superReload = superReload;
  }
  
  boolean getSuperReload() {
    return superReload;
  }

  boolean hasRebelReload() {
    return hasRebelReload;
  }
  
  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    // The bridge is emitted before the method itself, and constructors never get one.
    if (!name.equals("<init>") && methodRenames.containsKey(name + desc)) {
      addBridgeMethod(access, name, methodRenames.get(name + desc), exceptions);
    }
    boolean requireSync = false;
    // Synchronization is handled only when syncEnabled is on and the method is synchronized.
    if (JRebelBootstrap.syncEnabled)
      if(AccessFlags.hasFlag(access, Opcodes.ACC_SYNCHRONIZED))
        requireSync = true;
    int visitAccess = access;
    if(requireSync && !AccessFlags.isNative(access) && !AccessFlags.hasFlag(access, Opcodes.ACC_ABSTRACT)) {
      // no need to accurately maintain synchronized state
      // handled by SynchronizedMethodVisitor
      visitAccess = AccessFlags.clearFlags(visitAccess, Opcodes.ACC_SYNCHRONIZED);
    }
    MethodVisitor mv = null;
    boolean hasSwitchMap = false;
    DelegatingMethodVisitor adapter;

    // skipCheck is switched on just for the inherited visitMethod, then set to false rather than
    // back to any earlier value.
    ConflictException.skipCheck.set(true);
    mv = super.visitMethod(visitAccess, name, desc, signature, exceptions);
    ConflictException.skipCheck.set(false);

    // native and abstract methods have no code to rewrite
    if (AccessFlags.isNative(access) || AccessFlags.hasFlag(access, Opcodes.ACC_ABSTRACT)) {
      // A native or abstract method returns before any wrapping, so it keeps its synchronized flag
      // and gets no SynchronizedMethodVisitor.
      return mv;
    } else {
      if (this.isJava8Class()) {
        // Before the first reload, the lambda rewriter gets no remapper.
        if (ReloadState.beforeReload()){ 
          mv = new LambdaRewriteVisitor(mv, name, desc, getClassInfo());
        }else{
          mv = new LambdaRewriteVisitor(mv, name, desc, getClassInfo(), new VersionedRemapper(
            this.getOriginalName(), this.getLoaderState()));
        }
        
      }
      if (name.equals("_jr$init")) {
        hasInitMethod = true;
        // Gets only lambda rewriting. Recording it stops visitEnd from writing its
        // own init code.
        return mv;
      }
      if (desc.equals("()V") && AccessFlags.isStatic(access)) {
        hasRebelReload |= name.equals("__rebelReload");
        hasAjcPreClinit |= name.equals("ajc$preClinit");
      }
      if (name.equals("finalize") && desc.equals("()V")) {
        adapter = new ReloadGuardAdapter(mv, getInternalName(), access, desc);
      } else if (name.equals("<clinit>")) {
        hasClinit = true;
        if (isInterface()) {
          adapter = new ReloadMethodVisitor(mv, this);
        } else {
          // The original <clinit> visitor is kept for writeClinit, and the body is redirected into
          // a new synthetic static _jr$$rebel_clinit; the frame tracker still sees the original
          // access, name and descriptor.
          clinitVisitor = mv;
          mv = super.visitMethod(Opcodes.ACC_SYNTHETIC | Opcodes.ACC_STATIC, "_jr$$rebel_clinit", desc, signature, exceptions);
          StackFrameTracker smv = new StackFrameTracker(getInternalName(), access, name, desc, mv, this);
          // The adapter depends on whether a $SwitchMap$ field was visited before this method, and
          // hasChanges is passed as it stands now.
          if (usesSwitchMap)
            adapter = new ClinitEnumSwitchAdapter(smv, getInternalName(), this, isEnum(), hasChanges, access, name, desc);
          else
            adapter = new InvokeTrackingMethodVisitor(smv, getInternalName(), this, isEnum(), hasChanges, autoFieldCounter);
        }
      } else if (name.equals("<init>")) {
        if (isEnum()) {
          // Enum constructors get only call redirection.
          adapter = new MethodCallRedirector(mv, this);
        } else {
          adapter = new ReloadMethodAdapter2(mv, desc, getInfoAttributes().findMethod(name, desc), this);
          // Constructors are tracked only until onInitBlocks has been called.
          if(!hasClassInfo)
            adapter = new InitCallTracker(adapter, getInternalName(), getInfoMethods(), this, this);
        }
      } else if (name.startsWith("access$") && AccessFlags.hasFlag(access, Opcodes.ACC_SYNTHETIC)) {
        // Synthetic access$ methods get only call redirection.
        adapter = new MethodCallRedirector(mv, this);
      } else if (scanned ||
          (isEnum() && AccessFlags.isStatic(access) && name.equals("values") && desc.startsWith("()["))) {
        // Taken for every remaining method when the class was scanned, and for an enum's static
        // values() method.
        adapter = new ConstantTypeFilterAdapter(this, mv);
      } else {
        if (name.startsWith("$SWITCH_TABLE$")) {
          // Marks this method so it skips SwitchMapOrdinalAdapter below, since
          // SwitchTableOrdinalAdapter already raises each of its ordinals.
          hasSwitchMap = true;
          adapter = new SwitchTableOrdinalAdapter(mv);
        } else {
          adapter = new MethodBodyRewriter(this, mv, getInfoAttributes().findMethod(name, desc));
        }
      }
    }
    // Each chain gets SwitchMapOrdinalAdapter unless a $SwitchMap$ field was already visited or
    // this is a $SWITCH_TABLE$ method.
    if (!usesSwitchMap && !hasSwitchMap)
      adapter = new SwitchMapOrdinalAdapter(adapter);
    // SynchronizedMethodVisitor wraps last, so it sees each event first, with the original access
    // flags.
    if (requireSync)
      adapter = new SynchronizedMethodVisitor(adapter, getInternalName(), access, name, desc);
    return adapter;
  }
  
  private static String typeDescriptor(TypeDescriptor td) {
    // For sort 10 the internal name is written as L>name;. For sort 9 whose element has sort 10,
    // the same form follows one [ per dimension, so internal name a/B with 2 dimensions gives
    // [[L>a/B;. Other types keep their plain descriptor.
    if (td.getSort() == 10) {
      return "L>" + td.getInternalName() + ";";
    }else if(td.getSort() == 9) {
      TypeDescriptor elementType = td.getElementType();
      if (elementType.getSort() == 10) {
        return "[".repeat(td.getDimensions()) + "L>" + elementType.getInternalName() + ";";
      }
    }
    return td.getDescriptor();
  }
  
  private String[] typeDescriptors(TypeDescriptor[] tds) {
    String[] result = new String[tds.length];
    for (int i = 0; i < tds.length; i++) {
      result[i] = typeDescriptor(tds[i]);
    }
    return result;
  }
  
  /**
   * Joins the parameters and the return type: [I, L>a/B;] with V gives (IL>a/B;)V.
   */
  private String methodDescriptor(String[] parameters, String returnValue) {
    StringBuilder md = new StringBuilder("(");
    for (String parameter : parameters) {
      md.append(parameter);
    }
    md.append(")").append(returnValue);
    return md.toString();
  }
  
  // Emits a bridge with the new descriptor that casts its arguments and
  // calls the method with the old descriptor.
  private void addBridgeMethod(int access, String name, String[] mapping, String[] exceptions) {
    CoreLogger.getInstance("Transform").info(
        String.format("Creating bridge method in %s for %s%s => %s", getOriginalName(), name,
            mapping[0], mapping[1]));
    // mapping[0] yields the call target's descriptor and mapping[1] the bridge's own. Both
    // parameter lists are indexed together, so they must have the same length.
    String[] oldParameters = typeDescriptors(TypeDescriptor.getArgumentTypes(mapping[0]));
    String oldReturnValue = typeDescriptor(TypeDescriptor.getReturnType(mapping[0]));
    String oldDesc = methodDescriptor(oldParameters, oldReturnValue);
    TypeDescriptor[] newArgs = TypeDescriptor.getArgumentTypes(mapping[1]);
    TypeDescriptor newRet = TypeDescriptor.getReturnType(mapping[1]);
    String[] newParameters = typeDescriptors(newArgs);
    String newReturnValue = typeDescriptor(newRet);
    String newDesc = methodDescriptor(newParameters, newReturnValue);
    // Records the bridge's descriptor under the method name.
    getInfoAttributes().markKey(name, mapping[1]);

    MethodVisitor bridgeMv = super.visitMethod(access | Opcodes.ACC_BRIDGE | Opcodes.ACC_SYNTHETIC, name,
        newDesc, null, exceptions);
    bridgeMv.visitCode();
    // Slot 0 holds the receiver, so arguments start at slot 1.
    bridgeMv.visitVarInsn(Opcodes.ALOAD, 0);
    int varOffset = 1;
    for (int i = 0; i < newArgs.length; i++) {
      TypeDescriptor newArg = newArgs[i];
      String newType = newParameters[i];
      String oldType = oldParameters[i];
      bridgeMv.visitVarInsn(newArg.getOpcode(Opcodes.ILOAD), varOffset);
      // Long and double arguments take two slots.
      varOffset += newArg.getSize();
      // Where a parameter type differs, the value is converted with the old type as a constant and
      // then cast to it.
      if(!newType.equals(oldType)) {
        TypeDescriptor oldArg = TypeDescriptor.getType(oldType);
        bridgeMv.visitLdcInsn(oldArg);
        
        CastHooks.emitConvertForCast(bridgeMv);
        
        bridgeMv.visitTypeInsn(Opcodes.CHECKCAST, oldArg.getInternalName());
      }
    }
    // INVOKESPECIAL calls this class's own method with the old descriptor, without virtual
    // dispatch.
    bridgeMv.visitMethodInsn(Opcodes.INVOKESPECIAL, getInternalName(), name, oldDesc, false);
    if(!oldReturnValue.equals(newReturnValue)) {
      TypeDescriptor newRetTd = TypeDescriptor.getType(newReturnValue);
      bridgeMv.visitLdcInsn(newRetTd);
      
      CastHooks.emitConvertForCast(bridgeMv);
      
      bridgeMv.visitTypeInsn(Opcodes.CHECKCAST, newRetTd.getInternalName());
    }
    bridgeMv.visitInsn(newRet.getOpcode(Opcodes.IRETURN));
    // Stack and locals both get varOffset + 2; two int arguments give varOffset 3, so 5 each.
    bridgeMv.visitMaxs(varOffset + 2, varOffset + 2);
    bridgeMv.visitEnd();
  }

  @Override
  public FieldVisitor visitField(final int access, final String name, final String desc, final String signature, final Object value) {
    // Only methods visited after this field see usesSwitchMap.
    if (name.startsWith("$SwitchMap$") && desc.equals("[I")) {
      hasChanges = true;
      usesSwitchMap = true;
    }
    return super.visitField(access, name, desc, signature, value);
  }
  
  @Override
  public void visitEnd() {
    // isSelfContained is true only for interfaces, so this branch covers classes.
    if(!isSelfContained()) {
      ClassInitWriter initWriter = new ClassInitWriter(this, cv);
      // field bridges
      for (FieldInfo fi : getInfoMethods().getInstanceFields()) {
        // fieldsEnabled gates every field bridge and accessor.
        if (JRebelBootstrap.fieldsEnabled) {
          BridgeMethodEmitter.addBridgeMethods(cv, getInternalName(), fi, this);
        }
      }
      // field accessors
      for (FieldInfo fi : getInfoMethods().getStaticFields()) {
        if (JRebelBootstrap.fieldsEnabled) {
          NameMangler.addAccessors(cv, getInternalName(), fi);
        }
      }
      // Init code is written only when the class had no _jr$init. Reference fixups also need field
      // init to be enabled, and they count toward the auto field initializers.
      if(!hasInitMethod) {
        if(!fieldInitDisabled) {
          initWriter.writeReferenceFixups(classSpec, accessFlags, version2);
          numAutoFieldInitializers += initWriter.getInsertedCount();
        }
        initWriter.writeReturnObject();
        initWriter.writeRebelInit();
      }
      
      ConflictException.skipCheck.set(true);
      // skipCheck is on only while writeClinit runs.
      initWriter.writeClinit(hasChanges, hasAjcPreClinit, hasClinit, clinitVisitor, hasRebelReload, useAuxTable, this);
      ConflictException.skipCheck.set(false);
      // Only when the superclass neither uses super reload nor is versioned does the class get the
      // shared field and the void return.
      if (!usesSuperReload && superNotVersioned) {
        initWriter.writeSharedField();
        initWriter.writeVoidReturn();
      }
      BridgeMethodEmitter.addInitMethods(cv, this);
    } else if(isJava8Class() && !hasClinit) {
      // A Java 8 interface without <clinit> gets a synthetic one that pushes its own class
      // constant, passes it to emitNewMeta and then calls setMta.
      MethodVisitor mv = cv.visitMethod(Opcodes.ACC_SYNTHETIC | Opcodes.ACC_STATIC, "<clinit>", "()V", null, null);
      mv.visitCode();
      mv.visitLdcInsn(TypeDescriptor.getObjectType(getInternalName()));
      NewMetaCalls.emitNewMeta(mv);
      MtaFieldEmitter.setMta(mv, getInternalName());
      mv.visitInsn(Opcodes.RETURN);
      // No locals are needed, since the method is static and takes no arguments.
      mv.visitMaxs(3, 0);
      mv.visitEnd();
    }
    
    if (MethodNameUtil.hasMagicSuffix(getOriginalName())) {
      // Counts from <clinit> tracking are added only here, after all methods were visited.
      numAutoFieldInitializers += autoFieldCounter.count;
      // An event fires only when the superclass or interfaces changed or initializers were added.
      if (superClassChanged || interfacesChanged || numAutoFieldInitializers > 0) {
        FeatureStats stats = new FeatureStats();
        stats.setSuperClassChanged(superClassChanged);
        stats.setInterfacesChanges(interfacesChanged);
        stats.setNumAutoFieldInitializers(numAutoFieldInitializers);
        SDKFeatureStatsImpl.fireFeatureStatsEventListeners(stats);
      }
    }
    // super.visitEnd comes last so that every member added above lands inside the class.
    super.visitEnd();
  }
  
  @Override
  public void onInitBlocks(List<MemberEntries> spec, int accessFlags, int version2) {
    this.classSpec = spec;
    this.accessFlags = accessFlags;
    this.version2 = version2;
    hasClassInfo = true;
  }

  @Override
  public boolean isSelfContained() {
    return isInterface();
  }

  @Override
  public boolean isMutable() {
    return true;
  }
  
  @Override
  public boolean isTransformable() {
    // False until visit has resolved the superclass.
    return superNotVersioned;
  }
  
  boolean isChanged() {
    return hasChanges;
  }
}
