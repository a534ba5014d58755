/*
 * ClassLoader that defines no classes itself, only delegates to its parent and remembers the
 * thread that owns it.
 */
package com.talnolio.javarebel;

class NotifierClassLoader extends ClassLoader {

  final UpdateNotifierThread owner;

  NotifierClassLoader(UpdateNotifierThread owner, ClassLoader parent) {
    super(parent);
    this.owner = owner;
  }
}
