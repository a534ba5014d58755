/*
 * Supplies the IDE's HTTP proxy settings to the licensing code through one static instance, which
 * initComponent() registers with the LicensingFactory. getProxyFor() reads HttpConfigurable on
 * each call. It returns null for a host matching a proxy exception, when no proxy is set, for a
 * SOCKS proxy, or on any error; otherwise it returns host and port, plus login and password when
 * authentication is on. saveSettingsAsync() resolves the proxy for the configured license URL on a
 * pooled thread and stores it in the preferences.
 */
package com.talnolio.javarebel.idea.plugin.settings;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ApplicationComponent;
import com.talnolio.javarebel.conf.RebelConf;
import com.intellij.util.net.HttpConfigurable;
import com.talnolio.javarebel.idea.plugin.settings.misc.ProxyLoginApiCompatPatch;

import java.net.URL;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.http.ProxyProvider;
import org.zeroturnaround.http.ProxySettings;
import org.zeroturnaround.javarebel.LicensingFactory;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesHelper;

public class IntellijProxyProvider implements ApplicationComponent, ProxyProvider {

  private static final Log log = Log.getInstance(IntellijProxyProvider.class);
  /**
   * Created eagerly; initComponent() registers this static instance, not whichever object the
   * platform calls it on.
   */
  private static final IntellijProxyProvider instance = new IntellijProxyProvider();

  public static IntellijProxyProvider getInstance() {
    return instance;
  }

  @Override
  public void initComponent() {
    log.info("initComponent" + getComponentName());
    LicensingFactory.getInstance().setProxyProvider(instance);
  }

  /**
   * Saves the IDE's proxy for the license server (setting rebel.license.url) to the preferences,
   * off the calling thread, so that the agent started from the IDE uses it too.
   */
  public void saveSettingsAsync() {
    String url = RebelConf.getProperty("rebel.license.url");
    // Nothing is saved when no license URL is configured.
    if (url == null) {
      return;
    }
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      try {
        // A malformed URL throws here and is logged like any other failure.
        PreferencesHelper.saveProxySettings(getProxyFor(new URL(url)));
      } catch (Exception e) {
        log.error("Error saving proxy settings to preferences", e);
      }
    });
  }

  @Override
  public void disposeComponent() {
    log.info("disposeComponent" + getComponentName());
  }

  @Override
  @NotNull
  public String getComponentName() {
    return "IntellijProxyProvider";
  }

  /**
   * Returns the IDE's HTTP proxy settings for the given URL, or null when no HTTP proxy applies.
   */
  @Override @Nullable
  public ProxySettings getProxyFor(URL url) {
    try {      
      HttpConfigurable httpConfigurable = HttpConfigurable.getInstance();
      // Exclusion is checked first, so an excepted host gets no proxy even when one is enabled.
      if (hostIsExcluded(url)) {
        return null;
      }
      if (httpConfigurable.USE_HTTP_PROXY && !httpConfigurable.PROXY_TYPE_IS_SOCKS) {
        if (httpConfigurable.PROXY_AUTHENTICATION) {
          String password = httpConfigurable.getPlainProxyPassword();
          String username = new ProxyLoginApiCompatPatch(httpConfigurable).getProxyLogin();
          // A null password stays null instead of becoming an empty array.
          return new ProxySettings(httpConfigurable.PROXY_HOST, httpConfigurable.PROXY_PORT, username, password == null ? null : password.toCharArray());
        } else {
          return new ProxySettings(httpConfigurable.PROXY_HOST, httpConfigurable.PROXY_PORT, null, (char[]) null);
        }
      } else {
        return null;
      }
    } catch (Exception e) {
      log.error("Error getting Intellij proxy settings ", e);
      return null;
    }
  }

  boolean hostIsExcluded(URL url) {
    // Each comma-separated entry becomes a regex matched against the whole host: dots become
    // literal dots and * becomes .*, so *.local turns into .*\.local, which matches build.local
    // but not local.
    String exceptions = HttpConfigurable.getInstance().PROXY_EXCEPTIONS;
    if (exceptions == null || exceptions.length() == 0) {
      return false;
    }
    String host = url.getHost();
    // StringUtils.split yields no empty tokens, so a trailing or doubled comma adds no pattern.
    String[] exps = StringUtils.split(exceptions, ',');
    if (exps == null) {
      return false;
    }
    for (String exp : exps) {
      // Surrounding whitespace and newlines are dropped before conversion, so entries may be
      // listed one per line.
      exp = exp.trim().replace(".", "\\.").replace("*", ".*").replace("\n", "");
      if (Pattern.compile(exp).matcher(host).matches()) {
        return true;
      }
    }
    return false;
  }

}
