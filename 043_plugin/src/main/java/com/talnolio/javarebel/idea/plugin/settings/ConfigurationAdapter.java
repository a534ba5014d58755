/*
 * Connects the IDE application to the JRebel client: it supplies client settings and proxy
 * choices, and saves JRebel configurations asynchronously. A save request goes through
 * triggerConfigurationUpdate, which keeps one TriggerBuffer per configuration in a shared static
 * map and schedules it. When the buffer fires, the configuration is saved, and every runnable
 * queued by runInEDTAfterSave is posted to the Swing event thread and dropped from the queue.
 * runInEDTAsap combines both steps for the default configuration. initComponent falls back to
 * embedded JRebel when the configured jar is missing, then reinitialises the default
 * configuration.
 */
package com.talnolio.javarebel.idea.plugin.settings;

import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.util.containers.HashMap;
import com.intellij.util.net.HttpConfigurable;
import com.talnolio.javarebel.idea.plugin.JRebelIdeaPlugin;
import com.talnolio.javarebel.idea.plugin.UiUtil;
import com.talnolio.javarebel.idea.plugin.activation.JRebelIntegration;
import com.talnolio.javarebel.idea.plugin.runner.args.DetectJVM;
import com.talnolio.javarebel.idea.plugin.settings.misc.TriggerAction;
import com.talnolio.javarebel.idea.plugin.settings.misc.TriggerBuffer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;

public class ConfigurationAdapter extends JRebelClientAdapter implements ApplicationComponent {

  private static final Log log = Log.getInstance(ConfigurationAdapter.class);
  /**
   * Static, so all adapters share one buffer per configuration; every access is synchronized on
   * the map itself.
   */
  private static final Map<JRebelConfiguration, TriggerBuffer<?>> triggers = new HashMap<JRebelConfiguration, TriggerBuffer<?>>();
  private static final int BUF_TIME_MS = 500;

  /**
   * Runnables waiting for the next save; guarded by synchronizing on the list, both when they are
   * added and when they are drained after a save.
   */
  private final LinkedList<Runnable> runInEventDispatchList = new LinkedList<Runnable>();

  public static ConfigurationAdapter getInstance() {
    return (ConfigurationAdapter) ApplicationManager.getApplication().getComponent(ConfigurationAdapter.class);
  }

  private TriggerAction createTriggerAction(final JRebelConfiguration config) {
    return new TriggerAction() {
      @Override
      public void onTrigger(Collection o) {
        // Saving comes first, so queued runnables are posted only after save() has returned.
        config.save();

        synchronized (runInEventDispatchList) {
          Iterator<Runnable> it = runInEventDispatchList.iterator();
          while (it.hasNext()) {
            try {
              Runnable runnable = it.next();
              SwingUtilities.invokeLater(runnable);
            } catch (Exception e) {
              log.error(e);
            } finally {
              // Removing in finally drops each runnable once it has been handled, even when
              // posting it failed, so it is never posted twice.
              it.remove();
            }
          }
        }
      }
    };
  }

  public void asyncSaveConfiguration(JRebelConfiguration config) {
    triggerConfigurationUpdate(config);
  }

  @Override
  public JRebelClientSettings getClientSettings() {
    return new JRebelClientSettings() {
      @Override
      public String getProperty(String key) {
        ApplicationInfo info = ApplicationInfo.getInstance();

        if ("rebel.version".equals(key)) {
          return JRebelIntegration.getInstance().getJRebel().getVersionString();
        } else if ("rebel.env.ide".equals(key)) {
          return "intellij";
        } else if ("rebel.env.ide.product".equals(key)) {
          return info.getBuild().getProductCode();
        } else if ("rebel.env.ide.version".equals(key)) {
          // For example, major version 12 and minor version 1 give 12.1.
          return info.getMajorVersion() + "." + info.getMinorVersion();
        } else if ("rebel.env.ide.plugin.version".equals(key)) {
          return JRebelIdeaPlugin.getVersion();
        }

        // Keys not listed here fall through to the default client settings.
        return super.getProperty(key);
      }
    };
  }

  public Boolean hasTrialFootstep() {
    return JRebelIntegration.getInstance().getLicensing().isTrialFootstepDetected();
  }

  public Calendar getTrialUntil() {
    return JRebelIntegration.getInstance().getLicensing().getFoundTrialLicenseEndDate();
  }

  public Proxy getProxy(URI uri) {
    if (uri == null) {
      return null;
    }

    HttpConfigurable httpConfigurable = HttpConfigurable.getInstance();
    // IDE proxy settings take precedence; otherwise the system ProxySelector is asked, and its
    // first proxy is returned, or null for an empty or null list.
    if (httpConfigurable.USE_HTTP_PROXY) {
      InetSocketAddress proxyAddress = new InetSocketAddress(httpConfigurable.PROXY_HOST, httpConfigurable.PROXY_PORT);
      return new Proxy(Proxy.Type.HTTP, proxyAddress);
    }

    List<Proxy> listProxy = ProxySelector.getDefault().select(uri);
    return listProxy == null || listProxy.isEmpty() ? null : listProxy.get(0);
  }

  public void initComponent() {
    instance = this;
    DetectJVM.initJVMCache();

    try {
      File file = new File(JRebelSettingsState.getRebelPath());
      if (!file.exists()) {
        UiUtil.msg(UiUtil.MsgType.INFO,
          "JRebel.jar configured to use incorrect path.",
          "JRebel.jar was not found from defined path, switching to embedded JRebel.");

        JRebelSettingsState.getSettings().setEmbedded(true);
      }
      // Reads the path again rather than reusing file, so the value reflects the embedded flag set
      // just above.
      JRebelConfiguration.getDefault().reinit(new File(JRebelSettingsState.getRebelPath()));

    } catch (Exception e) {
      // Failures are only logged, so component start-up is not aborted.
      log.error(e);
    }
  }

  public void disposeComponent() {
  }

  @NotNull
  public String getComponentName() {
    return ConfigurationAdapter.class.getSimpleName();
  }

  public void runInEDTAfterSave(Runnable runnable) {
    synchronized (runInEventDispatchList) {
      runInEventDispatchList.add(runnable);
    }
  }

  public static void runInEDTAsap(Runnable runnable) {
    ConfigurationAdapter adapter = ConfigurationAdapter.getInstance();
    // Without a registered component, the runnable is dropped and nothing is saved.
    if (adapter == null) {
      return;
    }

    adapter.runInEDTAfterSave(runnable);
    adapter.triggerConfigurationUpdate(JRebelConfiguration.getDefault());
  }

  private void triggerConfigurationUpdate(JRebelConfiguration config) {
    synchronized (triggers) {
      TriggerBuffer<?> buffer = triggers.get(config);
      if (buffer == null) {
        // Created lazily the first time a configuration is saved, with a 500 ms buffer time, and
        // reused afterwards.
        buffer = new TriggerBuffer(createTriggerAction(config), BUF_TIME_MS);
        triggers.put(config, buffer);
      }

      buffer.scheduleTrigger();
    }
  }
}
