/*
 * Rewrites each updateable class as it streams through the visitor chain so that later versions
 * can replace it. visit filters and tags the interface list and may re-parent a class that extends
 * Object. visitField and visitMethod reject members with generated names, and visitMethod wraps
 * concrete methods in adapter stacks chosen by name, holding back a class's static initializer.
 * visitEnd emits accessors, delegates for members a stale superclass lost or gained, redirects and
 * the deferred static initializer. Flags set by the earlier calls and by onAnalyzed steer
 * visitEnd, so it must run last.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.SharedStateObject;
import com.talnolio.jrebelbase.Tagged;
import com.talnolio.jrebelbase.VmAccess;
import com.talnolio.reload.ClassVersions;
import com.talnolio.reload.ReloadModuleGroup;
import com.talnolio.reload.ReloadSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * This visitor is driving the class redefinition process and
 * orchestrates visitors used in the generated class file.
 * 
 */
public class ClassReloadVisitor extends ExtendedClassVisitor implements InitGroupListener, TransformingVisitor {

	private static final Logger2 LOG = Logger2.getLogger("Transform");

	private boolean hasMethodInfo;
	private List<MemberChange> sourceList;
	/**
	 * Set when the class declares a concrete _jr$init, which passes through unwrapped; visitEnd
	 * then skips the redirects, the static-init guard and the state accessors.
	 */
	private boolean hasJrInit;
	private int sourceFlags;
	private int sourceCount;
	/**
	 * Starts at CHECK; this class raises it to ALWAYS for enums, for non-synthetic classes
	 * excluded from their reload module group, and for classes with a switch-map field.
	 */
	private ReInitMode checkMode = ReInitMode.CHECK;
	/**
	 * Only methods visited after the switch-map field see this flag, which adds EnumValuesRewriter
	 * to <clinit> and leaves out SwitchMapFilterVisitor.
	 */
	private boolean hasSwitchMap = false;
	private boolean hasClinit;
	private boolean hasAjcPreClinit = false;
	/**
	 * Set through markSuperInitSkipped; visitEnd then leaves out emitFieldRedirects.
	 */
	private boolean superInitSkipped = false;
	/**
	 * Reported by isPublic; true when the class was re-parented from Object or its loaded
	 * superclass doesn't implement Tagged.
	 */
	private boolean needsReload = false;
	/**
	 * True when the superclass needs reload and is also not a SharedStateObject; visitEnd then
	 * emits the shr field, the boolean getter and the dummy field.
	 */
	private boolean needsRewrite = false;
	/**
	 * Set when a concrete class's loaded superclass was reloaded but isn't up to date; visitEnd
	 * then adds delegates for dependent members that superclass lost or gained.
	 */
	private boolean reloadBlocked = false;
	private boolean staticChanged;
	/**
	 * Downstream chain for the class's own <clinit>, kept until visitEnd passes it to emitClinit;
	 * null when none was declared or for interfaces.
	 */
	private MethodVisitor clinitVisitor;
	private StaticInitRewriter staticInitRewriter;
	private ClassInfoSource accessRewriter = new ClassInfoSource(this);

	/**
	 * With no reload context the class is logged and marked as reloaded, so its ordinary methods
	 * later get only HookingMethodVisitor and no reload adapter.
	 */
	public ClassReloadVisitor(ClassVisitor next, TypeCache cache, String superName, String name, ClassChange info) {
		super(next, cache, superName, name, info);
		if (getReloadContext() == null) {
			if (LOG.isInfoEnabled()) {
				LOG.info("Failed finding ReloadModule for class flagged as updateable: " + name + " ["
						+ ClassPathUtil.identityToString(cache.getLoader()) + "]");
			}
			isReloaded = true;
		}
	}

