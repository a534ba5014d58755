/*
 * Remaps class names and method descriptors for code being rewritten into a particular class
 * version, resolving referenced classes against a change set. mapMethod records the owner and
 * method name of the call being visited, and mapMethodDescriptor reads that state, so the two must
 * be called in that order for each call site. Descriptor differences the code cannot reconcile are
 * reported by throwing VersionConflictException. Name mappings are cached per instance in
 * mappedNames. Private instances with a fixed change set serve nested consistency checks.
 */
package com.talnolio.javarebel;

import java.util.HashMap;

import java.util.Map;

public class VersionRemapper extends BaseRemapper {
  
  public VersionRemapper(String name, ReloadModule cctx) {
    className = name;
    internalName = ReloadRegistry.stripMarker(name);
    classContext = cctx;
    changeSet = classContext.getLoaderInfo().getChangeSet(name);
    // hasMapping uses the loader's change set, taken before the versioned-name lookup below may
    // replace it.
    hasMapping= changeSet != null || !name.equals(internalName);
    registerMappings = false;
    
    // Mapping of versioned classnames inside the versioned code.
    if(name.contains("$$C$")) {
      name = name.replace("$$C$", "");
    }
    // After the $$C$ pieces are removed, the names differ only when stripMarker changed more. Then
    // the change set comes from the versioned name, or else from the current one. The error is
    // logged, but the fallback is kept.
    if(!name.equals(internalName.replace("$$C$", ""))) {
      changeSet = ReloadRegistry.getChangeSetByName(name);
      if(changeSet == null) {
        changeSet = ReloadRegistry.getCurrentChangeSet();
        if (ChangeSet.forVersionedName(name) == null) {
          LOG.error("no changeset found for versioned class " + name);
          LOG.errorEcho("NO CHANGESET! ", new IllegalStateException());
        }
      }
    }
  }
  
  /**
   * Builds a helper instance that uses the given change set as is and never consults the loader.
   */
  private VersionRemapper(String name, ReloadModule cctx, ChangeSet changeSet, boolean registerMappings) {
    className = name;
    internalName = ReloadRegistry.stripMarker(name);
    classContext = cctx;
    this.changeSet = changeSet;
    this.registerMappings = registerMappings;
    hasMapping= !name.equals(internalName);
  }

  public String getClassName() {
    return className;
  }
  
  /**
   * This state is shared between mapMethod and mapMethodDescriptor. A null owner means an ignored
   * class, and descriptors are then returned unchanged.
   */
  private String currentOwner = null;
  private String currentMethodName = null;
  @Override
  public String mapMethod(String owner, String name, String desc) {
    currentOwner = ReloadClassFilter.isIgnored(owner) ?
        null : ReloadRegistry.stripMarker(owner);
    currentMethodName = ReloadClassFilter.isIgnored(name) ? null : name;
    return super.mapMethod(owner, name, desc);
  }

