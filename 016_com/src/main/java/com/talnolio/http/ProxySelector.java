/*
 * Picks which of three proxy sources serves all requests: none, the holder's IDE provider, or JVM
 * system properties. It then answers getProxyFor by asking that source each time. The first call
 * runs selectValidProxy, which reads the type last saved under the source's metrics name and
 * gathers settings from the providers with the saved type first. It validates them in that order
 * with a ProxyValidator against the requested URL and saves the winner if it changed. The winning
 * type is cached in theChosenOne and is not reset by this class, so later calls skip validation.
 */
package com.talnolio.http;

import org.zeroturnaround.http.ProxySettings;

import com.talnolio.http.proxy.HttpProxyHolder;
import com.talnolio.http.proxy.NoProxyProvider;
import com.talnolio.http.proxy.ProxySource;
import com.talnolio.http.proxy.ProxyType;
import com.talnolio.http.proxy.ProxyValidator;
import com.talnolio.javarebel.conf.RebelFileLayout;

import java.net.URL;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.bundled.org.apache.commons.lang3.builder.ToStringBuilder;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;

/**
 * This class is reponsible for selecting proper http proxy, it does validation only once
 */
public class ProxySelector implements ProxyProvider {

  private static final Logger log = LoggerFactory.getLogger(ProxySelector.class);

  private final EnumMap<ProxyType, ProxyProvider> availableProviders = new EnumMap<ProxyType, ProxyProvider>(ProxyType.class);
  private final int validatorTimeout;
  /**
   * Null until the first getProxyFor call; afterwards holds the type used for every URL.
   */
  private final AtomicReference<ProxyType> theChosenOne = new AtomicReference<ProxyType>(null);
  private final ProxySource source;

  public ProxySelector(HttpProxyHolder proxyHolder) {
    // The 5000 timeout is passed unchanged to every ProxyValidator this instance creates.
    this(5000, proxyHolder);
  }

  private ProxySelector(int validatorTimeout, HttpProxyHolder proxyHolder) {
    if (proxyHolder == null) {
      throw new IllegalArgumentException("Proxy holder is missing.");
    }
    availableProviders.put(ProxyType.NO_PROXY, new NoProxyProvider());
    // The IDE provider is fetched from the holder once, here, and kept for the life of this
    // selector.
    availableProviders.put(ProxyType.IDE_PROXY, proxyHolder.getProxy());
    availableProviders.put(ProxyType.SYSTEM_PROXY, new JVMProxyProvider());
    this.source = proxyHolder.getSource();
    this.validatorTimeout = validatorTimeout;
  }

  @Override
  public ProxySettings getProxyFor(URL url) {
    log.debug("getProxyFor {}", url);
    return getProxyFrom(getChosenType(url), url);
  }

  private ProxyType getChosenType(URL url) {
    ProxyType type = theChosenOne.get();
    if (type != null) {
      return type;
    }
    type = selectValidProxy(url);
    theChosenOne.set(type);
    return type;
  }

  /**
   * Validates potential proxy settings and keeps procedure synchronized
   */
  private synchronized ProxyType selectValidProxy(URL url) {
    log.debug("selectValidProxy {}", url);
    ProxyType saved = readPreferred();
    ProxyType type=selectProvider(saved, url);
    if(saved!=type){
      // Writing only on change avoids touching the preferences store when the saved type is
      // confirmed.
      log.debug("Save preferred Proxy type {}",type);
      savePreferred(type);
    }
    return type;
  }

  @Nonnull
  private ProxyType selectProvider(ProxyType saved, URL url){
    Map<ProxyType, ProxySettings> settings = collectConfiguredSettings(saved, url);
    log.debug("selectProvider {}", settings);
    // When nothing but NO_PROXY was collected, e.g. a saved NO_PROXY and no configured proxies,
    // validation is skipped entirely.
    if(settings.isEmpty() || Collections.singleton(ProxyType.NO_PROXY).equals(settings.keySet())){
      log.debug("No proxy settings found, use {} without validation", settings);
      return ProxyType.NO_PROXY;
    }
    return getFirstValidType(settings, url);
  }

  private Map<ProxyType, ProxySettings> collectConfiguredSettings(ProxyType saved, URL url){
    Map<ProxyType, ProxySettings> settings = new LinkedHashMap<ProxyType, ProxySettings>();

    // prioritize preferred type if exists
    if (saved != null) {
      ProxySettings proxySettings = getProxyFrom(saved, url);
      if(saved==ProxyType.NO_PROXY || proxySettings!=null){
        log.debug("Preferred proxy type is {}, settings are: {}", saved, proxySettings);
        // Inserted first so the LinkedHashMap is tried from here; a later put for the same type in
        // the loop replaces the value but keeps this position.
        settings.put(saved, proxySettings);
      }
    }

    // iterate over all proxy types except NO_PROXY
    for (ProxyType type : EnumSet.complementOf(EnumSet.of(ProxyType.NO_PROXY))) {
      ProxySettings proxySettings = getProxyFrom(type, url);
      if(proxySettings!=null){
        log.debug("New proxy settings found for type {}, settings are: {}", type, proxySettings);
        settings.put(type, proxySettings);
      }
    }
    return settings;
  }

  private ProxyType getFirstValidType(Map<ProxyType, ProxySettings> settings, URL url){
    ProxyValidator validator = createValidator(url);
    Set<ProxySettings> alreadyValidated = new HashSet<ProxySettings>();
    for(Map.Entry<ProxyType, ProxySettings> entry : settings.entrySet()){
      ProxySettings proxySettings = entry.getValue();
      // Settings equal to ones that already failed are not checked again; e.g. if the IDE and
      // system entries hold equal settings and the first of them fails, the other is skipped, and
      // NO_PROXY is returned unless another entry passes.
      if (alreadyValidated.contains(proxySettings)){
        continue;
      }
      if (validator.validateSettings(proxySettings)){
        log.debug("Using Proxy type {}", entry.getKey());
        return entry.getKey();
      } else {
        alreadyValidated.add(proxySettings);
      }
    }
    log.debug("Using fallback Proxy type (NO_PROXY)");
    return ProxyType.NO_PROXY;
  }

  protected ProxyValidator createValidator(URL url){
    return new ProxyValidator(url, validatorTimeout);
  }

  private ProxySettings getProxyFrom(ProxyType type, URL url) {
    log.debug("getProxyFrom {} - {}", type, url);
    ProxyProvider proxyProvider = availableProviders.get(type);
    // The provider is asked on every call, so the chosen type stays fixed while its settings can
    // change between requests.
    return proxyProvider.getProxyFor(url);
  }

  private void savePreferred(ProxyType proxyType) {
    prefs().put(source.getMetricsName(), proxyType.name());
  }

  private ProxyType readPreferred() {
    return ProxyType.getProxyType(prefs().get(source.getMetricsName()));
  }

  private static Preferences prefs() {
    return PreferencesFactory.getInstance(RebelFileLayout.getPreferredMetaDataDir());
  }

  public String toString() {
    return new ToStringBuilder(this)
        .append("chosen", theChosenOne.get())
        .append("timeout", validatorTimeout)
        .append("source", source)
        .toString();
  }
}
