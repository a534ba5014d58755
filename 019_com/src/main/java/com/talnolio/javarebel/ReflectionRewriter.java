/*
 * Emits replacement bytecode through a MethodVisitor for instructions the agent intercepts:
 * reference comparisons, selected JDK calls (identity hash, array copy, set and clone, monitor
 * methods, reflection lookups, thread info) and type checks. Each rewrite method returns true when
 * it has emitted a complete replacement, including any call it needs. It returns false when it
 * emitted nothing, or only reshaped the operand stack and left the call unemitted. Many branches
 * are gated by AgentBootstrap feature flags. The static helpers push constants, load or box
 * arguments from local slots and build Class arrays for generated code.
 */
package com.talnolio.javarebel;

public class ReflectionRewriter {

  // JVM opcodes used by the emitted code
  private static final int ICONST_0 = 3;
  private static final int ICONST_1 = 4;
  private static final int ICONST_2 = 5;
  private static final int BIPUSH = 16;
  private static final int SIPUSH = 17;
  private static final int ILOAD = 21;
  private static final int LALOAD = 47;
  private static final int LASTORE = 80;
  private static final int AASTORE = 83;
  private static final int POP = 87;
  private static final int POP2 = 88;
  private static final int DUP = 89;
  private static final int DUP_X1 = 90;
  private static final int DUP_X2 = 91;
  private static final int DUP2_X1 = 93;
  private static final int SWAP = 95;
  private static final int I2L = 133;
  private static final int L2I = 136;
  private static final int IFEQ = 153;
  private static final int IFNE = 154;
  private static final int IF_ACMPEQ = 165;
  private static final int IF_ACMPNE = 166;
  private static final int GETSTATIC = 178;
  private static final int GETFIELD = 180;
  private static final int INVOKEVIRTUAL = 182;
  private static final int INVOKESTATIC = 184;
  private static final int INVOKEINTERFACE = 185;
  private static final int NEWARRAY = 188;
  private static final int ANEWARRAY = 189;
  private static final int CHECKCAST = 192;
  private static final int INSTANCEOF = 193;
  private static final int T_LONG = 11;

  /**
   * emitIfAcmp stands in for the two-reference comparison and leaves an int, and the original
   * label is kept. IFEQ replaces IF_ACMPEQ and IFNE replaces IF_ACMPNE. Nothing is emitted when
   * comparison rewriting is off or the opcode is any other jump.
   */
  public static boolean rewriteReferenceJump(MethodVisitor me, int op, Label label) {
    if (!AgentBootstrap.compareEnabled) return false;
    if(op == IF_ACMPEQ) {
      CompareHelperCalls.emitIfAcmp(me);
      me.visitJumpInsn(IFEQ, label);
      return true;
    }
    
    if(op == IF_ACMPNE) {
      CompareHelperCalls.emitIfAcmp(me);
      me.visitJumpInsn(IFNE, label);
      return true;
    }
    return false;
  }
  
