package com.talnolio.liverebel.util.exec;

import java.util.Collection;

public interface UpdateScriptStore {
  
  /**
   * Looks up scripts by event type, separately for normal runs and for system startup.
   */
  public Collection getScripts(ScriptEventType scriptType, boolean forSystemStartup);

  /**
   * Returns the undo scripts for the given event type.
   * 
   * @param scriptType
   *          the event type.
   * @param forSystemStartup
   *          for system startup
   * @return collection of undo scripts.
   */
  public Collection getUndoScripts(ScriptEventType scriptType, boolean forSystemStartup);

  public String getDescription();

}
