package com.talnolio.jdi;

import com.sun.jdi.Mirror;
import com.sun.jdi.MonitorInfo;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.StackFrame;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.VirtualMachineManager;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventQueue;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.EventRequestManager;
import com.talnolio.jdi.event.JREventWrapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Wraps JDI objects on their way to the IDE and unwraps them on their way back to the underlying
 * JDI implementation, which only accepts its own objects.
 */
public final class JRWrapper {

  private JRWrapper() {
  }

  /**
   * Wraps the JDI manager, so that the virtual machines its connectors make are wrapped.
   */
  public static VirtualMachineManager wrap(VirtualMachineManager vmm) {
    return (VirtualMachineManager) wrapObject(null, vmm);
  }

  /**
   * Same as {@link #wrap(VirtualMachineManager)} for a manager found by reflection.
   */
  public static Object wrapVirtualMachineManager(Object vmm) {
    return wrap((VirtualMachineManager) vmm);
  }

  @SuppressWarnings("unchecked")
  public static <T> T wrap(JRVirtualMachine vm, T o) {
    return (T) wrapObject(vm, o);
  }

  /**
   * @param index position of the frame in the unfiltered stack
   */
  public static StackFrame wrap(JRVirtualMachine vm, StackFrame frame, int index) {
    return frame == null ? null : vm.stackFrame(frame, index, null);
  }

  /**
   * Frames of a whole stack, or of its part from the top, keep their list position as index.
   */
  public static List<StackFrame> wrapFrames(JRVirtualMachine vm, List<StackFrame> frames) {
    List<StackFrame> result = new ArrayList<StackFrame>(frames.size());
    for (int i = 0; i < frames.size(); i++) {
      result.add(wrap(vm, frames.get(i), i));
    }
    return result;
  }

  public static List<ObjectReference> wrapObjectReferences(JRVirtualMachine vm, List<ObjectReference> refs) {
    return wrap(vm, refs);
  }

  public static List<MonitorInfo> wrapMonitorInfos(JRVirtualMachine vm, List<MonitorInfo> infos) {
    return wrap(vm, infos);
  }

  public static boolean isWrapped(Object o) {
    return o instanceof JRMirror || JRWrapperProxy.isProxy(o);
  }

  @SuppressWarnings("unchecked")
  public static <T> T unwrap(T o) {
    return (T) unwrapObject(o);
  }

  private static Object unwrapObject(Object o) {
    if (o == null) {
      return null;
    }
    if (JRWrapperProxy.isProxy(o)) {
      return JRWrapperProxy.underlyingOf(o);
    }
    if (o instanceof JRMirror) {
      return ((JRMirror) o).underlying();
    }
    if (o instanceof List) {
      List<Object> result = new ArrayList<Object>();
      for (Object e : (List<?>) o) {
        result.add(unwrapObject(e));
      }
      return result;
    }
    if (o instanceof Map) {
      Map<Object, Object> result = new LinkedHashMap<Object, Object>();
      for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
        result.put(unwrapObject(e.getKey()), unwrapObject(e.getValue()));
      }
      return result;
    }
    return o;
  }

  private static Object wrapObject(JRVirtualMachine vm, Object o) {
    if (o == null) {
      return null;
    }
    if (o instanceof List) {
      List<Object> result = new ArrayList<Object>();
      for (Object e : (List<?>) o) {
        result.add(wrapObject(vm, e));
      }
      return result;
    }
    if (o instanceof Map) {
      Map<Object, Object> result = new LinkedHashMap<Object, Object>();
      for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
        result.put(wrapObject(vm, e.getKey()), wrapObject(vm, e.getValue()));
      }
      return result;
    }
    if (o instanceof VirtualMachine) {
      if (vm != null) {
        return vm.exposed();
      }
      // a connector may hand on a machine that the wrapped manager already made
      if (o instanceof JRVirtualMachine) {
        return ((JRVirtualMachine) o).exposed();
      }
      return isWrapped(o) ? o : JRVirtualMachine.attach((VirtualMachine) o);
    }
    if (isWrapped(o)) {
      return o;
    }
    if (vm == null) {
      // before a virtual machine exists only the manager and its connectors are wrapped
      if (o instanceof VirtualMachineManager || o instanceof Connector) {
        return JRWrapperProxy.expose(null, null, o);
      }
      return o;
    }
    if (o instanceof ThreadReference) {
      return vm.thread((ThreadReference) o);
    }
    if (o instanceof StackFrame) {
      return vm.stackFrame((StackFrame) o, -1, null);
    }
    if (o instanceof EventRequestManager) {
      return vm.eventRequestManager();
    }
    if (o instanceof EventRequest) {
      return vm.eventManager().wrapRequest(vm.eventManager().originalRequest((EventRequest) o));
    }
    if (o instanceof EventQueue) {
      return vm.eventQueue();
    }
    if (o instanceof Event) {
      return JREventWrapper.wrap(vm, (Event) o);
    }
    if (o instanceof Mirror) {
      return vm.mirror((Mirror) o);
    }
    return o;
  }
}
