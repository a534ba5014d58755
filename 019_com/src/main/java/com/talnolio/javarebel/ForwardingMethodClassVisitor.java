/*
 * Remaps each declared method's name, descriptor, signature and exceptions through
 * VersionRemapper, and wraps its code in InvokeRewritingMethodVisitor. When that visitor meets a
 * call whose target is missing, it asks this class for a forwarder. A forwarder is a private
 * static synthetic method added to the class being written: it loads the arguments, converts those
 * whose types changed, makes the call and converts the result. Forwarders are memoised, so every
 * call site with the same owner, name and original descriptor shares one method.
 */
package com.talnolio.javarebel;

import java.util.HashMap;

class ForwardingMethodClassVisitor
  extends ForwardingClassBase
{
  /**
   * Maps owner + name + original descriptor to a generated name. The map's size gives the next
   * index, so the third distinct forwarder is "_jr$$flc$2". Both generate methods share this map.
   */
  private final HashMap<String, String> generatedNames = new HashMap<>();
  private final VersionRemapper naming;

  public ForwardingMethodClassVisitor(ClassVisitor cv, VersionRemapper naming) {
    super(cv, naming);
    this.naming = naming;
  }

  @Override
  protected MethodVisitor newInvokeVisitor(int access, String name, MethodVisitor mv) {
    return new InvokeRewritingMethodVisitor(access, name, mv, this.naming, this);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    String remappedName = this.naming.mapMethod(this.className, name, desc);
    String remappedDesc = this.naming.mapMethodDescriptor(desc);
    String remappedSig = this.naming.mapDescriptor(signature, false);
    String[] remappedExceptions = (exceptions == null) ? null : this.naming.mapExceptions(exceptions);
    MethodVisitor next = this.classEmitter.visitMethod(access, remappedName, remappedDesc, remappedSig, remappedExceptions);
    if (next == null) {
      return null;
    }
    return newInvokeVisitor(access, remappedDesc, next);
  }

  /**
   * desc is the forwarder's own descriptor as built by the caller. The call inside is rebuilt from
   * the original and new descriptors in the exception.
   */
  String generateForwarder(int opcode, String owner, String name, String desc, MissingMethodException mme) {
    String oldDesc = mme.getOriginalDescriptor();
    String newDesc = mme.getDescriptor();
    String knownName = owner + name + oldDesc;
    String generatedName = (String)this.generatedNames.get(knownName);
    if (generatedName != null) {
      return generatedName;
    }
    generatedName = "_jr$$flc$" + this.generatedNames.size();
    this.generatedNames.put(knownName, generatedName);
    // 184 is INVOKESTATIC, so no receiver is loaded in that case.
    boolean isStatic = (opcode == 184);
    boolean isCtor = "<init>".equals(name);
    // 4106 is ACC_PRIVATE | ACC_STATIC | ACC_SYNTHETIC.
    MethodVisitor mv = this.classEmitter.visitMethod(4106, generatedName, desc, null, null);
    mv.visitCode();
    TypeDescriptor[] oldArgs = TypeDescriptor.getArgumentTypes(oldDesc);
    TypeDescriptor[] newArgs = TypeDescriptor.getArgumentTypes(newDesc);
    ChangeSet cs = null;
    String execClass = "";
    String descriptor = "";
    // The call descriptor is built argument by argument and indexes oldArgs with the same i, so it
    // needs at least as many old arguments as new ones.
    for (int i = 0; i < newArgs.length; i++) {
      TypeDescriptor newClass = newArgs[i];
      TypeDescriptor oldClass = oldArgs[i];
      boolean isPrimitiveArg = (newClass.getDescriptor().length() == 1);
      // A descriptor of length one is a primitive; cs comes from the first non-primitive argument.
      if (cs == null && !isPrimitiveArg) {
        cs = ReloadRegistry.getChangeSetByName(newClass.getClassName());
      }
      String newDescriptor = newClass.getDescriptor();
      if (newDescriptor.contains("$$M$_jr_")) {
        // Only the new type carries the marker: everything from the marker on is replaced by ';',
        // for example "Lp/A$$M$_jr_…" becomes "Lp/A;".
        if (!oldDesc.contains("$$M$_jr_")) {
          descriptor = descriptor + newDescriptor.substring(0, newDescriptor.indexOf("$$M$_jr_")) + ";";
          continue;
        } 
        // Both descriptors carry the marker: the call uses the class name before the marker,
        // remapped for anonymous classes, followed by the old descriptor's text from the position
        // where the marker starts in the new descriptor.
        String className = TypeDescriptor.getType(newDescriptor.substring(0, newDescriptor.indexOf("$$M$_jr_")) + ';').getClassName();
        if (InnerClassFinder.isAnonymousClassName(className)) {
          ReloadModule module = ReloadRegistry.findModuleByName(newClass.getInternalName());
          ReloadModuleGroup reloadModuleGroup = (module == null) ? null : module.getGroup();
          if (reloadModuleGroup != null) {
            className = cs.remapName(className, reloadModuleGroup.getClassLoader2());
          }
        } 
        descriptor = descriptor + "L" + className + oldClass.getDescriptor().substring(newDescriptor.indexOf("$$M$_jr_"));
        continue;
      } 
      // Only the old type carries the marker, so the old descriptor is kept.
      if (oldClass.getDescriptor().contains("$$M$_jr_")) {
        descriptor = descriptor + oldClass.getDescriptor(); continue;
      } 
      descriptor = descriptor + newDescriptor;
    } 


    
    // The return type follows the same marker rules: the new type is trimmed at its marker,
    // otherwise the old type is kept if it has one.
    String returnDescriptor = TypeDescriptor.getReturnType(newDesc).getDescriptor();
    String oldReturnDescriptor = TypeDescriptor.getReturnType(oldDesc).getDescriptor();
    if (returnDescriptor.contains("$$M$_jr_")) {
      returnDescriptor = returnDescriptor.substring(0, returnDescriptor.indexOf("$$M$_jr_")) + ";";
    } else if (oldReturnDescriptor.contains("$$M$_jr_")) {
      returnDescriptor = oldReturnDescriptor;
    } 

    
    descriptor = "(" + descriptor + ")" + returnDescriptor;
    int var = 0;
    // For a constructor, NEW and DUP of the real owner create the object; for an instance call,
    // slot 0 holds the receiver, which is cast when its owner changed.
    if (isCtor) {
      mv.visitTypeInsn(187, mme.getOwner());
      mv.visitInsn(89);
    }
    else if (!isStatic) {
      mv.visitVarInsn(25, 0);
      if (!owner.equals(mme.getOwner())) {
        emitCast(mv, mme.getOwner());
      }
      var++;
    } 
    
    // Each argument is loaded with its type's load opcode and advances var by its slot size. For
    // example, an instance forwarder (JLjava/lang/String;) reads slots 1–2 and 3, leaving var at
    // 4.
    for (int i = 0; i < oldArgs.length; i++) {
      mv.visitVarInsn(oldArgs[i].getOpcode(21), var);
      var += oldArgs[i].getSize();
      if (!oldArgs[i].equals(newArgs[i])) {
        String className = oldArgs[i].getClassName();
        if (InnerClassFinder.isAnonymousClassName(oldArgs[i].getClassName()) && cs != null) {
          ReloadModule module = ReloadRegistry.findModuleByName(oldArgs[i].getInternalName());
          if (module != null) {
            className = cs.remapName(className, module.getGroup().getClassLoader2());
          }
        } 
        emitCast(mv, className);
      } 
    } 
    
    mv.visitMethodInsn(opcode, mme.getOwner(), name, descriptor);
    
    // The constructor forwarder returns the new object with ARETURN (176), cast to the caller's
    // owner type when the two differ.
    if (isCtor) {
      if (!owner.equals(mme.getOwner()))
      {
        emitCast(mv, owner);
      }
      mv.visitInsn(176);
    } else {
      
      TypeDescriptor forwarderReturnType = TypeDescriptor.getReturnType(descriptor);
      TypeDescriptor expectedReturnType = TypeDescriptor.getReturnType(newDesc);
      // The result is converted only when the rebuilt return type differs from the new one; the
      // return opcode is then chosen from the expected type.
      if (!forwarderReturnType.equals(expectedReturnType)) {
        String className = expectedReturnType.getClassName();
        if (InnerClassFinder.isAnonymousClassName(expectedReturnType.getClassName()) && cs != null) {
          ReloadModule module = ReloadRegistry.findModuleByName(expectedReturnType.getInternalName());
          if (module != null) {
            className = cs.remapName(className, module.getGroup().getClassLoader2());
          }
        } 
        emitCast(mv, className);
      } 
      mv.visitInsn(expectedReturnType.getOpcode(172));
    } 
    
    // var + 1 is used for both the stack size and the locals size.
    mv.visitMaxs(var + 1, var + 1);
    mv.visitEnd();
    return generatedName;
  }

  // Generates a forwarder that packs all of its arguments into an Object[] and returns it.
  String generateBoxingForwarder(int opcode, String owner, String name, String desc, MissingMethodException mme) {
    String oldDesc = mme.getOriginalDescriptor();
    String newDesc = mme.getDescriptor();
    String knownName = owner + name + oldDesc;
    // A forwarder from either generate method under the same key is reused, so whichever kind was
    // made first wins.
    String generatedName = (String)this.generatedNames.get(knownName);
    if (generatedName != null) {
      return generatedName;
    }
    generatedName = "_jr$$flc$" + this.generatedNames.size();
    this.generatedNames.put(knownName, generatedName);

    
    MethodVisitor mv = this.classEmitter.visitMethod(4106, generatedName, desc, null, null);
    mv.visitCode();
    int var = 0;
    TypeDescriptor[] args = TypeDescriptor.getArgumentTypes(oldDesc);
    
    // BIPUSH (16) pushes the array length, which limits this form to 127 arguments.
    mv.visitIntInsn(16, args.length);

    
    mv.visitTypeInsn(189, "java/lang/Object");
    int i;
    // Each argument is read from slot i with ALOAD, converted against its class by
    // CastHelperCalls, and stored with AASTORE (83).
    for (i = 0; i < args.length; i++) {
      mv.visitInsn(89);
      mv.visitIntInsn(16, i);
      mv.visitVarInsn(25, i);
      var++;
      mv.visitLdcInsn(TypeDescriptor.getObjectType(args[i].getClassName()));
      CastHelperCalls.emitConvertArgument(mv);
      mv.visitInsn(83);
    } 

    
    mv.visitInsn(176);

    
    // The stack holds the array twice, the index, the value and its type while converting.
    mv.visitMaxs(Math.max(var + 1, 5), var + 1);
    mv.visitEnd();
    return generatedName;
  }

  /**
   * Pushes the class type of the class being remapped and the target name for the check-and-define
   * call. It then converts the value to the target type, loads that class by name and finishes
   * with CHECKCAST (192).
   */
  private void emitCast(MethodVisitor mv, String to) {
    ReflectionRewriter.pushClassType(mv, TypeDescriptor.getObjectType(this.naming.getClassName()));

    
    mv.visitLdcInsn(to);
    ModuleRegistryEmitter.emitCheckAndDefine(mv);

    
    mv.visitLdcInsn(TypeDescriptor.getObjectType(to));
    
    CastHelperCalls.emitConvertArgument(mv);

    
    ReflectionRewriter.emitLoadClassByName(mv, to);
    mv.visitTypeInsn(192, to);
  }
}
