package org.zeroturnaround.javarebel;

/**
 * Cache of the bytecode produced by class bytecode processors.
 *
 * @see Integration#getClassBytecodeProcessorCache()
 */
public interface ClassBytecodeProcessorCache {

  /**
   * @return the key of the processor's result for these bytes, or null when caching is disabled
   */
  String computeKey(String className, byte[] bytes, ClassBytecodeProcessor processor, String context);

  /**
   * @return the cached bytecode, or null
   */
  byte[] get(String cacheKey);

  void put(String cacheKey, byte[] classBytecode);
}
