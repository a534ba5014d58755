/*
 * Profile subclass whose text form is the fixed label JRebel; its log-rolling flag comes from a
 * static call.
 */
package com.talnolio.javarebel.profile;

import com.talnolio.javarebel.aM;

public class JRebelProfile extends BaseProfile {

  public JRebelProfile() {
  }

  @Override
  public String toString() {
    return "JRebel";
  }

  /**
   * The value is read afresh on each call and is not cached here.
   */
  public boolean isLogRollingEnabled() {
    return aM.n();
  }
}
