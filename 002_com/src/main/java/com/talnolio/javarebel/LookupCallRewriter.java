/*
 * Intercepts the MethodHandles.Lookup factory methods at three levels. It rewrites invokevirtual
 * call sites on Lookup into emitted replacements. It answers reflective calls on Lookup methods by
 * running the MethodHandleFacade or VarHandleFacade equivalent against an accessible copy of the
 * lookup. When a Lookup method is itself bound as a handle, it swaps in a registered facade
 * handle. The thirteen MethodHandle variants are served whatever the flag says; the three
 * VarHandle variants are served on each path only when RebelFlags.isVarHandles() is true.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.MethodHandleFacade;
import com.talnolio.jrebelbase.facade.VarHandleFacade;
import com.talnolio.jrebelbase.methodhandle.MethodHandleBuilder;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

class LookupCallRewriter implements BytecodeHook {

    /**
     * Returns true once a replacement has been emitted, meaning the original call instruction is
     * consumed; false leaves the instruction to be written as it was. Only the method name is
     * compared, never desc, so every overload sharing a listed name goes to the same emitter.
     */
    @Override
    public boolean rewriteInstruction(MethodVisitor e, int opcode, String owner, String name, String desc,
        HookContext ctx) {
      // 182 = invokevirtual
      if (opcode == Opcodes.INVOKEVIRTUAL && owner.equals("java/lang/invoke/MethodHandles$Lookup")) {
        // calls made from the JDK's own java.lang.invoke classes are left alone
        if (ctx.getClassName().startsWith("java/lang/invoke/")) {
          // The package test runs before any name test, so no Lookup call inside those classes is
          // rewritten, the VarHandle ones included.
          return false;
        }

        if (name.equals("findStatic")) {
          MethodHandleEmitter.emitFindStatic(e);
          return true;
        } else if (name.equals("findVirtual")) {
          MethodHandleEmitter.emitFindVirtual(e);
          return true;
        } else if (name.equals("findSpecial")) {
          MethodHandleEmitter.emitFindSpecial(e);
          return true;
        } else if (name.equals("findConstructor")) {
          MethodHandleEmitter.emitFindConstructor(e);
          return true;
        } else if (name.equals("findGetter")) {
          MethodHandleEmitter.emitFindGetter(e);
          return true;
        } else if (name.equals("findSetter")) {
          MethodHandleEmitter.emitFindSetter(e);
          return true;
        } else if (name.equals("findStaticGetter")) {
          MethodHandleEmitter.emitFindStaticGetter(e);
          return true;
        } else if (name.equals("findStaticSetter")) {
          MethodHandleEmitter.emitFindStaticSetter(e);
          return true;
        } else if (name.equals("unreflect")) {
          MethodHandleEmitter.emitUnreflect(e);
          return true;
        } else if (name.equals("unreflectSpecial")) {
          MethodHandleEmitter.emitUnreflectSpecial(e);
          return true;
        } else if (name.equals("unreflectConstructor")) {
          MethodHandleEmitter.emitUnreflectConstructor(e);
          return true;
        } else if (name.equals("unreflectGetter")) {
          MethodHandleEmitter.emitUnreflectGetter(e);
          return true;
        } else if (name.equals("unreflectSetter")) {
          MethodHandleEmitter.emitUnreflectSetter(e);
          return true;
        }

        // The VarHandle names are tried only after every MethodHandle name has missed. With the
        // flag off, a findVarHandle call stays a plain invokevirtual.
        if (!RebelFlags.isVarHandles()) {
          return false;
        }

        if (name.equals("findVarHandle")) {
          VarHandleEmitter.emitFindVarHandle(e);
          return true;
        } else if (name.equals("findStaticVarHandle")) {
          VarHandleEmitter.emitFindStaticVarHandle(e);
          return true;
        } else if (name.equals("unreflectVarHandle")) {
          VarHandleEmitter.emitUnreflectVarHandle(e);
          return true;
        }
      }
      // Any other opcode or owner, and any Lookup method not named above, ends here unchanged.
      return false;
    }

    /**
     * Answers a reflective call of a Lookup method by running the facade method of the same name.
     * A null return means this hook produced no result for the call.
     */
    @Override
    public HookResult invokeReflective(Method m, Object receiver, Object[] params) {
        Class<?> clazz = m.getDeclaringClass();
        String name = m.getName();
        if (clazz != MethodHandles.Lookup.class) {
            return null;
        }
        
        // The lookup is made accessible once, before any branch, so every facade call below
        // receives that lookup rather than the receiver as passed.
        MethodHandles.Lookup lookup = MethodHandleBuilder.toAccessibleLookup((MethodHandles.Lookup)receiver);
        try {
            // Each branch checks the name and the runtime types of params through
            // ReflectArgs.argsMatch. For example, findSpecial called with only three arguments
            // matches no branch and falls through to the final null.
            if (name.equals("findStatic") && ReflectArgs.argsMatch(params, Class.class, String.class, MethodType.class)) {
                return HookResult.success(MethodHandleFacade.findStatic(lookup, (Class<?>)params[0], (String)params[1], (MethodType)params[2]));
            } else if (name.equals("findVirtual") && ReflectArgs.argsMatch(params, Class.class, String.class, MethodType.class)) {
                return HookResult.success(MethodHandleFacade.findVirtual(lookup, (Class<?>)params[0], (String)params[1], (MethodType)params[2]));
            } else if (name.equals("findSpecial") && ReflectArgs.argsMatch(params, Class.class, String.class, MethodType.class, Class.class)) {
                return HookResult.success(MethodHandleFacade.findSpecial(lookup, (Class<?>)params[0], (String)params[1], (MethodType)params[2], (Class<?>)params[3]));
            } else if (name.equals("findConstructor") && ReflectArgs.argsMatch(params, Class.class, MethodType.class)) {
                return HookResult.success(MethodHandleFacade.findConstructor(lookup, (Class<?>)params[0], (MethodType)params[1]));
            } else if (name.equals("unreflect") && ReflectArgs.argsMatch(params, Method.class)) {
                return HookResult.success(MethodHandleFacade.unreflect(lookup, (Method)params[0]));
            } else if (name.equals("unreflectSpecial") && ReflectArgs.argsMatch(params, Method.class, Class.class)) {
                return HookResult.success(MethodHandleFacade.unreflectSpecial(lookup, (Method)params[0], (Class<?>)params[1]));
            } else if (name.equals("unreflectConstructor") && ReflectArgs.argsMatch(params, Constructor.class)) {
                return HookResult.success(MethodHandleFacade.unreflectConstructor(lookup, (Constructor<?>)params[0]));
            } else if (name.equals("unreflectGetter") && ReflectArgs.argsMatch(params, Field.class)) {
                return HookResult.success(MethodHandleFacade.unreflectGetter(lookup, (Field)params[0]));
            } else if (name.equals("unreflectSetter") && ReflectArgs.argsMatch(params, Field.class)) {
                return HookResult.success(MethodHandleFacade.unreflectSetter(lookup, (Field)params[0]));
            } else if (name.equals("findGetter") && ReflectArgs.argsMatch(params, Class.class, String.class, Class.class)) {
                return HookResult.success(MethodHandleFacade.findGetter(lookup, (Class<?>)params[0], (String)params[1], (Class)params[2]));
            } else if (name.equals("findSetter") && ReflectArgs.argsMatch(params, Class.class, String.class, Class.class)) {
                return HookResult.success(MethodHandleFacade.findSetter(lookup, (Class<?>)params[0], (String)params[1], (Class)params[2]));
            } else if (name.equals("findStaticGetter") && ReflectArgs.argsMatch(params, Class.class, String.class, Class.class)) {
                return HookResult.success(MethodHandleFacade.findStaticGetter(lookup, (Class<?>)params[0], (String)params[1], (Class)params[2]));
            } else if (name.equals("findStaticSetter") && ReflectArgs.argsMatch(params, Class.class, String.class, Class.class)) {
                return HookResult.success(MethodHandleFacade.findStaticSetter(lookup, (Class<?>)params[0], (String)params[1], (Class)params[2]));
            } else if (!RebelFlags.isVarHandles()) {
                return null;
            } else if (name.equals("findVarHandle") && ReflectArgs.argsMatch(params, Class.class, String.class, Class.class)) {
                return HookResult.success(VarHandleFacade.findVarHandle(lookup, (Class<?>)params[0], (String)params[1], (Class)params[2]));
            } else if (name.equals("findStaticVarHandle") && ReflectArgs.argsMatch(params, Class.class, String.class, Class.class)) {
                return HookResult.success(VarHandleFacade.findStaticVarHandle(lookup, (Class<?>)params[0], (String)params[1], (Class)params[2]));
            } else if (name.equals("unreflectVarHandle") && ReflectArgs.argsMatch(params, Field.class)) {
                return HookResult.success(VarHandleFacade.unreflectVarHandle(lookup, (Field)params[0]));
            }
        } catch (NoSuchFieldException | NoSuchMethodException | IllegalAccessException exc) {
            // a failed lookup yields no result
        }
        return null;
    }
    
    /**
     * Chooses the replacement by name alone; neither type nor h is consulted. Each facade handle
     * takes the Lookup as its first parameter, which lines up with the receiver position of the
     * bound virtual Lookup method.
     */
    @Override
    public MethodHandle bindHandle(MethodHandle h, Class<?> clazz, String name, MethodType type, boolean crcOnly) {
        if (clazz != MethodHandles.Lookup.class) {
            return null;
        }
        // Reading handlesByName initialises LookupMethodHandles, whose static fields fill the map
        // before this lookup completes.
        MethodHandle foundHandle = LookupMethodHandles.handlesByName.get(name);
        if (foundHandle != null) {
            return foundHandle;
        }
        if (!RebelFlags.isVarHandles()) {
            return null;
        }
        // VarHandleMethodHandles is touched only when the flag is on, so its handles are not
        // resolved otherwise.
        foundHandle = VarHandleMethodHandles.handlesByName.get(name);
        if (foundHandle != null) {
            return foundHandle;
        }
        return null;
    }
}
