/*
 * Chooses which classes reach the call-recording transformation: classes under three internal-name
 * package prefixes are returned unchanged and all others go to the inherited transforming
 * processor. Transform failures are only logged at trace level.
 */
package com.talnolio.javarebel;

class ToolbarBytecodeProcessor extends TransformingProcessor {

  final XRebelIntegration integration;

  ToolbarBytecodeProcessor(XRebelIntegration integration, TransformerFactory transformerFactory) {
    super(transformerFactory);
    this.integration = integration;
  }

  @Override
  public byte[] process(ClassLoader loader, String classFileName, byte[] origClassBytecode) {
    // Names are slash-separated, as in java/lang/String; this keeps the JDK and this package's own
    // classes uninstrumented.
    if (classFileName.startsWith("java/")
        || classFileName.startsWith("com/talnolio/")
        || classFileName.startsWith("org/zeroturnaround/")) {
      return origClassBytecode;
    }
    return super.process(loader, classFileName, origClassBytecode);
  }

  @Override
  public void onTransformFailure(String className, Throwable e) {
    XRebelIntegration.LOG.trace("Skipped transforming '" + className + "' got error: "
                                + e.getMessage(), e);
  }

}
