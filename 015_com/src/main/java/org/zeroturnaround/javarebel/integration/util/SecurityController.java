package org.zeroturnaround.javarebel.integration.util;

import java.security.AccessController;

/**
 * Runs an action with the agent's own permissions, so that a security manager installed by the
 * application does not refuse what the agent does on the application's behalf. Without a security
 * manager the action simply runs.
 */
public class SecurityController {

  /**
   * An action that throws only the given exception type, which reaches the caller unwrapped.
   */
  public interface PrivilegedDirectExceptionAction<T, E extends Exception> {
    T run() throws E;
  }

  /**
   * An action that may throw any exception; the exception reaches the caller wrapped in a
   * {@link PrivilegedActionException}.
   */
  public interface PrivilegedExceptionAction<T>
      extends java.security.PrivilegedExceptionAction<T>, PrivilegedDirectExceptionAction<T, Exception> {
    T run() throws Exception;
  }

  /**
   * An action that throws no checked exception.
   */
  public interface PrivilegedAction<T> extends java.security.PrivilegedAction<T>, PrivilegedExceptionAction<T> {
    T run();
  }

  /**
   * Wraps the checked exception thrown by a {@link PrivilegedExceptionAction}; getCause() returns it.
   */
  public static class PrivilegedActionException extends java.security.PrivilegedActionException {
    public PrivilegedActionException(Exception cause) {
      super(cause);
    }
  }

  private static boolean hasSecurityManager() {
    return System.getSecurityManager() != null;
  }

  public static void doWithoutSecurityManager(final Runnable action) {
    if (!hasSecurityManager()) {
      action.run();
      return;
    }
    AccessController.doPrivileged(new java.security.PrivilegedAction<Object>() {
      public Object run() {
        action.run();
        return null;
      }
    });
  }

  public static <T> T doWithoutSecurityManager(PrivilegedAction<T> action) {
    return doWithoutSecurityManager((java.security.PrivilegedAction<T>) action);
  }

  public static <T> T doWithoutSecurityManager(java.security.PrivilegedAction<T> action) {
    if (!hasSecurityManager()) {
      return action.run();
    }
    return AccessController.doPrivileged(action);
  }

  public static <T> T doWithoutSecurityManager(PrivilegedExceptionAction<T> action) throws PrivilegedActionException {
    try {
      return doWithoutSecurityManager((java.security.PrivilegedExceptionAction<T>) action);
    }
    catch (java.security.PrivilegedActionException e) {
      throw new PrivilegedActionException(e.getException());
    }
  }

  public static <T> T doWithoutSecurityManager(java.security.PrivilegedExceptionAction<T> action)
      throws java.security.PrivilegedActionException {
    if (!hasSecurityManager()) {
      try {
        return action.run();
      }
      catch (RuntimeException e) {
        throw e;
      }
      catch (Exception e) {
        throw new java.security.PrivilegedActionException(e);
      }
    }
    return AccessController.doPrivileged(action);
  }

  @SuppressWarnings("unchecked")
  public static <T, E extends Exception> T doWithoutSecurityManager(final PrivilegedDirectExceptionAction<T, E> action) throws E {
    if (!hasSecurityManager()) {
      return action.run();
    }
    try {
      return AccessController.doPrivileged(new java.security.PrivilegedExceptionAction<T>() {
        public T run() throws Exception {
          return action.run();
        }
      });
    }
    catch (java.security.PrivilegedActionException e) {
      throw (E) e.getException();
    }
  }
}
