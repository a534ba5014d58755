package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Licensing;

/*
 * Class for telling to SDK that this is an Enterprise
 * version of the Plugin.
 */
public class EnterpriseLicensing implements Licensing {

  /*
   * Always returns <code>true</code>.
   */
  public boolean isEnterprise() {
    return true;
  }

}
