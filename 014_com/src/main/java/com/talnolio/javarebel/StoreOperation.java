/*
 * Operation kinds that a FutureResult carries together with its arguments.
 */
package com.talnolio.javarebel;

enum StoreOperation {
  PUT, PUTBA, GET, GETBA, REMOVE, PUTSYNC, GETSYNC, REMOVESYNC, CLEAR, SYNC;
}
