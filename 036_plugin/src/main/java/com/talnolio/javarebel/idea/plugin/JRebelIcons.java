/*
 * Shared icon constants, each loaded once from a classpath resource through IconLoader.findIcon
 * when the interface is first used, so any class can refer to them by name.
 */
package com.talnolio.javarebel.idea.plugin;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

public interface JRebelIcons {

    Icon JREBEL_ICON_16x16 = IconLoader.findIcon("/icons/javarebel_16x16.png");

    Icon JREBEL_ICON_32x32 = IconLoader.findIcon("/icons/javarebel_32x32.png");

    Icon ZT_32x32 = IconLoader.findIcon("/icons/zt_32x32.jpg");

    Icon JREBEL_RUN_ICON_16x16 = IconLoader.findIcon("/icons/wm_jr_icon_1_v01_play.png");

    Icon JREBEL_DEBUG_ICON_16x16 = IconLoader.findIcon("/icons/wm_jr_icon_1_v01_bug.png");

}
