// Compile-only stand-in for the IntelliJ platform class com.intellij.ui.BalloonImpl (the IDE's balloon implementation, newer than
// openapi 7.0.3); the IDE provides the real one.
package com.intellij.ui;

import com.intellij.openapi.ui.popup.Balloon;

public abstract class BalloonImpl implements Balloon {
}
