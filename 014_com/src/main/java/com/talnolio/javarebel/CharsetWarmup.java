/*
 * Warms up charset loading by listing the available charsets once; any exception is only logged at
 * info level.
 */
package com.talnolio.javarebel;

import java.nio.charset.Charset;

final class CharsetWarmup implements Runnable {
  public void run() {
    try  {
      Charset.availableCharsets();
    } catch (Exception e) {
      RebelBootstrap2.log.info("Loading charsets failed with: " +e.getMessage(), e);
    }
  }
}
