/*
 * Single-method hook that receives a Session to act on.
 */
package com.talnolio.javarebel;

interface Callback {

  void handle(Session session);

}
