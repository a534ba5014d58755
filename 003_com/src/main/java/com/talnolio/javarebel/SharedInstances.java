/*
 * Returns one shared empty DerSet or DerSetFlagged for any source whose size is below 1, and
 * builds a new set otherwise.
 */
package com.talnolio.javarebel;

class SharedInstances {
  static final DerSet EMPTY_DER_SET = new DerSet();
  static final DerSetFlagged EMPTY_FLAGGED_DER_SET = new DerSetFlagged();
  
  static DerSet createDerSet(SizedSource source) { 
    if (source.size() < 1) return EMPTY_DER_SET;
    return new DerSet(source);
  }
  
  /**
   * An empty source gives the shared flagged set whatever flag is passed.
   */
  static DerSetFlagged createFlaggedDerSet(SizedSource source, boolean flag) {
    if (source.size() < 1) return EMPTY_FLAGGED_DER_SET;
    return new DerSetFlagged(source, flag);
  }
}
