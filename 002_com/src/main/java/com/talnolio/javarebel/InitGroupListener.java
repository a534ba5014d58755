/*
 * Callback that receives completed field-assignment groups and method size limits.
 */
package com.talnolio.javarebel;

import java.util.List;

public interface InitGroupListener {
  void onAnalyzed(List<MemberChange> completedGroups, int maxStack, int maxLocals);
}
