/*
 * At the start of the three member-caching methods, reloads local 1, passes it through the filter
 * matching the method name (methods, fields or constructors) and stores the result back.
 * Everything after it in the body then sees the filtered value.
 */
package com.talnolio.javarebel;

class CacheMembersAdapter extends ReturnOpcodeAdapter {
  final String methodName;
  final ReflectionClassAdapter owner;
  
  CacheMembersAdapter(ReflectionClassAdapter owner, MethodVisitor mw, String methodName) {
    super(mw);
    this.owner = owner;
    this.methodName = methodName;
  }

  @Override
  protected void onMethodStart() {
    mv.visitVarInsn(Opcodes.ALOAD, 1);
    if (methodName.equals("cacheMethods")) {
      MemberFilterForwarding.emitFilterMethods(mv);
    }
    if (methodName.equals("cacheFields")) {
      MemberFilterForwarding.emitFilterFields(mv);
    }
    if (methodName.equals("cacheConstructors")) {
      MemberFilterForwarding.emitFilterConstructors(mv);
    }
    // When the name matches none of the three filters, nothing is emitted between the load and
    // this store, so local 1 is written back unchanged.
    mv.visitVarInsn(Opcodes.ASTORE, 1);
  }
}
