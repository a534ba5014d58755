/*
 * Listener that accepts every change and, in onChange, marks an Rfc2965Cookie resource as expired;
 * other resource types and onEvent calls have no effect.
 */
package com.talnolio.javarebel;

final class ReloadFlagListener implements ChangeListener {
   ReloadFlagListener(OwnerHolder ctx) {
   }

   public final void onChange(BaseCookie classResource, String type) {
      if(classResource instanceof Rfc2965Cookie) {
         Rfc2965Cookie cookie;
         (cookie = (Rfc2965Cookie)classResource).setExpired(true);
      }

   }

   public final void onEvent(BaseCookie disposable, ChangeDetail detail) {
   }

   public final boolean accepts(BaseCookie disposable, ChangeDetail detail) {
      return true;
   }
}
