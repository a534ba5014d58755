/*
 * Gives each thread its own LinkedList, created lazily by initialValue through the overridable
 * createList.
 */
package com.talnolio.javarebel;

import java.util.LinkedList;

/**
 *  Thread local linked list
 */
final class LinkedListThreadLocal extends ThreadLocal {

  protected LinkedList createList() {
    return new LinkedList();
  }

  protected Object initialValue() {
    return createList();
  }
}
