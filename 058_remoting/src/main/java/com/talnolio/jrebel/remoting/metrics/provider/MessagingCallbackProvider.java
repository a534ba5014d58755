package com.talnolio.jrebel.remoting.metrics.provider;

import org.zeroturnaround.javarebel.reporting.MessagingCallback;

/**
 * Supplies the callbacks that are told about an IDE stats message being sent.
 */
public interface MessagingCallbackProvider {

  MessagingCallback[] get();
}
