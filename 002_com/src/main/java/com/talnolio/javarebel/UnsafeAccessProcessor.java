/*
 * Bytecode processor that applies ObjectFieldOffsetEditor to every declared constructor and
 * UnsafeAccessEditor to every declared method of the processed class. The two name lists here are
 * what UnsafeAccessEditor matches against. As a result, objectFieldOffset calls are rewritten only
 * inside constructors, and Unsafe get and put calls only inside methods.
 */
package com.talnolio.javarebel;

import java.util.Arrays;
import java.util.List;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Forces state migration of the objects passed to Unsafe field accesses and objectFieldOffset calls.
 */
public class UnsafeAccessProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Names of the Unsafe put calls that are rewritten with three forwarded arguments. A put name
   * missing here leaves that call unchanged.
   */
  public static final List<String> PUT_METHODS = Arrays.asList("putBoolean", "putChar", "putByte", "putShort", "putInt", "putLong", "putFloat",
    "putDouble", "putObject");

  /**
   * Names of the Unsafe get calls that are rewritten with two forwarded arguments.
   */
  public static final List<String> GET_METHODS = Arrays.asList("getBoolean", "getChar", "getByte", "getShort", "getInt", "getLong", "getFloat",
    "getDouble", "getObject");

  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass cc) throws Exception {
    // A new editor instance is created for each constructor and for each method.
    CtConstructor[] ctConstructors = cc.getDeclaredConstructors();
    for (CtConstructor ctConstructor : ctConstructors)
     ctConstructor.instrument(new ObjectFieldOffsetEditor(this));
    CtMethod[] ctMethods = cc.getDeclaredMethods();
    for (CtMethod ctMethod : ctMethods)
     ctMethod.instrument(new UnsafeAccessEditor(this));
  }
}
