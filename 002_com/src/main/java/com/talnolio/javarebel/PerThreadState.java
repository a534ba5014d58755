/*
 * Thread-local that gives each thread a fresh ThreadState on its first get.
 */
package com.talnolio.javarebel;

class PerThreadState extends ThreadLocal {

  public ThreadState createState() {
    return new ThreadState();
  }

  @Override
  public Object initialValue() {
    return createState();
  }

}
