/*
 * Builds a new Bouncy Castle security provider as a privileged action; run() simply delegates to
 * create(), so each run yields a fresh instance.
 */
package com.talnolio.javarebel;

import com.talnolio.bundled.org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.PrivilegedAction;

final class BouncyCastleProviderAction2 implements PrivilegedAction {

    public BouncyCastleProvider create() {
        return new BouncyCastleProvider();
    }

    public Object run() {
        return create();
    }
}
