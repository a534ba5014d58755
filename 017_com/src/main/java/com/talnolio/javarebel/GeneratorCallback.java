/*
 * Hands the static-initializer visitor it receives to the held instrumenter, which writes its
 * static field initialization into it.
 */
package com.talnolio.javarebel;

class GeneratorCallback implements VisitorCallback {
  final AbstractClassInstrumenter generator;

  GeneratorCallback(AbstractClassInstrumenter generator) {
    this.generator = generator;
  }

  public void accept(MethodVisitor clinitVisitor) {
    generator.emitStaticFieldInit(clinitVisitor);
  }
}
