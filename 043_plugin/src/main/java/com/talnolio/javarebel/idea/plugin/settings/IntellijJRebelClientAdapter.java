/*
 * Adapts the client library to the IDE. Saving a configuration is deferred through one
 * TriggerBuffer per configuration, client settings come from a new IntellijJRebelClientSettings on
 * each call, and URLs open through the IDE's browser helper. When a buffered trigger fires, the
 * configuration is saved and each Runnable queued in runInEventDispatchList is handed to the Swing
 * event dispatch thread. The static init() installs the adapter once; when the configured agent
 * jar cannot be found, it sets griffin to true before reinitialising the default configuration.
 */
package com.talnolio.javarebel.idea.plugin.settings;

import com.intellij.ide.BrowserUtil;
import com.intellij.util.containers.HashMap;
import com.talnolio.javarebel.idea.plugin.UiUtil;
import com.talnolio.javarebel.idea.plugin.settings.misc.TriggerAction;
import com.talnolio.javarebel.idea.plugin.settings.misc.TriggerBuffer;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;

public class IntellijJRebelClientAdapter extends JRebelClientAdapter {

  private static final Log log = Log.getInstance(IntellijJRebelClientAdapter.class);
  
  /**
   * Shared by all instances and guarded by synchronizing on the map itself; it is keyed by
   * configuration, so it depends on JRebelConfiguration's equals and hashCode.
   */
  private static final Map<JRebelConfiguration, TriggerBuffer<?>> triggers = new HashMap<JRebelConfiguration, TriggerBuffer<?>>();
  private static final int BUF_TIME_MS = 500;
  /**
   * Guarded by its own monitor and emptied each time a trigger fires.
   */
  private static final LinkedList<Runnable> runInEventDispatchList = new LinkedList<Runnable>();
  
  @SuppressWarnings({ "rawtypes", "unchecked" })
  private TriggerAction<Object> createTriggerAction(final JRebelConfiguration config) {
    return new TriggerAction<Object>() {
      public void onTrigger(Collection<Object> o) {
        config.save();
        // after saving, hand the queued runnables over to the event dispatch thread
        synchronized (runInEventDispatchList) {
          // The remove in finally clears each entry even when scheduling it throws, so a later
          // trigger never hands the same runnable over again.
          Iterator<Runnable> it = runInEventDispatchList.iterator();
          while (it.hasNext()) {
            try {
              Runnable r = it.next();
              SwingUtilities.invokeLater(r);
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
  
  @Override
  public void asyncSaveConfiguration(JRebelConfiguration config) {
    // The lookup and the put happen under one lock, so two threads saving the same configuration
    // share one buffer instead of each creating its own.
    synchronized (triggers) {
      TriggerBuffer<?> trigger = triggers.get(config);
      if (trigger == null) {
        trigger = new TriggerBuffer<Object>(createTriggerAction(config), BUF_TIME_MS);
        triggers.put(config, trigger);
      }
      trigger.scheduleTrigger();
    }
  }

  @Override
  public JRebelClientSettings getClientSettings() {
    return new IntellijJRebelClientSettings();
  }

  @Override
  public boolean openUrlInExternalBrowser(String urlString) {
    BrowserUtil.browse(urlString);
    // Reports success without checking, because the browser call returns nothing to check.
    return true;
  }

  public synchronized static void init() {
    // A second call returns at once and leaves the existing instance and settings unchanged.
    if (instance != null) {
      return;
    }
    instance = new IntellijJRebelClientAdapter();
    File file = null;
    // If reading the path or building the File fails, including on a null path, file stays null
    // and is handled like a missing file.
    try {
      file = new File(JRebelSettingsState.getRebelPath());
    } catch (Exception e) {
      log.error(e);
    }
    if (file == null || !file.exists()) {
      // configured jar is missing, fall back to the embedded JRebel
      log.debug("File is \"{}\", falling back on embedded... ", file);
      UiUtil.msg(UiUtil.MsgType.INFO, "JRebel.jar configured to use incorrect path.", "JRebel.jar was not found from defined path, switching to embedded JRebel.");
      JRebelSettingsState.getSettings().setGriffin(true);
    }
    // Runs on both paths, so the default configuration picks up the current settings whether or
    // not the fallback happened.
    JRebelConfiguration.getDefault().reinit();
  }

}
