/*
 * Appends each method that ReloadFilters does not report to the inherited list, indexed by
 * position; reported methods yield null.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.ReloadFilters;

public class MethodCollector extends MethodTable {

  MethodCollector(ClassDescriptor cd) {
    super(cd);
  }

  public MethodInfo2 addMethod(String name, String desc, int access) {
    if (ReloadFilters.isJaveleonMember(name, access)) return null;
    MethodInfo2 m = new MethodInfo2(name, desc, access, methods.size(), null);
    methods.add(m);
    return m;
  }
}
