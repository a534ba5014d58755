/*
 * Rewrites the bytes of a class for a loader. A reader parses the input and sends its events to
 * the visitor that the Transformer builds from the writer, and the writer's bytes are returned.
 * Any failure is passed to RebelUtils.logAndRethrow.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class TransformingBytecodeProcessor implements ClassBytecodeProcessor {
  
  private Transformer transformer;

  public TransformingBytecodeProcessor(Transformer transformer) {
    this.transformer = transformer;
  }

  @Override
  public byte[] process(ClassLoader classLoader, String className, byte[] bytes) {
    try {
      VersionedClassReader reader = new VersionedClassReader(bytes, true, true);
      
      ClassWriter w = SuperClassResolvingWriter.create(classLoader, reader);
      
      ClassVisitor cv = transformer.transform(w);
      reader.accept(cv);
      
      return w.toByteArray();
    } catch (Throwable t) {
      throw RebelUtils.logAndRethrow(t);
    }
  }

}
