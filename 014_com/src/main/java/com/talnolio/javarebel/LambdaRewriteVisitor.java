/*
 * Forwards every invokedynamic instruction and, for those bootstrapped by
 * LambdaMetafactory.metafactory, records the call site in registry with the enclosing owner and
 * method name and the value from the last visitLineNumber call. When a remapper is present, the
 * call-site descriptor and the three bootstrap arguments are remapped first, and the emitted
 * instruction uses the mapped forms.
 */
package com.talnolio.javarebel;

public class LambdaRewriteVisitor extends ExitAwareMethodAdapter {

  private final String owner;
  private final String name;
  private final LambdaRegistry registry;
  private final VersionedRemapper remapper;
  /**
   * Holds the first argument of the most recent visitLineNumber, -1 until one is seen.
   */
  private int lastOpcode = -1;

  public LambdaRewriteVisitor(MethodVisitor mv, String owner, String name, LambdaRegistry registry) {
    this(mv, owner, name, registry, null);
  }
  
  public LambdaRewriteVisitor(MethodVisitor mv, String owner, String name,
      LambdaRegistry registry, VersionedRemapper remapper) {
    super(mv);
    this.owner = owner;
    this.name = name;
    this.registry = registry;
    this.remapper = remapper;
  }

  @Override
  public void visitLineNumber(int opcode, Label label) {
    super.visitLineNumber(opcode, label);
    this.lastOpcode = opcode;
  }

  @Override
  public void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
    // The previous skipCheck value is kept and restored after the instruction is forwarded, so the
    // outer setting is put back afterwards.
    Boolean prev = ConflictException.skipCheck.get();
    ConflictException.skipCheck.set(true);

    if (bsm.getOwner().equals("java/lang/invoke/LambdaMetafactory") && bsm.getName().equals("metafactory")) {
      // name: 	<methodName>
      // desc: 	(<constructorParameters>)<lambdaClass>
      // samType: 	The signature of the functional interface method
      // implMethod: 	The impl method
      // instantiated: 	The instantiated type

      String theName = name;
      String theDesc = desc;
      // The metafactory's static arguments arrive in this order: erased functional method type,
      // implementation method handle, instantiated method type.
      TypeDescriptor samType = (TypeDescriptor) bsmArgs[0];
      Handle implMethod = (Handle) bsmArgs[1];
      TypeDescriptor instantiated = (TypeDescriptor) bsmArgs[2];
      
      if (remapper != null) {
        //Remap desc
        remapper.mapMethodName(remapper.getClassName(), name, theDesc);
        theDesc = remapper.mapMethodDesc(theDesc);
        
        //Calculate type for new interface
        TypeDescriptor oldType = TypeDescriptor.getReturnType(desc);
        TypeDescriptor newType = TypeDescriptor.getReturnType(theDesc);
        // If remapping changed the returned functional interface type, samType is remapped with a
        // remapper built for the new interface and its module.
        if (!oldType.equals(newType)) {
          String newTypeName = newType.getInternalName();
          Module module = ReloadRegistry.findModuleForName(newTypeName);
          VersionedRemapper remap = new VersionedRemapper(newTypeName, module);
          remap.mapMethodName(newTypeName, name, desc);
          samType = (TypeDescriptor) remap.mapValue(samType);
        }

        //Remap other args
        implMethod = (Handle) remapper.mapValue(implMethod);
        instantiated = (TypeDescriptor) remapper.mapValue(instantiated);

        // The forwarded descriptor gets the prefixed form, while the registry below receives
        // theDesc and the remapped argument objects rather than the mapType forms.
        desc = VersionedRemapper.mapPrefixed(theDesc);
        bsmArgs = new Object[] { 
            VersionedRemapper.mapType(samType), 
            VersionedRemapper.mapMethodType(implMethod),
            VersionedRemapper.mapType(instantiated) };
      }
      
      registry.getLambdas().addEntry(owner, this.name, lastOpcode, theName, theDesc, samType, implMethod, instantiated);
    }
    super.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
    
    ConflictException.skipCheck.set(prev);
  }
}