  @Override
  public String mapMethodDescriptor(final String desc) {
    if (currentOwner == null) return desc;
    if (desc.contains(RuntimeNames.RELOAD_PACKAGE)
        || desc.contains(RuntimeNames.AGENT_PACKAGE)
        || desc.contains(RuntimeNames.REBEL_PACKAGE)
        || desc.contains(RuntimeNames.SDK_PACKAGE)
        ) {
      // descriptors referring to these runtime types are left as they are
      return desc;
    }

    final boolean versionedClassRef = currentOwner.contains("$$C$");
    // When checks are disabled, for agent members, and for a plain call on the class itself, only
    // the inherited mapping applies.
    if (VersionConflictException.checksDisabled.get()
        || ReloadMemberFilter.isJaveleonMember(currentMethodName, 0)
        || (currentOwner.equals(internalName) && !versionedClassRef)) {
      // nested resolution, agent members and the own class only get the plain mapping
      return super.mapMethodDescriptor(desc);
    }

    if(InnerClassFinder.isAnonymousClassName(currentOwner)) {
      // current owner could be anonymous, try to map its name based on its superclass
      String superClass = StringUtil.substringBefore(currentOwner.replace('/', '.'), "$");
      Class supClass = classContext.findClass(superClass);
      if(supClass != null) {
        ChangeSet anonymousChangeSet = ReloadRegistry.getChangeSet(supClass);
        if(anonymousChangeSet != null) {
          currentOwner = anonymousChangeSet.mapName(currentOwner, supClass.getClassLoader());
        }
      }
    }

    boolean founddiff = false;
    String currentOwnerVoided = currentOwner;
    if (versionedClassRef) {
      currentOwnerVoided = currentOwner.replace("$$C$", "");
    }
    String ts = ReloadRegistry.stripMarker(currentOwnerVoided);
    if (ReloadRegistry.isSpecialClass(ts)) {
      ChangeSet s = ReloadRegistry.getCurrentChangeSet();
      Class tsc = ClassDefiner3.loadedClassOf(classContext.getLoaderInfo().getClassLoader(), ts.replace('/', '.'));
      if (tsc == null) {
        // if not found, try walk up the parent chain
        ClassLoader cur = classContext.getLoaderInfo().getClassLoader().getParent();
        while (cur != null) {
          tsc = ClassDefiner3.loadedClassOf(cur, ts.replace('/', '.'));
          if (tsc != null) {
            break;
          }
          cur = cur.getParent();
        }
      }

      if (changeSet != null && tsc != null) {
        ChangeSet tcs = changeSet.findChangeSet(tsc);
        // A class found in a narrower change set must give the same descriptor through a helper
        // remapper as through the plain mapping, or a conflict is thrown.
        if (tcs != null && tcs != changeSet) { //check against narrower scope 
          String ownerName = tcs.getVersionedName(tsc);
          // the owner resolved in the narrower change set must give the same descriptor
          VersionRemapper vr = new VersionRemapper(ownerName, classContext, tcs, false);
          vr.mapMethod(ownerName, currentMethodName, desc);
          String vd = vr.mapMethodDescriptor(desc);
          String sd = super.mapMethodDescriptor(desc);

          if (!vd.equals(sd)) {
            throw new VersionConflictException(className, ownerName, ownerName, vd, sd);
          }
        }
      }
      // founddiff is true only when the class was found and the current change set knows it.
      founddiff = tsc != null ? s.findChangeSet(tsc) != null : false;
    }
    // An unchanged "()V" without founddiff names no types, so it is returned as is.
    if (founddiff || !desc.equals("()V")) {
      if (changeSet == null) {
        return founddiff ? resolveCheckedDescriptor(desc, currentOwnerVoided) : super.mapMethodDescriptor(
            desc);
      }

      String superResult = super.mapMethodDescriptor(desc);
      // Descriptors containing '>' are exempt from the conflict check.
      if (desc.indexOf('>') == -1 && !superResult.equals(desc)) {
        // a changed descriptor is a conflict unless the owner is defined here
        if (classContext.getLoaderInfo().isDefined(currentOwner) && founddiff) {
          return superResult;
        }
        if (LOG.isTraceEnabled()) {
          LOG.trace("found conflicting type in class {} for method owner {} with method desc {}", className, currentOwner, desc);
        }
        throw new VersionConflictException(className, currentOwner, currentOwnerVoided, desc, superResult);
      }

      return superResult;
    } else {
      return desc;
    }
  }

  private VersionRemapper fallbackRemapper;
  /**
   * First asks reflection whether the owner, loaded here, has a method with identical parameter
   * and return types, and any failure is ignored. Otherwise a lazily made fallback remapper, built
   * on the current change set, maps owner and descriptor with checks switched off so it cannot
   * throw conflicts itself. The previous flag value is then put back.
   */
  private String resolveCheckedDescriptor(String desc, String oldOwner) {
    try {
      if (hasMatchingMethod(classContext.getLoaderInfo().getClassLoader().loadClass(currentOwner.replace('/', '.')), currentMethodName, desc, currentMethodName.equals("<init>"))) {
        return desc;
      }
    } catch (Throwable e) {
      // not loadable here; checked through the fallback remapper below
    }
    if (fallbackRemapper == null) {
      fallbackRemapper = new VersionRemapper(className, classContext, ReloadRegistry.getCurrentChangeSet(), true);
    }
    String remappedOwner = fallbackRemapper.mapInternalName(currentOwner);
    fallbackRemapper.mapMethod(remappedOwner, currentMethodName, desc);
    boolean tmp = VersionConflictException.checksDisabled.get();
    VersionConflictException.checksDisabled.set(true);
    String vd = fallbackRemapper.mapMethodDescriptor(desc);
    VersionConflictException.checksDisabled.set(tmp);
    // Only an unchanged descriptor on an unchanged owner is accepted; anything else is a conflict.
    if (vd.equals(desc) && currentOwner.equals(remappedOwner)) {
      return desc;
    }
    throw new VersionConflictException(className, remappedOwner, oldOwner, vd, super.mapMethodDescriptor(desc));
  }

  /**
   * Types resolve through the class's own loader. The superclass chain is walked, and a
   * constructor needs matching parameters while a method also needs an equal return type.
   */
  private boolean hasMatchingMethod(Class<?> klass, String methodName, String desc, boolean isInit) {
    ClassLoader cixl = klass.getClassLoader();
    TypeDescriptor[] tns = TypeDescriptor.getArgumentTypes(desc);
    Class[] cixs = new Class[tns.length];
    Class<?> retc = resolveType(cixl, TypeDescriptor.getReturnType(desc));
    for (int ax = 0; ax < tns.length; ax++) {
      cixs[ax] = resolveType(cixl, tns[ax]);
    }
    Class<?> current = klass;
    while (current != null) {
      try {
        if (isInit) {
          current.getDeclaredConstructor(cixs);
          return true;
        }
        if (current.getDeclaredMethod(methodName, cixs).getReturnType().equals(retc)) {
          return true;
        }
      } catch (NoSuchMethodException e) {
      }
      current = current.getSuperclass();
    }
    return false;
  }

