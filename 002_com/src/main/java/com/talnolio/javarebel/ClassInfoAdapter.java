package com.talnolio.javarebel;

import java.util.List;

/**
 * Lets ListMatcher compare a CachedClassInfo as a MemberInfo3. Every getter reads the wrapped info
 * live, so later setName or copyFrom calls show through.
 */
class ClassInfoAdapter extends MemberInfo3 {
  final CachedClassInfo info;
  final InnerClassRenamer2 owner;
  
  ClassInfoAdapter(InnerClassRenamer2 outer, CachedClassInfo info) {
    owner = outer;
    this.info = info;
  }
  

  @Override
  public String getName() {
    return info.getName();
  }

  public String getOuterName() {
    return info.getHash();
  }
  @Override
  public String getKind() {
    return info.getNormalizedName();
  }

  @Override
  public String getDescriptor() {
    return info.getSuperName();
  }

  @Override
  public String getSignature() {
    return info.getOuterClassInfo();
  }

  @Override
  public List<String> getParameters() {
    return info.getInnerClassNames();
  }

  @Override
  public List<String> getExceptions() {
    return info.getMethodNames();
  }

  @Override
  public int getOrdinal() {
    return info.computeSourceHash();
  }

  @Override
  public boolean isSkipped() {
    return info.isAnalyzed();
  }
  
}
