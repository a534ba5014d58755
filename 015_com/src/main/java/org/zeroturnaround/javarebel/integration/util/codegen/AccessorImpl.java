/*
 * Keeps a registry of before-call and after-call handlers keyed by string identifier and
 * dispatches calls to them by that key. Woven code either calls invokeBeforeHandler or
 * invokeAfterHandler on every call, or fetches a handler once through getBeforeHandler or
 * getAfterHandler and caches it. Either way, each handler must be registered under the same
 * identifier the weaving processor embedded.
 */
package org.zeroturnaround.javarebel.integration.util.codegen;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * Basic implementation of {@link Accessor}
 */
public class AccessorImpl implements Accessor {
  private static final Logger log = LoggerFactory.getLogger(AccessorImpl.class.getSimpleName());

  /**
   * synchronizedMap guards lookups and registrations made from different threads. Before and after
   * handlers live in separate maps, so one identifier can name one of each.
   */
  private final Map<String, BeforeMethodCallHandler> beforeMap = Collections.synchronizedMap(new HashMap<String, BeforeMethodCallHandler>());
  private final Map<String, AfterMethodCallHandler> afterMap = Collections.synchronizedMap(new HashMap<String, AfterMethodCallHandler>());

  public void invokeBeforeHandler(String identifier, Object thisObj, String methodName, Object[] args) {
    BeforeMethodCallHandler handler = beforeMap.get(identifier);
    // A missing handler is logged with a NotFoundException and the call is skipped instead of
    // failing the woven method.
    if (handler == null) {
      log.error("Handler missing.", new NotFoundException("Handler " + identifier + " not found from " + MiscUtil.identityToString(JavaCodeInvokerCBPFactory.class)));
    } else {
      handler.onInsertBefore(thisObj, methodName, args);
    }
  }

  public void invokeAfterHandler(String identifier, Object thisObj, String methodName, Object[] args, ReturnValue value) {
    AfterMethodCallHandler handler = afterMap.get(identifier);
    if (handler == null) {
      log.error("Handler missing.", new NotFoundException("Handler " + identifier + " not found from " + MiscUtil.identityToString(JavaCodeInvokerCBPFactory.class)));
    } else {
      handler.onInsertAfter(thisObj, methodName, args, value);
    }
  }

  public void addBeforeMethodCallHandler(String identifier, BeforeMethodCallHandler handler) {
    // Registering an identifier again replaces the earlier handler, and the same holds for the
    // after map.
    beforeMap.put(identifier, handler);
  }

  public void addAfterMethodCallHandler(String identifier, AfterMethodCallHandler handler) {
    afterMap.put(identifier, handler);
  }

  public BeforeMethodCallHandler getBeforeHandler(String identifier) {
    return beforeMap.get(identifier);
  }

  public AfterMethodCallHandler getAfterHandler(String identifier) {
    return afterMap.get(identifier);
  }
}
