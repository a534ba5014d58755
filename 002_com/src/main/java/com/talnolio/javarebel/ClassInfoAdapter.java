package com.talnolio.javarebel;

import java.util.List;

/**
 * Lets ListMatcher compare a CachedClassInfo as a MemberInfo. Every getter reads the wrapped info
 * live, so later setName or copyFrom calls show through.
 */
class ClassInfoAdapter extends MemberInfo {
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

  @Override
  public String getOuterName() {
    return info.getHash();
  }
  @Override
  public String getSimpleName() {
    return info.getNormalizedName();
  }

  @Override
  public String getDeclaringName() {
    return info.getSuperName();
  }

  @Override
  public String getFlagsText() {
    return info.getOuterClassInfo();
  }

  @Override
  public List<String> getDependencies() {
    return info.getInnerClassNames();
  }

  @Override
  public List<String> getMembers() {
    return info.getMethodNames();
  }

  @Override
  public int getAccess() {
    return info.computeSourceHash();
  }

  @Override
  public boolean isInner() {
    return info.isAnalyzed();
  }
  
}