  /**
   * Checks run in a fixed order and the first match wins. Native registrations come first and need
   * no feature flag. Any INVOKEVIRTUAL on Object or Class is settled by the dedicated helpers,
   * whose answer is final, so later checks never see those owners.
   */
  public static boolean rewriteMethodCall(MethodVisitor me, int op, String owner, String name, String desc, String caller) {
    if(NativeMethodRegistry.isRegistered(owner, name, desc)) {
      me.visitMethodInsn(op, owner, NativeMethodRegistry.jniMangledName(name), desc);
      return true;
    }
    
    if(op == INVOKESTATIC && AgentBootstrap.dynamicEnabled && name.equals("identityHashCode") && owner.equals("java/lang/System") && desc.equals("(Ljava/lang/Object;)I")) {
      HashCodeEmitter.emitGetIdentityHashCode(me);
      return true;
    }

    if(op == INVOKESTATIC && AgentBootstrap.arrayEnabled && name.equals("arraycopy") && owner.equals("java/lang/System") && desc.equals("(Ljava/lang/Object;ILjava/lang/Object;II)V")) {
      ArrayHelperCalls.emitArrayCopy(me);
      return true;
    }
    
    if(op == INVOKESTATIC && AgentBootstrap.arrayEnabled && name.equals("set") && owner.equals("java/lang/reflect/Array") && desc.equals("(Ljava/lang/Object;ILjava/lang/Object;)V")) {
      ArrayHelperCalls.emitArraySet(me);
      return true;
    }
    
    // Only owners beginning with "[L" match, such as "[Ljava/lang/String;". Primitive arrays like
    // "[I" and owners like "[[I" fall through.
    if(op == INVOKEVIRTUAL && AgentBootstrap.arrayEnabled && name.equals("clone") && desc.equals("()Ljava/lang/Object;") && owner.startsWith("[L")) {
      ArrayHelperCalls.emitCloneArray(me);
      return true;
    }
    
    // The argument of holdsLock is replaced by its monitor, and then the original static call is
    // emitted.
    if(op == INVOKESTATIC && AgentBootstrap.syncEnabled && owner.equals("java/lang/Thread") && name.equals("holdsLock") && desc.equals("(Ljava/lang/Object;)Z")) {
      MonitorEmitter.emitGetMonitor(me);
      me.visitMethodInsn(op, owner, name, desc);
      return true;
    }
    
    if(op == INVOKEVIRTUAL && owner.equals(RuntimeNames.OBJECT)) {
      return rewriteWaitCall(me, op, owner, name, desc, caller);
    }
    
    if(op == INVOKEVIRTUAL && owner.equals(RuntimeNames.CLASS)) {
      return rewriteClassCall(me, op, owner, name, desc, caller);
    }
    
    if( (op == INVOKEVIRTUAL || op == INVOKEINTERFACE) 
        && (owner.equals(RuntimeNames.METHOD) || owner.equals(RuntimeNames.FIELD) || owner.equals(RuntimeNames.CONSTRUCTOR) || 
           owner.equals(RuntimeNames.ANNOTATED_ELEMENT) || owner.equals(RuntimeNames.GENERIC_DECLARATION))) {
      return rewriteAnnotationCall(me, name, desc);
    }
    
    // The two getThreadInfo overloads differ only by descriptor. This one takes a single id and an
    // int; the next takes an id array and returns an array.
    if( op == INVOKEINTERFACE && (owner.equals("java/lang/management/ThreadMXBean") || owner.equals("com/ibm/lang/management/ThreadMXBeanImpl")) &&
               name.equals("getThreadInfo") && desc.equals("(JI)Ljava/lang/management/ThreadInfo;")) {
      ThreadInfoEmitter.emitGetThreadInfo(me);
      return true;
    }
    
    if( op == INVOKEINTERFACE && (owner.equals("java/lang/management/ThreadMXBean") || owner.equals("com/ibm/lang/management/ThreadMXBeanImpl")) &&
               name.equals("getThreadInfo") && desc.equals("([JI)[Ljava/lang/management/ThreadInfo;")) {
      ThreadInfoEmitter.emitGetThreadInfos(me);
      return true;
    }
    
    
    return false;
  }
  
