/*
 * Rewrites field-access instructions in reloadable code so that they go through generated static
 * accessors or reach the field's current version. Instance gets and puts become INVOKESTATIC calls
 * to per-field _jr$ig$ and _jr$ip$ methods on the owner. Static gets and puts are resolved against
 * the reload modules, following changesets and supertypes. They are then emitted as a direct
 * access, an accessor call, a companion call or a final-field hook, with casts where the declared
 * type changed. When the type changed and helper generation is on, the access is wrapped in a
 * private static synthetic helper. That helper is added through classInfo's class writer and
 * cached per opcode and field.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.ReloadableObject;
import com.talnolio.jrebelbase.VersionedObject;
import com.talnolio.jrebelbase.facade.ReloadState;
import com.talnolio.reload.ModuleRegistry;
import com.talnolio.reload.ReloadModule;
import com.talnolio.reload.ReloadModuleGroup;

public final class ReloadInvocationRewriter {

    private final ClassContext classInfo;
    /**
     * Null unless helper generation was requested. It maps an opcode and resolved field to the
     * name of its helper, and its size supplies the next helper number.
     */
    private final IdentityWeakMap<CacheKey, String> generatedMethods;
    /**
     * Null without a context delegate. In that case findFieldInLoader finds nothing, so only the
     * class's own bridges resolve fields.
     */
    private final VersionRemapper reloadTracker;

    ReloadInvocationRewriter(ClassContext ctx, boolean createGeneratedMethods, ReloadModule contextDelegate)
    {
        classInfo = ctx;
        generatedMethods = createGeneratedMethods ?
            new IdentityWeakMap<CacheKey, String>() : null;
        reloadTracker = contextDelegate != null ?
            new VersionRemapper(ctx.getVersionedName(), contextDelegate) : null;
    }

    public boolean rewriteInsn(MethodVisitor code, int opcode, String owner, String name, String desc) {
        return rewriteInsnWithFlag(code, opcode, owner, name, desc, false);
    }

    /**
     * Returns true only when replacement code was emitted; the caller then drops the original
     * instruction. Accessible members are never rewritten, and skipPut leaves putfield alone.
     */
    public boolean rewriteInsnWithFlag(MethodVisitor code, int opcode, String owner, String name, String desc, boolean skipPut) {
        if (classInfo.isAccessible(owner, name, desc))
            return false;

        switch (opcode) {
        case 178: // getstatic
        case 179: // putstatic
            return rewriteFieldAccess(code, opcode, owner, name, desc);
        case 180: // getfield
            return rewriteGetField(code, owner, name, desc);
        case 181: // putfield
            if (skipPut)
                return false;
            return rewritePutField(code, owner, name, desc);
        default:
            return false;
        }
    }

    private boolean rewriteGetField(MethodVisitor code, String owner, String name, String desc) {
        // The receiver is taken as Object. For example a getfield of int x on com/A becomes
        // INVOKESTATIC com/A._jr$ig$x (Ljava/lang/Object;)I.
        String descWithClass = "("+ KnownNames.OBJECT_DESC +")" + desc;
        if (owner.equals(classInfo.getClassName())) {
            MethodInfo2 method = classInfo.getTypeResolver().getMethods().findMethod(name, desc);
            // The receiver is narrowed to the owner's own type only when the owner is this class,
            // the resolver finds a private entry with this name and descriptor, and the owner name
            // has no parentheses.
            if (method != null && AccessFlags.isPrivate(method.access) && !containsParens(owner)) {
                descWithClass = "("+ TypeDescriptor.getObjectType(owner).getDescriptor() +")" + desc;
            }
        }
        code.visitMethodInsn(184, owner,
                prefixFor(name, true), descWithClass, false);
        return true;
    }

    private boolean rewritePutField(MethodVisitor code, String owner, String name, String desc) {
        // The receiver and value already on the stack match the parameter order. For example a
        // putfield of a String s becomes _jr$ip$s (Ljava/lang/Object;Ljava/lang/String;)V.
        String descWithClass = "("+ KnownNames.OBJECT_DESC + desc + ")V";
        if (owner.equals(classInfo.getClassName())) {
            MethodInfo2 method = classInfo.getTypeResolver().getMethods().findMethod(name, desc);
            if (method != null && AccessFlags.isPrivate(method.access) && !containsParens(owner)) {
                descWithClass = "("+ TypeDescriptor.getObjectType(owner).getDescriptor() + desc + ")V";
            }
        }
        code.visitMethodInsn(184, owner,
                prefixFor(name, false), descWithClass, false);
        return true;
    }

    private boolean rewriteFieldAccess(MethodVisitor code, int opcode, String owner, String name, String desc) {
        ReloadModule currentContext = classInfo.getReloadContext();
        // Static accesses are left alone without a reload context, before any reload, in outer
        // classes, and for an enum's own statics.
        if (currentContext == null || ReloadState.beforeReload())
            return false;
        if (classInfo.isOuterClass())
            return false;
        if (classInfo.getClassName().equals(owner) && classInfo.isEnumClass())
            return false;

        ResolvedType targetNode = findField(owner, name, desc);
        // For a field that is not found, only reference types whose class name the context
        // translates are rewritten. Such a field is modelled as access 9 (public static) at
        // version 1.
        if (targetNode == null) {
            if (!desc.endsWith(";"))
                return false;
            String targetClassName = TypeDescriptor.getType(desc).getClassName();
            if (targetClassName.equals(currentContext.translateName(targetClassName))) {
                return false;
            }
            targetNode = new ResolvedType(owner, 1, new MethodInfo2(desc, name, 9, -1, null), null);
        }
        else if (ShadowFieldGenerator.isSkippedField(targetNode.classData))
            return false;

        // sort 9 is an array type
        TypeDescriptor asIs = TypeDescriptor.getType(desc);
        // Arrays are compared by element type, and the dimension count is kept. For example
        // [[Lcom/A; gives ndims 2 and com/A.
        int ndims = asIs.getSort() == 9 ? asIs.getDimensions() : 0;
        if (asIs.getSort() == 9)
            asIs = asIs.getElementType();
        TypeDescriptor toBe = targetNode.getType();
        if (toBe.getSort() == 9)
            toBe = toBe.getElementType();

        // The type counts as changed if the element types differ directly, or if they still differ
        // after remapping the current type to versioned names.
        boolean typeChanged = !asIs.equals(toBe);
        if (!typeChanged) {
            typeChanged = !new VersionRemapper(
                    classInfo.getVersionedName(),
                    classInfo.getReloadContext()).remap(asIs).equals(
                            toBe);
        }

        // The dimensions are added back to both sides after marking, so both descriptors have the
        // same array shape.
        TypeDescriptor toBeTagged = VersionRemapper.markType(toBe);
        if (ndims > 0) {
            asIs = ReflectionCallRewriter.addArrayDimensions(ndims, asIs);
            toBeTagged = ReflectionCallRewriter.addArrayDimensions(ndims, toBeTagged);
        }

        if (typeChanged && generatedMethods != null) {
            CacheKey cacheKey = new CacheKey(opcode, targetNode);
            String generatedMethodName = generatedMethods.get(cacheKey);
            // A get helper takes nothing and returns the value; a put helper takes the value and
            // returns void.
            String generatedMethodDesc = opcode == 178 ?
                    "()" + desc :
                    "("+ desc +")V";
            if (generatedMethodName == null) {
                // Gets and puts share one counter, since size counts both kinds. For example,
                // after two cached helpers the next put helper is _jr$$sp$2.
                generatedMethodName = opcode == 178 ?
                        "_jr$$sg$" + generatedMethods.size() :
                        "_jr$$sp$" + generatedMethods.size();
                // private static synthetic
                MethodVisitor mw = classInfo.getClassWriterTarget().visitMethod(
                        4106, generatedMethodName,
                        generatedMethodDesc, null, null
                );
                mw.visitCode();
                if (opcode == 179) {
                    // The put helper loads its parameter from local slot 0 before the store.
                    mw.visitVarInsn(25, 0);
                }
                emitFieldAccess(mw, opcode, name, owner, targetNode, asIs, typeChanged, toBeTagged, toBeTagged.getDescriptor());
                // Ends with return after a store and areturn after a load.
                mw.visitInsn(opcode == 179 ?
                        177 :
                        176);
                // Fixed limits are used instead of values computed for the access.
                mw.visitMaxs(3, 2);
                mw.visitEnd();
                // Cached after it is emitted, so later accesses to the same field in this class
                // call the same helper.
                generatedMethods.put(cacheKey, generatedMethodName);
            }
            // The original instruction is replaced by a call to the helper on the class being
            // written.
            code.visitMethodInsn(184, classInfo.getClassName(), generatedMethodName, generatedMethodDesc, false);
        }
        else {
            emitFieldAccess(code, opcode, name, owner, targetNode, asIs, typeChanged, toBeTagged, toBeTagged.getDescriptor());
        }
        return true;
    }

    public static boolean containsParens(final String name) {
        return name.indexOf('(') != -1 || name.indexOf(')') != -1;
    }

    /**
     * Branches are tried in order. A protected, resolvable field from another package or loader
     * goes through a companion call. A final field uses a direct store in its own versioned class,
     * and the final-field hooks otherwise. A non-public field uses a static accessor on the marked
     * class, and anything else a direct access. A put converts the value before storing it, and a
     * get converts after loading.
     */
    private void emitFieldAccess(MethodVisitor code, int opcode, String name, String owner, ResolvedType resolvedRoot,
                        TypeDescriptor asIs, boolean typeChanged, TypeDescriptor toBe, String desc)
    {
        if (opcode == 179) {
            if (typeChanged && ! isSameType(asIs, toBe))
                emitConversion(code, toBe);

            if (AccessFlags.isProtected(resolvedRoot.getFlags()) && !isSameDeclaringClass(resolvedRoot) && resolvedRoot.isResolvable()) {
                FieldCompanions.emitSetterCall(code, resolvedRoot.getInternalName(), name, desc);
            }
            else if (AccessFlags.isFinal(resolvedRoot.getFlags())) {
                // The class's own versioned name can store to the final field directly.
                if (resolvedRoot.getInternalName().equals(classInfo.getVersionedName())) {
                    code.visitMethodInsn(179, VersionRemapper.markName(resolvedRoot.getInternalName()),
                            name, desc);
                }
                else {
                    // A simple type is boxed so that the hook receives an Object; after the two
                    // ldc instructions the stack holds the value, the class and the field name.
                    if (resolvedRoot.isSimpleType())
                        ModeEnum.valueOf(resolvedRoot.classData.getName()).emitBoxing(code);
                    code.visitLdcInsn(TypeDescriptor.getObjectType(VersionRemapper.markName(resolvedRoot.getInternalName())));
                    code.visitLdcInsn(name);
                    FinalFieldHooks.emitPutFinalFieldFromOrigin(code);
                }
            }
            else if (!AccessFlags.isPublic(resolvedRoot.getFlags())) {
                code.visitMethodInsn(184, VersionRemapper.markName(resolvedRoot.getInternalName()),
                        ShadowFieldGenerator.accessorName(name, false),
                        ShadowFieldGenerator.accessorDescriptor(desc, false), false);
            }
            else {
                code.visitMethodInsn(179, VersionRemapper.markName(resolvedRoot.getInternalName()),
                    name, desc);
            }
        }
        else {
            if (AccessFlags.isProtected(resolvedRoot.getFlags()) && !isSameDeclaringClass(resolvedRoot) && resolvedRoot.isResolvable()) {
                FieldCompanions.emitGetterCall(code, resolvedRoot.getInternalName(), name, desc);
            }
            else if (AccessFlags.isFinal(resolvedRoot.getFlags()) && resolvedRoot.isSimpleType() &&
                !ReloadState.beforeReload()) {
                code.visitLdcInsn(TypeDescriptor.getObjectType(VersionRemapper.markName(resolvedRoot.getInternalName())));
                code.visitLdcInsn(name);
                FinalFieldHooks.emitGetFinalFieldFromOrigin(code);
                ModeEnum.valueOf(resolvedRoot.classData.getName()).emitUnboxing(code);
            }
            else if (!AccessFlags.isPublic(resolvedRoot.getFlags())) {
                code.visitMethodInsn(184, VersionRemapper.markName(resolvedRoot.getInternalName()),
                        ShadowFieldGenerator.accessorName(name, true),
                        ShadowFieldGenerator.accessorDescriptor(desc, true), false);
            }
            else {
                code.visitMethodInsn(178, VersionRemapper.markName(resolvedRoot.getInternalName()),
                    name, desc);
            }
            if (typeChanged && !isSameType(asIs, toBe))
                emitConversion(code, asIs);
        }
    }

    /**
     * Checks whether the declaring class of the field is in the same package as this class
     * and, where both are known, is loaded by the same class loader.
     */
    private boolean isSameDeclaringClass(ResolvedType resolvedRoot) {
        return isSameOwner(resolvedRoot.getInternalName(), resolvedRoot.getLoader(),
                classInfo.getClassName(),
                classInfo.getReloadContext());
    }

    private boolean isSameOwner(String left, ReloadModule leftContext,
                                String right, ReloadModule rightContext)
    {
        // Loaders are compared only when both modules are known; the result then depends on the
        // package names alone. For example com/a/X and com/a/Y match.
        if (
            leftContext != null && rightContext != null &&
            leftContext.getContainer().getClassLoader() != rightContext.getContainer().getClassLoader()
            )
            return false;
        return ClassNames.packageName(left)
            .equals(ClassNames.packageName(right));
    }

    private boolean isSameType(TypeDescriptor asIs, TypeDescriptor toBe) {
        // Types count as the same if they are equal, or if they become equal once both descriptors
        // are mapped through VersionRemapper.
        if (asIs.equals(toBe))
            return true;
        VersionRemapper rewriter = new VersionRemapper(classInfo.getVersionedName(), classInfo.getReloadContext());
        return rewriter.mapDescriptor(asIs.getDescriptor())
                .equals(rewriter.mapDescriptor(toBe.getDescriptor()));
    }

    private void emitConversion(MethodVisitor code, TypeDescriptor asIs) {
        VersionRemapper rewriter = new VersionRemapper(classInfo.getVersionedName(), classInfo.getReloadContext());
        ArgumentConverter.emitCast(code, TypeDescriptor.getType(rewriter.mapDescriptor(asIs.getDescriptor())), asIs, classInfo.getClassLoader());
    }

    private ResolvedType findField(String fieldOwner, String fieldName, String fieldDesc) {
        // The class's own fields are looked up through its roots, and other owners through the
        // reload modules.
        ResolvedType resolved = fieldOwner.equals(classInfo.getClassName()) ?
                findFieldInRoots(fieldName, fieldDesc) :
                findFieldInLoader(fieldOwner, fieldName, fieldDesc, classInfo.getReloadContext());
        if (resolved == null)
            return null;
        // 16384: ACC_ENUM
        if (AccessFlags.hasFlag(resolved.getFlags(), 16384))
            return resolved;
        // Walks the changesets of the resolved field's module group, renaming the unversioned
        // owner in each. The first definition with a matching bridge wins, and the original result
        // is kept when none has one.
        ReloadModuleGroup moduleGroup = resolved.loader.getContainer();
        String unversioned = ModuleRegistry.stripVersionSuffix(resolved.name);
        for (ReloadModule module : moduleGroup.getChangesets()) {
            String remapped = module.renameName(unversioned);
            ClassDescriptor classData = moduleGroup.getDefinition(remapped);
            if (classData != null) {
                MethodTable methods = classData.getMethods();
                if (methods != null) {
                    MethodInfo2 method = methods.findBridge(
                            resolved.classData.getDescriptor(),
                            resolved.classData.getName());
                    if (method != null)
                        return new ResolvedType(remapped, classData.getVersion(), method, module);
                }
            }
        }
        return resolved;
    }

    private ResolvedType findFieldInRoots(String fieldName, String fieldDesc) {
        ReloadModule currentContext = classInfo.getReloadContext();
        // The class's own bridges come first, then each name from getSourceAttributes, then the
        // superclass.
        MethodInfo2 field = classInfo.getMethodsInfo().findBridge(fieldName, fieldDesc);
        if (field != null) {
            return new ResolvedType(classInfo.getVersionedName(),
                    classInfo.getTypeResolver().getVersion(), field, currentContext);
        }

        for (String superName : classInfo.getSourceAttributes()) {
            ResolvedType found = findFieldInLoader(superName, fieldName, fieldDesc, currentContext);
            if (found != null)
                return found;
        }

        return findFieldInLoader(classInfo.getSuperName(), fieldName, fieldDesc, currentContext);
    }

    private ResolvedType findFieldInLoader(String className, String fieldName, String fieldDesc, ReloadModule context) {
        // Without a tracker there is nothing to search.
        if (reloadTracker == null)
            return null;

        ReloadModule currentModule = ModuleRegistry.findModuleByName(
                reloadTracker.mapClassName(className)
        );

        // When the mapped name has no module, the module comes from the versioned class name in
        // the class's group, or the context's group. A suffixed name gives its own module, and
        // otherwise the group's original changeset is used.
        if (currentModule == null) {
            ReloadModuleGroup moduleGroup = context.getContainer()
                    .getModuleGroupFor(className);
            if (moduleGroup == null)
                moduleGroup = context.getContainer();
            String rawCurrentModuleName = ModuleRegistry.getVersionedClassName(moduleGroup.getClassLoader(), className);
            currentModule = MethodNames.hasMethodSuffix(rawCurrentModuleName) ?
                ModuleRegistry.findModuleByName(rawCurrentModuleName):
                moduleGroup.getOriginalChangeset();
        }
        // Walks back through earlier modules. A class already loaded under the renamed name
        // answers via reflection; otherwise its definition is searched.
        while (currentModule != null) {
            String reloadClassName = currentModule.renameName(className);
            Class<?> loadedClass = currentModule.loadClassByName(reloadClassName);
            if (loadedClass != null) {
                return resolveFieldFromClass(loadedClass, fieldName, fieldDesc);
            }
            ResolvedType imrf = resolveFieldRecursive(
                    currentModule.getContainer().getDefinition(reloadClassName), fieldName, fieldDesc);
            if (imrf != null)
                return imrf;
            currentModule = currentModule.getPrevious();
        }
        return null;
    }

    private ResolvedType resolveField(ClassDescriptor classData, String fieldName, String fieldDesc) {
        if (classData != null) {
            MethodTable methodsInfo = classData.getMethods();
            if (methodsInfo != null) {
                MethodInfo2 mi = methodsInfo.findBridge(fieldName, fieldDesc);
                if (mi != null) {
                    return new ResolvedType(classData.getClassName(), classData.getVersion(), mi, classData.getContext());
                }
            }
        }
        return null;
    }

    private ResolvedType resolveFieldRecursive(ClassDescriptor classData, String fieldName, String fieldDesc) {
        if (classData == null)
            return null;

        ResolvedType selfMember = resolveField(classData, fieldName, fieldDesc);
        if (selfMember != null)
            return selfMember;

        // Try super interface
        for (String iface : classData.getInterfaces()) {
            // Interfaces are searched depth-first before the superclass.
            selfMember = resolveFieldRecursive(findClassNode(iface), fieldName, fieldDesc);
            if (selfMember != null)
                return selfMember;
        }

        // Try super class
        ClassDescriptor superNode = classData.resolveDelegate();
        // Falls back to the node named by getSourceFile. The recursion ends when no node is found.
        if (superNode == null)
            superNode = findClassNode(classData.getSourceFile());

        return resolveFieldRecursive(superNode, fieldName, fieldDesc);
    }

    private ClassDescriptor findClassNode(String className) {
        // The class being rewritten is answered from its own resolver.
        if (className.equals(classInfo.getClassName()))
            return classInfo.getTypeResolver();

        String remappedName = reloadTracker.mapClassName(className);
        ReloadModuleGroup moduleGroup = classInfo.getChangeSet();
        // A suffixed name is looked up in its module's group, and any other name in the group that
        // holds it; either may yield null.
        if (MethodNames.hasMethodSuffix(remappedName)) {
            ReloadModule remappedModule = ModuleRegistry.findModuleByName(remappedName);
            if (remappedModule != null)
                moduleGroup = remappedModule.getContainer();
        }
        else
            moduleGroup = classInfo.getChangeSet().getModuleGroupFor(remappedName);
        return moduleGroup != null ?
                moduleGroup.getDefinition(remappedName) :
                null;
    }

    private ResolvedType resolveFieldFromClass(Class<?> loadedClass, String fieldName, String fieldDesc) {
        ResolvedType mir = resolveField(ClassDescriptor.forClass(loadedClass), fieldName, fieldDesc);
        if (mir != null)
            return mir;
        for (Class<?> iface : loadedClass.getInterfaces()) {
            mir = resolveFieldFromClass(iface, fieldName, fieldDesc);
            if (mir != null)
                return mir;
        }
        Class<?> superc = loadedClass.getSuperclass();
        // Stops before Object and the two reloadable base classes, so fields on those types are
        // never resolved here.
        if (superc != null &&
            superc != ReloadableObject.class &&
            superc != VersionedObject.class &&
            superc != Object.class)
        {
            return resolveFieldFromClass(superc, fieldName, fieldDesc);
        }
        return null;
    }

    /**
     * Constructs the name of the static method generated for reading or writing a field.
     */
    public static String prefixFor(String name, boolean get) {
        // For example "count" gives _jr$ig$count for a get and _jr$ip$count for a put.
        return get ?
                "_jr$ig$" + name :
                "_jr$ip$" + name;
    }

}
