package com.talnolio.javarebel;

public final class ThreadUtils
{

  private ThreadUtils()
  {
    super();
  }

  /**
   * Runs the specified thread and blocks waiting for it to finish for
   * the specified time.
   *
   * If <code>timeout</code> milliseconds elapse and
   * <code>task</code> has not yet terminated, it will be
   * interrupted.
   *
   * @throws ThreadTimeoutException if the thread didn't terminate on time
   */
  public static void runWithTimeout(Thread task, long timeout) throws ThreadTimeoutException
  {
    // The thread must not have been started before, or start throws IllegalThreadStateException.
    task.start();
    try
    {
      // A timeout of 0 makes join wait until the thread ends.
      task.join(timeout);
    }
    catch (InterruptedException e)
    {
      // ignored, the thread state is checked below
    }
    if (task.isAlive())
    {
      // interrupt only asks the thread to stop, so it may still be running when the exception is
      // thrown.
      task.interrupt();
      throw new ThreadTimeoutException();
    }
  }

}
