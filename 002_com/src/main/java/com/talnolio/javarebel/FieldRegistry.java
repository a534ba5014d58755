/*
 * Assigns each field a position within one of two inherited MemberTable lists and skips members
 * that MemberFilter reports as Javeleon members, returning null for those.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.MemberFilter;

public class FieldRegistry extends MemberTable {
  public FieldRegistry(ClassChange owner) {
    super(owner);
  }

  public MemberInfo2 addField(String name, String desc, int access, Object value) {
    if (MemberFilter.isJaveleonMember(name)) return null;

    // Static fields are numbered within the list named methods and instance fields within fields,
    // so the two numbering sequences are independent and each starts at 0.
    if (AccessFlags.isStatic(access)) {
      MemberInfo2 member = new MemberInfo2(name, desc, access, methods.size(), value);
      methods.add(member);
      return member;
    } else {
      MemberInfo2 member = new MemberInfo2(name, desc, access, fields.size(), value);
      fields.add(member);
      return member;
    }
  }
}
