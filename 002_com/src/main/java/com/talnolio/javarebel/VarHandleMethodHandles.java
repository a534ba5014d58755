/*
 * Resolves static handles for the three VarHandleFacade counterparts of Lookup's VarHandle
 * factories and records each by name in handlesByName, which LookupCallRewriter.bindHandle reads
 * when VarHandles are enabled. Each handle takes the Lookup as an added first parameter and
 * returns a VarHandle.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.VarHandleFacade;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.VarHandle;
import java.lang.reflect.Field;
import java.util.Map;

class VarHandleMethodHandles extends MethodHandleSupport {
  /**
   * Must stay above the handle fields: static initialisers run in order, and findAndRegister
   * writes into this map.
   */
  static final Map<String, MethodHandle> handlesByName = new DefaultHashMap<String, MethodHandle>();

  static MethodHandle findAndRegister(String name, MethodType type) {
    MethodHandle handle = findStaticHandle(VarHandleFacade.class, name, type);
    handlesByName.put(name, handle);
    return handle;
  }

  static final MethodHandle findVarHandleHandle =
      findAndRegister("findVarHandle", MethodType.methodType(VarHandle.class,
          MethodHandles.Lookup.class, Class.class, String.class, Class.class));

  static final MethodHandle findStaticVarHandleHandle =
      findAndRegister("findStaticVarHandle", MethodType.methodType(VarHandle.class,
          MethodHandles.Lookup.class, Class.class, String.class, Class.class));
  static final MethodHandle unreflectVarHandleHandle =
      findAndRegister("unreflectVarHandle", MethodType.methodType(VarHandle.class,
          MethodHandles.Lookup.class, Field.class));

}
