/*
 * Thin entry points for field state transfer, each forwarding to StateTransfer or
 * FieldStateTransfer2. The state arrays used here are boolean arrays with one slot per field
 * index. initStateArray creates them and hasAnyState scans them.
 */
package com.talnolio.javarebel;

/**
 * Helper methods for field state transfer
 */
public class FieldStateHelper {
  
  public static Object fieldReadFallback(Reloadable $this, Class<?> type, int idx, Class<?> jdkType) throws Exception {
    // The original class name is put into slash form and interned, so equal names share one String
    // instance for the state lookup.
    String bin = ReloadRegistry.getOriginalName(type).replace('.', '/').intern();
    return StateTransfer.getFieldValue($this, type, bin, idx, jdkType);
  }

  public static void instanceFieldPut(Reloadable $this, String owner, Class<?> type, int idx, Object obj) {
    FieldStateTransfer2.putField($this, owner, type, idx, obj);
  }

  public static Object forceStateMigrate(Object o, boolean set) {
    return FieldStateTransfer2.syncFields(o, set);
  }
  
  public static boolean isFieldInitNeeded(Class<?> caller, Reloadable $this, String owner, int idx, Class<?> type) {
    return StateTransfer.isStale(caller, $this, owner, idx, type);
  }
  
  public static boolean hasAnyState(boolean[] set) {
    // Returns true at the first set slot; an empty array yields false.
    for (boolean b: set) if (b) return true;
    return false;
  }
  
  
  /**
   * Creates the state array, fully set when the instance is an origin.
   */
  public static boolean[] initStateArray(int len, Reloadable $this) {   
    boolean[] set = new boolean[len];
    // For an origin instance every slot starts true; for any other instance all slots start false.
    if ($this._jr$iOrg()) {
      ArrayUtil.fill(set, true);
    }
    return set;
  }

  public static Object reflectiveSetClearState(Class<?> caller, Reloadable $this, Object o, int idx, boolean isPrim, boolean[] stateSet) {
    return FieldStateTransfer2.transferField(caller, $this, o, idx, isPrim, stateSet);
  }

}
