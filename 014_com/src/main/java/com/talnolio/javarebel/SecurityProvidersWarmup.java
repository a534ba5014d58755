/*
 * Warms up the security provider list by querying the installed providers once.
 */
package com.talnolio.javarebel;

import java.security.Security;

final class SecurityProvidersWarmup implements Runnable {
  public void run() {
    Security.getProviders();
  }
}
