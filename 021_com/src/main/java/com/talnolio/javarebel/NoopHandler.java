/*
 * Listener that accepts every resource and ignores resource and message callbacks; shouldProcess
 * always returns true, and the owner argument is not kept.
 */
package com.talnolio.javarebel;

final class NoopHandler
  implements Listener
{
  NoopHandler(Owner aOwner)
  {
  }

  public final boolean shouldProcess(Context context, Attributes attributes)
  {
    return true;
  }

  public final void onResource(Context context, Attributes attributes)
  {
  }

  public final void onMessage(Context context, String message)
  {
  }
}
