/*
 * Decides, from the failure and attempt count, whether to retry.
 */
package com.talnolio.javarebel;

import java.io.IOException;

public interface RetryHandler {

  boolean shouldRetry(ClassInfo serviceImpl, IOException ownClass, int retryCount);
}
