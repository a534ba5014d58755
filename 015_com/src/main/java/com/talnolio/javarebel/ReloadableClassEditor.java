/*
 * Rewrites a class as it is visited so it can take part in reloading. visit swaps an Object
 * superclass for the reloadable base and adds a marker interface. transformMethod chains adapters
 * around each method and moves the static initializer body into a synthetic method. visitEnd
 * appends bridges, forwarders, accessors and registration code. When the class name differs from
 * its suffix, visit first walks tracked supertypes to record bridge specs: transformMethod emits
 * these beside matching methods, and visitEnd emits the rest. State gathered across callbacks
 * (switch-map fields, init and reload methods, the saved initializer visitor, constructor data
 * from accept) feeds visitEnd, so calls must come in the order visit, members, visitEnd.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.GetDefiningClass;
import com.talnolio.jrebelbase.ReloadableObject;
import com.talnolio.jrebelbase.facade.ReloadState;
import com.talnolio.reload.ClassReloadException;
import com.talnolio.reload.Marker;
import com.talnolio.reload.ModuleRegistry;
import com.talnolio.reload.ReloadModule;
import com.talnolio.reload.ReloadModuleGroup;
import com.talnolio.reload.ReloadTracker;

import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.HashSet;
import java.util.Arrays;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class ReloadableClassEditor extends AbstractClassInfo implements BodyConsumer {

  private final ClassDescriptor reloadInfo;
  private final boolean renamed;
  private boolean initialized;
  private List<ClassContext> fieldInfos;
	private boolean hasInitMethod;
	private int maxStackSize;
	private int maxLocalsSize;
	private boolean clinitVisited;
  /**
   * Starts at CHECK; switch-map fields, enum classes and non-reloadable or excluded names raise it
   * to ALWAYS, and setReloadMode can set any mode.
   */
  private ReloadMode reloadMode = ReloadMode.CHECK;
  private boolean hasSwitchMap = false;
	private boolean hasAjcPreClinit = false;
	private boolean hasReloadMethod = false;
  private boolean skipInit = false;
  /**
   * True when the superclass is the reloadable base: either an Object superclass replaced in
   * visit, or a loaded superclass assignable to ReloadableObject.
   */
  private boolean jrSuper;
  /**
   * True for a replaced Object superclass or a loaded superclass that is not a Marker type;
   * shouldRedefine returns this value.
   */
  private boolean superNotReloadable = false;
	private boolean reloadableSuper;
  private MethodVisitor originalClinit;
  /**
   * Bridge specs collected in visit, keyed by member name followed by descriptor; transformMethod
   * emits every spec in a key's set next to the method with that key.
   */
  private final Map<String, Set<BridgeSpec>> bridgeMethods = new IdentityWeakMap<String, Set<BridgeSpec>>();
  /**
   * Holds at most one spec per key; an entry is removed when the class declares that member
   * itself, and visitEnd emits whatever remains.
   */
  private final Map<String, BridgeSpec> pendingBridges = new IdentityWeakMap<String, BridgeSpec>();

  public ReloadableClassEditor(ClassVisitor cb, String className, String classNameSuffix, ClassLoader classLoader, ClassDescriptor classReloadInfo, boolean referredClass) {
    super(cb, className, classNameSuffix, classLoader, classReloadInfo, false, true, referredClass);
    this.reloadInfo = classReloadInfo;
    // renamed is true whenever className differs from classNameSuffix, and only then does visit
    // collect bridge methods.
    this.renamed = !className.equals(classNameSuffix);
    if (getReloadContext() == null) {
      Logger log = LoggerFactory.getInstance();
      if (log.isInfoEnabled())
        log.info("Failed finding ReloadModule for class flagged as updateable: " + classNameSuffix + " [" + classLoader + "]");
      // Without a reload context the class takes the super-resolver path: every method body with
      // code later goes through FilteringMethodVisitor instead of MethodRedirectAdapter.
      super.hasSuperResolver = true;
    }
  }

  @Override
  public ClassDescriptor getTypeResolver() {
    return reloadInfo;
  }

  @Override
  public FieldTable getFieldsInfo() {
    return reloadInfo.getFields();
  }

  @Override
  public MethodTable getMethodsInfo() {
    return reloadInfo.getMethods();
  }

  public boolean isReloadedMember(String name, String desc) {
    // True only when the method table holds a bridge entry for this name and descriptor that
    // carries ACC_SYNTHETIC.
    MethodInfo2 methodInfo = getMethodsInfo().findBridge(name, desc);
    return methodInfo != null && AccessFlags.hasFlag(methodInfo.access, Opcodes.ACC_SYNTHETIC);
  }

	public void setReloadableSuper(boolean reloadableSuper) {
		this.reloadableSuper = reloadableSuper;
	}

	@Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    // Clean up interfaces array: Remove interfaces which aren't an interface anymore
    String[] faces = removeNonInterfaces(interfaces);

    // Mark us as reloadable - unless class is an interface
    String[] reloadableInterfaces = faces;
    if (!AccessFlags.hasFlag(access, Opcodes.ACC_INTERFACE))
      reloadableInterfaces = addMarkerInterface(reloadableInterfaces);

    // If we extend Object, alter our superclass
    if (superName != null && superName.equals(KnownNames.OBJECT_INTERNAL) && !Modifier.isInterface(access)) {
	    jrSuper = true;
      superNotReloadable = true;
      superName = KnownNames.RELOADABLE_OBJECT_INTERNAL;
    } else if (superName != null) {
      // The superclass is loaded by its dotted name through this class's loader;
      // resolveVersionedClass swaps a reloaded final class or interface for its current versioned
      // class and may throw.
      Class<?> superClass = resolveVersionedClass(ClassLoadUtil.loadClassIfPresent(getClassLoader(), superName.replace('/', '.')));
      // A superclass that cannot be loaded leaves both flags false, so shouldRedefine is false and
      // visitEnd emits no SHR field or preload stub.
      superNotReloadable = superClass != null && !Marker.class.isAssignableFrom(superClass);
      if (superClass != null && ReloadableObject.class.isAssignableFrom(superClass)) {
        jrSuper = true;
      } else if (superClass == null) {
        RebelLogger.getInstance("Transform").error("Detection of JrReloadSuper failed for " + getVersionedName());
      }
    }

		// Runs before super.visit with faces, which lacks the marker interface, and with superName
		// after any swap to the reloadable base; shouldRedefine already reflects this visit here.
		if (renamed) { // find and hard-code any required bridge methods 
			collectBridgeMethods(superName, faces);
		}

    // Now proceed with the original version
    super.visit(version, access, name, signature, superName, reloadableInterfaces);

    // These checks run after super.visit and can only raise the mode to ALWAYS, never lower it.
    if (isEnumClass() || getChangeSet().isNonReloadableName(getClassName()) || ReloadModuleGroup.isExcludedName(getClassName())) {
      setReloadMode(ReloadMode.ALWAYS);
    }
  }

  private String[] removeNonInterfaces(String[] interfaces) {
    // Returns the input unchanged for names carrying a method suffix, before any reload, and for
    // null or empty lists. Only interface names tracked by ModuleRegistry are examined; each is
    // loaded through the reload context if there is one, otherwise by dotted name through the
    // class loader.
    if (!MethodNames.hasMethodSuffix(getVersionedName()) && !ReloadState.beforeReload() && interfaces != null && interfaces.length > 0) {
			// if there are any interfaces which are not an interface anymore, remove them from the interface list
			List<String> list = new CopiedList<String>(Arrays.asList(interfaces));
			for (Iterator<String> it = list.iterator(); it.hasNext();) {
				String s = it.next();
				if (ModuleRegistry.isTrackedClass(s)) {
					Class<?> superInterface = getReloadContext() != null ? getReloadContext().loadClassByName(s)
						: ClassLoadUtil.loadClassIfPresent(getClassLoader(), s.replace('/', '.'));
					if (superInterface != null && !superInterface.isInterface()) {
						String internalName = ModuleRegistry.getCurrentChangeset().toInternalName(superInterface);
						ClassDescriptor cd = ModuleRegistry.getModuleGroup(superInterface.getClassLoader()).getDefinition(internalName);
						// An entry is dropped only when the loaded type is a class while the
						// definition recorded under its changeset-internal name declares
						// ACC_INTERFACE; a missing definition or a non-interface one keeps it.
						if (cd != null && AccessFlags.hasFlag(cd.getModifiers(), Opcodes.ACC_INTERFACE)) {
							RebelLogger.getInstance("Transform").info("Class to Interface detected: " + getVersionedName() + " implements " + s
								+ " which is not an interface, but " + internalName + " is!");
							it.remove();
						} else {
							RebelLogger.getInstance("Transform").info("Class to Interface detected: " + getVersionedName() + " implements " + s
								+ " which is not an interface, but " + internalName + " isn't either, so leaving it as it is!");
						}
					}
				}
			}
			// A new array is built only when something was dropped; otherwise the caller gets the
			// original array back.
			if (list.size() != interfaces.length) {
				interfaces = list.toArray(new String[list.size()]);
			}
		}
    return interfaces;
  }

  private String[] addMarkerInterface(String[] interfaces) {
    // A null or empty list yields an array holding only the marker interface.
    if (interfaces == null || interfaces.length == 0) {
      return new String[] { KnownNames.RELOAD_V_INTERNAL };
    } else {
			// The set collapses duplicates, including an existing marker entry, so the marker
			// appears once; for example, [A, A] yields two names, A and the marker.
			Set<String> set = new HashSet<String>(interfaces.length + 1);
			set.addAll(Arrays.asList(interfaces));
			set.remove(KnownNames.RELOAD_V_INTERNAL); // so that this one appears at end
			set.add(KnownNames.RELOAD_V_INTERNAL);
			return set.toArray(new String[set.size()]);
    }
  }

  private Class<?> resolveVersionedClass(Class<?> superClass) {
    // Only final classes and interfaces that have been reloaded are remapped; any other class, and
    // null, is returned as given.
    if (superClass != null && (Modifier.isFinal(superClass.getModifiers()) || superClass.isInterface())) {
      if (GetDefiningClass.isReloaded(superClass)) {
        String versionedName = getVersionedName();
        // When this class's versioned name equals its plain name, the reloaded supertype is
        // rejected with ClassReloadException instead of being remapped.
        if (versionedName.equals(getClassName())) {
          throw new ClassReloadException(superClass);
        }
        ReloadTracker tracker = ModuleRegistry.findChangesetByName(versionedName).getTrackerFor(superClass);
        // Falls back to the first changeset of the supertype's module group when this class's
        // changeset has no tracker for it.
        if (tracker == null) {
          tracker = ModuleRegistry.getModuleGroup(superClass.getClassLoader()).getFirstChangeset(superClass);
        }
        String internalName = tracker.toInternalName(superClass);
        Class<?> resolveClass = ClassLoadUtil.loadClassIfPresent(superClass.getClassLoader(), internalName.replace('/', '.'));
        // The remapped class can be null if it is not present; a remapped class that is still
        // final is rejected the same way.
        if (resolveClass != null && Modifier.isFinal(resolveClass.getModifiers())) {
          throw new ClassReloadException(superClass);
        }
        superClass = resolveClass;
      }
    }
    return superClass;
  }

	private static void collectSupertypes(Class<?> type, Set<Class<?>> classes, Set<Class<?>> interfaces) {
		// Recursion stops at null and at any type with no reload module, so types above an
		// untracked class are never collected. Classes go into classes and recurse up the
		// superclass chain; interfaces go into interfaces.
		if (type == null || ModuleRegistry.getModuleForClass(type) == null)
			return;

		if (type.isInterface()) {
			interfaces.add(type);
		} else {
			classes.add(type);
			collectSupertypes(type.getSuperclass(), classes, interfaces);
		}

		// Superinterfaces are walked with a null classes set, which is never touched because
		// getInterfaces returns only interfaces; the sets absorb any type reached twice.
		Class<?>[] is = type.getInterfaces();
		for (Class<?> i : is)
			collectSupertypes(i, null, interfaces);
	}

	private void collectBridgeMethods(String superClass, String[] interfaces) {
		
		// With no interfaces there is nothing to walk once shouldRedefine is true, because the
		// superclass walk below runs only when shouldRedefine is false.
		if ((interfaces == null || interfaces.length == 0) && shouldRedefine())
			return;
		
		// Without a changeset for this versioned name there are no trackers to remap with, so no
		// bridges are recorded.
		ReloadTracker tracker = ModuleRegistry.findChangesetByName(getVersionedName());
		if (tracker == null)
			return;
		
		Set<Class<?>> classes = new HashSet<Class<?>>();
		Set<Class<?>> interfs = new HashSet<Class<?>>();

		// The superclass is loaded without initialization, using Class.forName as a fallback; if a
		// tracker knows it, its versioned class replaces it. A failed lookup is logged, and the
		// last class found is kept.
		if (!shouldRedefine()) {
			String className = superClass.replace('/', '.');
			Class<?> sc = ClassLoadUtil.loadClassIfPresent(getClassLoader(), className);
			if (sc == null) {
				try {
					sc = Class.forName(className, false, getClassLoader());
				}
				catch (ClassNotFoundException e) {
				  RebelLogger.getInstance("Transform").error("super class " + className + " of " + getVersionedName() + " was not found!");
				}
			}
			if (sc != null) {
				ReloadTracker superTracker = tracker.getTrackerFor(sc);
				if (superTracker != null) {
					String internalName = superTracker.toInternalName(sc);
					try {
						sc = Class.forName(internalName.replace('/', '.'), false, getClassLoader());
					}
					catch (ClassNotFoundException e) {
            RebelLogger.getInstance("Transform").error("versioned super class " + className + " of " + getVersionedName() + " was not found!");
					}
				}
				collectSupertypes(sc, classes, interfs);
			}
		}
		
		if (interfaces != null) {
			for (String ifaceName : interfaces) {
				// Interfaces are resolved the same way, but with no Class.forName fallback for the
				// plain name.
				Class<?> iface = ClassLoadUtil.loadClassIfPresent(getClassLoader(), ifaceName.replace('/', '.'));
				ReloadTracker superTracker = tracker.getTrackerFor(iface);
				if (superTracker != null) {
					String internalName = superTracker.toInternalName(iface);
					try {
						iface = Class.forName(internalName.replace('/', '.'), false, getClassLoader());
					}
					catch (ClassNotFoundException e) {
            RebelLogger.getInstance("Transform").error("versioned interface class " + internalName + " of " + getVersionedName() + " was not found!");
					}
				}
				collectSupertypes(iface, null, interfs);
			}
		}
		
		// Classes are processed before interfaces.
		List<Class<?>> superTypes = new CopiedList<Class<?>>(classes);
		superTypes.addAll(interfs);
		
		// Here and at every other use, push is paired with pop2 in a finally block, so the stack
		// stays balanced even if remapping throws.
		FlagStack.push();
		try {
			// remapper maps descriptors as this class's version sees them; vrm2 maps them as the
			// supertype's own version does.
			VersionRemapper remapper = new VersionRemapper(getVersionedName(), getReloadContext());
			for (Class<?> superType : superTypes) {
				FieldTable fields = FieldTable.forClass(superType);
				if (fields == null)
					continue;
				ReloadModule module = ModuleRegistry.getModuleForClass(superType);
				String fullName = superType.getName();
				String versionedSuperName = fullName.replace('.', '/');
				for (FieldInfo field : fields.getFields()) {
					// The key is getDescriptor() followed by getName(). BridgeSpec receives
					// getDescriptor() in its name slot, and getName() is what the remappers
					// rewrite, so the key lines up with the name+desc strings used in
					// transformMethod.
					String nameAndType = field.getDescriptor() + field.getName();
					if (field.isPrivate() || !field.isReloadableType())
						continue;

					remapper.mapMemberOwner(getClassName(), field.getDescriptor(), field.getName());
					String mappedName1 = remapper.mapReference(field.getName());
					// If remapping for this class leaves the value unchanged, the member gets no
					// bridge.
					if (mappedName1.equals(field.getName()))
						continue;
					
					VersionRemapper vrm2 = new VersionRemapper(versionedSuperName, module);
					vrm2.mapMemberOwner(fullName, field.getDescriptor(), field.getName());
					String mappedName2 = vrm2.mapReference(field.getName());
					
					// When this class and the supertype remap differently, a bridge is recorded
					// from the supertype's form to this class's form; for example, D1 here and D2
					// in the supertype give a bridge declared with D2 that calls the D1 method.
					if (!mappedName2.equals(mappedName1)) {
						Set<BridgeSpec> bridges = bridgeMethods.get(nameAndType);
						if (bridges == null) {
							bridges = new OrderedSet<BridgeSpec>();
							bridgeMethods.put(nameAndType, bridges);
						}
						bridges.add(new BridgeSpec(field.getDescriptor(), mappedName1, mappedName2));
					}
					
					// An instance member of an interface can also need a bridge from the
					// interface's form to the form used by an inheriting base class; that spec
					// goes to pendingBridges.
					if (superType.isInterface() && !field.isStatic()) {
						// look for the first superclass declaring the member; stop at final ones
						for (Class<?> base : classes) {
							FieldTable bfields = FieldTable.forClass(base);
							// A base with no member table ends the search, as does a final
							// declaration; only the first non-final declaring base met while
							// iterating classes is used.
							if (bfields == null)
								break;
							FieldInfo baseField = bfields.getField(field.getDescriptor(), field.getName());
							if (baseField == null)
								continue;
							if (baseField.isFinal())
								break;
							vrm2 = new VersionRemapper(base.getName(), ModuleRegistry.getModuleForClass(base));
							vrm2.mapMemberOwner(fullName, field.getDescriptor(), field.getName());
							String name3 = vrm2.mapReference(field.getName());
							// Stored per key, replacing any earlier entry; transformMethod drops
							// it if the class declares the member, and visitEnd emits what
							// remains.
							if (!mappedName2.equals(name3))
								pendingBridges.put(nameAndType, new BridgeSpec(field.getDescriptor(), name3, mappedName2));
							break;
						}
					}
				}
			}
		} finally {
			FlagStack.pop2();
		}
		return;
	}

  protected void markSkipInit() {
    skipInit = true;
  }

  @Override
  public MethodVisitor transformMethod(int access, String name, String desc, String signature, String[] exceptions) {
		// Keyed like pendingBridges, name followed by descriptor, and runs before any abort or
		// early return.
		pendingBridges.remove(name+desc); // don't need to create it by hand then
    // Abort on already generated members
    if (name.equals("_jr$$rebel_clinit") && desc.equals("()V") || (name.equals("<init>") && desc.equals("(" + KnownNames.VERSIONED_OBJECT_DESC + ")V"))) {
      // _jr$$rebel_clinit is the name this editor gives the moved static initializer, so finding
      // it already declared ends the transformation.
      throw new TransformAbortException();
    }
    if ("<clinit>".equals(name)) {
      // ACC_STATIC is forced onto <clinit> before the access value is used anywhere else.
      access = access | Opcodes.ACC_STATIC;
    }
    // Bridges for this name and descriptor are emitted before the method itself, using the
    // method's unstripped access and exceptions; constructors never get bridges.
    if (!name.equals("<init>") && bridgeMethods.containsKey(name+desc)) {
    	FlagStack.push();
      try {
	      for (BridgeSpec spec : bridgeMethods.get(name+desc)) {
	        addBridgeMethod(access, spec, exceptions);
	      }
      } finally {
      	FlagStack.pop2();
      }
    }

    // Handle synchronized methods
    boolean syncMethod = AccessFlags.hasFlag(access, Opcodes.ACC_SYNCHRONIZED);
    int strippedSynchronizedAccess = access;
    // Only methods with a body lose ACC_SYNCHRONIZED; native and abstract ones keep it and return
    // unwrapped at the next check. SynchronizedMethodWrapper still gets the original access at the
    // end.
    if (syncMethod && !AccessFlags.isNative(access) && !AccessFlags.hasFlag(access, Opcodes.ACC_ABSTRACT))
      strippedSynchronizedAccess = AccessFlags.clearFlags(strippedSynchronizedAccess, Opcodes.ACC_SYNCHRONIZED);

    // Initialize connection to the original visitor
    MethodVisitor cv = null;
    FlagStack.push();
    try {
      cv = super.transformMethod(strippedSynchronizedAccess, name, desc, signature, exceptions);
    } finally {
      FlagStack.pop2();
    }

    if (AccessFlags.isNative(access) || AccessFlags.hasFlag(access, Opcodes.ACC_ABSTRACT)) {
      // No method body - no need to use any of our rewriting logic!
      return cv;
    }

    // An existing _jr$init passes through unchanged, and hasInitMethod makes visitEnd skip field
    // registration, the registry check and the reload hooks.
    if (name.equals("_jr$init")) {
      // Class already contains the init method
      hasInitMethod = true;
      return cv;
    }

    // Both flags are sticky: any static no-argument method with either name sets them for the rest
    // of the class.
    if (desc.equals("()V") && AccessFlags.isStatic(access)) {
			hasReloadMethod |= name.equals("__rebelReload");
			hasAjcPreClinit |= name.equals("ajc$preClinit");
    }

    // The outer <clinit> visitor is kept in originalClinit for visitEnd, and the original body is
    // written into a synthetic static _jr$$rebel_clinit with the same descriptor; nested
    // interfaces keep their <clinit> in place.
    if ("<clinit>".equals(name) && !isNestedInterface()) {
      // Handle static initialisers
      originalClinit = cv;
      cv = super.transformMethod(Opcodes.ACC_SYNTHETIC | Opcodes.ACC_STATIC, "_jr$$rebel_clinit", desc, signature, exceptions);
    }

    if ("<init>".equals(name) && !isEnumClass()) {
      // Hook up the field initialisation calls from constructors
      cv = new ConstructorCallVisitor(cv, desc, getFieldsInfo().getField(name, desc), this);
    } else if ("<clinit>".equals(name) || ("<init>".equals(name) && isEnumClass()) ||
          name.startsWith("access$") && AccessFlags.hasFlag(access, Opcodes.ACC_SYNTHETIC) || hasSuperResolver) {
      // access$ methods reach this branch only when synthetic, since && binds tighter than ||;
      // with hasSuperResolver set, every other body method is filtered rather than redirected.
      cv = new FilteringMethodVisitor(cv, this);
    } else {
      // Redirect intra-hierarchy calls
      cv = new MethodRedirectAdapter(this, cv, getFieldsInfo().getField(name, desc));
    }

    // From here on, each adapter wraps the one built before it, so the last one created
    // (SynchronizedMethodWrapper, when present) is the visitor handed back to the caller.
    if ("<clinit>".equals(name)) {
      clinitVisited = true;
      // Wrap static initialiser
      if (isNestedInterface()) {
        cv = new ReloadMethodAdapter(cv, this);
      } else { // wrap static initializer
        cv = ReInitTrackingVisitor.create(this, cv, getClassName(), access, name, desc);
      }
    }

    // hasSwitchMap is set in transformField, so this relies on fields being visited before
    // methods.
    if (hasSwitchMap && "<clinit>".equals(name)) {
      // Static initialisers of classes with enum switch maps
      cv = new EnumSwitchMapTransformer(this, cv, access, name, desc);
    }

    // Constructors get an InstructionRecorder only until accept sets initialized; after a recorder
    // has reported back, later constructors are not recorded.
    if ("<init>".equals(name) && !isEnumClass() && !initialized) {
      cv = new InstructionRecorder(cv, getClassName(), getMethodsInfo(), this, this);
    }

    if ("finalize".equals(name) && "()V".equals(desc)) {
      cv = new InitGuardAdapter(cv, getClassName(), access, desc);
    }

    if (name.startsWith("$SWITCH_TABLE$")) {
      // Remap enum ordinal indexes
      cv = new EnumValuesAdapter(cv, name, this);
    } else if (!hasSwitchMap) {
      // Classes with $SwitchMap$ fields get no SwitchMapOrdinalAdapter on any method;
      // $SWITCH_TABLE$ methods get EnumValuesAdapter in every class.
      cv = new SwitchMapOrdinalAdapter(cv);
    }

    if (syncMethod) {
      cv = new SynchronizedMethodWrapper(cv, getClassName(), access, name, desc);
    }

    return cv;
  }

	private void addBridgeMethod(int access, BridgeSpec spec, String[] exceptions) {
		RebelLogger.getInstance("Transform").info(String.format("Creating bridge method in %s for %s%s => %s", getVersionedName(), spec.name, spec.fromDesc, spec.toDesc));
		String fromDesc = VersionRemapper.markDescriptor(spec.fromDesc);
		String toDesc = VersionRemapper.markDescriptor(spec.toDesc);
		// The bridge's own name and toDesc are registered with addIgnored before the bridge is
		// generated.
		getFieldsInfo().addIgnored(spec.name, spec.toDesc);
    // In a nested interface without the super-resolver flag, the bridge is only declared, keeping
    // the caller's access plus the bridge and synthetic flags.
    if (isNestedInterface() && !hasSuperResolverFlag()) {
      // declare the bridge without a body
      MethodVisitor mv = super.transformMethod(access | Opcodes.ACC_BRIDGE | Opcodes.ACC_SYNTHETIC, spec.name, toDesc, null, exceptions);
      mv.visitEnd();
      return;
    }
		// Abstract is cleared because this bridge gets a body; final is cleared as well.
		access = AccessFlags.clearFlags(access, Opcodes.ACC_ABSTRACT);
		access = AccessFlags.clearFlags(access, Opcodes.ACC_FINAL);
		access = access | Opcodes.ACC_BRIDGE;
		access = access | Opcodes.ACC_SYNTHETIC;
		MethodVisitor mv = super.transformMethod(access, spec.name, toDesc, null, exceptions);
		mv.visitCode();
		mv.visitVarInsn(Opcodes.ALOAD, 0);
		// i is the next local slot: slot 0 holds this, and each argument advances i by its size,
		// so for (JLjava/lang/String;)V the long takes slots 1-2, the String slot 3, and i ends at
		// 4.
		int i = 1;
		TypeDescriptor[] fromTypes = TypeDescriptor.getArgumentTypes(fromDesc);
		TypeDescriptor[] toTypes = TypeDescriptor.getArgumentTypes(toDesc);
		// Both descriptors must have the same argument count, since toTypes is indexed up to
		// fromTypes.length.
		for (int n = 0; n < fromTypes.length; ++n) {
			TypeDescriptor fromType = fromTypes[n];
			TypeDescriptor toType = toTypes[n];
			mv.visitVarInsn(toType.getOpcode(Opcodes.ILOAD), i);
			i += toType.getSize();
			// Each argument arrives typed as in toDesc; when the types differ, it is converted
			// with the target class constant on the stack and then cast to the fromDesc type.
			if (!toType.equals(fromType)) {
				mv.visitLdcInsn(fromType);
				CastForwarding.emitConvertForCast(mv);
				mv.visitTypeInsn(Opcodes.CHECKCAST, fromType.getInternalName());
			}
		}
		// INVOKESPECIAL on this class calls its own fromDesc method directly, without virtual
		// dispatch to subclass overrides.
		mv.visitMethodInsn(Opcodes.INVOKESPECIAL, getClassName(), spec.name, fromDesc, false);
		TypeDescriptor fromRet = TypeDescriptor.getReturnType(fromDesc);
		TypeDescriptor toRet = TypeDescriptor.getReturnType(toDesc);
		// The return value is converted the other way, from the fromDesc type to the bridge's
		// toDesc type.
		if (!fromRet.equals(toRet)) {
			mv.visitLdcInsn(toRet);
			CastForwarding.emitConvertForCast(mv);
			mv.visitTypeInsn(Opcodes.CHECKCAST, toRet.getInternalName());
		}
		mv.visitInsn(toRet.getOpcode(Opcodes.IRETURN));
		// Both limits are set to i + 2; in the example above, i = 4 gives 6 and 6.
		mv.visitMaxs(i + 2, i + 2);
		mv.visitEnd();
	}

  @Override
  public FieldVisitor transformField(int access, String name, String desc, String signature, Object value) {
    // Enum switch map fields force the ALWAYS reload mode
    if (name.startsWith("$SwitchMap$") && desc.equals("[I")) {
      // An int-array field with the $SwitchMap$ prefix forces ALWAYS mode and turns on the
      // switch-map handling of <clinit> in transformMethod.
      reloadMode = ReloadMode.ALWAYS;
      hasSwitchMap = true;
    }

    // Like the generated methods rejected in transformMethod, these field names make the whole
    // transformation abort.
    if (name.equals("_jr$shr") && desc.equals(KnownNames.SHARED_OBJECT_STATE_DESC) ||
        (name.equals("_jr$stt") && desc.equals("[Z"))) {
      throw new TransformAbortException();
    }

    // Pass to original visitor
    return super.transformField(access, name, desc, signature, value);
  }

  @Override
  public void visitEnd() {
    // isFrozen is true for nested interfaces; they skip all generated members here and get at most
    // a synthetic <clinit>.
    if (!isFrozen()) {
			// create bridges which are not related to a specific method
			FlagStack.push();
			try {
				// Bridges still pending were not matched by any declared method; they are emitted
				// as public with no exceptions.
				for (BridgeSpec spec : pendingBridges.values()) {
					addBridgeMethod(Opcodes.ACC_PUBLIC, spec, null);
				}
			} finally {
				FlagStack.pop2();
			}
			
      ReInitEmitter emitter = new ReInitEmitter(this, builder);
      // Add forwarders for our methods
      for (MethodInfo2 methodInfo : getMethodsInfo().getMethods()) {
        FieldAccessorGenerator.addMemberForwarders(builder, getClassName(), methodInfo, this);
      }
      // Add accessors for our bridge methods
      for (MethodInfo2 bridgeMethodInfo : getMethodsInfo().getBridgeMethods()) {
        ShadowFieldGenerator.addFieldAccessors(builder, getClassName(), getTypeResolver(), bridgeMethodInfo);
      }

      // Skipped entirely when the class already had _jr$init; skipInit, set through markSkipInit,
      // drops only the field registration. fieldInfos is still null here if accept was never
      // called.
      if (!hasInitMethod) {
        if (!skipInit)
          emitter.emitFieldRegistration(fieldInfos, maxStackSize, maxLocalsSize);
				emitter.emitRegistryCheck();
        emitter.emitReloadHooks();
      }

			FlagStack.push();
			try {
				// originalClinit stays null when no <clinit> was visited.
				emitter.emitClinit(originalClinit);
			} finally {
				FlagStack.pop2();
			}

      // Hook up SHR field and preload method if class extends one which is not reloadable
      if (!jrSuper && superNotReloadable) {
        // Reached only when the superclass loaded, is not a Marker and is not a ReloadableObject;
        // an Object superclass sets both flags, so it never gets here.
        emitter.emitShrField();
        emitter.emitPreloadStub();
      }

      FieldAccessorGenerator.addCompanionMembers(builder, this);
    } else {
      // A frozen class with the super-resolver flag and no <clinit> of its own gets one that
      // pushes its class constant, runs the meta lookup, discards the result and returns.
      if (hasSuperResolverFlag() && !clinitVisited) {
        MethodVisitor clinit = builder.visitMethod(Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC, "<clinit>", "()V", null, null);
        clinit.visitCode();
        clinit.visitLdcInsn(TypeDescriptor.getObjectType(getClassName()));
        MetaHelper.emitGetMeta(clinit);
        clinit.visitInsn(Opcodes.POP);
        clinit.visitInsn(Opcodes.RETURN);
        clinit.visitMaxs(3, 0);
        clinit.visitEnd();
      }
    }

    // Called last so every member added above is emitted before the class is closed.
    super.visitEnd();
  }

  @Override
  public void accept(List<ClassContext> fieldInfos, int maxStackSize, int maxLocalsSize) {
    // Receives recorded constructor data (InstructionRecorder is handed this editor); the list and
    // limits feed emitFieldRegistration in visitEnd, and initialized stops further recorders.
    this.fieldInfos = fieldInfos;
    this.maxStackSize = maxStackSize;
    this.maxLocalsSize = maxLocalsSize;
    this.initialized = true;
  }

  @Override
  protected boolean isSkipped(String methodName) {
    return false;
  }

  @Override
  public boolean isFrozen() {
    return isNestedInterface();
  }

  @Override
  public boolean isRedefined() {
    return true;
  }

  @Override
  public boolean shouldRedefine() {
    // superNotReloadable is computed in visit, so this returns false until visit has run.
    return superNotReloadable;
  }

  protected void setReloadMode(ReloadMode mode) {
    this.reloadMode = mode;
  }

  ReloadMode getReloadMode() {
    return reloadMode;
  }

	boolean isReloadableSuper() {
		return reloadableSuper;
	}

	boolean hasAjcPreClinitMethod() {
		return hasAjcPreClinit;
	}

	boolean hasReloadMethodFlag() {
		return hasReloadMethod;
	}

	boolean isClinitVisited() {
		return clinitVisited;
	}

}
