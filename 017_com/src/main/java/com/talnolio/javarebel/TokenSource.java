/*
 * Supplies a SubscriptionToken and reports whether the token it holds is valid.
 */
package com.talnolio.javarebel;

public interface TokenSource {
    boolean hasValidToken();

    SubscriptionToken getToken();
}
