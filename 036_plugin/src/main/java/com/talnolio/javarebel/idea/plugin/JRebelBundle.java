package com.talnolio.javarebel.idea.plugin;

import com.intellij.CommonBundle;

import java.util.ResourceBundle;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.PropertyKey;

/**
 * The plug-in's texts, from the bundle that the UI forms also read (com/talnolio/javarebel/idea/plugin/JRebelBundle).
 */
public class JRebelBundle {

  @NonNls
  private static final String BUNDLE = "com.talnolio.javarebel.idea.plugin.JRebelBundle";

  private static ResourceBundle bundle;

  private JRebelBundle() {
  }

  public static String message(@PropertyKey(resourceBundle = BUNDLE) String key, Object... params) {
    return CommonBundle.message(getBundle(), key, params);
  }

  private static synchronized ResourceBundle getBundle() {
    if (bundle == null) {
      bundle = ResourceBundle.getBundle(BUNDLE);
    }
    return bundle;
  }
}
