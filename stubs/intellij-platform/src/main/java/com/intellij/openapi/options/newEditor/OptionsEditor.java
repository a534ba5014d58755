// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.options.newEditor.OptionsEditor (newer
// than openapi 7.0.3); the IDE provides the real one. Here the editor only remembers the selected page.
package com.intellij.openapi.options.newEditor;

import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.util.ActionCallback;

public class OptionsEditor {

  public static final DataKey<OptionsEditor> KEY = DataKey.create("options.editor");

  private Configurable selected;

  public ActionCallback select(Configurable configurable) {
    selected = configurable;
    return new ActionCallback.Done();
  }

  public Configurable getSelected() {
    return selected;
  }
}
