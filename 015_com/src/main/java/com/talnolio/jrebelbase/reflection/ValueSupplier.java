/*
 * Supplies a raw field value on demand, which getObject then casts.
 */
package com.talnolio.jrebelbase.reflection;

@FunctionalInterface
interface ValueSupplier {
  Object get();
}
