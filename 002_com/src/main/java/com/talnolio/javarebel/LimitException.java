package com.talnolio.javarebel;

/**
 * Thrown by MemoryBudget when an interpretation runs out of its byte or operation budget.
 */
class LimitException extends RuntimeException {

  LimitException(String message) {
    super(message);
  }
}
