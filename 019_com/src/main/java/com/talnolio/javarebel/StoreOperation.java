/*
 * Operation kinds a PendingResult carries alongside its argument array.
 */
package com.talnolio.javarebel;

enum StoreOperation {
  PUT,
  PUTBA,
  GET,
  GETBA,
  REMOVE,
  PUTSYNC,
  GETSYNC,
  REMOVESYNC,
  CLEAR,
  SYNC;
}