  /**
   * Every replacement calls through the interface owner with INVOKEINTERFACE, whatever the
   * original opcode or owner was.
   */
  private static boolean rewriteAnnotationCall(MethodVisitor me, String name, String desc) {
    if(AgentBootstrap.reflectionEnabled) {
      if(name.equals("getDeclaredAnnotations") || name.equals("getAnnotations")) {
        ReflectionBridgeEmitter.emitGetCurrentAnnotatedElement(me);
        me.visitMethodInsn(INVOKEINTERFACE, RuntimeNames.ANNOTATED_ELEMENT, name, desc);
        FilterMethodEmitter.emitFilterAnnotations(me);
        return true;
      }
      
      // The stack holds the receiver, then the annotation class. The class on top is converted
      // first. SWAP brings the receiver up for its own conversion, and a second SWAP restores the
      // receiver-then-argument order for the call.
      if(name.equals("getAnnotation") || name.equals("isAnnotationPresent")) {
        ReflectionBridgeEmitter.emitGetCurrentClass(me);
        me.visitInsn(SWAP);
        ReflectionBridgeEmitter.emitGetCurrentAnnotatedElement(me);
        me.visitInsn(SWAP);
        me.visitMethodInsn(INVOKEINTERFACE, RuntimeNames.ANNOTATED_ELEMENT, name, desc);
        return true;
      }
      
      if(name.equals("getTypeParameters")) {
        ReflectionBridgeEmitter.emitGetCurrentGenericDeclaration(me);
        me.visitMethodInsn(INVOKEINTERFACE, RuntimeNames.GENERIC_DECLARATION, name, desc);
        return true;
      }
    }
    
    return false;
  }

  /**
   * The no-argument wait, notify and notifyAll only get their target swapped for its monitor and
   * return false. wait(long) and wait(long,int) must first move their arguments off the target,
   * because the monitor helper works on the top of the stack, so they emit the call themselves.
   */
  private static boolean rewriteWaitCall(MethodVisitor me, int op, String owner, String name, String desc, String caller) {
    if(AgentBootstrap.syncEnabled) {
      if(desc.equals("()V") && (name.equals("notify") || name.equals("notifyAll") || name.equals("wait"))) {
        MonitorEmitter.emitGetMonitor(me);    
        return false;
      }

      // move the long argument aside while the monitor replaces the target
      if(name.equals("wait") && desc.equals("(J)V")) {
        // The stack goes [obj, J] to [J, obj, J] after DUP2_X1, then [J, obj] after POP2, then [J,
        // mon] after the monitor lookup. DUP_X2 gives [mon, J, mon], and POP leaves [mon, J].
        me.visitInsn(DUP2_X1);
        me.visitInsn(POP2);
        MonitorEmitter.emitGetMonitor(me);
        me.visitInsn(DUP_X2);
        me.visitInsn(POP);
        me.visitMethodInsn(op, owner, name, "(J)V");

        return true;
      }    
          
      if(name.equals("wait") && desc.equals("(JI)V")) {
        // both arguments are kept in a long[2] while the monitor replaces the target
        me.visitInsn(ICONST_2);
        me.visitIntInsn(NEWARRAY, T_LONG);
        me.visitInsn(DUP_X1);
        me.visitInsn(SWAP);
        me.visitInsn(ICONST_0);
        me.visitInsn(SWAP);
        me.visitInsn(I2L);
        me.visitInsn(LASTORE);
        // The two DUP_X2 put copies of arr under the long and POP drops the top one, giving [obj,
        // arr, arr, J]. Index 1 is then slipped under the long, so LASTORE stores arr[1] = J and
        // leaves [obj, arr].
        me.visitInsn(DUP_X2);
        me.visitInsn(DUP_X2);
        me.visitInsn(POP);
        me.visitInsn(ICONST_1);
        me.visitInsn(DUP_X2);
        me.visitInsn(POP);
        me.visitInsn(LASTORE);
        // The target is swapped for its monitor, giving [arr, mon]. arr[1] is read back as the
        // timeout and arr[0] is narrowed to int, ending as [mon, J, I].
        me.visitInsn(SWAP);
        MonitorEmitter.emitGetMonitor(me);
        me.visitInsn(SWAP);
        me.visitInsn(DUP);
        me.visitInsn(ICONST_1);
        me.visitInsn(LALOAD);
        me.visitInsn(DUP2_X1);
        me.visitInsn(POP2);
        me.visitInsn(ICONST_0);
        me.visitInsn(LALOAD);
        me.visitInsn(L2I);
        me.visitMethodInsn(op, owner, name, "(JI)V");
        return true; // wait() has been modified
      }
    }
    
    return false;        
  }
    
