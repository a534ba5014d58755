/*
 * Holds one Disposable and disposes of it when close is called.
 */
package com.talnolio.javarebel;

final class ResourceCloser {
   private final Disposable resource;

   ResourceCloser(Disposable resource) {
      this.resource = resource;
   }

   public final void close() {
      this.resource.dispose();
   }
}
