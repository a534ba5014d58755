/*
 * Per-thread reentrancy markers kept in static fields: depth counters for general activity,
 * redefinition and reload-event queueing, name sets for classes being instrumented and for plugin
 * classes, and an access-check counter held in a ThreadLocal. Callers pair each enter with its
 * exit, or a save with a restore, on the same thread so the markers return to their earlier state.
 */
package com.talnolio.javarebel;

public class RebelState {
  private static final ThreadCounter activeDepth = new ThreadCounter();

  public static boolean isActive() {
    return activeDepth.isActive();
  }

  public static void enter() {
    activeDepth.enter();
  }

  public static void exit() {
    activeDepth.exit();
  }

  public static int level() {
    return activeDepth.getCount();
  }

  public static void enter(int i) {
    activeDepth.increaseBy(i);
  }

  public static void exit(int i) {
    activeDepth.decreaseBy(i);
  }

  public static void restoreAndEnter() {
    activeDepth.restore();
  }

  public static void saveAndExit() {
    activeDepth.save();
  }

  private final static ThreadCounter queueReloadDepth = new ThreadCounter();
  private static final ThreadCounter redefineDepth = new ThreadCounter();

  public static boolean isRedefineActive() {
    return redefineDepth.isActive();
  }

  public static void enterRedefine() {
    redefineDepth.enter();
  }

  public static void exitRedefine() {
    redefineDepth.exit();
  }


  public static boolean isInstrumentActive(String className) {
    return ThreadSet.contains2(className);
  }

  public static void enterInstrument(String className) {
    ThreadSet.add2(className);
  }

  public static void exitInstrument(String className) {
    ThreadSet.remove2(className);
  }

  public static boolean isPluginClassActive(String className) {
    return ThreadLocalNameSets.containsName(className);
  }

  public static void enterPluginClass(String className) {
    ThreadLocalNameSets.addName(className);
  }

  public static void exitPluginClass(String className) {
    ThreadLocalNameSets.removeName(className);
  }

  public static boolean isQueueReloadEventsActive() {
    return queueReloadDepth.isActive();
  }

  public static void enterQueueReloadEvents() {
    queueReloadDepth.enter();
  }

  public static void exitQueueReloadEvents() {
    queueReloadDepth.exit();
  }

  private final static ThreadLocal accessCheckDepth = new AccessCheckThreadLocal();

  /**
   * Returns the counter value from before entering, so the caller can later pass it to
   * exitAccessCheck, which hands that exact value to the counter's restore whatever nested checks
   * did in between.
   */
  public static int enterAccessCheck() {
    AccessCheckCounter counter = ((AccessCheckCounter) accessCheckDepth.get());
    int state = counter.intValue();
    counter.enter();
    return state;
  }

  /**
   * A query can change state: when the value is positive the counter's exit is called before true
   * is returned. A value of zero or less returns false and leaves the counter untouched.
   */
  public static boolean isAccessCheckActive() {
    AccessCheckCounter counter = ((AccessCheckCounter) accessCheckDepth.get());
    int state = counter.intValue();

    // an active access check is exited once it is queried
    if ( state > 0 ) {
      counter.exit();
    }
    return state > 0;
  }

  public static void exitAccessCheck(int state) {
    ((AccessCheckCounter) accessCheckDepth.get()).restore(state);
  }

}
