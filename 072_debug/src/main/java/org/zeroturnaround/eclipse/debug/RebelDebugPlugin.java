/*
 * Plugin activator that, on start, reads preference flags, registers a listener for debugger
 * integration events, and then picks one of two modes from the "useNewDebuggerIntegration"
 * preference. The new mode installs a Configuration and replaces the JDI bootstrap's virtual
 * machine manager with a wrapped one. The old mode creates a breakpoint listener and a debug event
 * listener and registers them, plus the hotswap manager, according to their flags. stop undoes
 * only the old-mode registrations, using the flags stored by start. The static plugin field holds
 * the shared instance while the bundle is active.
 */
package org.zeroturnaround.eclipse.debug;

import com.sun.jdi.VirtualMachineManager;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.exceptionfilter.StaticNotifier;
import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.VMConnectionController;
import com.talnolio.jdi.util.log.FileLoggerFactory;
import com.talnolio.jdi.util.log.LoggerFactory;

import java.io.File;
import java.lang.reflect.Field;

import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.jdi.Bootstrap;
import org.eclipse.jdt.debug.core.IJavaBreakpointListener;
import org.eclipse.jdt.internal.debug.core.JDIDebugPlugin;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.debug.util.log.DILog;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.eclipse.jrebel.http.DynamicNotification;
import org.zeroturnaround.eclipse.notifications.NotificationManager;
import org.zeroturnaround.eclipse.notifications.PopupNotification;
import org.zeroturnaround.eclipse.preferences.EnvironmentUtil;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;

/**
 * The main Plugin class to be used in the desktop.
 */
public class RebelDebugPlugin extends AbstractUIPlugin implements IStartup
{
  /** The plugin ID. **/
  public static final String PLUGIN_ID = "org.zeroturnaround.eclipse.debug";

  /** The shared plugin instance */
  private static RebelDebugPlugin plugin;
  
  /** Listener to handle expression evaluation in debugging */
  private IJavaBreakpointListener breakpointListener;

  /** Listener to handle stepping in debugging */
  private IDebugEventSetListener debugEventListener;
  
  /**
   * Read once in start and checked again in stop, so each listener is removed only if it was
   * added.
   */
  private boolean enableExpressionEvaluation;

  private boolean enableStepHandling;
  
  private boolean enableHotswap;
  
  
  /**
   * Also consulted by stop, so listener removal happens only when start took the old-integration
   * branch.
   */
  private boolean useNewIntegration;
  
  /**
   * The constructor.
   */
  public RebelDebugPlugin()
  {
    super();
  }

  /**
   * Nop
   */
  public void earlyStartup()
  {
  }

  public static final String DEBUG_DI_MODE_PROPERTY = "rebel.di.debugmode";
  /**
   * Evaluated once at class load; Boolean.valueOf yields false for a missing property or any value
   * other than "true", ignoring case.
   */
  private static final boolean DEBUG_DI = Boolean.valueOf(System.getProperty(DEBUG_DI_MODE_PROPERTY));

  /**
   * Rewritten on every getVMConnectionController call, either with a fresh DILog or with null.
   */
  private static volatile DILog diLogger;

  /**
   * This method is called upon plugin activation
   */
  @Override
  public void start(BundleContext context) throws Exception
  {
    super.start(context);
    // Set right after super.start, so getDefault returns this instance from here until stop clears
    // it.
    plugin = this;
    
    IPreferenceStore prefs = getPreferenceStore();
    // Preferences are read once here, so changing these flags affects only the next activation.
    useNewIntegration = prefs.getBoolean("useNewDebuggerIntegration");

    this.enableExpressionEvaluation = prefs.getBoolean("expressionEvaluationEnabled");
    this.enableStepHandling = prefs.getBoolean("stepHandlingEnabled");
    this.enableHotswap = prefs.getBoolean("hotswapEnabled");
    
    // Registered in both modes, before the branch, so attach failures are reported either way.
    initDebuggerIntegrationListener();

    if(useNewIntegration) {
      // The anonymous Configuration captures prefs, so the logging and stepping preferences below
      // are read on every call rather than fixed at start.
      Configuration.setInstance(new Configuration() {
        
        @Override
        public LoggerFactory getLoggerFactory() {
          if (prefs.getBoolean("enableDebuggerLogging")) {
            // The log file goes under the workspace's .metadata folder, e.g.
            // <workspace>/.metadata/jrebel-debugger.log.
            File file = new File(new File(EnvironmentUtil.getWorkspaceLocationAsFile(), ".metadata"), "jrebel-debugger.log");
            return new FileLoggerFactory(file);
          }
          
          return super.getLoggerFactory();
        }

        @Override
        public long ideIdentificationAsCode() {
          return 0x0200000000000000L;
        }
        
        @Override
        public String ideIdentification() {
          return "Eclipse";
        }
        
        @Override
        public boolean preventSteppingToRebelCode() {
          return prefs.getBoolean("preventSteppingToRebelCode");
        }
        
        @Override
        public VMConnectionController getVMConnectionController() {
          // Each call with the debug mode on builds a new DILog that writes to dilogsession.log in
          // the user's home folder and forwards messages to the "DiLog" RebelLog.
          if(DEBUG_DI) {
            final RebelLog log = RebelLog.getInstance("DiLog");
            
            diLogger = new DILog(new DILog.Logger() {
      
              @Override
              public void dilogInfo(String msg) {
                log.info(msg);
              }
              
              @Override
              public void dilogError(String msg, Throwable thr) {
                log.error(msg, thr);
              }
            }, new File(JRebelCommon.getUserHomeDir(), "dilogsession.log"), false);
          } else {
            diLogger = null;
          }
          
          return diLogger;
        }
      });
      
      try {
        // Gets the current manager before swapping, so the wrapper delegates to it.
        VirtualMachineManager vmm = Bootstrap.virtualMachineManager();
        Field fldVmm = Bootstrap.class.getDeclaredField("fVirtualMachineManager");
        fldVmm.setAccessible(true);
        // The private static field is overwritten through reflection; for a static field the
        // target argument is ignored.
        fldVmm.set(Bootstrap.class, JRWrapper.wrap(vmm));
      } catch(Throwable t) {
        // Any failure is only printed, and start continues without the wrapped manager.
        t.printStackTrace();
      }
    } else {
      // Both listeners are created whatever the flags, so stop always has instances to pass to the
      // remove calls.
      breakpointListener = new RebelBreakpointListener();
      debugEventListener = new RebelDebugEventListener();

      if (enableExpressionEvaluation) {
        JDIDebugPlugin.getDefault().addJavaBreakpointListener(breakpointListener);
      }
      if (enableStepHandling) {
        DebugPlugin.getDefault().addDebugEventListener(debugEventListener);
      }
      if (enableHotswap) {
        RebelHotCodeReplaceManager.getDefault().startup();
      }
    }
  }
  
