/*
 * Lets a caller wrap a ClassEmitter in another one it returns.
 */
package com.talnolio.javarebel;

public interface ClassVisitorWrapper {

  ClassEmitter wrap(ClassEmitter visitor);

}
