package com.talnolio.javarebel;

public class ReloadDependencyChecker {
  private static final InstrumentTracker reporter = new InstrumentTracker();

  /**
   * Returns true only if reading hits a dependency marked for reset. A classfile for another class
   * name counts as not reloaded. Other errors propagate.
   */
  public static boolean isDependencyReloaded(String className, byte[] classfile, LoaderContext context) {
    final PerfTimer stopWatch = PerfTimer.createStopWatch("hasReloadedDependency");
    try {
      BytecodeHelper2.rewriteClassNoFrames(classfile, new DependencyVisitorFactory(className, context));
      // ok, no dependency has been reloaded yet
      return false;
    } catch (ReloadSignalException e) {
      // this means, that some dependency has been changed
      return true;
    } catch (ClassNameMismatchException e) {
      // it's a different classfile, ignore
      return false;
    } finally {
      // The timer may be null, so stop it only if it exists.
      if (stopWatch != null) stopWatch.stop();
    }
  }
  
  static InstrumentTracker getReporter() {
    return reporter;
  }

}