	@Override
	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		interfaces = filterInterfaces(interfaces);
		if (!AccessFlags.hasFlag(access, Opcodes.ACC_INTERFACE)) {
			interfaces = addMarkerInterface(interfaces);
			// A class extending Object directly is given SharedStateObject as its superclass and
			// marked as needing reload.
			if (superName.equals(ClassSetHolder.OBJECT_NAME)) {
				needsReload = true;
				superName = ClassSetHolder.SHARED_STATE_OBJECT_NAME;
			} else {
				Class<?> sup = resolveClass(superName);
				// Blocked only outside before-reload, for a concrete class whose loaded superclass
				// was reloaded and isn't up to date for this reload root.
				reloadBlocked = !isBeforeReload() && sup != null && !isAbstract() && VmAccess.isReloaded(sup) && !ClassVersions.isUpToDate(sup.getName(), getReloadRoot());
				needsReload = sup != null && !Tagged.class.isAssignableFrom(sup);
				if (needsReload && !SharedStateObject.class.isAssignableFrom(sup)) {
					needsRewrite = true;
				}
				// Subclasses of the Kotlin coroutine ContinuationImpl are treated as reloaded, so
				// their methods get only the hooking wrapper.
				if (superName.equals("kotlin/coroutines/jvm/internal/ContinuationImpl")) {
					isReloaded = true;
				}
			}
		}
		super.visit(version, access, name, signature, superName, interfaces);
		if (isEnumType() || !isSynthetic() && ReloadModuleGroup.isExcluded(getReloadRoot(), getSourceName())) {
			setCheckMode(ReInitMode.ALWAYS);
		}
	}
	
	/**
	 * Maps an internal name to a loaded Class, e.g. com/x/Base is looked up as com.x.Base in this
	 * class's loader. That result is returned unless it was reloaded and this class's name differs
	 * from its source name; then, if the config finds a next version, that version's name is
	 * looked up in the found class's own loader, which may give null.
	 */
	private Class<?> resolveClass(String name) {
		if (ClassSetHolder.SHARED_STATE_OBJECT_NAME.equals(name)) {
			return SharedStateObject.class;
		}
		Class<?> sup = LoadedClassFinder.findLoadedClass(getClassLoader(), name.replace('/', '.'));
		if (!VmAccess.isReloaded(sup)) {
			return sup;
		}
		if (getClassName().equals(getSourceName())) {
			return sup;
		}
		ClassVersions parent = getClassFilter().getConfig().findNext(sup);
		if (parent == null) {
			return sup;
		}
		name = parent.resolveName(sup);
		return LoadedClassFinder.findLoadedClass(sup.getClassLoader(), name);
	}

	/**
	 * Drops each included interface name whose loaded type is a class but whose current version is
	 * an interface, marking this class changed; names loading as interfaces or not at all stay.
	 * Runs only for non-system classes with a reload context, outside before-reload, with at least
	 * one interface.
	 */
	private String[] filterInterfaces(String[] interfaces) {
		if (interfaces != null && interfaces.length > 0 && !isBeforeReload() && !ClassUtil.isSystemClass(getClassName()) && getReloadContext() != null) {
			List<String> inames = new ArrayList<String>(Arrays.asList(interfaces));
			Iterator<String> it = inames.iterator();
			while (it.hasNext()) {
				String iname = it.next();
				if (ReloadSupport.isIncluded(iname)) {
					Class<?> iface = getReloadContext().loadClass(iname);
					if (iface == null || iface.isInterface()) {
						continue;
					}
					ClassVersions cs = ReloadSupport.getChangeSet();
					String resolvedName = cs.resolveName(iface);
					ReloadModuleGroup s = ReloadSupport.forClass(iface);
					ClassChange isrc = s.getClassInfo(resolvedName);
					if (isrc != null && isrc.isInterface()) {
						LOG.info("Class to Interface detected: " + getClassName() + " implements " + iname + " which is not an interface, but " + resolvedName + " is!");
						it.remove(); // modify interfaces in this transform
						ReloadSupport.markClassChanged(getClassName(), getClassLoader());
					} else {
						LOG.info("Class to Interface detected: " + getClassName() + " implements " + iname + " which is not an interface, but " + resolvedName + " isn't either, so leaving it as it is!");
					}
				}
			}
			if (inames.size() != interfaces.length) {
				interfaces = inames.toArray(new String[0]);
			}
		}
		return interfaces;
	}

	/**
	 * Puts the Tagged name last without duplicates, keeping the other names in order: {A, Tagged,
	 * B} becomes {A, B, Tagged}, and null or empty gives {Tagged}.
	 */
	private String[] addMarkerInterface(String[] interfaces) {
		if (interfaces == null || interfaces.length == 0) {
			return new String[] { ClassSetHolder.TAGGED_NAME };
		}
		Set<String> tmp = new LinkedHashSet<String>(interfaces.length + 1);
		tmp.addAll(Arrays.asList(interfaces));
		tmp.remove(ClassSetHolder.TAGGED_NAME);
		tmp.add(ClassSetHolder.TAGGED_NAME);
		return tmp.toArray(new String[0]);
	}

	protected void markSuperInitSkipped() {
		superInitSkipped = true;
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		// A class that already declares the generated static-init method or the versioned base
		// constructor is rejected with RebelRuntimeException.
		if ((name.equals("_jr$$rebel_clinit") && desc.equals("()V")) || (name.equals("<init>") && desc.equals(ClassSetHolder.VERSIONED_BASE_CTOR_DESC))) {
			throw new RebelRuntimeException();
		}
		if ("<clinit>".equals(name)) {
			access |= Opcodes.ACC_STATIC;
		}
		// access keeps the input flags for the checks below and for SynchronizedMethodAdapter;
		// only methodAccess goes downstream.
		boolean removeSync = AccessFlags.hasFlag(access, Opcodes.ACC_SYNCHRONIZED);
		int methodAccess = access;
		if (removeSync && !AccessFlags.isNative(access) && !AccessFlags.hasFlag(access, Opcodes.ACC_ABSTRACT)) {
			// The synchronized flag is dropped here and handled by a wrapping adapter below
			methodAccess = AccessFlags.clearFlags(methodAccess, Opcodes.ACC_SYNCHRONIZED);
		}
		MethodVisitor mv = super.visitMethod(methodAccess, name, desc, signature, exceptions);
		if (!AccessFlags.isNative(access) && !AccessFlags.hasFlag(access, Opcodes.ACC_ABSTRACT)) {
			if (name.equals("_jr$init")) {
				hasJrInit = true;
				return mv;
			}
			if (desc.equals("()V") && AccessFlags.isStatic(access)) {
				hasAjcPreClinit |= name.equals("ajc$preClinit");
			}
			// Adapters wrap inside-out, so the last one built sees the code first; a constructor
			// ends up as SynchronizedMethodAdapter if synchronized, SwitchMapFilterVisitor unless
			// hasSwitchMap, SuperCtorCallAnalyzer, StaticInitCollector before onAnalyzed,
			// ReloadGuardVisitor, VersionGateVisitor, then downstream.
			MethodVisitor dmv = new VersionGateVisitor(mv);
			if ("finalize".equals(name) && "()V".equals(desc) && !isInterfaceType()) {
				dmv = new ReloadGuardAdapter(dmv, getSourceName(), access, desc);
			}
			mv = dmv;
			if ("<init>".equals(name) && !isEnumType()) {
				StaticInitCollector ca = null;
				ReloadGuardVisitor rca;
				mv = rca = new ReloadGuardVisitor(dmv, this, getClassInfo().findMember(name, desc).index, desc);
				dmv = rca;
				if (!hasMethodInfo) {
					ca = new StaticInitCollector(dmv, getSourceName(), getOwnerInfo(), this);
					dmv = ca;
				}
				SuperCtorCallAnalyzer eca = new SuperCtorCallAnalyzer(dmv, getSourceName(), desc);
				rca.setConstructorAnalyzer(eca);
				if (ca != null) {
					ca.setConstructorAnalyzer(eca);
				}
				mv = eca;
			} else if ("<clinit>".equals(name)) {
				hasClinit = true;
				// Interfaces rewrite <clinit> in place; for a class the body goes to
				// StaticInitRewriter instead of the chain, and visitEnd writes the result through
				// clinitVisitor.
				if (isInterfaceType()) {
					mv = new ClinitRewriteVisitor(new HookingMethodVisitor(dmv, this), this);
				} else {
					clinitVisitor = dmv;
					mv = staticInitRewriter = new StaticInitRewriter(this, access, name, desc);
				}
			} else if ("<init>".equals(name) && isEnumType() || isReloaded) {
				mv = new HookingMethodVisitor(mv, this);
			} else {
				if (name.startsWith("access$") && AccessFlags.hasFlag(access, Opcodes.ACC_SYNTHETIC)) {
					mv = accessRewriter.wrapVisitor(mv);
				} else {
					ResolvedMethod info = getClassInfo().findMember(name, desc);
					if (info != null) {
						mv = wrapMethodVisitor(mv, this, info.index, access, name, desc);
					}
				}
				mv = new HookingMethodVisitor(mv, this);
			}
			if (hasSwitchMap && "<clinit>".equals(name)) {
				mv = new EnumValuesRewriter(this, mv, access, name, desc);
			}
			// $SWITCH_TABLE$ methods get EnumOrdinalRewriter and, through the else, never
			// SwitchMapFilterVisitor.
			if (name.startsWith("$SWITCH_TABLE$")) {
				mv = new EnumOrdinalRewriter(mv, name, this);
			} else if (!hasSwitchMap) {
				mv = new SwitchMapFilterVisitor(mv);
			}
			// Outermost adapter; it receives the original access, which still carries
			// ACC_SYNCHRONIZED.
			if (removeSync) {
				mv = new SynchronizedMethodAdapter(mv, getSourceName(), access, name, desc);
			}
		}
		return mv;
	}

	/**
	 * Picks the adapter by descriptor: one ending in a Continuation parameter and Object return,
	 * e.g. (ILkotlin/coroutines/Continuation;)Ljava/lang/Object;, is a suspend function and gets
	 * SuspendMethodReloadAdapter, while (I)V gets MethodReloadAdapter2.
	 */
	public static CodeEmitter wrapMethodVisitor(MethodVisitor next, ClassDescriptor4 mi, int index, int access, String name, String desc) {
		if (desc.endsWith("Lkotlin/coroutines/Continuation;)Ljava/lang/Object;")) {
			return new SuspendMethodReloadAdapter(next, mi, index, access, name, desc);
		} else {
			return new MethodReloadAdapter2(next, mi, index, access, name, desc);
		}
	}

	@Override
	public FieldVisitor visitField(int access, String fname, String desc, String signature, Object value) {
		if (fname.startsWith("$SwitchMap$") && desc.equals("[I") || fname.startsWith("$EnumSwitchMapping$") && desc.equals("[I")) {
			checkMode = ReInitMode.ALWAYS;
			hasSwitchMap = true;
		}
		if (fname.equals("_jr$shr") && desc.equals(ClassSetHolder.SHARED_ORIGIN_DESC) || fname.equals("_jr$stt") && desc.equals(JrStaticHookRefs.STATIC_OWNER_DESC)) {
			throw new RebelRuntimeException();
		}
		return super.visitField(access, fname, desc, signature, value);
	}

	@Override
	public void visitEnd() {
		// A sealed type (non-empty permitted list) that gets a replacement class permits it too.
		if (getLoaderInfo().getDeclaredNames().size() != 0 && ReplacementClassGenerator.needsStub(isInterfaceType(), getLoaderInfo().getAccess())) {
			cv.visitPermittedSubclass(ReplacementClassGenerator.toDummyName(getClassName()));
		}
		if (!isInterfaceType()) {
			accessRewriter.generateAccessors();
			ClassReloadGenerator emitter = new ClassReloadGenerator(this, cv);
			for (MemberInfo2 mi : getOwnerInfo().getFields()) {
				AccessorEmitter.instrument(cv, mi, this);
			}
			for (MemberInfo2 mi : getOwnerInfo().getMethods()) {
				FieldStubEmitter.instrumentFieldMember(cv, getLoaderInfo(), this, mi);
			}
			if (reloadBlocked) {
				// Dependents are name.descriptor keys, e.g. count.I or run.()V; those this class
				// still declares are removed, and the rest are looked for in stale superclasses.
				Collection<String> members = DependencyManager.getInstance().getDependents(getSourceName());
				if (members.size() > 0) {
					for (MemberInfo2 mi : getOwnerInfo().getFields()) {
						members.remove(mi.getName() + "." + mi.getDescriptor());
					}
					for (ResolvedMethod mi : getClassInfo().getMembers()) {
						members.remove(mi.getName() + "." + mi.getDescriptor());
					}
					// Check parents for fields/methods that are lost on migrate and have dependencies
					for (ClassChange csi = ClassChange.getSuperClassInfo(getLoaderInfo()); csi != null && members.size() != 0 && !ClassVersions.isUpToDate(csi.getName(), csi.getReloadCache()); csi = ClassChange.getSuperClassInfo(csi)) {
						String className = csi.getPackagePath().replace('/', '.');
						ClassVersions cs = ClassVersions.getActiveByName(csi.getReloadCache(), className);
						ClassChange gone = csi.getReloadCache().getClassInfo(cs.mapName(className, csi.getReloadCache()));
						// Find fields dropped
						for (MemberInfo2 mi : csi.getFields().getFields()) {
							if (gone.getFields().findField(mi.getName(), mi.getDescriptor()) == null) {
								// Not exists anymore in replaced class
								if (members.remove(mi.getName() + "." + mi.getDescriptor())) {
									// Each key is removed when matched, so a member gets one
									// delegate even if several ancestors changed it; a field gets
									// two, one per flag value of prefixName and descriptorFor.
									addStaticDelegate(mi.access, FieldAccessRewriter.prefixName(mi.getName(), true), FieldAccessRewriter.descriptorFor(mi.getDescriptor(), true));
									addStaticDelegate(mi.access, FieldAccessRewriter.prefixName(mi.getName(), false), FieldAccessRewriter.descriptorFor(mi.getDescriptor(), false));
								}
							}
						}
						// Find new fields inherited
						for (MemberInfo2 mi : gone.getFields().getFields()) {
							if (csi.getFields().findField(mi.getName(), mi.getDescriptor()) == null) {
								if (members.remove(mi.getName() + "." + mi.getDescriptor())) {
									addStaticDelegate(mi.access, FieldAccessRewriter.prefixName(mi.getName(), true), FieldAccessRewriter.descriptorFor(mi.getDescriptor(), true));
									addStaticDelegate(mi.access, FieldAccessRewriter.prefixName(mi.getName(), false), FieldAccessRewriter.descriptorFor(mi.getDescriptor(), false));
								}
							}
						}
						// Find methods dropped
						for (ResolvedMethod mi : csi.getMethods().getMembers()) {
							if (gone.getMethods().findMember(mi.getName(), mi.getDescriptor()) == null) {
								// Not exists anymore in replaced class
								if (members.remove(mi.getName() + "." + mi.getDescriptor())) {
									addStaticDelegate(mi.access, mi.getName(), mi.getDescriptor());
								}
							}
						}
						// Find new methods inherited
						for (ResolvedMethod mi : gone.getMethods().getMembers()) {
							if (csi.getMethods().findMember(mi.getName(), mi.getDescriptor()) == null) {
								if (members.remove(mi.getName() + "." + mi.getDescriptor())) {
									addStaticDelegate(mi.access, mi.getName(), mi.getDescriptor());
								}
							}
						}
					}
				}
			}
			// With no _jr$init the guard and state accessors are emitted, and the redirects too
			// unless markSuperInitSkipped was called.
			if (!hasJrInit) {
				if (!superInitSkipped) {
					emitter.emitFieldRedirects(sourceList, sourceFlags, sourceCount);
				}
				emitter.emitStaticInitGuard();
				emitter.emitStateAccessors();
			}
			// Only a class that declared <clinit> has a rewriter; a true result from
			// rewriteStaticInit is reported by hasStaticChanges.
			if (staticInitRewriter != null) {
				if (staticInitRewriter.rewriteStaticInit(cv)) {
					staticChanged = true;
				}
				emitter.emitRebelClinit(staticInitRewriter);
			}
			emitter.emitClinit(clinitVisitor, staticInitRewriter);
			if (needsRewrite) {
				emitter.emitShrField();
				emitter.emitBooleanGetter();
				emitter.emitDummyField();
			}
			AccessorEmitter.instrumentMethod(cv, this);
		} else if (!hasClinit()) {
			// Interfaces without a static initializer may still get a generated <clinit>
			CodeBlock mb = new CodeBlock();
			Label jmpd = new Label();
			// When insertRelCheck returns true, the label jmpd and a same frame are placed after
			// its code.
			if (getReloader().insertRelCheck(mb, jmpd)) {
				mb.visitLabel(jmpd);
				FrameArgs.emitSameFrame(mb);
			}
			if (mb.instructions.size() > 0) {
				MethodVisitor mw = cv.visitMethod(Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC, "<clinit>", "()V", null, null);
				mw.visitCode();
				mb.instructions.accept(mw);
				mw.visitInsn(Opcodes.RETURN);
				mw.visitMaxs(0, 0);
				mw.visitEnd();
			}
		}
		super.visitEnd();
	}

	/**
	 * Writes a method with the given name and descriptor that loads its arguments, invokes this
	 * class's static method of the same name and descriptor, and returns with RETURN, the
	 * PrimitiveType opcode or ARETURN by return type; access comes from fixAccess with
	 * ACC_SYNTHETIC cleared.
	 */
	private void addStaticDelegate(int access, String name, String desc) {
		MethodVisitor mv = cv.visitMethod(FieldAccessRewriter.fixAccess(access) & ~Opcodes.ACC_SYNTHETIC, name, desc, null, null);
		mv.visitCode();
		BytecodeHelper.loadArgumentsAndReturnNext(mv, TypeDescriptor.getArgumentTypes(desc), true);
		mv.visitMethodInsn(Opcodes.INVOKESTATIC, getClassName(), name, desc, false);
		TypeDescriptor d = TypeDescriptor.getReturnType(desc);
		if (TypeDescriptor.VOID_TYPE.equals(d)) {
			mv.visitInsn(Opcodes.RETURN);
		} else if (BytecodeHelper.isPrimitive(d)) {
			mv.visitInsn(PrimitiveType.valueOf(d.getDescriptor()).returnOpcode);
		} else {
			mv.visitInsn(Opcodes.ARETURN);
		}
		mv.visitMaxs(0, 0);
		mv.visitEnd();
	}

	@Override
	public void onAnalyzed(List<MemberChange> changeList, int flags, int changeCount) {
		sourceList = changeList;
		sourceFlags = flags;
		sourceCount = changeCount;
		hasMethodInfo = true;
	}

	@Override
	/** Every updateable class gets at least the hooking wrappers. */
	public boolean hasTransformations() {
		return true;
	}

	/**
	 * Reports needsReload, not the class's access flags.
	 */
	public boolean isPublic() {
		return needsReload;
	}

	protected void setCheckMode(ReInitMode checkMode) {
		this.checkMode = checkMode;
	}

	ReInitMode getCheckMode() {
		return checkMode;
	}

	boolean hasStaticChanges() {
		return staticChanged;
	}

	boolean hasAjcPreClinit() {
		return hasAjcPreClinit;
	}

	boolean hasClinit() {
		return hasClinit;
	}

}
