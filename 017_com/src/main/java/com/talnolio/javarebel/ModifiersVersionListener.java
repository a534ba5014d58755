/*
 * Class event listener that bumps the shared modifiers version on every class event, so earlier
 * packed modifier values go stale.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassEventListener;

final class ModifiersVersionListener
  implements ClassEventListener
{
  public void onClassEvent(int eventType, Class c)
  {
    // Parses as (version + 1) & 0x7FFF, so 32767 wraps to 0.
    RebelModifiers.setModifiersVersion(RebelModifiers.getModifiersVersion() + 1 & 0x7FFF);
  }

  public int priority()
  {
    return 2147483647;
  }
}
