/*
 * Holds the plugin's shared Swing icons as interface constants, each loaded by IntelliJ's
 * IconLoader from a classpath resource under /icons.
 */
package com.talnolio.javarebel.idea.plugin;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

/**
 * JRebel icons.
 * 
 */
public interface JRebelIcons {

	/**
	 * Interface fields are implicitly public static final, so each icon is loaded once, when the
	 * interface is first initialized.
	 */
	public static final Icon JREBEL_ICON_16x16 = IconLoader.findIcon("/icons/javarebel_16x16.png");

	public static final Icon JREBEL_ICON_32x32 = IconLoader.findIcon("/icons/javarebel_32x32.png");

	public static final Icon ZT_32x32 = IconLoader.findIcon("/icons/zt_32x32.jpg");

	public static final Icon JREBEL_RUN_ICON_16x16 = IconLoader.findIcon("/icons/wm_jr_icon_1_v01_play.png");

	public static final Icon JREBEL_DEBUG_ICON_16x16 = IconLoader.findIcon("/icons/wm_jr_icon_1_v01_bug.png");

	public static final Icon ERROR_STATE = IconLoader.findIcon("/icons/errorstate.gif");

	public static final Icon DONE_STATE = IconLoader.findIcon("/icons/done.gif");

}
