package org.zeroturnaround.eclipse.jrebel.remoting;

import com.talnolio.jrebel.ide.common.IdeInstance;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Plug-in activator; the static instance is set only while the bundle is started.
 */
public class RemotingPlugin extends AbstractUIPlugin {
  
  /** Plug-in ID */
  public static final String PLUGIN_ID = "org.zeroturnaround.eclipse.remoting";
  
private static RemotingPlugin plugin;

  //Icon files
  public static final String ICON_JREBEL = "/icons/jrebel_16x16.png";
  public static final String ICON_JREBEL_REMOTING = "/icons/zt-cloud-icon.png";
  
  //Remoting console icons
  public static final String ICON_DEBUG_OUTPUT = "/icons/debug.gif";
  public static final String ICON_SHOW_ON_OUTPUT = "/icons/writeout_co.gif";
  public static final String ICON_SHOW_ON_ERROR = "/icons/writeerr_co.gif";

  /**
   * Called automatically by Eclipse when the plug-in is started.
   */
  @Override
  public void start(BundleContext context) throws Exception {
    super.start(context);
    // Set after super.start, so getDefault never returns an instance that has not started.
    plugin = this;
    // The shared remoting metrics read the IDE's modules through IdeInstance.
    IdeInstance.setInstance(new EclipseIdeInstance());
  }


  /**
   * Called automatically by Eclipse when plug-in is stopped.
   */
  @Override
  public void stop(BundleContext context) throws Exception {
    // Set the static singleton instance to null
    plugin = null;
    // Cleared before super.stop, so getDefault gives null during and after stopping.
    super.stop(context);
  }


  /**
   * Null before start and after stop.
   */
  public static RemotingPlugin getDefault() {
    return plugin;
  }

  /**
   * Convenience method for getting image descriptors
   */
  public static ImageDescriptor getImageDescriptor(String path) {
    // The path is relative to this plug-in's bundle root, as in the ICON constants above.
    return AbstractUIPlugin.imageDescriptorFromPlugin(PLUGIN_ID, path);
  }

}
