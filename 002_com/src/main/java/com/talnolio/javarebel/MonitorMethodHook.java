/*
 * Redirects monitor operations on an object to the object MonitorFacade.getMonitor returns for it.
 * Direct calls of notify, notifyAll, the wait overloads and Thread.holdsLock are rewritten so
 * their target passes through getMonitor first. Reflective calls get the monitor back inside a
 * failure result, or, for holdsLock, the answer itself. Bound handles get a getMonitor filter on
 * their first argument.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.MonitorFacade;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;

class MonitorMethodHook implements BytecodeHook {

    /**
     * The notify, notifyAll and wait branches test only name and descriptor, not opcode or owner.
     * Any matching call is therefore routed through the monitor and re-emitted as invokevirtual on
     * Object.
     */
    @Override
    public boolean rewriteInstruction(MethodVisitor e, int opcode, String owner, String name,
        String desc, HookContext ctx) {
      if (desc.equals("()V") && (name.equals("notify") || name.equals("notifyAll") || name.equals("wait"))) {
        // replace the target object by its monitor, then invokevirtual (182)
        MonitorEmitter.emitGetMonitor(e);
        e.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ClassSetHolder.OBJECT_NAME, name, desc, false);
        return true;
      } else if (name.equals("wait") && desc.equals("(J)V")) {
        // target,timeout
        e.visitInsn(Opcodes.DUP2_X1); // dup2_x1: timeout,target,timeout
        e.visitInsn(Opcodes.POP2); // pop2: timeout,target
        MonitorEmitter.emitGetMonitor(e); // timeout,monitor
        e.visitInsn(Opcodes.DUP_X2); // dup_x2: monitor,timeout,monitor
        e.visitInsn(Opcodes.POP); // pop: monitor,timeout
        e.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ClassSetHolder.OBJECT_NAME, name, desc, false);
        return true;
      } else if (name.equals("wait") && desc.equals("(JI)V")) {
        // the long timeout is boxed to one slot while the target is replaced by its monitor
        e.visitInsn(Opcodes.DUP_X2);
        e.visitInsn(Opcodes.POP);
        // target,nanos,Long. The boxed timeout now takes one slot like the others.
        PrimitiveType.J.emitBox(e);
        // dup2_x1 then pop2 moves nanos and Long beneath the target: nanos,Long,target.
        e.visitInsn(Opcodes.DUP2_X1);
        e.visitInsn(Opcodes.POP2);
        // nanos,Long,monitor.
        MonitorEmitter.emitGetMonitor(e);
        // dup_x2 then pop sinks the monitor to the bottom: monitor,nanos,Long.
        e.visitInsn(Opcodes.DUP_X2);
        e.visitInsn(Opcodes.POP);
        // monitor,nanos,timeout(long).
        PrimitiveType.J.emitUnbox(e);
        // With a two-slot long on top, dup2_x1 copies it beneath nanos and pop2 drops the top
        // copy. This leaves monitor,timeout,nanos, the order wait(JI)V expects.
        e.visitInsn(Opcodes.DUP2_X1);
        e.visitInsn(Opcodes.POP2);
        e.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ClassSetHolder.OBJECT_NAME, name, desc, false);
        return true;
      } else if (opcode == Opcodes.INVOKESTATIC && owner.equals("java/lang/Thread") &&
          name.equals("holdsLock") && desc.equals("(Ljava/lang/Object;)Z")) {
        // 184 = invokestatic
        MonitorEmitter.emitGetMonitor(e);
        e.visitMethodInsn(opcode, owner, name, desc, false);
        return true;
      }
      return false;
    }

    /**
     * The notify, notifyAll and wait branch does not check params, so it covers every wait
     * overload. holdsLock is answered directly from the monitor of its single argument.
     */
    @Override
    public HookResult invokeReflective(Method m, Object receiver, Object[] params) {
      Class<?> clazz = m.getDeclaringClass();
      String name = m.getName();
      if (clazz == Object.class && (name.equals("notify") || name.equals("notifyAll") || name.equals("wait"))) {
        // re-invoke on the monitor with the same arguments
        return HookResult.failure(MonitorFacade.getMonitor(receiver), params);
      } else if (clazz == Thread.class && name.equals("holdsLock") && ReflectArgs.argsMatch(params, Object.class)) {
        return HookResult.success(Boolean.valueOf(Thread.holdsLock(MonitorFacade.getMonitor(params[0]))));
      }
      return null;
    }
    
    /**
     * The replacement is chosen by name and type; clazz matters only for holdsLock, where Thread
     * or any subclass qualifies.
     */
    @Override
    public MethodHandle bindHandle(MethodHandle h, Class<?> clazz, String name, MethodType type, boolean crcOnly) {
        MethodHandle hNew = null;
        if (name.equals("notify") && type.equals(MethodType.methodType(void.class))) {
            hNew = MonitorHandles.notifyHandle;
        } else if (name.equals("notifyAll") && type.equals(MethodType.methodType(void.class))) {
            hNew = MonitorHandles.notifyAllHandle;
        } else if (name.equals("wait")) {
            if (type.equals(MethodType.methodType(void.class))) {
                hNew = MonitorHandles.waitHandle;
            } else if (type.equals(MethodType.methodType(void.class, long.class))) {
                hNew = MonitorHandles.waitTimeoutHandle;
            } else if (type.equals(MethodType.methodType(void.class, long.class, int.class))) {
                hNew = MonitorHandles.waitTimeoutNanosHandle;
            }
        } else if (Thread.class.isAssignableFrom(clazz) && name.equals("holdsLock") && type.equals(MethodType.methodType(boolean.class, Object.class))) {
            hNew = MonitorHandles.holdsLockHandle;
        }
        if (hNew != null) {
            // getMonitor filters argument 0, which is the receiver of the virtual handles and the
            // object argument of holdsLock. asType then restores h's exact type. For example,
            // notify bound on String has h type (String)void; the filtered handle is (Object)void
            // and is adapted back to (String)void.
            hNew = MethodHandles.filterArguments(hNew, 0, MonitorHandles.getMonitorHandle);
            return hNew.asType(h.type());
        }
        return null;
    }

}
