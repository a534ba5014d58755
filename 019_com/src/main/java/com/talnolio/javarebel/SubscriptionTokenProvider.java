/*
 * Supplies subscription tokens and reports whether an auth token is stored.
 */
package com.talnolio.javarebel;

public interface SubscriptionTokenProvider {
  boolean hasAuthToken();

  SubscriptionToken getSubscriptionToken();
}
