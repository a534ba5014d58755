/*
 * Adapts an RsaCoreEngine to BufferTransform: configure creates the engine once and reinitialises
 * it on each call, and transform converts the input, processes one block and converts the result.
 */
package com.talnolio.javarebel;

public class RsaCipher2 implements BufferTransform {

  private RsaCoreEngine engine;

  public void configure(boolean forEncryption, RandomDelegate rnd) {
    if (engine == null)
      engine = new RsaCoreEngine();
    engine.init(forEncryption, rnd);
  }

  /**
   * Needs configure to have run first, since engine is null until then.
   */
  public int getFlagsA()
  {
    return engine.getInputBlockSize();
  }
  
  public int getFlagsB()
  {
    return engine.getOutputBlockSize();
  }

  public byte[] transform(byte[] in, int offset, int length) {
    if (engine == null)
      throw new IllegalStateException("RSA engine not initialised");

    return engine.convertOutput(
         engine.processBlock(
         engine.convertInput(in, offset, length)));
  }

}
