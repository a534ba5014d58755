/*
 * Warms up the bundled BouncyCastle provider by constructing one and discarding it.
 */
package com.talnolio.javarebel;

import com.talnolio.bundled.org.bouncycastle.jce.provider.BouncyCastleProvider;

final class BouncyCastleWarmup implements Runnable {
  public void run() {
    BouncyCastleProvider bp = new BouncyCastleProvider();
  }
}