  private void initDebuggerIntegrationListener() {
    StaticNotifier.addListener(new StaticNotifier.Listener() {
      
      @Override
      public void onDebuggerIntegrationEvent(StaticNotifier.Event e, Object ... params) {
        final RebelLog dlLog = RebelLog.getInstance("JrDebuggerListener");
        switch (e) {
          case CANT_ATTACH: {
            if(JRebel.isConfigured()) {
              Throwable ex = null;
                // An exception is taken only from the second of exactly two parameters; otherwise
                // only the popup is shown.
                if(params != null && params.length == 2 && params[1] instanceof Throwable) {
                    ex = (Throwable) params[1];
                }
                
                if (ex != null) {
                    dlLog.error("Detected exception during Debugger Integration attachment", ex);
                    RebelLog.eclipseError("JRebel Debugger Integration error. The Integration has been turned off! Restart the debug session!", ex);
                }

                String msg = "Can't attach JRebel Debugger Integration. See the exception in the log!" + "\n" + "The Integration has been turned off! Restart the debug session!.";
                final PopupNotification popup = new DynamicNotification("Error", msg, DynamicNotification.Level.ERROR);
                // The popup is queued on the SWT display thread with asyncExec, so this callback
                // does not wait for it.
                Display.getDefault().asyncExec(new Runnable() {
                  
                  @Override
                  public void run() {
                    NotificationManager.notify(popup);
                  }
                });
            }
            break;
          }
          case ATTACHED: {
            dlLog.info("Debugger Integration has been attached to the debug vm, jrebel enabled = " + JRebel.isConfigured());
            // The VM is inspected only when exactly one parameter is a JRVirtualMachine; otherwise
            // a warning logs the first parameter, or an empty string when there are none.
            if(params.length == 1 && (params[0] instanceof JRVirtualMachine)) {
              JRVirtualMachine vm = (JRVirtualMachine) params[0];
              if(vm.isGriffin()) {
                dlLog.info("Griffin mode is true");
              }
            } else {
              dlLog.warn("JRVirtualMachine is not detected [" + (params.length > 0 ? params[0] : "") + ']');
            }
            
            break;
          }
            
          default:
        }
      }
    });
  }

  /**
   * @see org.eclipse.core.runtime.Plugin#stop(BundleContext)
   */
  @Override
  public void stop(BundleContext context) throws Exception
  {
    // Cleared first, so getDefault returns null while shutdown proceeds.
    plugin = null;
    // In the new-integration mode no listeners were registered, so this whole block is skipped.
    if (!useNewIntegration) {
      if (enableExpressionEvaluation) {
        JDIDebugPlugin.getDefault().removeJavaBreakpointListener(breakpointListener);
      }
      if (enableStepHandling) {
        DebugPlugin.getDefault().removeDebugEventListener(debugEventListener);
      }
      if (enableHotswap) {
        RebelHotCodeReplaceManager.getDefault().shutdown();
      }
    }
    // The superclass stop runs last, after this plugin's own teardown.
    super.stop(context);
  }

  /**
   * Returns the shared instance.
   */
  public static RebelDebugPlugin getDefault()
  {
    return plugin;
  }

  /**
   * Returns an image descriptor for the image file at the given plug-in relative path.
   */
  public static ImageDescriptor getImageDescriptor(String path) {
    return imageDescriptorFromPlugin(PLUGIN_ID, path);
  }
}
