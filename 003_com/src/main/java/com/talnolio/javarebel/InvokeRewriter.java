/*
 * Rewrites the field accesses and method calls of one method as they pass through the visitor
 * chain. Each one is either passed on unchanged or sent elsewhere: to the accessor class, to a
 * proxy method on the class being rewritten, to a selector dispatch, or to a field map.
 * visitMethodInsn routes by opcode into four rewrite paths, and visitFieldInsn handles the four
 * field opcodes. Most paths resolve the target through the ReflectionCache built for the owner
 * class. They then choose by whether the member was found and whether it is native, private,
 * accessible or flagged original. Instructions sent to super and to the CodeEmitter both reach the
 * same wrapped visitor.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;

public class InvokeRewriter extends MethodAdapter implements MethodInstructionListener, FieldInstructionListener {
  private static final RebelLogger LOG = RebelLogger.getInstance("Core");

  
  /**
   * Supplies the class loader used to turn owners and descriptor types into Class objects, and the
   * class descriptor for the class being rewritten.
   */
  private final ClassPath loader;

  /**
   * Built on the same downstream visitor as super, so instructions from either one land in the
   * same method body in call order.
   */
  private final CodeEmitter emitter;
  
  private final String className;
  
  /**
   * The loaded class being rewritten; super-proxy lookups resolve against it and the
   * ReflectionCache judges access relative to it.
   */
  private final Class ownerClass;

  /**
   * Gives the declared methods of the class being rewritten and the name of its accessor class,
   * the target of redirected static calls and fields.
   */
  private final ClassDescriptor classInfo;

  /**
   * Performs the constructor, method and field lookups and the access checks that drive every
   * branch below; it raises ReloadException when a class cannot be resolved.
   */
  private final ReflectionCache hierarchy;
  
  /**
   * Together with methodSuffix this is passed to the emitter and used in trace and warning text;
   * no branch depends on it.
   */
  private final String methodName;
  
  private final String methodSuffix;
  
  public InvokeRewriter(final MethodVisitor e,
                        final String className, 
                        final ClassPath loader,
                        final int access,
                        final String methodName,
                        final String methodSuffix) {
    
    super(e);
    
    this.loader = loader;
    this.methodName = methodName;
    this.methodSuffix = methodSuffix;
    this.emitter = new CodeEmitter(e, access, methodName, methodSuffix);
    this.className = className;
    
    try {
      // className arrives in internal slash form, so it is converted to a dotted name for
      // loadClass; a missing class aborts construction with a RewriteException before any
      // instruction is visited.
      this.ownerClass = this.loader.getClassLoader().loadClass(className.replace('/', '.'));
    } catch (ClassNotFoundException ex) {
      throw new RewriteException(ex);
    }
    
    this.classInfo = this.loader.getClassDescriptor(className);
    // Created after ownerClass is assigned, since the cache is rooted at that class.
    this.hierarchy = new ReflectionCache(loader, ownerClass);
    
  }
  
  public void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {
    // Only the debug name of the local is changed; its slot, type and scope pass through as given.
    if (RewriteOptions.renameThisLocal()) {
      name = name.equals("this") ? "that" : name;
    }
    super.visitLocalVariable(name, desc, signature, start, end, index);
  }

  // opcodes: 182 INVOKEVIRTUAL, 183 INVOKESPECIAL, 184 INVOKESTATIC, 185 INVOKEINTERFACE
  public void visitMethodInsn(int opcode, String owner, String name, String desc) {
  
    /* calls on array owners are passed through unchanged */
    if (owner.charAt(0) == '[') {
      super.visitMethodInsn(opcode, owner, name, desc);
      return;
    }
    
    // INVOKESPECIAL splits three ways: constructors are rewritten only when the option is on and
    // otherwise pass through, and every other special call goes to rewriteInvokeSpecial.
    if (opcode == 183) {
      if ("<init>".equals(name)) {
        if (RewriteOptions.rewriteConstructors()) {
          rewriteConstructorCall(owner, desc);    
        } else {
          super.visitMethodInsn(opcode, owner, name, desc);
        }
      } else {
        rewriteInvokeSpecial(owner, name, desc);
      }
    } else if (opcode == 184) {
      rewriteInvokeStatic(owner, name, desc);
    } else if (opcode == 185) {
      rewriteInvokeInterface(owner, name, desc);
    } else {
      // INVOKEVIRTUAL and any opcode not matched above take the virtual path.
      rewriteInvokeVirtual(owner, name, desc);
    }
  
  }

  /**
   * Uses plain reflection instead of the ReflectionCache: getMethod matches only public methods,
   * by name and parameter classes, and the return type in desc is not checked.
   */
  private void rewriteInvokeInterface(String owner, String name, String desc) {
    
    boolean methodExists = true;
    
    try {
    
      // This local shadows the ownerClass field and holds the interface named by the call, not the
      // class being rewritten.
      Class ownerClass = this.loader.getClassLoader().loadClass(owner.replace('/', '.'));
      Class[] argumentClasses = TypeUtil.toClasses(DescriptorUtil.argumentTypes(desc), this.loader.getClassLoader());

      try {
        // enter and exit bracket the reflective lookup, and exit sits in finally so the pair stays
        // balanced even when NoSuchMethodException is thrown.
        InstrumentationRegistry.enter();
        ownerClass.getMethod(name, argumentClasses);
      } catch (NoSuchMethodException e) {
        methodExists = false;
      } finally {
        InstrumentationRegistry.exit();
      }

    } catch (NoClassDefFoundError err) {
      
      if (LOG.isTraceEnabled()) {
        LOG.traceCrypt("INVOKEINTERFACE " + owner + "." + name + desc + " from " +
                             this.className + "." + this.methodName + this.methodSuffix + " -> " +
                             owner + "." + name + desc +
                             " (missing dependency)");
      }
      
      // A missing owner or dependency leaves the call exactly as compiled.
      emitter.visitMethodInsn(185, owner, name, desc);
      return;
      
    } catch (ClassNotFoundException e) {

      if (LOG.isTraceEnabled()) {
        LOG.traceCrypt("INVOKEINTERFACE " + owner + "." + name + desc + " from " +
                             this.className + "." + this.methodName + this.methodSuffix + " -> " +
                             owner + "." + name + desc +
                             " (missing dependency)");
      }
      
      emitter.visitMethodInsn(185, owner, name, desc);
      return;
      
    }
    
    if (methodExists) {
      if (LOG.isTraceEnabled()) {
        LOG.traceCrypt("INVOKEINTERFACE " + owner + "." + name + desc + " from " +
                             this.className + "." + this.methodName + this.methodSuffix + " -> " +
                             owner + "." + name + desc +
                             " (target method found)");
      }
      emitter.visitMethodInsn(185, owner, name, desc);
    } else {
      if (LOG.isTraceEnabled()) {
        LOG.traceCrypt("INVOKEINTERFACE " + owner + "." + name + desc + " from " +
                             this.className + "." + this.methodName + this.methodSuffix + " -> " +
                             owner + "." + "__jr_selector__" + "(I[Ljava/lang/Object;)Ljava/lang/Object;" + " (fallback to selector) ");
      }
      // The call-site arguments described by desc are packed first, because the selector takes a
      // single packed form, traced as (I[Ljava/lang/Object;)Ljava/lang/Object;.
      BytecodeHelpers.packArguments(emitter, desc);
      BytecodeHelpers.invokeInterfaceSelector(this.emitter, this.loader, owner, name, desc);
    }
    
  }

  private void rewriteConstructorCall(String owner, String desc) {
    
    MemberInfo member;

    try {
      // The constructor is found by descriptor alone, since every constructor is named <init>.
      member = hierarchy.findConstructor(hierarchy.loadClass(owner), desc);
    } catch (ReloadException e) {
      if (LOG.isTraceEnabled()) {
        LOG.traceCrypt("INVOKECONSTRUCTOR " + owner + "." + this.methodName + 
                             desc + " from " +  this.className + "." + this.methodName + 
                             this.methodSuffix + " -> " + owner + "." + this.methodName + 
                             desc + " (missing dependency)");
      }
      emitter.visitMethodInsn(183, owner, "<init>", desc);
      return;
    }
    
    if (member != null) {

      // The final argument to checkAccess is false here and in every other call in this class.
      if (this.hierarchy.checkAccess(member.modifiers, member.declaringClass, false)) {

        if (LOG.isTraceEnabled()) {
          LOG.traceCrypt("INVOKECONSTRUCTOR " + owner + "." + this.methodName + 
                               desc + " from " +  this.className + "." + this.methodName + 
                               this.methodSuffix + " -> " + owner + "." + this.methodName + 
                               desc + " (accessible)");
        }

        emitter.visitMethodInsn(183, owner, "<init>", desc);

      } else {
        
        // The constructor descriptor gains one extra leading parameter whose type is the class
        // cached in cachedTargetClass. For example, (I)V gains that type as its first parameter.
        // The class is loaded on first use and reused afterwards.
        String newDesc = TypeUtil.prependArgument(DescriptorUtil.typeOfClass(cachedTargetClass == null
            ? (cachedTargetClass = classForName("com.talnolio.javarebel.cD")) : cachedTargetClass), desc);

        if (LOG.isTraceEnabled()) {
          LOG.traceCrypt("INVOKECONSTRUCTOR " + owner + "." + this.methodName + 
                               desc + " from " +  this.className + "." + this.methodName + 
                               this.methodSuffix + " -> " + owner + "." + this.methodName + 
                               newDesc + " (protected)");
        }

        //push null
        emitter.push((String)null);                                                                        
        // The target owner becomes this.className rather than owner, so the constructor invoked
        // belongs to the class being rewritten.
        emitter.visitMethodInsn(183, this.className, "<init>", newDesc);

      }
    } else {
      // Reached when no constructor matching desc was found; the arguments are packed and
      // construction goes through the constructor selector.
      BytecodeHelpers.packArguments(emitter, desc);
      BytecodeHelpers.invokeConstructorSelector(this.emitter, this.loader, owner, desc);
    }
  }

  private void rewriteInvokeSpecial(String owner, String name, String desc) {
    // Only an exact internal-name match counts as a call on this class; every other INVOKESPECIAL
    // is handled as a super call.
    if (owner.equals(this.className)) {
      this.rewriteSpecialOnSelf(owner, name, desc);
    } else {
      this.rewriteSuperCall(owner, name, desc);
    }
  }

  private void rewriteSpecialOnSelf(String owner, String name, String desc) {

    // A method that classInfo does not declare yields null, is not treated as native, and so is
    // also redirected to the accessor.
    MemberDescriptor member = classInfo.findDeclaredMethod(name, desc);

    if (member != null && Modifier.isNative(member.getModifiers())) {
      
      super.visitMethodInsn(183, owner, name, desc);
      
    } else {
      
      // non-native calls on this class go to the static accessor, receiver as first argument
      String newDesc = TypeUtil.prependOwner(owner, desc);
      super.visitMethodInsn(184, classInfo.getAccessorClassName(), name, newDesc);
    
    }
    
  }
  
  private void rewriteSuperCall(String owner, String name, String desc) {

    // enter is called before the try so that the finally block's exit matches it on every path,
    // including the early returns from the catch blocks.
    InstrumentationRegistry.enter();

    try {
    
      // The proxy name depends on both the called method and the class being rewritten; resolve
      // checks that ownerClass has such a method with the same parameter and return classes.
      String proxyName = AccessorNames.superProxyName(name, this.className);
  
      Class[] paramClasses = TypeUtil.toClasses(DescriptorUtil.argumentTypes(desc), this.loader.getClassLoader());
      Class retClass = TypeUtil.toClass(DescriptorUtil.returnType(desc), this.loader.getClassLoader());
  
      MethodResolver.resolve(this.ownerClass, proxyName, paramClasses, retClass);
  
      if (LOG.isTraceEnabled()) {
        LOG.traceCrypt("INVOKESUPER " + owner + "." + name + desc + " from " +
                             this.className + "." + this.methodName + this.methodSuffix + " -> " +
                             className + "." + proxyName + desc + " (super proxy exists)");
      }
      
      // The receiver already on the stack serves as the receiver of an INVOKEVIRTUAL on this
      // class, and desc is kept, so the stack shape is unchanged.
      emitter.visitMethodInsn(182, this.className, proxyName, desc);

    } catch (NoSuchMethodException e) {

      if (LOG.isTraceEnabled()) {
        LOG.traceCrypt("INVOKESUPER " + owner + "." + name + desc + " from " +
                             this.className + "." + this.methodName + this.methodSuffix + " -> " +
                             className + "." + AccessorNames.superSelectorName(this.className) +
                             "(I[Ljava/lang/Object;)Ljava/lang/Object;" +
                             " (fallback to selector)");
      }
      
      // When no proxy exists, dispatch goes through the super selector named after this class.
      BytecodeHelpers.packArguments(emitter, desc);
      BytecodeHelpers.invokeSuperSelector(this.emitter, this.loader, this.className, name, desc);
      return;

    } catch (SecurityException e) {
      throw AgentLocator.wrap(e);
    } catch (ClassNotFoundException e) {
      // If a type in desc or one of its dependencies cannot be loaded, the original INVOKESPECIAL
      // is kept.
      super.visitMethodInsn(183, owner, name, desc);
      return;
    } catch (NoClassDefFoundError e) {
      super.visitMethodInsn(183, owner, name, desc);
      return;
    } finally {
      InstrumentationRegistry.exit();
    }
    
  }
  
  private void rewriteInvokeStatic(String owner, String name, String desc) {
    
    MemberInfo member;

    try {
      // The checks below run in a fixed order: lookup failure, not found, native, private, the
      // original flag, and then the runtime class info. A private method therefore goes to its
      // private accessor whatever its original flag is.
      member = hierarchy.findStaticMethod(hierarchy.loadClass(owner), name, desc);
    } catch (ReloadException e) {
      if (LOG.isTraceEnabled()) {
        LOG.traceCrypt("INVOKESTATIC " + owner + "." + name + desc + " from " +
                             this.className + "." + this.methodName + this.methodSuffix + " -> " +
                             owner + "." + name + desc + " (missing dependency)");
      }
      super.visitMethodInsn(184, owner, name, desc);
      return;
    }
    
    // An unresolved static method is logged as a warning when logging is enabled, but the call
    // itself is left unchanged.
    if (member == null) {

      if (RebelLogger.isEnabled()) {
        RebelLogger.log("WARNING: INVOKESTATIC NOT FOUND from " + 
                      this.className + "." + this.methodName + this.methodSuffix + " for " +
                      owner + "." + name + desc);
      }

      super.visitMethodInsn(184, owner, name, desc);
      return;
    }
    
    // native methods do not need rewriting
    if (Modifier.isNative(member.modifiers)) {

      if (LOG.isTraceEnabled()) {
        LOG.traceCrypt("INVOKESTATIC " + owner + "." + name + desc + " from " +
                             this.className + "." + this.methodName + this.methodSuffix + " -> " +
                             owner + "." + name + desc + " (native)");
      }

      super.visitMethodInsn(184, owner, name, desc);
      return;
    }

    // target is definitely a private method, just redirect to an accessor method
    if (Modifier.isPrivate(member.modifiers)) {
    
      if (LOG.isTraceEnabled()) {
        LOG.traceCrypt("INVOKESTATIC " + owner + "." + name + desc + " from " +
                             this.className + "." + this.methodName + this.methodSuffix + " -> " +
                             classInfo.getAccessorClassName() + "." + AccessorNames.privateAccessorName(name) + desc + " (private)");
      }

      // Only the owner and the name change; desc is kept, since a static call has no receiver to
      // prepend.
      super.visitMethodInsn(184, classInfo.getAccessorClassName(), AccessorNames.privateAccessorName(name), desc);
      return;
    } 

    // Members not flagged original are settled by access alone: accessible ones are called
    // directly, and the rest are called on the accessor class under the same name and desc.
    if (!member.original) {
      
      if (this.hierarchy.checkAccess(member.modifiers, member.declaringClass, false)) {
        
        if (LOG.isTraceEnabled()) {
          LOG.traceCrypt("INVOKESTATIC " + owner + "." + name + desc + " from " +
                               this.className + "." + this.methodName + this.methodSuffix + " -> " +
                               owner + "." + name + desc + " (accessible original)");
        }
        
        super.visitMethodInsn(184, owner, name, desc);
        return;      
        
      }
      
      if (LOG.isTraceEnabled()) {
        LOG.traceCrypt("INVOKESTATIC " + owner + "." + name + desc + " from " +
                             this.className + "." + this.methodName + this.methodSuffix + " -> " +
                             classInfo.getAccessorClassName() + "." + name + desc + " (protected original)");
      }
        
      super.visitMethodInsn(184, classInfo.getAccessorClassName(), name, desc);
      return;
      
    }

    // The declaring class's runtime info is consulted. Access is then checked with the modifiers
    // found there rather than with member.modifiers.
    MemberDescriptor versionedMember = RebelRuntimes.getClassInfo(member.declaringClass).findMethod(name, desc);

    // If that runtime info has no such method, or has it as non-static, the call falls through to
    // the selector.
    if (versionedMember != null && Modifier.isStatic(versionedMember.getModifiers())) {

      if (this.hierarchy.checkAccess(versionedMember.getModifiers(), member.declaringClass, false)) {
 
        if (LOG.isTraceEnabled()) {
          LOG.traceCrypt("INVOKESTATIC " + owner + "." + name + desc + " from " +
                               this.className + "." + this.methodName + this.methodSuffix + " -> " +
                               owner + "." + name + desc + " (acessible versioned)");
        }

        super.visitMethodInsn(184, owner, name, desc);

      } else {
 
        if (LOG.isTraceEnabled()) {
          LOG.traceCrypt("INVOKESTATIC " + owner + "." + name + desc + " from " +
                               this.className + "." + this.methodName + this.methodSuffix + " -> " +
                               classInfo.getAccessorClassName() + "." + name + desc + " (protected versioned)");
        }

        super.visitMethodInsn(184, classInfo.getAccessorClassName(), name, desc);
      }
      
    } else {
      
      if (RebelLogger.isEnabled()) {
        RebelLogger.log("WARNING: INVOKESTATIC UNHANDLED " + 
                      Modifier.toString(member.modifiers) + " " + 
                      member.declaringClass.getName() + "." + 
                      name + desc + " from " + 
                      this.className + "." + this.methodName + this.methodSuffix + " for " +
                      owner + "." + name + desc);
      }
     
      if (LOG.isTraceEnabled()) {
        LOG.traceCrypt("INVOKESTATIC " + owner + "." + name + desc + " from " +
                             this.className + "." + this.methodName + this.methodSuffix + " -> " +
                             owner + "." + name + desc + " (selector fallback)");
      }

      BytecodeHelpers.packArguments(emitter, desc);
      // The selector call is built from owner, name and desc after the arguments have been packed.
      BytecodeHelpers.invokeStaticSelector(emitter, this.loader, owner, name, desc);
      
    }
    
  }

  private void rewriteInvokeVirtual(String owner, String name, String desc) {
   
    // Object.clone() is redirected to a static helper
    if (owner.equals("java/lang/Object") &&
        name.equals("clone") &&
        desc.equals("()Ljava/lang/Object;")) {
      
      // The helper class is loaded once into cachedProxyClass. The receiver already on the stack
      // becomes the helper's single Object argument, so one Object goes in and one Object comes
      // out, just as with the virtual call.
      String helperClass = DescriptorUtil.internalNameOf(cachedProxyClass == null
          ? (cachedProxyClass = classForName("com.talnolio.javarebel.bN")) : cachedProxyClass);
      
      super.visitMethodInsn(184,
                            helperClass,
                            "invokeObjectClone",
                            "(Ljava/lang/Object;)Ljava/lang/Object;");
      return;
    }
    
    MemberInfo member;

    try {
      // Object.clone with any other descriptor, and every other method, is resolved here; the
      // exact clone match above returns first.
      member = hierarchy.findVirtualMethod(hierarchy.loadClass(owner), name, desc);
    } catch (ReloadException e) {
      if (LOG.isTraceEnabled()) {
        LOG.traceCrypt("INVOKEVIRTUAL " + owner + "." + name + desc + " from " +
                             this.className + "." + this.methodName + this.methodSuffix + " -> " +
                             this.className + "." + name + desc + " (missing dependency)");
      }
      super.visitMethodInsn(182, owner, name, desc);
      return;
    }

    if (member != null) {
      
      if (hierarchy.checkAccess(member.modifiers, member.declaringClass, false)) {
        
        if (LOG.isTraceEnabled()) {
          LOG.traceCrypt("INVOKEVIRTUAL " + owner + "." + name + desc + " from " +
                               this.className + "." + this.methodName + this.methodSuffix + " -> " +
                               owner + "." + name + desc + " (accessible)");
        }

        super.visitMethodInsn(182, owner, name, desc);
        return;

      } else if (Modifier.isProtected(member.modifiers)) {
    
        // A protected final method is called through this class's super proxy with the same desc,
        // and the receiver on the stack serves as the proxy's receiver.
        if (Modifier.isFinal(member.modifiers)) {
          
          String proxyName = AccessorNames.superProxyName(name, this.className);
          if (LOG.isTraceEnabled()) {
            LOG.traceCrypt("INVOKEVIRTUAL " + owner + "." + name + desc + " from " +
                                 this.className + "." + this.methodName + this.methodSuffix + " -> " +
                                 className + "." + proxyName + desc + " (protected final)");
          }
          
          emitter.visitMethodInsn(182, this.className, proxyName, desc);
          return;
          
        } else {

          if (RebelLogger.isEnabled()) {
            RebelLogger.log("WARNING: INVOKEVIRTUAL DIRECT PROTECTED " + 
                          Modifier.toString(member.modifiers) + " " + 
                          member.declaringClass.getName() + "." + 
                          name + desc + " from " + 
                          this.className + "." + this.methodName + this.methodSuffix + " for " +
                          owner + "." + name + desc);
          }
          
          if (LOG.isTraceEnabled()) {
            LOG.traceCrypt("INVOKEVIRTUAL " + owner + "." + name + desc + " from " +
                                 this.className + "." + this.methodName + this.methodSuffix + " -> " +
                                 className + "." + name + desc + " (protected subclass)");
          }
          
          // Only the owner changes, to this class; name and desc stay the same.
          super.visitMethodInsn(182, this.className, name, desc);
          return;
          
        }
        
      }
      
      // Reached only for a member that was found but is neither accessible nor protected; after
      // the warning, control falls through to the selector below.
      if (RebelLogger.isEnabled()) {
        RebelLogger.log("WARNING: INVOKEVIRTUAL UNHANDLED " + 
                      Modifier.toString(member.modifiers) + " " + 
                      member.declaringClass.getName() + "." + 
                      name + desc + " from " + 
                      this.className + "." + this.methodName + this.methodSuffix + " for " +
                      owner + "." + name + desc);
      }
      
    }

    // A member that was not found at all also arrives here directly, without a warning.
    if (LOG.isTraceEnabled()) {
      LOG.traceCrypt("INVOKEVIRTUAL " + owner + "." + name + desc + " from " +
                           this.className + "." + this.methodName + this.methodSuffix + " -> " +
                           this.className + "." + "__jr_selector__" + "(I[Ljava/lang/Object;)Ljava/lang/Object;" + 
                           " (selector fallback)");
    }
    
    // The virtual selector is reached only after every direct or proxy option above has been ruled
    // out.
    BytecodeHelpers.packArguments(emitter, desc);
    BytecodeHelpers.invokeVirtualSelector(this.emitter, this.loader, owner, name, desc);

  }

  /**
   * Used only to build log text; any opcode other than the four field opcodes throws
   * IllegalArgumentException.
   */
  private String opcodeName(int opcode) {
    switch (opcode) {
    case 180:
      return "GETFIELD";
    case 178:
      return "GETSTATIC";
    case 181:
      return "PUTFIELD";
    case 179:
      return "PUTSTATIC";
    default:
      throw new IllegalArgumentException(opcode + "");
    }
  }
  
  // opcodes: 178 GETSTATIC, 179 PUTSTATIC, 180 GETFIELD, 181 PUTFIELD
  public void visitFieldInsn(int opcode, String owner, String name, String desc) {

    // GETSTATIC (178) and PUTSTATIC (179) are static; GETFIELD and PUTFIELD are not.
    boolean isStatic = opcode == 178 || opcode == 179;
    MemberInfo member;

    Class fieldClass;
    
    try {
      // The field's type is resolved before its owner because findField matches on the type's
      // Class. A failure at either step leaves the instruction unchanged.
      fieldClass = this.hierarchy.findClass(desc);
    } catch (ReloadException e) {
      if (LOG.isTraceEnabled()) {
        LOG.traceCrypt(opcodeName(opcode) + " " + owner + "." + name + desc + " from " +
                             this.className + "." + this.methodName + this.methodSuffix + " -> " +
                             owner + "." + name + desc + " (missing dependency)");
      }
      super.visitFieldInsn(opcode, owner, name, desc);
      return;
    }
    
    try {
      member = hierarchy.findField(hierarchy.loadClass(owner), name, fieldClass, isStatic);
    } catch (ReloadException e) {
      if (LOG.isTraceEnabled()) {
        LOG.traceCrypt(opcodeName(opcode) + " " + owner + "." + name + desc + " from " +
                             this.className + "." + this.methodName + this.methodSuffix + " -> " +
                             owner + "." + name + desc + " (missing dependency)");
      }
      super.visitFieldInsn(opcode, owner, name, desc);
      return;
    }

    if (member == null) {
      if (RebelLogger.isEnabled()) {
        RebelLogger.log("WARNING: " + opcodeName(opcode) + " NOT FOUND" + " from " +
                      this.className + "." + this.methodName + this.methodSuffix + " for " +
                      owner + "." + name + desc);
      }
      super.visitFieldInsn(opcode, owner, name, desc);
      return;
    }
    
    if (!member.original) {

      if (this.hierarchy.checkAccess(member.modifiers, member.declaringClass, false)) {
        
        if (LOG.isTraceEnabled()) {
          LOG.traceCrypt(opcodeName(opcode) + " " + owner + "." + name + desc + " from " +
                               this.className + "." + this.methodName + this.methodSuffix + " -> " +
                               owner + "." + name + desc + " (original accessible)");
        }

        super.visitFieldInsn(opcode, owner, name, desc);
        return;
        
      }
      
      // An inaccessible static field keeps its opcode, name and desc, but its owner becomes the
      // accessor class.
      if (isStatic) {

        if (LOG.isTraceEnabled()) {
          LOG.traceCrypt(opcodeName(opcode) + " " + owner + "." + name + desc + " from " +
                               this.className + "." + this.methodName + this.methodSuffix + " -> " +
                               classInfo.getAccessorClassName() + "." + name + desc + " (original static protected)");
        }
        
        super.visitFieldInsn(opcode, classInfo.getAccessorClassName(), name, desc);
        
      } else {
        
        if (opcode == 180) {

          String methodName = AccessorNames.getterName(name, desc, this.className);
          String methodDesc = "()" + desc;

          if (LOG.isTraceEnabled()) {
            LOG.traceCrypt(opcodeName(opcode) + " " + owner + "." + name + desc + " from " +
                                 this.className + "." + this.methodName + this.methodSuffix + " -> " +
                                 this.className + "." + methodName + methodDesc + " (original instance protected)");
          }
          
          // The receiver on the stack becomes the getter's receiver and the getter returns desc's
          // type. For example, an int field gives the descriptor ()I.
          super.visitMethodInsn(182, this.className, methodName, methodDesc);

        } else {

          String methodName = AccessorNames.setterName(name, desc, this.className);
          String methodDesc = "(" + desc + ")V";

          if (LOG.isTraceEnabled()) {
            LOG.traceCrypt(opcodeName(opcode) + " " + owner + "." + name + desc + " from " +
                                 this.className + "." + this.methodName + this.methodSuffix + " -> " +
                                 this.className + "." + methodName + methodDesc + " (original instance protected)");
          }
          
          // The stack already holds the receiver and then the value, which matches a setter taking
          // one desc argument. For example, an int field gives (I)V.
          super.visitMethodInsn(182, this.className, methodName, methodDesc);
          
        }
        
      } 
      
    } else {
      
      MemberSignature memberSignature = RebelRuntimes.getClassInfo(member.declaringClass).findField(name, desc);

      // The access is left alone only when the runtime info has the field and it is static exactly
      // when the opcode is. A field that changed between static and instance goes to the field
      // map.
      if (memberSignature != null && Modifier.isStatic(memberSignature.getModifiers()) == isStatic) {
        
        if (LOG.isTraceEnabled()) {
          LOG.traceCrypt(opcodeName(opcode) + " " + owner + "." + name + desc + " from " +
                               this.className + "." + this.methodName + this.methodSuffix + " -> " +
                               owner + "." + name + desc + " (proxy)");
        }
                
        super.visitFieldInsn(opcode, owner, name, desc);
        return;

      }

      // The binary name is converted to internal slash form because the map field is accessed on
      // the declaring class, not on owner.
      String declaringClass = member.declaringClass.getName().replace('.', '/');

      if (LOG.isTraceEnabled()) {
        LOG.traceCrypt(opcodeName(opcode) + " " + owner + "." + name + desc + " from " +
                             this.className + "." + this.methodName + this.methodSuffix + " -> " +
                             declaringClass + "." + name + desc + " (versioned)");
      }
      
      switch(opcode) {
        case 178:
          rewriteGetStatic(opcode, declaringClass, name, desc);
          break;
        case 179:
          rewritePutStatic(opcode, declaringClass, name, desc);
          break;
        case 180:
          rewriteGetField(opcode, declaringClass, name, desc);
          break;
        case 181:
          rewritePutField(opcode, declaringClass, name, desc);
          break;
      }
      
    }
    
  }
  
  // versioned field values are read from and written to a field map keyed by name + descriptor
  private void rewriteGetStatic(int fetchFrom, String proxy, String name, String desc) {
    // Stack afterwards: the static map, then the key, for example countI for field count of type
    // I; the helper then replaces both with the value.
    this.emitter.accessField(178, proxy, "__JR_STATIC_FIELDS__", FIELD_MAP_DESC);
    this.emitter.push(name + desc);
    BytecodeHelpers.getFieldValue(this.emitter, desc);
  }
  
  private void rewritePutStatic(int fetchFrom, String proxy, String name, String desc) {
    // Stack trace: value becomes value, map; after the swap it is map, value; after the push it is
    // map, value, key; after the final swap it is map, key, value, the order putFieldValue
    // consumes.
    this.emitter.accessField(178, proxy, "__JR_STATIC_FIELDS__", FIELD_MAP_DESC);
    this.emitter.swap(DescriptorUtil.typeOfDescriptor(desc), DescriptorUtil.typeOfDescriptor(FIELD_MAP_DESC));
    this.emitter.push(name + desc);
    // The key's type is given as String, via cachedStringClass, so the swap knows the size of each
    // entry.
    this.emitter.swap(
        DescriptorUtil.typeOfDescriptor(desc), 
        DescriptorUtil.typeOfClass(cachedStringClass == null
            ? (cachedStringClass = classForName("java.lang.String")) : cachedStringClass));
    BytecodeHelpers.putFieldValue(this.emitter, desc);
  }
  
  private void rewriteGetField(int fetchFrom, String proxy, String name, String desc) {
    // The receiver on the stack is consumed by the GETFIELD of the per-object map on the declaring
    // class, leaving the map ready for the key.
    this.emitter.accessField(180, proxy, "__JR_FIELDS__", FIELD_MAP_DESC);
    this.emitter.push(name + desc);
    BytecodeHelpers.getFieldValue(this.emitter, desc);
  }
  
  private void rewritePutField(int fetchFrom, String proxy, String name, String desc) {
    // Stack trace: receiver, value becomes value, receiver; the GETFIELD turns it into value, map;
    // the next swap gives map, value; the push gives map, value, key; the last swap gives map,
    // key, value.
    this.emitter.swap(DescriptorUtil.typeOfInternalName(this.className), DescriptorUtil.typeOfDescriptor(desc));
    this.emitter.accessField(180, proxy, "__JR_FIELDS__", FIELD_MAP_DESC);
    this.emitter.swap(DescriptorUtil.typeOfDescriptor(desc), DescriptorUtil.typeOfDescriptor(FIELD_MAP_DESC));
    this.emitter.push(name + desc);
    this.emitter.swap(
        DescriptorUtil.typeOfDescriptor(desc), 
        DescriptorUtil.typeOfClass(cachedStringClass == null
            ? (cachedStringClass = classForName("java.lang.String")) : cachedStringClass));
    BytecodeHelpers.putFieldValue(this.emitter, desc);
  }

  static Class classForName(String name) {
    try {
      // Class.forName uses this class's own defining loader.
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      // The checked exception becomes an unchecked error so the caching ternaries can call this
      // inside expressions; only the message is carried over.
      throw new NoClassDefFoundError(e.getMessage());
    }    
  }
  
  /**
   * Each of these static caches is null until the ternary that uses it first fills it.
   */
  static Class cachedTargetClass;

  static Class cachedProxyClass;
  
  static Class cachedStringClass;
  
}
