/*
 * Replaces field instructions in the class being rewritten with code that reaches fields through
 * accessors or redirected owners. Static accesses are resolved to the member's defining class and
 * module. Each is then emitted as a direct access, a shadow accessor call, or a final-field load
 * or store, with casts where the module maps the field's type to another name. Cast-bearing
 * accesses can be moved into cached synthetic helpers on the class. Instance gets and puts become
 * calls to per-field accessors on the owner.
 */
package com.talnolio.javarebel;

import java.util.HashMap;

/**
 * Rewrites field access instructions and adds helper methods for static field access.
 */
public final class StaticAccessRewriter {

  final AbstractClassRewriter context;
  /**
   * Maps an opcode plus resolved member to the name of an already generated helper. When it is
   * null, helper generation is off and each rewritten access is emitted inline.
   */
  private final HashMap<RewriteKey, String> helperCache;

  StaticAccessRewriter(AbstractClassRewriter context, boolean cacheHelpers) {
    this.context = context;
    this.helperCache = cacheHelpers ? new HashMap<RewriteKey, String>() : null;
  }

  /**
   * Rewrites static variable and field access.
   * @return true if instruction was modified.
   */
  public boolean rewriteFieldAccess(MethodVisitor em, int opcode, String owner, String name, String desc) {
    return rewriteFieldAccessFlag(em, opcode, owner, name, desc, false);
  }

  /**
   * Rewrites static variable and field access.
   * @return true if instruction was modified.
   */
  public boolean rewriteFieldAccessFlag(MethodVisitor em, int opcode, String owner, String name, String desc, boolean isConstructorOf) {
    // The checks run in order: the global fields switch, then the context's keep list. Either one
    // leaves the instruction untouched.
    if (!AgentBootstrap.fieldsEnabled) {
      return false;
    }
    if (context.shouldKeepMember(owner, name, desc)) {
      return false;
    }
    switch (opcode) {
      case 179: // PUTSTATIC
      case 178: // GETSTATIC
        return rewriteStaticField(em, opcode, owner, name, desc, isConstructorOf);
      case 181: // PUTFIELD
      case 180: // GETFIELD
        return rewriteInstanceField(em, opcode, owner, name, desc, isConstructorOf);
      default:
        return false;
    }
  }

  private boolean rewriteInstanceField(MethodVisitor em, int opcode, String owner, String name, String desc, boolean isConstructorOf) {
    // While the class is being logged, its own instance fields get extra calls and a cast to this
    // class applied while the receiver is on top of the stack. The method then returns false, so
    // the caller still emits the original field instruction.
    if (context.isLogging()) {
      String self = context.getClassName();
      if (owner.equals(self)) {
        if (opcode == 180) {
          JrMethodCalls.emitFirstOriginalGetter(em);
          ReflectionRewriter.emitLoadClassByName(em, self);
          em.visitTypeInsn(192, self);
          return false;
        } else if (opcode == 181) {
          char descChar = desc.charAt(0);
          if (descChar == 'D' || descChar == 'J') {
            // With stack [obj, v] and a two-slot v, DUP2_X1 and POP2 give [v, obj]. The receiver
            // is then processed on top, and DUP_X2 plus POP restore [obj, v] for the store.
            em.visitInsn(93); // DUP2_X1
            em.visitInsn(88); // POP2
            JrMethodCalls.emitFirstOriginalGetter(em);
            ReflectionRewriter.emitLoadClassByName(em, self);
            em.visitTypeInsn(192, self);
            em.visitInsn(91); // DUP_X2
            em.visitInsn(87); // POP
          } else {
            // A one-slot value needs only a swap on each side of the same sequence.
            em.visitInsn(95); // Swap object and value on the stack.
            JrMethodCalls.emitFirstOriginalGetter(em);
            ReflectionRewriter.emitLoadClassByName(em, self);
            em.visitTypeInsn(192, self);
            em.visitInsn(95); // Swap result and object.
          }
          return false;
        }
      }
    }

    if (opcode == 180) {
      // The two-way path applies only to a class that is not loadable, while
      // ReloadComparator.BeforeReload is set and logging is off. Otherwise every get goes straight
      // to the getter accessor.
      if (!context.isLoadable() && ReloadComparator.BeforeReload && !context.isLogging()) {
        // direct field access when the check yields true, accessor call otherwise
        Label isBeforeReload = new Label();
        Label accessorDone = new Label();
        ReloadHelperCalls.emitIsBeforeReload(em);
        em.visitJumpInsn(153, isBeforeReload);
        em.visitFieldInsn(opcode, owner, name, desc);
        em.visitJumpInsn(167, accessorDone);
        em.visitLabel(isBeforeReload);
        // For field "count" of type I, the getter accessor is "_jr$ig$count" with descriptor "(" +
        // RECEIVER_DESC + ")I".
        em.visitMethodInsn(184, owner, accessorName(name, true),
                "(" + RuntimeNames.RECEIVER_DESC + ")" + desc);
        em.visitLabel(accessorDone);
      } else {
        em.visitMethodInsn(184, owner, accessorName(name, true),
                "(" + RuntimeNames.RECEIVER_DESC + ")" + desc);
      }
      return true;
    } else if (opcode == 181) {
      if (isConstructorOf) {
        return false;
      }
      if (!context.isLoadable() && ReloadComparator.BeforeReload && !context.isLogging()) {
        Label isBeforeReload = new Label();
        Label accessorDone = new Label();
        ReloadHelperCalls.emitIsBeforeReload(em);
        em.visitJumpInsn(153, isBeforeReload);
        em.visitFieldInsn(opcode, owner, name, desc);
        em.visitJumpInsn(167, accessorDone);
        em.visitLabel(isBeforeReload);
        // The setter accessor takes the receiver and the value and returns void, e.g.
        // "_jr$ip$count" with "(" + RECEIVER_DESC + "I)V".
        em.visitMethodInsn(184, owner, accessorName(name, false),
                "(" + RuntimeNames.RECEIVER_DESC + desc + ")V");
        em.visitLabel(accessorDone);
      } else {
        em.visitMethodInsn(184, owner, accessorName(name, false),
                "(" + RuntimeNames.RECEIVER_DESC + desc + ")V");
      }
      return true;
    }
    return false;
  }

