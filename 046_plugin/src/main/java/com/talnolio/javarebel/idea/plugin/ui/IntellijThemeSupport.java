package com.talnolio.javarebel.idea.plugin.ui;

import com.talnolio.javarebel.idea.plugin.util.UiUtil;

import org.zeroturnaround.jrebel.ide.common.ThemeSupport;

public class IntellijThemeSupport extends ThemeSupport {

  @Override
  public boolean isDarkTheme() {
    return UiUtil.isUnderDarcula();
  }
}