  /**
   * Sort 9 resolves by array name and sort 10 by class name. Any other sort is looked up as a
   * primitive.
   */
  private Class<?> resolveType(ClassLoader cixl, TypeDescriptor tn) {
    Class<?> resc;
    if (tn.getSort() == 9) {
      resc = ClassDefiner3.loadedClassOf(cixl, tn.getArrayName());
    } else if (tn.getSort() == 10) {
      resc = ClassDefiner3.loadedClassOf(cixl, tn.getClassName());
    } else {
      resc = PrimitiveWrapper.valueOf(tn.getDescriptor()).primitiveClass;
    }
    return resc;
  }

  /**
   * Results are cached before the '>' check, so '>' names are never cached.
   */
  @Override
  public String mapInternalName(String name) {
    if (name == null) return null;
    boolean isAnonymous = InnerClassFinder.isAnonymousClassName(name);
    boolean isVersionedClassRef = name.contains("$$C$");
    final String cached = mappedNames.get(name);
    if (cached != null) return cached;
    String result = name;
    
    if (name.charAt(0) == '>') {
      // a leading '>' marks a name that is used without mapping
      return name.substring(1);
    }

    if (name.equals(internalName)) {
      result = className;
    } else if (changeSet != null && (ReloadRegistry.isSpecialClass(name) || (isVersionedClassRef && ReloadRegistry.isSpecialClass(name.replace("$$C$", "")))
        || isAnonymous || InnerClassFinder.isAnonymousClassName(internalName))){
      if (hasMapping || registerMappings) {
        try {
          if (isVersionedClassRef) {
            String plainName = name.replace("$$C$", "");
            Class refC = classContext.getLoaderInfo().getClassLoader().loadClass(plainName.replace('/', '.'));
            if (refC != null) {
              String m = changeSet.mapName(plainName, refC.getClassLoader());
              if (!m.equals(plainName)) {
                refC = classContext.getLoaderInfo().getClassLoader().loadClass(m.replace('/', '.'));
              }
            }
            String n = changeSet.getVersionedName(refC);
            if (n != null) {
              // The $$C$ marker goes back into the versioned name: "a/B$$M$_jr_3" becomes
              // "a/B$$C$$$M$_jr_3", and "a/B" becomes "a/B$$C$".
              if (n.contains("$$M$_jr_")) {
                result = n.replace("$$M$_jr_", "$$C$$$M$_jr_");
              } else {
                result = n + "$$C$";
              }
            }
          } else {
            Class refC = classContext.getLoaderInfo().getClassLoader().loadClass(name.replace('/', '.'));
            if (refC != null) {
              String m = changeSet.mapName(name, refC.getClassLoader());
              if (!m.equals(name)) {
                refC = classContext.getLoaderInfo().getClassLoader().loadClass(m.replace('/', '.'));
              }
            }
            String tmp = changeSet.getVersionedName(refC);
            if (tmp != null) {
              result = tmp;
            }
          }
        } catch (Throwable t) {
          // Any loading or lookup failure falls back to the module's own name mapping for this
          // change set.
          result = classContext.mapClassName(name, changeSet);
        }
      }
    } else if (isAnonymous) {
      String superClass = StringUtil.substringBefore(name, "$").replace('/', '.');
      Class supClass = classContext.findClass(superClass);
      if (supClass != null && ReloadRegistry.getCurrentChangeSet() != null) {
        ChangeSet anonymousChangeSet = ReloadRegistry.getCurrentChangeSet().findChangeSet(supClass);
        if (anonymousChangeSet != null) {
          result = anonymousChangeSet.mapName(name, classContext.getLoaderInfo().getClassLoader());
        }
      }
    }
    // Unchanged names are cached too. A changed name registers both dotted names as remapped, but
    // only on instances with registerMappings set.
    mappedNames.put(name, result);
    if (!result.equals(name)) {
      if (LOG.isTraceEnabled()) {
        LOG.trace("mapping in {}({}) from {} to {}", className, classContext, name, result);
      }
      if (registerMappings) {
        classContext.getLoaderInfo().markRemapped(result.replace('/', '.'), true);
        classContext.getLoaderInfo().markRemapped(name.replace('/', '.'), true);
      }
    }
    return result;
  }
  
  public static  ThreadLocal<Boolean> recursionFlag = new FalseThreadLocal();
  private final String className;
  private final String internalName;
  private final ReloadModule classContext;
  private final Map<String, String> mappedNames = new HashMap<String, String>();
  private ChangeSet changeSet;
  private final boolean hasMapping;
  private final boolean registerMappings;
  
  private static final RebelLogger LOG = RebelLogger.getInstance("Remapper");
}