  private boolean rewriteStaticField(MethodVisitor em, int opcode, String owner, String name, String desc,
                                     boolean isConstructorOf)
  {
    ReloadModule moduleInfo = context.getSourceInfo();
    // The access stays as is without module info, for an excluded module or a skipped class, and
    // also for unresolved or synthetic members.
    if (moduleInfo == null || moduleInfo.isExcluded() || context.isSkipped()) {
      return false;
    }

    ResolvedMember member = findMember(owner, name, desc);
    if (member == null) {
      // no static member found
      return false;
    }
    if (FieldShadowAccessors.isSyntheticField(member.memberInfo)) {
      return false;
    }

    TypeDescriptor memberTypeNames = TypeDescriptor.getType(desc);
    boolean castInserted = false;
    TypeDescriptor castTypeNames = memberTypeNames;
    String newDesc = desc;
    // Only object types get a cast. A cast is needed when the module resolves the field's type to
    // another name; the access then uses the member's declared type behind the ">" prefix.
    if (!member.isPrimitive() && !member.isArrayDesc() && !isPrimitiveDesc(desc)) {
      String type = TypeDescriptor.getType(desc).getInternalName();
      String newType = moduleInfo.resolveTypeName(type, owner, context.getAnnotationInfo());
      castInserted = !type.equals(newType);
      if (castInserted) {
        castTypeNames = TypeDescriptor.getObjectType(">" + TypeDescriptor.getType(member.memberInfo.descriptor).getInternalName());
        newDesc = castTypeNames.getDescriptor();
        // For an owner name containing "$$M$_jr_", the cast type comes from the field type's
        // loaded class as renamed by the owner's change set. If that class is not loaded, only a
        // log line is written and the earlier cast type stays.
        if (member.ownerName.contains("$$M$_jr_")) {
          NameMapper map = ReloadRegistry.getChangeSetByName(member.ownerName);
          if (member.module != null) {
            String fieldTypeDesc = TypeDescriptor.getType(member.memberInfo.descriptor).getClassName();
            Class<?> fieldsClass = LoadedClassFinder.findLoadedClass(member.module.getGroup().getClassLoader(), fieldTypeDesc);
            if (fieldsClass != null) {
              String memberNewName = map.mapName(fieldsClass);
              castTypeNames = TypeDescriptor.getObjectType(">" + memberNewName);
              newDesc = castTypeNames.getDescriptor();
            } else {
              RebelLogger.getInstance("StaticField")
                      .info("could not find class for field type " + fieldTypeDesc +
                              " to be used in actual owner " + member.ownerName);
            }
          }
        }
      }
    }

    // Uncast accesses, and every access when caching is off, are emitted inline at the call site.
    if (!castInserted || helperCache == null) {
      emitAccessor(em, opcode, name, member, memberTypeNames, castInserted,
              castTypeNames, newDesc);
    } else {
      RewriteKey key = new RewriteKey(opcode, member);
      String helperMethod = helperCache.get(key);
      // Helper descriptors use the original desc, so the call keeps the replaced instruction's
      // stack shape. A get of "Lx/Y;" calls "()Lx/Y;" and a put calls "(Lx/Y;)V".
      String accDesc = opcode == 178 ? "()" + desc : "(" + desc + ")V";
      if (helperMethod == null) {
        // Numbers come from the cache size across both kinds: a first get helper is "_jr$$sg$0",
        // and a put helper created next is "_jr$$sp$1".
        helperMethod = opcode == 178 ? "_jr$$sg$" + helperCache.size() : "_jr$$sp$" + helperCache.size();
        // private static synthetic
        MethodVisitor emitter = context.getClassVisitor().visitMethod(
                4106,
                helperMethod, accDesc, null, null
        );
        emitter.visitCode();
        if (opcode == 179) {
          // A put helper receives the value as its only argument and loads it from slot 0 before
          // the accessor code.
          emitter.visitVarInsn(25, 0);
        }
        emitAccessor(emitter, opcode, name, member, memberTypeNames, castInserted,
                castTypeNames, newDesc);
        emitter.visitInsn(opcode == 179 ? 177 : 176);
        emitter.visitMaxs(3, 2);
        emitter.visitEnd();
        helperCache.put(key, helperMethod);
      }
      em.visitMethodInsn(184, context.getClassName(), helperMethod, accDesc);
    }
    return true;
  }

