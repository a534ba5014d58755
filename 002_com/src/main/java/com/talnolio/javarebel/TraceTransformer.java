/*
 * Transformer that never changes bytes. For each class whose internal name contains the filter, it
 * logs the name with a fresh exception, so the log shows the stack that led to the load.
 */
package com.talnolio.javarebel;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;

class TraceTransformer implements ClassFileTransformer {

  final String traceFilter;

  final BootstrapAction owner;

  TraceTransformer(BootstrapAction owner, String traceFilter) {
    this.owner = owner;
    this.traceFilter = traceFilter;
  }

  @Override
  public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) {
    if (className == null || !className.contains(traceFilter)) {
      return null;
    }
    owner.log.info("Transforming {}", className, new Exception());
    return null;
  }

}
