/*
 * Class transformer that never changes bytes: it always returns null, and for each class whose
 * name contains the filter text it logs the name with a new exception, so the loading stack is
 * recorded.
 */
package com.talnolio.javarebel;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;

class TraceTransformer implements ClassFileTransformer {

    final String traceFilter;

    final StartupAction owner;

    TraceTransformer(StartupAction owner, String traceFilter) {
            this.owner = owner;
            this.traceFilter = traceFilter;
    }

    @Override
    public byte[] transform(ClassLoader loader, String name, Class<?> classBeingRedefined, ProtectionDomain protectionDomain,
            byte[] classfileBuffer) {
        // The class name can be null, so it is checked before the contains test.
        if (name != null && name.contains(traceFilter)) {
            owner.logger.debugFormatted("Transforming {}", name, new Exception());
        }
        return null;
    }
}