  /**
   * getName is rewritten before any flag check for every caller but one. For that caller it falls
   * through, and the getName prefix test below also keeps it out of the generic rule.
   */
  private static boolean rewriteClassCall(MethodVisitor me, int op, String owner, String name, String desc, String caller) {
    if(name.equals("getName") && !caller.equals("jrockit/proxy/java/lang/reflect/Array")) {
      ClassMethodEmitter.emitGetName(me);
      return true;
    }
    
    if(AgentBootstrap.dynamicEnabled) {                
      if(name.equals("isAssignableFrom") && desc.equals("(Ljava/lang/Class;)Z")) {
        if (!caller.equals("org/eclipse/virgo/kernel/userregion/internal/equinox/KernelBundleClassLoader")) {
          ClassMethodEmitter.emitIsAssignableFrom(me);
          return true;
        }
      }
      
      if(name.equals("isInstance") && desc.equals("(Ljava/lang/Object;)Z")) {
        ClassMethodEmitter.emitIsInstance(me);
        return true;
      }
      
      if(name.equals("cast") && desc.equals("(Ljava/lang/Object;)Ljava/lang/Object;")) {
        ClassMethodEmitter.emitCast(me);
        return true;
      }
    }
    
    if(AgentBootstrap.reflectionEnabled) {
      // emitConvertArgs packs the receiver and the parameter-type array into one object. Its clazz
      // and args fields are read back in that order, so the original call still finds receiver,
      // then array.
      if(name.equals("getConstructor") || name.equals("getDeclaredConstructor")) {
        ReflectionBridgeEmitter.emitConvertArgs(me);
        me.visitInsn(DUP);
        me.visitFieldInsn(GETFIELD, RuntimeNames.REFLECTION_ARGS, "clazz", RuntimeNames.CLASS_DESC);
        me.visitInsn(SWAP);
        me.visitFieldInsn(GETFIELD, RuntimeNames.REFLECTION_ARGS, "args", "[" + RuntimeNames.CLASS_DESC);
        return false;
      }
      
      if(name.equals("getMethod") || name.equals("getDeclaredMethod")) {
        ReflectionBridgeEmitter.emitConvertArgsAndName(me);
        me.visitInsn(DUP);
        me.visitFieldInsn(GETFIELD, RuntimeNames.REFLECTION_ARGS, "clazz", RuntimeNames.CLASS_DESC);
        me.visitInsn(SWAP);
        me.visitInsn(DUP);
        me.visitFieldInsn(GETFIELD, RuntimeNames.REFLECTION_ARGS, "name", RuntimeNames.STRING_DESC);
        me.visitInsn(SWAP);
        me.visitFieldInsn(GETFIELD, RuntimeNames.REFLECTION_ARGS, "args", "[" + RuntimeNames.CLASS_DESC);
        return false;
      }
      
      if(name.equals("getAnnotation") || name.equals("isAnnotationPresent")) {
        ReflectionBridgeEmitter.emitGetCurrentClass(me);
        me.visitInsn(SWAP);
        ReflectionBridgeEmitter.emitGetCurrentClass(me);
        me.visitInsn(SWAP);
        return false;
      }
      
      // Field
      if(name.equals("getDeclaredField") || name.equals("getField") || name.equals("getResource") || name.equals("getResourceAsStream")) {
        // The receiver sits under the single String argument. SWAP exposes it for conversion, and
        // a second SWAP restores the order.
        me.visitInsn(SWAP);
        ReflectionBridgeEmitter.emitGetCurrentClass(me);
        me.visitInsn(SWAP);
        return false;
      }
      
      if(name.equals("getInterfaces") && desc.equals("()[Ljava/lang/Class;")) {
        me.visitMethodInsn(op, owner, name, desc);
        FilterMethodEmitter.emitFilterInterfaces(me);
        return true;
      }
      
      if(name.equals("getSuperclass") && desc.equals("()Ljava/lang/Class;")) {
        ClassMethodEmitter.emitGetSuperclass(me);
        return true;              
      }
      
      // This is the generic rule for the remaining no-argument get-, is- and newInstance methods.
      // Names starting with getName or getClassLoader are excluded, as is code inside
      // java/lang/Class. For example, getDeclaredMethods with "()[Ljava/lang/reflect/Method;"
      // matches.
      if(!caller.equals("java/lang/Class") && desc.startsWith("()") && (!name.startsWith("getName") && !name.startsWith("getClassLoader")) && (name.startsWith("get") || name.startsWith("is") || name.endsWith("newInstance"))) {
        ReflectionBridgeEmitter.emitGetCurrentClass(me);
        me.visitMethodInsn(op, owner, name, desc);
        return true;
      }
    }
    
    return false;
  }
  
