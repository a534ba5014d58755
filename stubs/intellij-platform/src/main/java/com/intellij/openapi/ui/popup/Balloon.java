// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.ui.popup.Balloon (newer than openapi 7.0.3); the IDE provides the real one.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.Disposable;
import com.intellij.ui.awt.RelativePoint;

public interface Balloon extends Disposable {

  enum Position { below, above, atLeft, atRight }

  void show(RelativePoint target, Position preferredPosition);

  void hide();

  void addListener(JBPopupListener listener);

  boolean isDisposed();
}
