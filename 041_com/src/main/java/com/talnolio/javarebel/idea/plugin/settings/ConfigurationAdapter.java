/*
 * Connects the JRebel client to the IDE as an application component. The client's error, info and
 * debug calls go to the plugin's "Settings" logger, and trace calls are dropped. Saves are not
 * done on the caller's thread: each configuration gets one TriggerBuffer, created on first request
 * with a 500 ms wait, and its action saves the configuration. After saving, the action passes
 * every Runnable queued through runInEDTAfterSave to the Swing event thread. initComponent must
 * run first, because it stores the instance, fills the JVM argument cache and reinitialises the
 * default configuration from the jar path.
 */
package com.talnolio.javarebel.idea.plugin.settings;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.util.containers.HashMap;
import com.talnolio.javarebel.idea.plugin.logger.Log;
import com.talnolio.javarebel.idea.plugin.logger.LoggerManager;
import com.talnolio.javarebel.idea.plugin.runner.args.DetectJVM;
import com.talnolio.javarebel.idea.plugin.settings.misc.TriggerAction;
import com.talnolio.javarebel.idea.plugin.settings.misc.TriggerBuffer;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;

public class ConfigurationAdapter extends JRebelClientAdapter implements ApplicationComponent {

  /** Save configuration just after 500ms of configuration change. */
  private static final int BUF_TIME_MS = 500;

  /**
   * Save triggers per configuration.
   */
  private static final Map<JRebelConfiguration, TriggerBuffer<?>> triggers = new HashMap<JRebelConfiguration, TriggerBuffer<?>>();

  /**
   * Logger instance.
   */
  private static Log log = LoggerManager.getInstance().getLogger("Settings");

  /**
   * List of the "runInEDTAfterSave" utility calls.
   */
  private final LinkedList<Runnable> runInEventDispatchList = new LinkedList<Runnable>();

  /**
   * Creates TriggerAction for desired configuration.
   * 
   * @param config JRebel configuration attached to a listener.
   * @return the TriggerAction.
   */
  private TriggerAction createTriggerAction(final JRebelConfiguration config) {
    // The action captures config, but the Runnable queue belongs to the whole adapter. Any
    // configuration's save therefore releases every Runnable queued up to that point, not only
    // those queued for that configuration.
    return new TriggerAction<Object>() {
      public void onTrigger(Collection<Object> values) {
        JRebelConfiguration conf = config;
        conf.save();

        // execute all the runnable we have collected from "runInEDTAfterSave" calls
        // and remove them all from the list
        synchronized (runInEventDispatchList) {
          // The remove sits in finally so each entry leaves the list even when invokeLater throws.
          // A failing Runnable is logged once and never retried, and the loop keeps going.
          for (Iterator<Runnable> it = runInEventDispatchList.iterator(); it.hasNext(); ) {
            try {
              Runnable runnable = it.next();
              SwingUtilities.invokeLater(runnable);
            } catch (Exception e) {
              log.error(e);
            } finally {
              it.remove();
            }
          }
        }
      }
    };
  }

  /**
   * Returns at once. The save happens when the configuration's TriggerBuffer fires.
   */
  public void asyncSaveConfiguration(JRebelConfiguration config) {
    triggerConfigurationUpdate(config);
  }

  public void error(Throwable e) {
    log.error(e);
  }

  public void error(String message) {
    log.error(message);
  }

  public void info(String message) {
    log.log(message);
  }

  public void debug(String message) {
    log.debug(message);
  }

  /**
   * Both trace overloads are empty, so trace output is discarded.
   */
  public void trace(String message) {
  }

  public void trace(String message, Throwable t) {
  }

  public Exception newException(String message) {
    return new Exception(message);
  }

  public JRebelClientSettings getClientSettings() {
    return new JRebelClientSettings();
  }

  /**
   * Sets the instance before anything else. If the jar file at the configured path is missing, it
   * tells the user and turns on embedded mode, then reinitialises the default configuration.
   */
  public void initComponent() {
    instance = this;
    // Init JVM Args Cache
    DetectJVM.initJVMCache();
    try {
        File embeddedJar = new File(JRebelSettingsComponent.getInstance().getRebelPath());
        if (!embeddedJar.exists()) {
            JOptionPane.showMessageDialog(new JFrame(),
                    "JRebel.jar was not found from defined path, switching to embedded JRebel.", //$NON-NLS-1$
                    "JRebel.jar configured to use incorrect path.", JOptionPane.INFORMATION_MESSAGE); //$NON-NLS-1$
            JRebelSettingsComponent jrebelSettingsComponent = JRebelSettingsComponent.getInstance();
            if (jrebelSettingsComponent != null) {
                jrebelSettingsComponent.getState().setEmbedded(true);
            }
        }
        // getRebelPath is read again here instead of reusing embeddedJar, so the reinit uses
        // whatever path the settings give after the embedded flag may have changed.
        JRebelConfiguration.getDefault().reinit(new File(JRebelSettingsComponent.getInstance().getRebelPath()));
    } catch (Exception e) {
      log.error(e);
    }
  }

  public void disposeComponent() {
  }

  @NotNull
  public String getComponentName() {
    return ConfigurationAdapter.class.getSimpleName();
  }

  public static ConfigurationAdapter getInstance() {
    return (ConfigurationAdapter) ApplicationManager.getApplication()
        .getComponent(ConfigurationAdapter.class);
  }

  /**
   * Only queues the Runnable. Nothing runs until a later save of some configuration drains the
   * queue.
   */
  public void runInEDTAfterSave(Runnable runnable) {
    synchronized (runInEventDispatchList) {
      runInEventDispatchList.add(runnable);
    }
  }

  /**
   * Runs passed runnable in EDT after saving the configuration.
   * 
   * @param runnable to be run.
   */
  public static void runInEDTAsap(Runnable runnable) {
    // If no adapter is registered, the Runnable is dropped without notice.
    ConfigurationAdapter adapter = getInstance();
    if (adapter != null) {
      adapter.runInEDTAfterSave(runnable);
      // Scheduling a save of the default configuration makes sure a trigger fires to drain the
      // queue.
      adapter.triggerConfigurationUpdate(JRebelConfiguration.getDefault());
    }
  }

  /**
   * Schedules the saving of configuration with configured wait time.
   * 
   * @param config JRebel configuration.
   */
  private void triggerConfigurationUpdate(JRebelConfiguration config) {
    // Holding the lock during lookup and insert means two threads asking for the same
    // configuration share one buffer instead of each creating one.
    synchronized (triggers) {
      TriggerBuffer<?> trigger = triggers.get(config);
      if (trigger == null) {
          trigger = new TriggerBuffer<Object>(createTriggerAction(config), BUF_TIME_MS);
          triggers.put(config, trigger);
      }
      trigger.scheduleTrigger();
    }
  }
}
