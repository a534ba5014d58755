/*
 * Holds one BouncyCastleProvider, created when the class initializes and returned to every caller.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebel.bundled.org.bouncycastle.jce.provider.BouncyCastleProvider;

public class ProviderHolder {

  private static final BouncyCastleProvider provider = new BouncyCastleProvider();

  public static BouncyCastleProvider getProvider() {
    return provider;
  }

}
