/*
 * A PrivilegedAction whose run method returns a newly built bundled BouncyCastleProvider each time
 * it is called.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebel.bundled.org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.PrivilegedAction;

final class BouncyCastleProviderAction implements PrivilegedAction {
  
  public BouncyCastleProvider createProvider() {
    return new BouncyCastleProvider();
  }

  @Override
  public Object run() {
    return createProvider();
  }
}
