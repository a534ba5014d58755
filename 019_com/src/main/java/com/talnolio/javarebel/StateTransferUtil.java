/*
 * Keeps instance field values consistent across the versions of a reloaded object. A read on one
 * version is answered from the current version or from an alias in the reload chain, converted to
 * the reader's class. A write goes to the current version and then resets the same field in at
 * most one other alias. Alias lists are walked from last to first, and each alias's class
 * hierarchy from the class matching the key down to the runtime class, then upward; results travel
 * through int codes and a ValueHolder.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;

import com.talnolio.GetDefiningClass;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class StateTransferUtil {

  private static final RebelLogger log = RebelLogger.getInstance("Core");

  // Search results used below: 0 = value found, 1 = stop searching, 2 = keep searching.

  public static Object fieldReadFallback(Reloadable cur, Class<?> clazz, int memberId) throws Exception {
    // The key is the marker-stripped class name with dots replaced by slashes, interned, so a.b.C
    // becomes a/b/C; it is built once and passed unchanged through the recursive read.
    String key = ReloadRegistry.stripMarkerFromClass(clazz).replace('.', '/').intern();
    return readFieldState(cur, clazz, key, memberId);
  }

  /**
   * The value comes from one of three places: the alias chain when cur is current but its _jr$xHas
   * code is non-zero, cur's declared field when that code is 0, or a recursive read on cur's
   * current object using the current class's matching member, converted back to actualClass.
   */
  private static Object readFieldState(Reloadable cur, Class<?> actualClass, String key, int memberId) throws Exception {
    PerfTimer p = PerfTimer.start("StateTransferInstanceGet");
    try {
      MemberInfo actualMember = MemberTable.getMember(actualClass, memberId);
      // An unknown memberId returns the no-forwarding marker instead of a value.
      if (actualMember == null) return ReflectionForwarder.getNoForwardingObject();

      if (cur._jr$iCur()) {
        if (cur._jr$xHas(key, actualMember.index) != 0) {
          return readStateWithLock(cur, actualMember, actualClass, key);
        } else {
          Object value = readDeclaredField(cur, actualClass, actualMember);
          // A non-null value that is not the primitive default is returned as is.
          boolean dontForward = value != null && (!actualMember.isPrimitive() || !PrimitiveWrapper.valueOf(actualMember.descriptor).getDefaultValue().equals(value));
          // The current flag is read again after the field read; otherwise control falls through
          // to the current object.
          if (cur._jr$iCur() || dontForward) {
            return value;
          }
        }
      }

      Reloadable old = cur._jr$gCur();
      // Look the member up in the current version of the class.
      Class<?> curClass = ObjectConverter.convertClass(actualClass, old.getClass());
      // If the current class still has the member, the read recurses with that member's index; if
      // it was removed, findStateFallback scans the aliases instead.
      MemberInfo curMember = MemberTable.findMember(curClass, actualMember.memberName, actualMember.descriptor);
      if (curMember != null) {
        Object value = readFieldState(old, curClass, key, curMember.index);
        return ObjectConverter.convertArgument(value, actualClass);
      } else {
        return findStateFallback(cur, actualMember, actualClass, key);
      }
    } catch (Throwable e) {
      return ReflectionForwarder.getNoForwardingObject();
    } finally {
      if (p != null) {
        p.stop();
      }
    }
  }

  /**
   * Holds the field lock from cur's shared state for the whole chain search, as findStateFallback
   * and instanceFieldPut also do.
   */
  private static Object readStateWithLock(final Reloadable cur, final MemberInfo actualMember, final Class<?> actualClass, final String key) {
    ReentrantLock lock = cur._jr$gShr().getFieldLock();
    try {
      lock.lock();
      return readStateFromChain(cur, actualMember, actualClass, key);
    } catch (Throwable e) {
      return ReflectionForwarder.getNoForwardingObject();

    } finally {
      lock.unlock();
    }
  }

  /**
   * With set=true the holder receives a transferred value, either from the first alias that yields
   * the member or from cur onto itself.
   */
  static Object readStateFromChain(Reloadable cur, MemberInfo actualMember, final Class<?> actualClass, final String key) {
    ValueHolder holder = new ValueHolder();
    searchStateChain(cur, actualMember, actualClass, key, true, ReloadRegistry.getModule(cur).getAliases(cur), holder);
    return holder.value;
  }

  /**
   * Search the whole state chain for a value 
   * @param cur The Reloadable which to read the field from.
   * @param actualMember MemberInfo which we are searching the correct field for.
   * @param actualClass Class, which is used to search the hierarchy
   * @param key The class identifier used to store it, since the actualClass can be used with multiple binders.
   * @param set Whether the state of cur is transferred into the holder when nothing is found
   * @param list The reload chain to search
   * @param holder Return value holder
   * @return true, if a correct value is found, false otherwise (use fallback)
   */
  private static boolean searchStateChain(Reloadable cur, MemberInfo actualMember, final Class<?> actualClass, final String key, boolean set, List<Reloadable> list, ValueHolder holder) {
    // Aliases are scanned only for a non-zero code, each under actualClass mapped to that alias's
    // class; a 1 from tryClassState moves on to the next alias, and only 0 ends the scan.
    if (cur._jr$xHas(key, actualMember.index) != 0) {
      for (int i = list.size() - 1; i >= 0; i--) {
        Reloadable curAlias = list.get(i);
        if (tryClassState(ObjectConverter.convertClass(actualClass, curAlias.getClass()), curAlias, cur, actualMember, key, holder) == 0) {
          return true;
        }
      }
    }
    if (set) {
      // cur is both source and target here, so the holder gets cur's own value after the usual
      // convert, store and release steps.
      holder.value = transferState(cur, actualMember, key, cur, actualMember, key);
    }
    return false;
  }

  /**
   * Returns 0 with the holder filled, 1 to stop or 2 to continue. The alias's hierarchy is
   * searched when its mapped class lacks the member or reports a code other than 0 or 1.
   */
  private static int tryClassState(Class<?> searchClass, Reloadable orig, Reloadable cur, MemberInfo actualMember, final String key, ValueHolder holder) {
    MemberInfo curMember = MemberTable.findMember(searchClass, actualMember.memberName, actualMember.descriptor);
    if (curMember == null) {
      return searchClassHierarchy(orig, cur, actualMember, key, holder);
    } else {
      switch (orig._jr$xHas(key, curMember.index)) {
        case 0:
          holder.value = transferState(orig, curMember, key, cur, actualMember, key);
          return 0;
        case 1:
          return 1;
        default:
          return searchClassHierarchy(orig, cur, actualMember, key, holder);
      }
    }
  }

  /**
   * Lists orig's classes from the runtime class up to, not including, Object, and remembers the
   * highest one whose stripped name equals key. For C extends B extends A with B matching, the
   * list is [C, B, A], idx is 1, and visits go B, C, then A. Without a match idx is the topmost
   * class, so the first loop covers the whole list.
   */
  private static int searchClassHierarchy(Reloadable orig, Reloadable cur, MemberInfo actualMember, final String key, ValueHolder holder) {
    List<Class<?>> classes = new ArrayList<Class<?>>();
    Class<?> currentClass = orig.getClass();
    int idx = -1;
    while (currentClass != Object.class) {
      classes.add(currentClass);
      if (ReloadRegistry.stripMarkerFromClass(currentClass).equals(key)) {
        idx = classes.size() - 1;
      }
      currentClass = currentClass.getSuperclass();
    }
    if (idx == -1) {
      idx = classes.size() - 1;
    }

    // From the matching class down to the runtime class
    for (int i = idx; i >= 0; i--) {
      switch (visitStateSource(classes.get(i), orig, cur, actualMember, key, holder)) {
        case 0:
          return 0;
        case 1:
          return 1;
        default:
          break;
      }
    }

    // Then the superclasses above the matching class
    for (int i = idx + 1; i < classes.size(); i++) {
      switch (visitStateSource(classes.get(i), orig, cur, actualMember, key, holder)) {
        case 0:
          return 0;
        case 1:
          return 1;
        default:
          break;
      }
    }
    
    return 2;
  }

  /** Transfer state forwards */
  private static int visitStateSource(Class<?> searchClass, Reloadable orig, Reloadable cur, MemberInfo actualMember, final String key, ValueHolder holder) {
    // Looks the class up under its own key, not the caller's. Code 0 transfers only when the same
    // class in cur's version lacks the member; otherwise the visit returns 2 and the walk goes on.
    MemberInfo curMember = MemberTable.findMember(searchClass, actualMember.memberName, actualMember.descriptor);
    if (curMember == null) {
      return 2; // There's no such member.
    } else {
      String curKey = ReloadRegistry.stripMarkerFromClass(searchClass).replace('.', '/').intern();
      switch (orig._jr$xHas(curKey, curMember.index)) {
        case 0:
          Class<?> actualOrigClass = ObjectConverter.convertClass(searchClass, cur.getClass());
          if (MemberTable.findMember(actualOrigClass, curMember.memberName, curMember.descriptor) == null) {
            holder.value = transferState(orig, curMember, curKey, cur, actualMember, key);
            return 0;
          }
          return 2;
        case 1:
          return 1;
        default:
          return 2;
      }
    }
  }

  /**
   * Reads the source value through _jr$xSCr with the primitive default or null, converts it to the
   * target object's class and stores it under the target key and index. The returned value is the
   * last one attempted, so it can be null after a failed recovery.
   */
  private static Object transferState(Reloadable sourceObject, MemberInfo sourceMember, final String sourceKey, Reloadable targetObject, MemberInfo targetMember, final String targetKey) {
    Object sourceValue = sourceObject._jr$xSCr(sourceKey, sourceMember.isPrimitive() ? PrimitiveWrapper.valueOf(sourceMember.descriptor).getDefaultValue() : null, true, sourceMember.index);
    Object value = ObjectConverter.convertArgument(sourceValue, targetObject.getClass());
    if (sourceValue != null && value == null) {
      // Conversion failed, initialize the field in the target and reuse that value.
      try {
        value = initAndRecoverState(sourceMember, targetObject, targetMember, targetKey, sourceValue, true);
      } catch (Throwable e) {
        // A failing init fallback is only traced, and the null value is then stored.
        if (log.isTraceEnabled()) {
          log.errorEcho("fallbackUpdateState", e);
        }
      }
    }

    try {
      // A ClassCastException on the store retries once with a freshly initialised value, without
      // type sharing; if that also fails, null is stored.
      targetObject._jr$xSCr(targetKey, value, false, targetMember.index);
    } catch (ClassCastException e) {
      if (log.isTraceEnabled()) {
        log.errorEcho("updateState", e);
      }

      try {
        value = initAndRecoverState(sourceMember, targetObject, targetMember, targetKey, sourceValue, false);
        targetObject._jr$xSCr(targetKey, value, false, targetMember.index);
      } catch (Throwable e2) {
        if (log.isTraceEnabled()) {
          log.errorEcho("fallbackUpdateState", e2);
        }
        value = null;
        targetObject._jr$xSCr(targetKey, value, false, targetMember.index);
      }

    } catch (NullPointerException e) {
      // The primitive default is used only when both descriptors have the same primitive code;
      // otherwise the exception is traced and nothing more is stored.
      if (ReflectionRewriter.matchesPrimitiveCode(sourceMember.descriptor, targetMember.descriptor)) {
        // Null could not be unboxed, use the primitive default instead.
        value = PrimitiveWrapper.fromCode(targetMember.descriptor.charAt(0)).defaultValue;
        try {
          targetObject._jr$xSCr(targetKey, value, false, targetMember.index);
        } catch (Throwable e3) {
          if (log.isTraceEnabled()) {
            log.errorEcho("updateState", e);
          }
        }
      } else {
        if (log.isTraceEnabled()) {
          log.errorEcho("updateState", e);
        }
      }
    }
    // Once the target is written, a source other than its own origin is released from its module
    // if _jr$xAny reports false.
    if (sourceObject != sourceObject._jr$gOrg() && !sourceObject._jr$xAny()) {
      ReloadRegistry.getModuleOf(sourceObject).release(sourceObject);
    }
    return value;
  }

  /**
   * Climbs from the target's runtime class to the class whose stripped, slash-separated name
   * equals targetKey. It then invokes the static method named init plus the field name (field
   * count gives initcount) on the redefined class, passing the target, and reads the new value
   * back through _jr$xSCr.
   */
  private static Object initAndRecoverState(MemberInfo sourceMember, Reloadable targetObject, MemberInfo targetMember, final String targetKey, Object sourceValue, boolean setTypeSharedState) throws Throwable {
    Class<?> clazz = targetObject.getClass();
    while (clazz != null && !ReloadRegistry.stripMarkerFromClass(clazz).replace('.', '/').equals(targetKey)) {
      clazz = clazz.getSuperclass();
    }
    Method initMethod = ClassDefiner.redefineClass(clazz).getDeclaredMethod("init" + sourceMember.memberName, clazz);
    initMethod.invoke(null, targetObject);
    Object value = targetObject._jr$xSCr(targetKey, null, true, targetMember.index);
    // When sourceValue is a Reloadable, the new value shares state with the source's
    // original. If the new value's class is not reloaded, it becomes current, and it also becomes
    // latest while current was still the original.
    if (setTypeSharedState && (value != null) && (sourceValue instanceof Reloadable)) {
      Reloadable targetValue = (Reloadable) value;
      InstanceState shr = InstanceState.share(((Reloadable) sourceValue)._jr$gOrg(), targetValue);
      // Also transfer the shared state for the value.
      if (!GetDefiningClass.isReloaded(value.getClass())) {
        if (shr.getCurrent() == shr.getOrigin()) {
          shr.setLatest(targetValue);
        }
        shr.setCurrent(targetValue);
      }
    }
    return value;

  }

  /**
   * Under cur's field lock, aliases are scanned from last to first. An alias whose mapped class
   * still declares the member with code 0 is read directly; one whose class lost the member is
   * searched with FIND. An exhausted list or any Throwable gives the no-forwarding marker.
   */
  private static Object findStateFallback(Reloadable cur, MemberInfo actualMember, final Class<?> actualClass, final String key) {
    ReentrantLock lock = cur._jr$gShr().getFieldLock();
    try {
      lock.lock();

      ValueHolder holder = new ValueHolder();
      List<Reloadable> list = ReloadRegistry.getModule(cur).getAliases(cur);
      for (int i = list.size() -1; i >= 0; i--) {
        Reloadable curAlias =  list.get(i);
        Class<?> curClass = ObjectConverter.convertClass(actualClass, curAlias.getClass());
        MemberInfo curMember = MemberTable.findMember(curClass, actualMember.memberName, actualMember.descriptor);
        if (curMember == null) {
          if (searchHierarchyWithOp(curAlias, cur, actualMember, key, StateOperation.FIND, holder) == 0) {
            return holder.value;
          }
        } else {
          if (curAlias._jr$xHas(key, curMember.index) == 0) {
            return readDeclaredField(curAlias, curClass, curMember);
          }
        }

      }

    } catch (Throwable e) {
      // Errors fall through to the no-forward marker.
    } finally {
      lock.unlock();
    }
    return ReflectionForwarder.getNoForwardingObject();
  }

  /**
   * Uses the same class order as searchClassHierarchy. Here initial becomes tryHierarchyOp's cur,
   * which is read or written, and cur becomes its curAlias, which is only used for the version
   * comparison.
   */
  private static int searchHierarchyWithOp(Reloadable initial, Reloadable cur, MemberInfo actualMember, final String key, final StateOperation op, ValueHolder holder) {
    List<Class<?>> classes = new ArrayList<Class<?>>();
    Class<?> currentClass = initial.getClass();
    int idx = -1;
    while (currentClass != Object.class) {
      classes.add(currentClass);
      if (ReloadRegistry.stripMarkerFromClass(currentClass).equals(key)) {
        idx = classes.size() - 1;
      }
      currentClass = currentClass.getSuperclass();
    }
    if (idx == -1) {
      idx = classes.size() -1;
    }

    // From the matching class down to the runtime class
    for (int i = idx; i >= 0; i--) {
      switch (tryHierarchyOp(classes.get(i), initial, cur, actualMember, op, holder)) {
        case 0:
          return 0;
        case 1:
          return 1;
        default:
          break;
      }
    }

    // Then the superclasses above the matching class
    for (int i = idx + 1; i < classes.size(); i++) {
      switch (tryHierarchyOp(classes.get(i), initial, cur, actualMember, op, holder)) {
        case 0:
          return 0;
        case 1:
          return 1;
        default:
          break;
      }
    }

    return 2;
  }
  

  /**
   * SET writes holder.value, converted to cur's class, into the first class that has the member
   * while curAlias's version lacks it, then clears one other alias; it skips the code check. FIND
   * and CLEAR act only where the code is 0 and curAlias's version lacks the member: FIND reads the
   * field into the holder, and CLEAR resets it to null or the primitive default. CLEAR never
   * touches the holder, so the holder may be null.
   */
  private static int tryHierarchyOp(Class<?> searchClass, Reloadable cur, Reloadable curAlias, MemberInfo actualMember, final StateOperation op, ValueHolder holder) {
    MemberInfo curMember = MemberTable.findMember(searchClass, actualMember.memberName, actualMember.descriptor);
    if (curMember == null) {
      return 2;
    } else {
      String curKey = ReloadRegistry.stripMarkerFromClass(searchClass).replace('.', '/').intern();
      Class<?> actualOrigClass = ObjectConverter.convertClass(searchClass, curAlias.getClass());
      if (op == StateOperation.SET && MemberTable.findMember(actualOrigClass, curMember.memberName, curMember.descriptor) == null) {
        cur._jr$xSCr(curKey, ObjectConverter.convertArgument(holder.value, cur.getClass()), false, curMember.index);
        propagateState(cur, searchClass, curKey, curMember);
        return 0;
      }
      switch (cur._jr$xHas(curKey, curMember.index)) {
        case 0:
          if (MemberTable.findMember(actualOrigClass, curMember.memberName, curMember.descriptor) == null) {
            switch (op) {
              case CLEAR:
                cur._jr$xSCr(curKey, curMember.isPrimitive() ? PrimitiveWrapper.valueOf(curMember.descriptor).getDefaultValue() : null, true, curMember.index);
                return 0;
              case FIND:
                holder.value = readDeclaredField(cur, searchClass, curMember);
                return 0;
              default:
                break;
            }
          }
          return 2;
        case 1:
          return 1;
        default:
          return 2;
      }
    }
  }

  /**
   * Reads only a field declared by actualClass itself; reflection failures are logged and return
   * null, which callers cannot tell from a stored null.
   */
  private static Object readDeclaredField(Reloadable obj, Class<?> actualClass, MemberInfo actualMember) {
    try {
      return FieldAccessor2.getValue(AccessFlags.makeAccessible(actualClass.getDeclaredField(actualMember.memberName)), obj);
    } catch (Exception e) {
      log.errorEcho(e);
    }
    return null;
  }

  public static void instanceFieldPut(Reloadable origObj, final String origKey, Class<?> origClass, int origFieldIdx, Object value) {
    // Returns without storing when origObj's code is 0 and origObj is current.
    if (origObj._jr$xHas(origKey, origFieldIdx) == 0 && origObj._jr$iCur()) {
      return;
    }
    MemberInfo origMember = MemberTable.getMember(origClass, origFieldIdx);
    // Shared state is created on demand because the lock below comes from it.
    if (origObj._jr$gShr() == null) {
      InstanceState.share(origObj._jr$gOrg(), origObj);
    }
    PerfTimer p = PerfTimer.start("StateTransferInstancePut");
    ReentrantLock lock = origObj._jr$gShr().getFieldLock();
    try {
      lock.lock();
      Reloadable cur = origObj;
      Class<?> curClass = origClass;
      MemberInfo curMember = origMember;
      if (!cur._jr$iCur()) {
        // If this field exist in the newest class do the remapping
        cur = origObj._jr$gCur();
        curClass = ObjectConverter.convertClass(origClass, cur.getClass());

        curMember = MemberTable.findMember(curClass, origMember.memberName, origMember.descriptor);
        // The current class lost the field, so a SET search over cur's hierarchy writes the value
        // into the first class declaring it that origObj's version lacks.
        if (curMember == null) {
          searchHierarchyWithOp(cur, origObj, origMember, origKey, StateOperation.SET, new ValueHolder(value));
          return;
        }
        // Convert type to the type of target class 
        value = ObjectConverter.convertArgument(value, curClass);
      }

      // After the store, the same field is reset in at most one other alias; the timer and lock
      // are released in finally on both paths.
      cur._jr$xSCr(origKey, value, false, curMember.index);
      propagateState(cur, curClass, origKey, curMember);

    } finally {
      if (p != null) {
        p.stop();
      }
      lock.unlock();
    }

  }

  /**
   * Visits aliases other than cur from last to first. The first whose mapped class declares the
   * member with code 0 is reset to null or the primitive default, and is released if it is not an
   * origin and _jr$xAny is false. An alias whose class lost the member is searched with CLEAR. The
   * walk stops at the first reset.
   */
  private static void propagateState(Reloadable cur, Class<?> curClass, final String origKey, MemberInfo curMember) {
    ArrayList<Reloadable> list = ReloadRegistry.getModuleOf(cur).getAliasRegistry().getAliases(cur);
    // Clear the state held by another alias.
    for (int i = list.size() - 1; i >= 0; i--) {
      Reloadable curAlias = list.get(i);
      if (curAlias == cur) {
        continue;
      }        
      Class<?> curAliasClass = ObjectConverter.convertClass(curClass, curAlias.getClass());
      MemberInfo member = MemberTable.findMember(curAliasClass, curMember.memberName, curMember.descriptor);
      if (member != null) {
        if (curAlias._jr$xHas(origKey, member.index) == 0) {
          curAlias._jr$xSCr(origKey, member.isPrimitive() ? PrimitiveWrapper.valueOf(member.descriptor).getDefaultValue() : null, true, member.index);
          if (!curAlias._jr$iOrg() && !curAlias._jr$xAny()) {
            ReloadRegistry.getModuleOf(curAlias).release(curAlias);
          }
          break;
        }
      } else {
        // Hierarchy changed. 
        if (searchHierarchyWithOp(curAlias, cur, curMember, origKey, StateOperation.CLEAR, null) == 0) {
          break;
        }
      }
    }
  }

  /**
   * Runs the chain search without the self-transfer and returns true when no alias supplied a
   * value. A successful search has already stored the transferred value into cur.
   */
  public static boolean isFieldInitNeeded(Class<?> origAliasClass, Reloadable cur, final String key, int memberId) {
    MemberInfo actualMember = MemberTable.getMember(origAliasClass, memberId);
    ArrayList<Reloadable> list = ReloadRegistry.getModule(cur).getAliases(cur);
    return !searchStateChain(cur, actualMember, ObjectConverter.convertClass(origAliasClass, cur.getClass()), key, false, list, new ValueHolder());
  }

  /**
   * For an updated Reloadable with shared state, fills the current object and returns it. In each
   * class up to Object, members with index 0 or more and code 1 are pulled through the alias
   * chain. Classes without a MemberTable get their ordinary instance fields copied from the field
   * origin when canPull allows. In the initial state, or for a non-Reloadable, orig comes back
   * unchanged.
   */
  public static Object forceStateMigrate(Object orig, boolean canPull) {
    if (!ReloadRegistry.isInitialState() && orig instanceof Reloadable) {
      Reloadable obj = (Reloadable) orig;
      if (!obj._jr$iUpd()) {
        return obj;
      }
      InstanceState shr = obj._jr$gShr();
      if (shr == null) {
        return obj;
      }
      Reloadable latest = shr.getFieldOrigin();
      Reloadable before = shr.getCurrent();
      if (before == null) {
        return obj;
      }
      Reloadable after = before;
      if (after._jr$iOrg()) {
        return after;
      }
      List<Reloadable> list = ReloadRegistry.getModule(after).getAliases(after);
      if (list.isEmpty()) {
        return after;
      }
      ReentrantLock initLock = shr.getFieldLock();
      try {
        initLock.lock();
        Class<?> clazz = after.getClass();
        ValueHolder holder = new ValueHolder();
        while (clazz != Object.class) {
          MemberTable fields = MemberTable.forClass(clazz);
          if (fields == null) {
            // No copy is made when canPull is false or the current object is itself the field
            // origin.
            if (!canPull || after == latest) {
              clazz = clazz.getSuperclass();
              continue;
            }
            for (Field f : ReflectionAccess.getDeclaredFields(clazz)) {
              if (!ReloadMemberFilter.isJaveleonMember(f.getName(), f.getModifiers()) && !AccessFlags.isStatic(f.getModifiers())) {
                // A field that fails to copy is skipped silently, and the loop continues.
                try {
                  FieldAccessor2.setValue(f, after, FieldAccessor2.getValue(f, latest));
                } catch (Exception e) {
                }
              }
            }
            clazz = clazz.getSuperclass();
            continue;
          }
          String key = ReloadRegistry.stripMarkerFromClass(clazz).replace('.', '/').intern(); // Use the original class name.
          for (MemberInfo actualMember : fields.getInstanceMembers()) {
            if (!actualMember.isStatic()) {
              int memberId = actualMember.index;
              if (memberId >= 0) {
                // Only code 1 triggers a pull; results land in after through transferState, and
                // the shared holder is never read afterwards.
                if (after._jr$xHas(key, memberId) == 1) {
                  searchStateChain(after, actualMember, clazz, key, false, list, holder);
                }
              }
            }
          }
          clazz = clazz.getSuperclass();
        }
      } finally {
        initLock.unlock();
      }
      return after;
    }
    return orig;
  }

  /**
   * Writes value into the proxy's declared field and records state in stateArray at the member's
   * index. Returns the previous field value when state is true, otherwise the passed value. An
   * unknown memberId changes nothing, and a reflection error is logged with the array slot left as
   * it was.
   */
  public static Object reflectiveSetClearState(Class<?> clazz, Reloadable proxy, Object value, int memberId, boolean state, boolean[] stateArray) {
    MemberInfo actualMember = MemberTable.getMember(clazz, memberId);
    Object old = value;
    if (actualMember != null) {
      try {
        Field f = clazz.getDeclaredField(actualMember.memberName);
        if (state) {
          old = FieldAccessor2.getValue(f, proxy);
        }
        FieldAccessor2.setValue(f, proxy, value);
        stateArray[actualMember.index] = state;
      } catch (Exception e) {
        log.errorEcho(e);
      }
    }
    return old;
  }

  /**
   * Sets every entry to true, which hasAnyState then reports as no state.
   */
  public static void nullProxyState(boolean[] states) {
    ClassCollections.fill(states, true);
  }

  /**
   * True when at least one entry is false; an empty array, or one just reset by nullProxyState,
   * gives false.
   */
  public static boolean hasAnyState(boolean[] states) {
    for (boolean b : states) {
      if (!b) {
        return true;
      }
    }
    return false;
  }

}
