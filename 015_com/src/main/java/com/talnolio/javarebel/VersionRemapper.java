/*
 * Maps class names between a class's base name and its versioned name during rewriting, and checks
 * that member descriptors map consistently. The constructor derives the base name, the name that
 * maps back to this class, and the change tracker. map turns references into versioned names,
 * caches each result, and leaves names marked with a leading '>' alone. mapMethodName and
 * mapInvokeDynamicMethodName record the current owner and member; mapMethodDesc reads them to find
 * the member's defining class and compares its mapping against a nested remapper built for that
 * class. The static helpers add or strip the '>' marker.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.ReloadFilters;
import com.talnolio.reload.ModuleRegistry;
import com.talnolio.reload.ReloadModule;
import com.talnolio.reload.ReloadModuleGroup;
import com.talnolio.reload.ReloadTracker;

import java.util.List;
import java.util.Map;

public class VersionRemapper extends NameRemapper {

  private static final BootLogs log = BootLogs.getInstance("Remapper");

  public static final String INVOKE_DYNAMIC = "<INDY>";

  /**
   * Per-instance memo of map results, keyed by the incoming reference; unchanged names are stored
   * too.
   */
  private final Map<String, String> cache = new IdentityWeakMap<>();

  private final String className;
  private final String baseName;
  private final ReloadModule context;

  /**
   * The name that map rewrites to className, making references to the unversioned form point at
   * this versioned class.
   */
  private final String resolvedName;
  /**
   * True only for the nested remappers built inside mapMethodDesc; it makes mapMethodDesc return
   * before verifying, and makes map record both names of every changed mapping as reloaded.
   */
  private final boolean registerNames;
  private final ReloadTracker changeset;
  /**
   * Tells map whether tracked classes should be rewritten to their internal names from the
   * tracker.
   */
  private final boolean renamed;

  public VersionRemapper(String className, ReloadModule context) {
    this.className = className;
    this.baseName = ModuleRegistry.stripVersionSuffix(className);
    String resolvedClassName = baseName;
    this.context = context;

    ReloadTracker changeset = null;
    boolean resolved = false;

    // Only the local copy loses the $$C$ and $$F$ markers; the className field set above keeps
    // them, and map returns that marked form.
    if (className.contains("$$C$")) {
      className = className.replace("$$C$", "");
    }
    if (className.contains("$$F$")) {
      className = className.replace("$$F$", "");
    }

    // An unversioned inner class name is reverse-mapped through its tracker (or the current one);
    // a different answer replaces resolvedName and marks the name as resolved.
    if (className.equals(resolvedClassName) && ClassNames.isInnerClassName(resolvedClassName)) {
      ReloadTracker ch = ModuleRegistry.findChangesetByName(className);
      if (ch == null){
        ch = ModuleRegistry.getCurrentChangeset();
      }
      if (ch != null) {
        String resolve = ch.mapNameReverse(resolvedClassName, context.getContainer().getClassLoader());
        if (!resolvedClassName.equals(resolve)) {
          resolvedClassName = resolve;
          resolved = true;
        }
      }
    }
    // A name that still differs from its base, even without the markers, is treated as versioned
    // and needs a tracker; without one by name the current tracker is used, and an error is logged
    // when no tracker knows the name.
    if (!resolved && !className.equals(resolvedClassName.replace("$$C$", "")) && !className.equals(resolvedClassName.replace("$$F$", ""))) {
      changeset = ModuleRegistry.findChangesetByName(className);

      if (changeset == null) {
        changeset = ModuleRegistry.getCurrentChangeset();
        if (null == ReloadTracker.findByName(className)) {
          log.error("no changeset found for versioned class " + className);
          log.error("NO CHANGESET! ", new IllegalStateException());
        }
      }
    }
    this.resolvedName = resolvedClassName;
    this.changeset = changeset;
    this.renamed = !resolved && !className.equals(resolvedClassName);
    this.registerNames = false;
  }

  /**
   * Builds the nested remapper used for verification, with the stripped name as both base and
   * resolved name and registerNames as given.
   */
  private VersionRemapper(String className, ReloadModule context, ReloadTracker changeset, boolean registerNames, boolean aggressive) {
    this.className = className;
    this.baseName = ModuleRegistry.stripVersionSuffix(className);
    this.resolvedName = ModuleRegistry.stripVersionSuffix(className);
    this.context = context;
    this.changeset = changeset;
    this.registerNames = registerNames;
    this.renamed = !className.equals(resolvedName);
  }

  public String getClassName() {
    return className;
  }

  /**
   * State shared between calls: set by mapMethodName or mapInvokeDynamicMethodName and read by the
   * next mapMethodDesc, so those calls must come first.
   */
  private String owner = null;
  private String memberName = null;

  @Override
  public String mapInvokeDynamicMethodName(String name, String desc) {
    owner = INVOKE_DYNAMIC;
    return super.mapInvokeDynamicMethodName(name, desc);
  }

  @Override
  public String mapMethodName(String owner, String name, String desc) {
    this.owner = ClassFilter2.isInternalClass(owner) ? null : ModuleRegistry.stripVersionSuffix(owner);
    this.memberName = ClassFilter2.isInternalClass(name) ? null : name;
    return super.mapMethodName(owner, name, desc);
  }

  public Object mapValue(Object v) {
    // owner verification in mapReference is skipped while the flag is set
    FlagStack.pushTrue();
    try {
      return super.mapValue(v);
    }
    finally {
      // Popping in finally keeps the flag stack balanced even when mapping throws
      // ReferenceMismatchException.
      FlagStack.pop2();
    }
  }

  public String mapTypeSafely(String type) {
    // owner verification in mapReference is skipped while the flag is set
    FlagStack.pushTrue();
    try {
      // Sends the type through mapMethodDesc while verification is switched off.
      return mapMethodDesc(type);
    }
    finally {
      FlagStack.pop2();
    }
  }

  @Override
  public String mapMethodDesc(String ref) {
    // Because && binds tighter than ||, this passes through either a marked descriptor when no
    // owner is recorded, or any descriptor after an invokedynamic name.
    if (owner == null && ref.indexOf('>') != -1 || INVOKE_DYNAMIC.equals(owner)) {
      return super.mapMethodDesc(ref); // invokedynamic or marked reference
    }

    // Owners with the CA suffix and descriptors that mention the listed runtime types are returned
    // unmapped, at the final return.
    if (owner != null && !MethodNames.hasCaSuffix(owner) &&
        !ref.contains(KnownNames.VERSIONED_OBJECT_DESC) && !ref.contains(EnumHolder.RELOAD_AC_DESC) && !ref.contains(EnumHolder.JREBEL_E_DESC) &&
        !ref.contains(KnownNames.SHARED_OBJECT_STATE_DESC)) {
      String result = super.mapMethodDesc(ref);

      // Nested remappers, a true flag on top of the stack and marked owners stop after plain
      // mapping, which also keeps the nested check below from recursing.
      if (registerNames || FlagStack.isTopTrue() || owner.contains(">")) {
        return result;
      }

      ClassDescriptor def = null;

      // signature-polymorphic calls are not resolved against a definition
      if ("java/lang/invoke/MethodHandle".equals(owner) && ("invoke".equals(memberName) || "invokeExact".equals(memberName))) {
        return result;
      }

      // es is the owner as this class sees it; es2 later records which owner name actually held
      // the definition.
      String es = map(owner);

      String altOwner = null;

      ReloadModule ctx = ModuleRegistry.findModuleByName(es);
      ReloadModuleGroup coll = ctx != null ? ctx.getContainer() : null;

      boolean trackedClass = ModuleRegistry.isTrackedClass(owner);

      // An owner that maps to itself is accepted untouched only if untracked and the descriptor is
      // unchanged. For a tracked owner, the class is loaded, or taken from the module group's
      // original tracker, to get its current internal name as a second owner to search.
      if (es.equals(owner)) {
        if (!trackedClass) {
          if (result.equals(ref)) {
            return ref;
          }
          throw new ReferenceMismatchException(className, owner, es, ref, result);
        }
        if (context != null) {
          Class cls = context.loadClassByName(owner);
          if (cls == null) {
            coll = context.getContainer().getModuleGroup(owner);
            if (coll != null) {
              cls = coll.getOriginalChangeset().findClass(owner);
            }
          }
          if (cls != null) {
            if (ModuleRegistry.getCurrentChangeset() != null) {
              altOwner = ModuleRegistry.getCurrentChangeset().toInternalName(cls);
              coll = ModuleRegistry.getModuleGroup(cls.getClassLoader());
            }
          }
        }
      }

      String es2 = es;
      // Owners marked with $$C$ are looked up by their unmarked name.
      if (es.contains("$$C$")) {
        String es3 = es.replace("$$C$", "");
        ReloadModule ctx2 = ModuleRegistry.findModuleByName(es3);
        if (ctx2 != null) {
          def = ctx2.getContainer().getDefinition(es3);
        }
      }
      else if (ReloadFilters.isJaveleonMember(memberName, 0)) {
        TypeDescriptor returnType;
        String fieldName;

        if (memberName.startsWith("_jr$ig$")) {
          returnType = TypeDescriptor.getType(ref).getReturnType();
          fieldName = StringUtils.stripPrefix(memberName, "_jr$ig$");
        }
        else if (memberName.startsWith("_jr$ip$")) {
          TypeDescriptor[] types = TypeDescriptor.getType(ref).getArgumentTypes();
          returnType = types[1];
          fieldName = StringUtils.stripPrefix(memberName, "_jr$ip$");
        }
        else {
          return super.mapMethodDesc(ref);
        }

        if (coll != null) {
          def = findInClassTree(coll, es, fieldName, returnType.getDescriptor());
          if (def == null && trackedClass && altOwner != null) {
            def = findInClassTree(coll, altOwner, fieldName, returnType.getDescriptor());
            if (def != null) {
              es2 = altOwner;
            }
          }
        }
      }
      else {
        // Ordinary methods are searched up the class chain and then through interfaces, first
        // under es and then under the alternative owner.
        if (coll != null) {
          def = findOwnerInClass(coll, es, memberName, ref);
          if (def == null && trackedClass) {
            if (altOwner != null) {
              def = findOwnerInClass(coll, altOwner, memberName, ref);
              if (def != null) {
                es2 = altOwner;
              }
            }
          }
        }
      }

      // AspectJ-generated members are accepted without a definition
      if (def == null) {
        // Without a definition, a synthetic member either takes a metadata entry for the
        // alternative owner or is accepted as mapped; any other member passes only if mapping
        // changed nothing.
        if (isSyntheticMember(owner, memberName, ref)) {
          if (altOwner != null && !altOwner.equals(owner)) {
            def = new ClassMetadata(altOwner, ModuleRegistry.findModuleByName(altOwner));
            es2 = altOwner;
          }
          else {
            return result;
          }
        }
        else {
          if (result.equals(ref)) {
            return ref;
          }
          throw new ReferenceMismatchException(className, owner, es, ref, result);
        }
      }

      String newOwner = def.getClassName();
      // A member defined in this class itself needs no cross-check.
      if (newOwner.equals(this.className)) {
        return result;
      }

      ReloadTracker ch = ReloadTracker.findByName(newOwner);
      // Maps the descriptor again from the defining class's own view; registerNames makes that
      // remapper stop right after plain mapping.
      VersionRemapper remapper = new VersionRemapper(newOwner, def.getContext(), ch, true, false);
      remapper.mapMemberOwner(newOwner, memberName, ref);
      String nestedResult = remapper.mapMethodDesc(ref);

      String mappedOwner = map(ModuleRegistry.stripVersionSuffix(newOwner));
      // Both views must agree, and mapping the defining class's stripped name here must give that
      // class name back.
      if (!result.equals(nestedResult) || !mappedOwner.equals(newOwner)) {
        throw new ReferenceMismatchException(className, es2, es, nestedResult, result);
      }
      return result;
    }

    return ref;
  }

  private boolean isSyntheticMember(String owner, String name, String desc) {
    // Names starting with ajc$ or containing _aroundBody count as synthetic.
    return name.startsWith("ajc$") || name.contains("_aroundBody");
  }

  private ClassDescriptor findInClassTree(ReloadModuleGroup coll, String owner, String fieldName, String fieldDesc) {
    ClassDescriptor def = coll.getDefinition(owner);
    return findInSuperclasses(def, fieldName, fieldDesc);
  }

  /**
   * Walks the superclass chain through resolveDelegate and returns the first class declaring a
   * field with this name and descriptor, or null at the top.
   */
  private ClassDescriptor findInSuperclasses(ClassDescriptor def, String name, String desc) {
    if (def != null) {
      if (def.getFields().findField(name, desc) != null) {
        return def;
      }
      return findInSuperclasses(def.resolveDelegate(), name, desc);
    }
    return null;
  }

  private ClassDescriptor findOwnerInClass(ReloadModuleGroup coll, String owner, String memberName, String memberDesc) {
    ClassDescriptor ownerDef = coll.getDefinition(owner);
    if (ownerDef == null) {
      return null;
    }
    return findInHierarchy(ownerDef, memberName, memberDesc);
  }

  /**
   * Searches depth-first: the class itself, then its whole superclass chain, and only then its own
   * interfaces.
   */
  private ClassDescriptor findInHierarchy(ClassDescriptor def, String name, String desc) {
    if (def == null) {
      return null;
    }

    if (def.getMethods().findMethod(name, desc) != null) {
      return def;
    }

    ClassDescriptor found = findInHierarchy(def.resolveDelegate(), name, desc);
    if (found == null) {
      found = findInInterfaces(def, name, desc);
    }
    return found;
  }

  private ClassDescriptor findInInterfaces(ClassDescriptor def, String name, String desc) {
    if (def == null) {
      return null;
    }

    if (def.getMethods().findMethod(name, desc) != null) {
      return def;
    }

    // Works on a copy, so removing the runtime marker interface leaves the definition's own list
    // untouched.
    List<String> ilist = new CopiedList<>(def.getInterfaces());
    ilist.remove(EnumHolder.RELOAD_V_INTERNAL);
    if (ilist.isEmpty()) {
      return null;
    }

    // Interface names are resolved as seen from def's class; method-suffixed names come from
    // registry definitions, and other names are loaded as classes through def's module.
    VersionRemapper remapper = new VersionRemapper(def.getClassName(), def.getContext());
    for (String iname : ilist) {
      String resolved = remapper.map(iname);
      ClassDescriptor mdef = null;
      if (MethodNames.hasMethodSuffix(resolved)) {
        mdef = ModuleRegistry.findModuleByName(resolved).getContainer().getDefinition(resolved);
      }
      else {
        Class cls = def.getContext().loadClassByName(resolved);
        if (cls != null) {
          mdef = ClassDescriptor.forClass(cls);
        }
      }
      if (mdef != null) {
        // Recurses into each interface's own interfaces and returns the first match in declaration
        // order.
        mdef = findInInterfaces(mdef, name, desc);
        if (mdef != null) {
          return mdef;
        }
      }
    }
    return null;
  }

  @Override
  public String map(String ref) {
    if (ref == null) {
      return null;
    }

    boolean wasInner = ref.contains("$$C$");

    // The cache is checked before the marker test; a marked reference is never stored, since it
    // returns before the put.
    String mapped = cache.get(ref);

    if (mapped != null) {
      return mapped;
    }

    mapped = ref;

    if (ref.charAt(0) == '>') {
      return ref.substring(1);
    }
    
    if (ref.equals(this.resolvedName)) {
      mapped = this.className;
    }
    else if (MethodNames.hasMethodSuffix(ref)) {
      mapped = ref;
    }
    else if (changeset != null && (ModuleRegistry.isTrackedClass(ref) || (wasInner && ModuleRegistry.isTrackedClass(ref.replace("$$C$", ""))))) {
      // Tracked names are rewritten only when this class is renamed or this is a nested remapper.
      // For a $$C$ name, the unmarked class is loaded and the marker is put back: before a
      // $$M$_jr_ part if there is one, otherwise at the end.
      if (renamed || registerNames) {
        try {
          if (wasInner) {
            String refToLoad = mapped.replace("$$C$", "");
            String name = changeset.toInternalName(loadClass(context, refToLoad));
            if (name != null) {
              if (name.contains("$$M$_jr_")) {
                mapped = name.replace("$$M$_jr_", "$$C$$$M$_jr_");
              }
              else {
                mapped = name + "$$C$";
              }
            }
          }
          else {
            String name = changeset.toInternalName(loadClass(context, mapped));
            if (name != null) {
              mapped = name;
            }
          }
        }
        catch (ClassNotFoundException e) {
          // A class that cannot be loaded but is always reloaded gets a new name from its group's
          // latest tracker, and this remapper's tracker is registered under that name.
          if (context.getContainer().isAlwaysReloaded(mapped)) {
            ReloadModuleGroup coll = context.getContainer().getModuleGroup(mapped);
            mapped = coll.getLatestChangeset().renameName(mapped);
            coll.putChangeset(mapped, this.changeset);
          }
        }
      }
    }
    else if ((ref.startsWith(baseName) || baseName.startsWith(ref)) && !ref.equals(baseName)) {
      ReloadTracker ch = changeset;
      if (ch == null) {
        ch = ModuleRegistry.getCurrentChangeset();
      }
      if (ch != null) {
        mapped = ch.mapName(ref, context.getContainer().getClassLoader());
      }
    }

    cache.put(ref, mapped);

    if (!mapped.equals(ref)) {
      if (log.isTraceEnabled()) {
        log.trace("mapping in {}({}) from {} to {}", className, context, ref, mapped);
      }
      // Nested remappers record both dotted names of each changed mapping as reloaded in the
      // container.
      if (registerNames) {
        context.getContainer().addReloaded(mapped.replace('/', '.'));
        context.getContainer().addReloaded(ref.replace('/', '.'));
      }
    }

    return mapped;
  }

  @Override
  public String mapSignature(String desc, boolean strict) {
    // left unchanged
    return desc;
  }

  public ReloadModuleGroup getClassResolver() {
    return context.getContainer();
  }

  /**
   * Default instances
   */

  private static final MarkingMapper MARK_MAPPER = new MarkingMapper();
  private static final UnmarkingMapper UNMARK_MAPPER = new UnmarkingMapper();

  /**
   * A marked name is returned by VersionRemapper.map with only the '>' removed, bypassing the
   * cache and any tracker lookup.
   */
  public static String markName(String name) {
    return MARK_MAPPER.map(name);
  }

  public static Object markValue(Object value) {
    return MARK_MAPPER.mapValue(value);
  }

  public static TypeDescriptor markType(TypeDescriptor type) {
    return (TypeDescriptor) MARK_MAPPER.mapValue(type);
  }

  public static Handle markHandle(Handle value) {
    return (Handle) MARK_MAPPER.mapValue(value);
  }

  public static String markDescriptor(String desc) {
    return MARK_MAPPER.mapMethodDesc(desc);
  }

  public static String unmarkName(String name) {
    return UNMARK_MAPPER.map(name);
  }

  public static Object unmarkValue(Object value) {
    return UNMARK_MAPPER.mapValue(value);
  }

  public static TypeDescriptor unmarkType(TypeDescriptor type) {
    return (TypeDescriptor) UNMARK_MAPPER.mapValue(type);
  }

  public static Handle unmarkHandle(Handle value) {
    return (Handle) UNMARK_MAPPER.mapValue(value);
  }

  public static String unmarkDescriptor(String desc) {
    return UNMARK_MAPPER.mapMethodDesc(desc);
  }

  /**
   * Turns the internal slash form into a dotted name for the container's loader, and turns absence
   * into ClassNotFoundException so that map's catch handles it.
   */
  private static Class<?> loadClass(ReloadModule dctx, String internalName) throws ClassNotFoundException {
    Class<?> cls = ClassLoadUtil.loadClassIfPresent(dctx.getContainer().getClassLoader(), internalName.replace('/', '.'));
    if (cls == null) {
      throw new ClassNotFoundException();
    }
    return cls;
  }
}
