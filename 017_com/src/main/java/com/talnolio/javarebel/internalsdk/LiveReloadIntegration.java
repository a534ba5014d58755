/*
 * Reloading controls: a heartbeat to start and stop, a class redefinition flag, a version change
 * in three calls (prepare, process, finish) per proxy class group, edit mode brackets, and a debug
 * dump.
 */
package com.talnolio.javarebel.internalsdk;

import java.io.PrintWriter;
import java.util.Collection;

/**
 * Interface to JavaRebel reloading functionality.
 */
public interface LiveReloadIntegration {

  void startHeartBeat();

  void stopHeartBeat();

  boolean isRedefineClassEnabled();

  void prepareVersionChange(ProxyClassGroupId id);
  void processVerisonChange(ProxyClassGroupId id, Collection changed);
  void finishVerisonChange(ProxyClassGroupId id, boolean success);

  void startEditMode(Collection ideModifiedClasses);
  void finishEditMode(Collection ideModifiedClasses);

  void dumpGlobalInfo(PrintWriter w);
}