  /**
   * String, Class, Throwable and classes known to be final return false before anything is
   * emitted, and so does a null em. A CHECKCAST keeps its instruction after the conversion helper,
   * while INSTANCEOF is replaced by the helper alone.
   */
  public static boolean rewriteTypeCheck(MethodVisitor em, int op, String name, ClassLoader loader) {
    if(name.equals(RuntimeNames.STRING) ||
              name.equals(RuntimeNames.CLASS) || name.equals(RuntimeNames.THROWABLE) ||
              ClassHierarchyCache.isFinalClass(loader, name)) {
      return false;
    }

    if(em != null && AgentBootstrap.dynamicEnabled && (op == CHECKCAST || op == INSTANCEOF)) {
      // An array name is already a descriptor; a plain name is wrapped, so java/util/List becomes
      // Ljava/util/List;.
      if(name.charAt(0) == '[') {
        em.visitLdcInsn(TypeDescriptor.getType(name));
      } else {
        em.visitLdcInsn(TypeDescriptor.getType("L" + name + ";"));
      }
      
      if(op == CHECKCAST) {
        CastHelperCalls.emitConvertForCast(em);
        em.visitTypeInsn(op, name);
      } else {
        CastHelperCalls.emitInstanceOf(em);
      }
      
      return true;
    }
    
    return false;
  }
  
  /**
   * Picks the shortest constant form. -1 to 5 add i to ICONST_0 because the ICONST opcodes run
   * consecutively from ICONST_M1 (2), so -1 gives 2 and 3 gives 6. Byte range uses BIPUSH and
   * short range SIPUSH, so 200 uses SIPUSH and 100000 an LDC.
   */
  public static void pushInt(MethodVisitor me, int i) {
    if(i >= -1 && i <= 5) {
      me.visitInsn(ICONST_0 + i);
    } else if (i >= -128 && i <= 127) {
      me.visitIntInsn(BIPUSH, i);
    } else if (i >= -32768 && i <= 32767) {
      me.visitIntInsn(SIPUSH, i);
    } else {
      me.visitLdcInsn(Integer.valueOf(i));
    }    
  }
  
  /**
   * Slot 0 holds the receiver of an instance method, so numbering starts at 1 unless stat is set.
   * Each argument advances by its size, so sizes 1, 2, 1 read slots 1, 2 and 4.
   */
  public static void loadArgs(MethodVisitor em, TypeDescriptor[] args, boolean stat) {
    int pos = stat ? 0 : 1;
    for(TypeDescriptor arg : args) {
      em.visitVarInsn(arg.getOpcode(ILOAD), pos);
      pos += arg.getSize();
    }
  }
  
  public static void loadArg(MethodVisitor em, TypeDescriptor arg, int pos) {
    em.visitVarInsn(arg.getOpcode(ILOAD), pos);
    if(arg.getDescriptor().length() == 1) {
      PrimitiveWrapper.valueOf(arg.getDescriptor()).emitBoxing(em);
    }
  }
  
