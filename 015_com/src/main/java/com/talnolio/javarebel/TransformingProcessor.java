package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

/**
 * Wraps a TransformerFactory into a ClassBytecodeProcessor.
 */
public class TransformingProcessor implements ClassBytecodeProcessor {

  private TransformerFactory visitorProvider;

  public TransformingProcessor(TransformerFactory visitorProvider) {
    this.visitorProvider = visitorProvider;
  }

  /**
   * Each call builds a new reader, writer and visitor chain, so nothing is shared between classes;
   * any Throwable goes through logAndRethrow.
   */
  @Override
  public byte[] process(ClassLoader classLoader, String classNameWithSlashes, byte[] bytes) {
    try {
      ClassFileReader2 reader = new ClassFileReader2(bytes, true, true);
      ClassWriter writer = CommonSuperWriter.create(classLoader, reader);
      reader.accept(visitorProvider.wrap(writer));
      return writer.toByteArray();
    } catch (Throwable ex) {
      onTransformFailure(classNameWithSlashes, ex);
      return bytes;
    }
  }

  /**
   * Called when the chain fails; rethrows by default. A subclass that only logs leaves the class
   * unchanged.
   */
  public void onTransformFailure(String className, Throwable e) {
    throw RebelUtil.logAndRethrow(e);
  }

}
