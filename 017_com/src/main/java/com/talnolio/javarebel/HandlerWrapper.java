/*
 * Wraps one plugin and enforces its reload lifecycle with a stage counter: begin stores the
 * context and resets to 0, then prepare, activate, commit and finish each require the previous
 * stage and advance it by one. collectErrors releases a fully finished handler, while
 * collectWarnings reverts the completed stages before releasing; both return the throwables raised
 * along the way and leave the wrapper at stage 0.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HandlerWrapper implements Comparable {

  private static final RebelLogger CORE_LOG = RebelLogger.getInstance("Core");
  private final ExtendedPlugin handler;
  private PluginContext context;
  private int stage;
  
  public HandlerWrapper(ExtendedPlugin handler) {
    this.handler = handler;
  }

  public int compareTo(Object another) {
    HandlerWrapper left = this;
    HandlerWrapper right = (HandlerWrapper) another;
    // The arguments are reversed, so sorting puts higher orders first: orders 5 and 1 sort as 5,
    // 1.
    return new Integer(right.handler.getOrder()).compareTo(new Integer(left.handler.getOrder()));
  }

  public String toString() {
    return "HandlerWrapper[" + handler.toString() + "]";
  }

  public void begin(PluginContext ctx) {
    this.context = ctx;
    stage = 0;
  }

  private void checkStage(int expects) {
    // Calling activate straight after begin fails with "Expected 1, actual stage was 0."
    if (stage != expects) {
      throw new IllegalStateException("Expected " + expects + ", actual stage was " + stage + ".");
    }
  }

  public void prepare() throws Exception {
    checkStage(0);
    handler.prepare(context);
    stage = 1;
  }

  public void activate() throws Exception {
    checkStage(1);
    handler.activate(context);
    stage = 2;
  }

  public void commit() throws Exception {
    checkStage(2);
    handler.commit(context);
    stage = 3;
  }

  public void finish() throws Exception {
    checkStage(3);
    handler.finish(context);
    stage = 4;
  }

  public List collectErrors() {
    if (stage == 0) {
      return Collections.EMPTY_LIST;
    }
    // Throws IllegalStateException for a handler stopped at stage 1, 2 or 3.
    checkStage(4);
    List warnings = new ArrayList();
    reset(warnings);
    return warnings;
  }

  public List collectWarnings() {
    if (stage == 0) {
      return Collections.EMPTY_LIST;
    }
    List warnings = new ArrayList();
    cleanup(warnings);
    reset(warnings);
    return warnings;
  }

  // undoes the completed stages in reverse order
  private void cleanup(List warnings) {
    // Cases fall through: stage 4 reverts finish, commit and activate, stage 3 reverts commit and
    // activate, stage 2 only activate, and stage 1 reverts nothing.
    switch (stage) {
      case 4:
        try {
          handler.revertFinish(context);
        } catch (Throwable t) {
          CORE_LOG.error(t);
          warnings.add(t);
        }
      case 3:
        try {
          handler.revertCommit(context);
        } catch (Throwable t) {
          CORE_LOG.error(t);
          warnings.add(t);
        }
      case 2:
        try {
          handler.revertActivate(context);
        } catch (Throwable t) {
          CORE_LOG.error(t);
          warnings.add(t);
        }
      default:
        return;
    }
  }

  private void reset(List warnings) {
    try {
      handler.release(context);
    } catch (Throwable t) {
      CORE_LOG.error(t);
      warnings.add(t);
    }
    // Clearing the context and stage lets the next begin start a new cycle; release errors are
    // logged and returned but do not prevent this.
    context = null;
    stage = 0;
  }

}