  private void emitAccessor(MethodVisitor em, int opcode, String name, ResolvedMember member,
                            TypeDescriptor originalTypeNames, boolean castInserted, TypeDescriptor castTypeNames, String newDesc)
  {
    // For a store, the incoming value is first converted and cast to the cast type when a cast was
    // inserted, so that it matches newDesc.
    if (opcode == 179) {
      if (castInserted) {
        em.visitLdcInsn(castTypeNames);
        CastHelperCalls.emitConvertForCast(em);
        em.visitTypeInsn(192, castTypeNames.getInternalName());
      }
      // A final field gets the value (boxed if primitive), the owner class constant and the field
      // name on the stack before the origin store call.
      if (AccessFlags.isFinal(member.memberInfo.access)) {
        if (member.isPrimitive()) {
          PrimitiveWrapper.valueOf(member.memberInfo.descriptor).emitBoxing(em);
        }
        em.visitLdcInsn(TypeDescriptor.getObjectType(">" + member.getInternalName()));
        em.visitLdcInsn(name);
        StaticFieldEmitter.emitPutFinalFieldFromOrigin(em);
      } else if (AccessFlags.isPrivate(member.memberInfo.access)) {
        em.visitMethodInsn(184, (">" + member.getInternalName()), FieldShadowAccessors.shadowAccessorName(name, false),
                FieldShadowAccessors.shadowDescriptor(newDesc, false));
      } else {
        em.visitFieldInsn(179, (">" + member.getInternalName()), name, newDesc);
      }
    } else {
      // Loads use the origin lookup only for final primitives while ReloadComparator.BeforeReload
      // is off, and unbox the result. Private and protected fields are read through the shadow
      // getter, while stores use the shadow setter only for private fields.
      if (AccessFlags.isFinal(member.memberInfo.access) && member.isPrimitive() && !ReloadComparator.BeforeReload) {
        em.visitLdcInsn(TypeDescriptor.getObjectType(">" + member.getInternalName()));
        em.visitLdcInsn(name);
        StaticFieldEmitter.emitGetFinalFieldFromOrigin(em);
        PrimitiveWrapper.valueOf(member.memberInfo.descriptor).emitUnboxing(em);
      } else if (AccessFlags.isPrivate(member.memberInfo.access) || AccessFlags.isProtected(member.memberInfo.access)) {
        em.visitMethodInsn(184, (">" + member.getInternalName()), FieldShadowAccessors.shadowAccessorName(name, true),
                FieldShadowAccessors.shadowDescriptor(newDesc, true));
      } else {
        em.visitFieldInsn(178, (">" + member.getInternalName()), name, newDesc);
      }
      // The loaded value has the cast type, so it is converted back and cast to the field's
      // original type.
      if (castInserted) {
        em.visitLdcInsn(originalTypeNames);
        CastHelperCalls.emitConvertForCast(em);
        em.visitTypeInsn(192, originalTypeNames.getInternalName());
      }
    }
  }

