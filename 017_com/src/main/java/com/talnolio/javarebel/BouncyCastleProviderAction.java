/*
 * PrivilegedAction that creates a new BouncyCastleProvider on each run; SerialVersionUidAdapter
 * runs it once through AccessController to obtain its SHA-1 provider.
 */
package com.talnolio.javarebel;

import com.talnolio.bundled.org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.PrivilegedAction;

final class BouncyCastleProviderAction
    implements PrivilegedAction
{
    public BouncyCastleProvider createProvider() {
        return new BouncyCastleProvider();
    }

    public Object run() {
        return createProvider();
    }
}
