/*
 * Eclipse UI plugin activator that, when its bundle starts, stores itself as the shared instance
 * and registers a Java breakpoint listener with the JDI debug plugin, then unregisters that
 * listener when the bundle stops.
 */
package org.zeroturnaround.eclipse32.debug;

import org.eclipse.jdt.debug.core.IJavaBreakpointListener;
import org.eclipse.jdt.internal.debug.core.JDIDebugPlugin;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

 public class RebelDebugPlugin extends AbstractUIPlugin implements IStartup {
   public final static String PLUGIN_ID = "org.zeroturnaround.eclipse.debug";

   /**
    * Set in start and cleared in stop, so getDefault returns null before start and after stop.
    */
   private static RebelDebugPlugin plugin;
   private IJavaBreakpointListener breakpointListener;
   /**
    * Guards both registration and removal, so stop only removes a listener that start added.
    */
   private boolean enableExpressionEvaluation = true;

   public RebelDebugPlugin() {
   }

   public void earlyStartup() {
   }

   public void start(BundleContext context) throws Exception {
     super.start(context);
     plugin = this;
     breakpointListener = new RebelBreakpointListener();

     if (enableExpressionEvaluation) {
       JDIDebugPlugin.getDefault().addJavaBreakpointListener(breakpointListener);
     }
   }

   public void stop(BundleContext context) throws Exception {
     plugin = null;
     if (enableExpressionEvaluation) {
       JDIDebugPlugin.getDefault().removeJavaBreakpointListener(breakpointListener);
     }
     super.stop(context);
   }

   /**
    * Returns the active plugin instance
    */
   public static RebelDebugPlugin getDefault() {
     return plugin;
   }


   /**
    * Returns an image descriptor for the image at the given plugin-relative path
    */
   public static ImageDescriptor getImageDescriptor(String imagePath) {

     // Resolves the path relative to the bundle identified by PLUGIN_ID.
     return imageDescriptorFromPlugin(PLUGIN_ID, imagePath);

   }

 }