  private ResolvedMember findMember(String owner, String name, String desc) {
    ResolvedMember resolved = findNoMember(owner, name, desc);
    if (resolved != null) {
      return resolved;
    }

    // Own-class accesses search the class's own members, then its interfaces, then its superclass;
    // other owners are looked up through the class group.
    resolved = owner.equals(context.getClassName()) ?
            findInOwnClass(owner, name, desc) : findInClassGroup(owner, name, desc, context.getSourceInfo());

    if (resolved == null) {
      return null;
    }

    // look up the member in the defining class as mapped by each module of the group
    ReloadModuleGroup mg = resolved.module.getGroup();
    String defClassName = ReloadRegistry.stripMarker(resolved.ownerName);

    // The defining class name, with its marker stripped, is mapped through each module in group
    // order. The first module whose binding has the same static member wins; if no module has it,
    // the first result is returned.
    for (ReloadModule m : mg.getModules()) {
      String name2 = m.mapClassName(defClassName);
      MemberTable ct = mg.getClassBinding(name2);
      if (ct != null) {
        MemberInfo rm = ct.findStaticMember(resolved.memberInfo.memberName, resolved.memberInfo.descriptor);
        if (rm != null) {
          return new ResolvedMember(this, name2, rm, m);
        }
      }
    }
    return resolved;
  }

  private ResolvedMember findNoMember(String owner, String name, String desc) {
    return null;
  }

  private ResolvedMember findInOwnClass(String owner, String name, String desc) {
    ReloadModule moduleInfo = context.getSourceInfo();
    MemberInfo vm = context.getMembers().findStaticMember(name, desc);
    if (vm != null) {
      return new ResolvedMember(this, context.getClassName(), vm, moduleInfo);
    }
    // try all its interfaces
    String[] ifs = context.getInterfaces();
    for (String iname : ifs) {
      ResolvedMember res = findInClassGroup(iname, name, desc, moduleInfo);
      if (res != null) {
        return res;
      }
    }
    // super class
    return findInClassGroup(context.getSuperName(), name, desc, moduleInfo);
  }

  private ResolvedMember findInClassGroup(String owner, String name, String desc, ReloadModule sourceModule) {
    // Starts at the source module's counterpart in the owner's group and follows next() until a
    // module has the mapped class. The search stops there even if that class's tree has no match,
    // and returns null when no group claims the owner.
    ReloadModuleGroup mg = sourceModule.getGroup();
    ReloadModuleGroup cg = mg.findGroupFor(owner);
    if (cg != null) {
      ReloadModule m = sourceModule.getModuleIn(cg);
      while (m != null) {
        Class<?> clazz = m.findClass(m.mapClassName(owner));
        if (clazz != null) {
          return findInClassTree(clazz, name, desc);
        }
        m = m.next();
      }
    }
    return null;
  }

  /**
   * Depth-first search: own binding, then each interface tree, then the superclass. It stops at
   * Reloadable or Object, so statics of those two are never matched.
   */
  private ResolvedMember findInClassTree(Class<?> clazz, String name, String desc) {
    ReloadModule m = ReloadRegistry.getDefiningModule(clazz);
    if (m == null) {
      return null;
    }
    MemberTable ct = m.getGroup().getClassBinding(clazz.getName());
    if (ct != null) {
      MemberInfo vm = ct.findStaticMember(name, desc);
      if (vm != null) {
        return new ResolvedMember(this, clazz.getName(), vm, m);
      }
    }
    // look in all the interfaces, then in the superclass
    Class<?>[] ifs = clazz.getInterfaces();
    for (Class<?> iface : ifs) {
      ResolvedMember res = findInClassTree(iface, name, desc);
      if (res != null) {
        return res;
      }
    }

    Class<?> sup = clazz.getSuperclass();
    if (sup != Reloadable.class && sup != Object.class) {
      return findInClassTree(sup, name, desc);
    } else {
      return null;
    }
  }

  public static String accessorName(String fieldName, boolean getter) {
    // For field "size", the getter is "_jr$ig$size" and the setter is "_jr$ip$size".
    return (getter ? "_jr$ig$" : "_jr$ip$") + fieldName;
  }

  public static boolean isPrimitiveDesc(String desc) {
    // A one-character descriptor such as "I" or "Z" counts as primitive; "[I" and object
    // descriptors do not.
    return desc.length() == 1;
  }

  public static boolean isPrimitiveType(TypeDescriptor type) {
    return isPrimitiveDesc(type.getDescriptor());
  }
}