  /**
   * Each element store duplicates the array, pushes the index and the boxed argument, and AASTORE
   * consumes those three. The Object[] therefore stays on top, and no arguments give a zero-length
   * array.
   */
  public static void boxArgs(MethodVisitor me, TypeDescriptor[] args, boolean stat) {
    pushInt(me, args.length);
    me.visitTypeInsn(ANEWARRAY, "java/lang/Object");
    
    // Local for arg
    int pos = stat ? 0 : 1;

    for(int i = 0; i < args.length; i++) {
      TypeDescriptor arg = args[i];
      me.visitInsn(DUP);
      pushInt(me, i);      
      loadArg(me, arg, pos);
      me.visitInsn(AASTORE);
      
      pos += arg.getSize();
    }
  }
  
  public static void pushClassArray(MethodVisitor me, TypeDescriptor[] args) {
    pushInt(me, args.length);
    me.visitTypeInsn(ANEWARRAY, "java/lang/Class");

    for(int i=0;i<args.length;i++) {
      TypeDescriptor arg = args[i];
      me.visitInsn(DUP);
      pushInt(me, i);
      if(arg.getDescriptor().length() == 1) {
        PrimitiveWrapper.valueOf(arg.getDescriptor()).emitTypeFieldLoad(me);
      } else {
        me.visitLdcInsn(arg);
      }
      
      me.visitInsn(AASTORE);
    }
  }
  
  public static void pushClassType(MethodVisitor me, TypeDescriptor t) {
    if(t.getDescriptor().length() == 1) {
      // sort 0 is void
      if(t.getSort() == 0) {
        me.visitFieldInsn(GETSTATIC, "java/lang/Void", "TYPE", "Ljava/lang/Class;");            
      } else {
        PrimitiveWrapper.valueOf(t.getDescriptor()).emitTypeFieldLoad(me);
      }
    } else {
      me.visitLdcInsn(t);
    }
  }
  
  /**
   * Slot count matches the numbering in loadArgs: an instance method with sizes 1 and 2 gives 4.
   */
  public static int argsSize(TypeDescriptor[] args, boolean stat) {
    int size = stat ? 0 : 1;
    for(TypeDescriptor arg : args) {
      size += arg.getSize();
    }
    
    return size;
  }
  
  public static void emitGuardA(MethodVisitor me) {
    emitGuard(me, 65532);
  }
  
  public static void emitGuardB(MethodVisitor me) {
    emitGuard(me, 65531);
  }
  
  public static void emitGuardC(MethodVisitor me) {
    emitGuard(me, 65534);
  }
  
  public static void emitGuardD(MethodVisitor me) {
    emitGuard(me, 65533);
  }
  
  /**
   * Visits a fresh label and immediately emits a jump with the given opcode targeting that same
   * label.
   */
  public static void emitGuard(MethodVisitor me, int jumpble) {
    Label l = new Label();
    me.visitLabel(l);
    me.visitJumpInsn(jumpble, l);
  }
  
  /**
   * Emits nothing unless the class-cast flag is on. DUP and SWAP hand the check helper the value
   * above its type, while the original value stays beneath.
   */
  public static void emitLoadClassByName(MethodVisitor me, String typeName) {
    if (FeatureFlags.isCheckClassCast()) {
      me.visitInsn(DUP);
      me.visitLdcInsn(TypeDescriptor.getObjectType(typeName));
      me.visitInsn(SWAP);
      CastHelperCalls.emitCheckClassCastException(me);
    }
  }
  
  /**
   * Returns false unless one string is a single character, which is taken as the primitive code.
   * The other string must equal the object descriptor of that code's PrimitiveWrapper owner, and s
   * supplies the code when both are one character.
   */
  public static boolean matchesPrimitiveCode(String s, String c) {
    if(s.length() != 1 && c.length() != 1) return false;

    String d;
    char cc;
    if(s.length() == 1) {
      d = c;
      cc = s.charAt(0);
    } else {
      d = s;
      cc = c.charAt(0);
    }

    return d.equals(TypeDescriptor.getObjectType(PrimitiveWrapper.fromCode(cc).ownerName).getDescriptor());
  }
}
