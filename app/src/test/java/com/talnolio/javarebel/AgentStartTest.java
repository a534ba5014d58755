package com.talnolio.javarebel;

import static org.junit.Assert.assertTrue;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The agent start: premain on an Instrumentation stand-in registers the agent's class file
 * transformers (the module transformer and, after init, the bytecode transformer).
 */
public class AgentStartTest {

  @Test
  public void premainRegistersTheTransformers() throws Exception {
    final List<ClassFileTransformer> added = new ArrayList<ClassFileTransformer>();
    Instrumentation inst = (Instrumentation) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {Instrumentation.class}, (proxy, method, args) -> {
          if (method.getName().equals("addTransformer")) {
            added.add((ClassFileTransformer) args[0]);
          }
          Class<?> type = method.getReturnType();
          if (type.isArray()) {
            return Array.newInstance(type.getComponentType(), 0);
          }
          return type == boolean.class ? Boolean.FALSE : type == long.class ? Long.valueOf(0) : null;
        });

    RebelAgent.premain(null, inst);

    assertTrue(added.stream().anyMatch(t -> t instanceof InstrumentationTransformer));
    assertTrue(added.stream().anyMatch(t -> t instanceof BytecodeTransformerAdapter));
  }
}
