/*
 * Records where a static field was found: the owner class name, its member info, the defining
 * module, and the rewriter whose context supplies annotation info for type lookups. Equality
 * compares owner names by value but member info and module by identity, so the same field found
 * through different modules gives distinct keys.
 */
package com.talnolio.javarebel;

class ResolvedMember {
  final StaticAccessRewriter rewriter;
  final String ownerName;
  final MemberInfo memberInfo;
  final ReloadModule module;

  ResolvedMember(StaticAccessRewriter rw, String ownerName, MemberInfo member, ReloadModule module) {
    this.rewriter = rw;
    this.ownerName = ownerName;
    this.memberInfo = member;
    this.module = module;
  }
  
  public boolean isPrimitive() {
    return StaticAccessRewriter.isPrimitiveDesc(memberInfo.descriptor);
  }

  public String getInternalName() {
    // Turns "a.b.C" into "a/b/C".
    return ownerName.replace('.', '/');
  }

  public boolean isArrayDesc() {
    // True for a descriptor longer than one character that does not end in ';', such as "[I"; both
    // "I" and "Ljava/lang/String;" give false.
    return (memberInfo.descriptor.length() > 1 && memberInfo.descriptor.charAt(memberInfo.descriptor.length() - 1) != ';');
  }

  public String getDescriptor() {
    if (isPrimitive()) {
      return memberInfo.descriptor;
    }
    return module.resolveTypeName(
      TypeDescriptor.getType(memberInfo.descriptor).getInternalName(),
      ownerName, rewriter.context.getAnnotationInfo()
    );
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    } else if (o instanceof ResolvedMember) {
      ResolvedMember m = (ResolvedMember) o;
      return m.ownerName.equals(ownerName) && m.memberInfo == memberInfo && m.module == module;
    }
    return false;
  }

  @Override
  public int hashCode() {
    int result;
    result = (ownerName != null ? ownerName.hashCode() : 0);
    result = 31 * result + (memberInfo != null ? memberInfo.hashCode() : 0);
    result = 31 * result + (module != null ? module.hashCode() : 0);
    return result;
  }
}
