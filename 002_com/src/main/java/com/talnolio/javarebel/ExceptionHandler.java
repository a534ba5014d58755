/*
 * One try-catch range as blocks, linked in visit order.
 */
package com.talnolio.javarebel;

class ExceptionHandler {

  BasicBlock start;
  BasicBlock end;
  BasicBlock handler;
  String type;
  ExceptionHandler next;

}
