/*
 * Callback contract for reacting to changes on BaseCookie resources, with a per-change acceptance
 * check.
 */
package com.talnolio.javarebel;

public interface ChangeListener {
   void onChange(BaseCookie resource, String type) throws ListenerException;

   void onEvent(BaseCookie resource, ChangeDetail detail) throws ListenerException;

   boolean accepts(BaseCookie resource, ChangeDetail detail);
}
