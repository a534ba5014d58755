/*
 * Keeps two counters, bytes and operations, that allocations and interpreted steps draw down. A
 * request beyond what is left throws LimitException and leaves the counter unchanged. The copy
 * constructor starts an independent budget from another's remaining amounts.
 */
package com.talnolio.javarebel;

/**
 * Tracks amount of memory budget for interpretation.
 */
final class MemoryBudget {

  private static final String TOO_MANY_BYTES = "Too many allocated bytes";

  static final int WORD_SIZE = 8;

  // Bytes charged for every array on top of its elements.
  static final int HEADER_SIZE = 16;

  private int bytesLeft;
  private long opsLeft;

  MemoryBudget(int bytes, long opsLimit) {
    bytesLeft = bytes;
    opsLeft = opsLimit;
  }

  MemoryBudget(MemoryBudget copy) {
    this(copy.bytesLeft, copy.opsLeft);
  }

  void consumeBytes(int bytes) {
    // Negative counts are refused as well, so a charge can never raise the remaining bytes.
    if (bytes >= 0 && bytes <= bytesLeft) {
      bytesLeft -= bytes;
    } else {
      throw new LimitException(TOO_MANY_BYTES);
    }
  }

  boolean[] newBooleanArray(int length) {
    // Costs one byte per element plus the header; a sum that overflows int turns negative and
    // fails the check below.
    int size = HEADER_SIZE + length;
    if (size >= 0 && size <= bytesLeft) {
      bytesLeft -= size;
      return new boolean[length];
    } else {
      throw new LimitException(TOO_MANY_BYTES);
    }
  }

  Object[] newObjectArray(int length) {
    // Each reference is counted as four bytes.
    long size = HEADER_SIZE + length * 4L;
    // The size is computed in long so a large length cannot overflow. For example, length 4 costs
    // 16 + 16 = 32 bytes.
    if (size >= 0 && size <= bytesLeft) {
      bytesLeft -= size;
      return new Object[length];
    } else {
      throw new LimitException(TOO_MANY_BYTES);
    }
  }

  void consumeOperations(long countToConsume) {
    // A request equal to the remaining count is allowed and leaves zero operations.
    if (countToConsume <= opsLeft) {
      opsLeft -= countToConsume;
    } else {
      throw new LimitException("Too many operations");
    }
  }
}
