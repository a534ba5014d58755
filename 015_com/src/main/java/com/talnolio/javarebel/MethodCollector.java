package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.ReloadFilters;

public class MethodCollector extends MethodTable {

  MethodCollector(ClassDescriptor cd) {
    super(cd);
  }

  public MethodInfo addMethod(String name, String desc, int access) {
    // Filtered members return null. Kept methods are numbered in the order they are added,
    // starting at 0.
    if (ReloadFilters.isJaveleonMember(name, access)) return null;
    MethodInfo m = new MethodInfo(name, desc, access, methods.size());
    methods.add(m);
    return m;
  }
}
