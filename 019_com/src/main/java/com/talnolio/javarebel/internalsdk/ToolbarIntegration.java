package com.talnolio.javarebel.internalsdk;

/**
 * The toolbar (exception tracking) integration of the internal SDK (InternalImpl.getToolbarIntegration,
 * implemented by XRebelIntegration). The code that StackTraceRecordingProcessor inserts into Throwable
 * calls record when an exception is constructed and register when its stack trace is read or printed.
 */
public interface ToolbarIntegration {

  void doInitialize();

  void record(Throwable ex);

  void register(Throwable ex);
}
