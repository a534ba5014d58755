/*
 * On each class reload event, flags the owning thread and records the module of the class's
 * loader, so the thread reports the reload per module on its next poll.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.StatisticsCollectorFactory;

class RedeployClassListener
  implements ClassEventListener
{
  final RedeployThread2 owner;
  
  RedeployClassListener(RedeployThread2 owner)
  {
    this.owner = owner;
  }
  
  @Override
  public void onClassEvent(int eventType, Class<?> klass) {
    owner.reloadPending = true;
    
    String moduleId = StatisticsCollectorFactory.getInstance().getModuleForClassloader(klass.getClassLoader());
    if (moduleId != null) {
      // Locks the set because the owner thread copies and clears it under the same monitor.
      synchronized (owner.changedModules) {
        owner.changedModules.add(moduleId);
      }
    }
  }
  
  @Override
  public int priority()
  {
    return PRIORITY_DEFAULT;
  }
}
