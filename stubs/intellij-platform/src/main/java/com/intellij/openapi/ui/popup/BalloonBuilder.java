// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.ui.popup.BalloonBuilder (newer than openapi 7.0.3); the IDE provides the real one.
package com.intellij.openapi.ui.popup;

public interface BalloonBuilder {

  BalloonBuilder setFadeoutTime(long fadeoutTime);

  BalloonBuilder setHideOnClickOutside(boolean hide);

  BalloonBuilder setHideOnKeyOutside(boolean hide);

  BalloonBuilder setHideOnFrameResize(boolean hide);

  BalloonBuilder setCloseButtonEnabled(boolean enabled);

  BalloonBuilder setShowCallout(boolean show);

  Balloon createBalloon();
}
