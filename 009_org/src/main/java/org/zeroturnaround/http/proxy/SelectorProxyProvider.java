package org.zeroturnaround.http.proxy;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.http.JVMProxyProvider;
import org.zeroturnaround.http.NoProxyProvider;
import org.zeroturnaround.http.ProxyProvider;
import org.zeroturnaround.http.ProxySettings;
import org.zeroturnaround.http.ProxyType;

/**
 * Selects proxy provider to be used in the end.
 * May use some internal logic to decide which proxy strategy is better.
 *
 */
public abstract class SelectorProxyProvider implements ProxyProvider {

  private static final Logger log = LoggerFactory.getLogger(SelectorProxyProvider.class);

  private final EnumMap<ProxyType, ProxyProvider> availableProviders = new EnumMap<ProxyType, ProxyProvider>(ProxyType.class);

  private final ProxyType theChosenOne;

  private final ProxyValidator validator;

  private URL url;

  public SelectorProxyProvider(String url) {
    this(new ProxyValidator(url, 5000), url);
  }

  SelectorProxyProvider(ProxyValidator validator, String url) {
    // initialize proxy providers, so that they are available to the decider
    availableProviders.put(ProxyType.NO_PROXY, new NoProxyProvider());
    availableProviders.put(ProxyType.IDE_PROXY, getIdeProxyProvider());
    availableProviders.put(ProxyType.SYSTEM_PROXY, new JVMProxyProvider());
    this.validator = validator;

    try {
      this.url = new URL(url);
    } catch (MalformedURLException e) {
      log.error("Bad url, unable to check proxies, use NO_PROXY", e);
      theChosenOne = ProxyType.NO_PROXY;
      this.url = null;
      return;
    }
    // now make the decision on which proxy settings have to be used
    ProxyType saved = readPreferred();
    theChosenOne = selectProvider(saved);
    // if the saved value is the same as the selected one
    // there is no need to save it again
    if (saved != theChosenOne) {
      log.debug("Save preferred Proxy type {}", theChosenOne);
      savePreferred(theChosenOne);
    }
  }

  /**
   * Implements saving preferred Proxy type to the storage.
   * @param type the value to be saved
   */
  public abstract void savePreferred(ProxyType type);

  /**
   * Returns saved preferred Proxy type (if there's any).
   * @return preferred Proxy type or null if there's none
   */
  public abstract ProxyType readPreferred();

  /**
   * Returns IDE specific ProxyProvider.
   *
   * This method is used to initialize the {@link #availableProviders} field.
   *
   * @return IDE specific ProxyProvider.
   */
  public abstract ProxyProvider getIdeProxyProvider();

  @Override
  public ProxySettings getProxyFor(URL url) {
    ProxyProvider proxyProvider = availableProviders.get(theChosenOne);
    return proxyProvider == null ? null : proxyProvider.getProxyFor(url);
  }

  private ProxyType selectProvider(ProxyType saved) {
    LinkedHashMap<ProxySettings, ProxyType> settings = new LinkedHashMap<ProxySettings, ProxyType>();
    if (saved != null) {
      ProxySettings proxySettings = getProxyFrom(availableProviders.get(saved));
      log.debug("Preferred proxy type is {}, settings are: {}", saved, proxySettings);
      settings.put(proxySettings, saved);
    }
    // iterate over all ProxyTypes except NO_PROXY and collect the settings
    for (ProxyType type : EnumSet.complementOf(EnumSet.of(ProxyType.NO_PROXY))) {
      ProxySettings proxySettings = getProxyFrom(availableProviders.get(type));
      // we collect only new settings, keeping the insertion order
      if (proxySettings != null && !settings.containsKey(proxySettings)) {
        log.debug("New proxy settings found for type {}, settings are: {}", type, proxySettings);
        settings.put(proxySettings, type);
      }
    }
    // and now we validate all the collected settings
    // validation will be skipped in case there was no any found
    if (!settings.isEmpty() && !(settings.size() == 1 && settings.containsKey(null))) {
      // this iteration will be performed in the same order as there were
      // settings collected
      for (Map.Entry<ProxySettings, ProxyType> entry : settings.entrySet()) {
        if (validator.validateSettings(entry.getKey())) {
          log.debug("Using Proxy type {}", entry.getValue());
          return entry.getValue();
        }
      }
      log.debug("Using fallback Proxy type (NO_PROXY)");
      return ProxyType.NO_PROXY;
    } else {
      log.debug("No proxy settings found, use {} without validation", ProxyType.NO_PROXY);
      return ProxyType.NO_PROXY;
    }
  }

  private ProxySettings getProxyFrom(ProxyProvider proxyProvider) {
    if (proxyProvider == null) return null;
    return proxyProvider.getProxyFor(url);
  }

}
