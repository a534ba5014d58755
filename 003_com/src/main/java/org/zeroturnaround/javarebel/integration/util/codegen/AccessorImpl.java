/*
 * Keeps a registry of before- and after-call handlers keyed by a string id, which code injected by
 * the method invoker processors uses to find and call them. Each map is wrapped with
 * Collections.synchronizedMap, so every single get or put locks that map. The invoke methods look
 * up the id and forward the call. When no handler is registered they log a NotFoundException
 * naming the id and return without throwing, so the patched method goes on running.
 */
package org.zeroturnaround.javarebel.integration.util.codegen;

import com.talnolio.javarebel.tG;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class AccessorImpl implements Accessor {
  private static final Logger log = LoggerFactory.getLogger(tG.a_2(AccessorImpl.class));

  /**
   * Holds BeforeMethodCallHandler values; afterMap holds AfterMethodCallHandler values, and the
   * casts on lookup rely on this.
   */
  private final Map beforeMap = Collections.synchronizedMap(new HashMap());
  private final Map afterMap = Collections.synchronizedMap(new HashMap());

  public void invokeBeforeHandler(String id, Object klass, String name, Object[] params) {
    BeforeMethodCallHandler handler = (BeforeMethodCallHandler)beforeMap.get(id);
    if (handler == null) {
      log.error("Handler missing.", new NotFoundException("Handler " + id + " not found from " + MiscUtil.identityToString(JavaCodeInvokerCBPFactory.class)));
      return;
    }
    handler.onInsertBefore(klass, name, params);
  }

  public void invokeAfterHandler(String id, Object klass, String name, Object[] params, ReturnValue type) {
    AfterMethodCallHandler handler = (AfterMethodCallHandler)afterMap.get(id);
    if (handler == null) {
      log.error("Handler missing.", new NotFoundException("Handler " + id + " not found from " + MiscUtil.identityToString(JavaCodeInvokerCBPFactory.class)));
      return;
    }
    handler.onInsertAfter(klass, name, params, type);
  }

  /**
   * Replaces any handler already stored under the same code. Injected code looks handlers up by
   * MiscUtil.identityToString(handler), so a handler registered under another key is never found.
   */
  public void addBeforeMethodCallHandler(String code, BeforeMethodCallHandler handler) {
    beforeMap.put(code, handler);
  }

  public void addAfterMethodCallHandler(String code, AfterMethodCallHandler handler) {
    afterMap.put(code, handler);
  }

  /**
   * Returns null for an unknown code, with no logging, unlike invokeBeforeHandler.
   */
  public BeforeMethodCallHandler getBeforeHandler(String code) {
    return (BeforeMethodCallHandler)beforeMap.get(code);
  }
  public AfterMethodCallHandler getAfterHandler(String code) {
    return (AfterMethodCallHandler)afterMap.get(code);
  }

}
