package com.talnolio.javarebel;

class LimitedMethodNode extends csk {

  final LimitedMethodClassVisitor owner;

  LimitedMethodNode(LimitedMethodClassVisitor owner, int api, crn mv, int access, String name,
      String desc,
      String signature, String[] exceptions) {
    this.owner = owner;
    super(api, mv, access, name, desc, signature, exceptions);
  }

  @Override
  public void a(crn mv) {
    // cap the list at 65535 entries before it is written out
    if (i != null && i.size() > 65535) i = i.subList(0, 65535);
    // subList is a view backed by the original list; entries from index 65535 onward are dropped
    // before this call.
    super.a(mv);
  }

}
