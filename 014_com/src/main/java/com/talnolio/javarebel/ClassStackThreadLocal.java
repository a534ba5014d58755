/*
 * Thread-local whose first value in each thread is a new, empty LinkedList of classes.
 */
package com.talnolio.javarebel;

import java.util.LinkedList;

/**
 * Per-thread list of classes.
 */
final class ClassStackThreadLocal extends ThreadLocal {

    protected LinkedList<Class<?>> newStack() { return new LinkedList<Class<?>>(); }

    protected Object initialValue() { return newStack(); }

  }
