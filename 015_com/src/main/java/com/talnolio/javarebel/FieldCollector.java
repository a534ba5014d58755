/*
 * Records a class's fields into the static or instance list inherited from FieldTable, giving each
 * field its position in that list as its index. Members that ReloadFilters reports are skipped and
 * yield null.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.ReloadFilters;

public class FieldCollector extends FieldTable {

  public FieldCollector(ClassDescriptor cd) {
    super(cd);
  }

  public FieldInfo addField(String name, String desc, int access, Object value) {
    if (ReloadFilters.isJaveleonMember(name, access)) return null;
    if (AccessFlags.isStatic(access)) {
      FieldInfo f = new FieldInfo(name, desc, access, staticFields.size(), value);
      staticFields.add(f);
      return f;
    } else {
      FieldInfo f = new FieldInfo(name, desc, access, instanceFields.size(), value);
      instanceFields.add(f);
      return f;
    }
  }
}
